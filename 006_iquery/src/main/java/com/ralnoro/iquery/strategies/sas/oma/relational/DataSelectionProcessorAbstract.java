package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl2;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.TempLibnameGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the base for relational processors. It caches temp table names and view flags per data
 * selection and fixes the output language ID lazily, where 0 means not yet calculated. Subclasses
 * supply the subquery population and the post-processing test.
 */
public abstract class DataSelectionProcessorAbstract {
    protected EffectiveObjectsCache _effectiveObjectsCache = new EffectiveObjectsCache();

    /** The data selection to be used. */
    protected final DataSelection _dataSelection;
    /** This data selection might be a containing CreateTableDataSelection object.*/
    protected final DataSelection _actualDataSelection;

    /** The subqueries that are the target of DSRQ codes. */
    protected Collection<DataSelection> _dsrqSubqueries = null;

    /** All subqueries. */
    protected Collection<DataSelection> _allSubqueries = null;

    /** The name of the temp library/table/view to be used/created. */
    protected final TempLibnameGeneration tempLibnameGeneration;

    /** The map of data selections to temp tables */
    private final Map<DataSelection, String> _tempTableNameMap = new HashMap<DataSelection, String>();

    /** The map of data selections to view and their temp tables */
    private final Map<DataSelection, Boolean> _tempTableIsViewMap = new HashMap<DataSelection, Boolean>();

    /** Counter for temp tables and views */
    private int _nameCount = 0;

    /** Language ID of the generated SQL (0 until calculated). */
    private int _language_id = GenerationUtil.LANG_ID_UNSPECIFIED;

    /**
     * In this class both flags start false. _disableTsSQL is only ever set to true and never
     * reset, so once TS-SQL is excluded it stays excluded for this processor.
     */
    private boolean _disableTsSQL = false;
    private boolean _disableExplicitSPDS = false;

    private static final Logger _logger = LogManager.getLogger(DataSelectionProcessorAbstract.class);

    /**
     * Returns a counter that increments on each call.
     * @return a counter that increments on each call.
     */
    public synchronized int getNameCounter() {
        // Post-increment means the first call returns 0. The method is synchronized so that two
        // callers never receive the same number.
        return _nameCount++;
    }

    /** Counter for aliases */
    private int _aliasCounter = 0;

    /**
     * Returns a counter that increments on each call.
     * @return a counter that increments on each call.
     */
    public synchronized int getAliasCounter() {
        // As with getNameCounter, the first alias number is 0 and each call receives a distinct
        // value.
        return _aliasCounter++;
    }

    /** IndependentExpressionGeneration object */
    protected IndependentExpressionGeneration _independentExpressionGenerator = new IndependentExpressionGeneration();

    /**
     * These flags are only ever switched on, by identifier generation that quotes a name. They
     * stay true for the rest of the processor's life.
     */
    private boolean _useValidVarNameAny = false;
    private boolean _useValidMemNameExtend = false;

    private boolean tempLibnameGenerationPopulated;

    /**
     * Constructs the DataSelectionProcessorAbstract object.
     * @param dataSelection A DataSelection object.
     */
    public DataSelectionProcessorAbstract (DataSelection dataSelection) {
        tempLibnameGeneration = new TempLibnameGeneration(this);
        this._actualDataSelection = dataSelection;
        // _dataSelection is the unwrapped inner selection used for generation.
        // _actualDataSelection keeps any CreateTableDataSelection wrapper.
        this._dataSelection = extractCreateTableDataSelection(dataSelection);
    }

    /**
     * Returns the data selection to be used.
     * @return the data selection contained beneath any CreateTableDataSelection.
     */
    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    /**
     * Returns the top level containing data selection.
     * @return The top level containing CreateTableDataSelection or the data 
     * selection if no CreateTableDataSelection is found.
     */
    public DataSelection getActualDataSelection() {
        return _actualDataSelection;
    }

    /**
     * Clones a data selection and all its descendants.
     * @param source the data selection to clone.
     * @return a clone of the inputed data selection structure.
     * @throws GenerationException If an error occurs during the generation of the code.
     */
    public DataSelection populateClonedDataSelection(DataSelection source) throws GenerationException {
        return CloneDataSelectionFactory.createCloneDataSelection(source);
    }

    /**
     * Gets (creating, if necessary) the collection of subqueries that are the target
     * of DSRQ codes.
     * @return the a collection of the subqueries that are the target of DSRQ codes.
     */
    public Collection<DataSelection> getDSRQSubqueries() {
        // This is created empty on first use. populate later replaces the field with the subclass
        // result.
        if (_dsrqSubqueries == null) {
            _dsrqSubqueries = new ArrayList<DataSelection>();
        }
        return _dsrqSubqueries;
    }

    /**
     * Returns the data selections that populate found under the main one, each generated into its
     * own (temp) table before the main query; the same collection as getDSRQSubqueries.
     * @return the subqueries, empty before populate.
     */
    public Collection<DataSelection> getMultipleDataSelections() {
        return getDSRQSubqueries();
    }

    /**
     * Generates a libname statement for each of the tables the query uses (each QueryTable) and
     * then each of the tables that are the result table of subqueries
     * @return All the libname statements required to use the SQL
     * @throws GenerationException If an error occurs during the generation of the libname statement.
     */
    public Collection<String> getLibnameStatements () throws GenerationException {
        Collection<String> ret = tempLibnameGeneration.getLibnameStatements();
        return ret;
    }
    @Nonnull
    public List<String> getQueryTablesTexts() throws GenerationException {
        return tempLibnameGeneration.getQueryTablesTexts();
    }
    @Nonnull
    public List<String> getQueryTablesPrepareLogs() throws GenerationException {
        return tempLibnameGeneration.getQueryTablesPrepareLogs();
    }
    /**
     * Populates the temp libnames, the language ID and the DSRQ subqueries.
     * @throws GenerationException If an error occured during the generation of the code
     */
    public void populate() throws GenerationException {
        // populate needs a selection after unwrapping. A null argument, or a
        // CreateTableDataSelection whose inner selection is null, ends here.
        if (_dataSelection == null) {
            MessageFormatter mft = getMessageFormatter("RelationalDataSelectionProcessor.populate.NoDataSelection.txt"); //$NON-NLS-1$
            throw new GenerationException(mft);
        }
        // Every _disableTsSQL flag must be set before calcLanguageId at the end of this method. A
        // language ID already fixed at that point is not recomputed.
        boolean hasSelectDistinctHiddenOrderBy = hasSelectDistinctHiddenOrderBy(_dataSelection);
        if (hasSelectDistinctHiddenOrderBy) {
            _disableTsSQL = true;
        }
        
        boolean hasNonTsSqlAggregations = hasUnsupportedAggregations(_dataSelection);
        if (hasNonTsSqlAggregations) {
            _disableTsSQL = true;
        }
        // This flag makes populateTempLibnames run exactly once, whether populate or
        // calcLanguageId reaches it first.
        if(!tempLibnameGenerationPopulated){
            tempLibnameGeneration.populateTempLibnames(_dataSelection);
            tempLibnameGenerationPopulated = true;
            if (tempLibnameGeneration.usesView()) {
                _disableTsSQL = true;
            }
            if (tempLibnameGeneration.hasSPDSLibrary()) {
                _disableTsSQL = true;
            }
            if (tempLibnameGeneration.isIMLE()) {
                _disableTsSQL = true;
            }
        }
        // This is checked outside the run-once block so that a selection marked as a view disables
        // TS-SQL even when the temp libnames were populated earlier by calcLanguageId.
        boolean isView = getTempTableIsView(_dataSelection);
        if (tempLibnameGeneration.usesView() || isView) {
            _disableTsSQL = true;
        }
        calcLanguageId();
        // This replaces any collection handed out earlier by getDSRQSubqueries, so items added to
        // it before populate are dropped.
        this._dsrqSubqueries = populateMultipleDataSelections(_dataSelection);
    }

    /**
     * change the language_ID based on the detected contents
     * @throws GenerationException 
     */
    private void calcLanguageId() throws GenerationException {
        // The language ID is computed only while it is still 0. Once any caller sets it, later
        // changes to _disableTsSQL have no effect here, so disableTSSQL, setDisableExplicitSPDS
        // and setLanguageID must write _language_id directly.
        if(_language_id == GenerationUtil.LANG_ID_UNSPECIFIED){
            int language;
            // Without SPDS pass-through, generation starts at 1 and moves to 4 only when every
            // check below passes.
            if(!isUseExplicitSPDS() && !isUseConnectionTo()){
                language = GenerationUtil.LANG_ID_SAS_SQL_PROC;
                if (!_disableTsSQL) {
                    //verify we can generate TSSQL
                    boolean useTSSQL = GenerationUtil.useTSSQL();
                    // These checks repeat the ones in populate() because isSPDS, isTSSQL,
                    // getSQLReservedWords and the identifier generators can run calcLanguageId
                    // before populate. Without them, an early call could settle on 4 for a query
                    // that populate would later exclude from TS-SQL.
                    if (useTSSQL && _dataSelection != null) {
                        boolean hasSelectDistinctHiddenOrderBy = hasSelectDistinctHiddenOrderBy(_dataSelection);
                        if (!hasSelectDistinctHiddenOrderBy) {
                            boolean hasNonTsSqlAggregations = hasUnsupportedAggregations(_dataSelection);
                            if (!hasNonTsSqlAggregations) {
                                boolean isView = getTempTableIsView(_dataSelection);
                                if (!isView) {
                                    // This is the same run-once guard as in populate(), for when
                                    // the language is computed first.
                                    if(!tempLibnameGenerationPopulated){
                                        tempLibnameGeneration.populateTempLibnames(_dataSelection);
                                        tempLibnameGenerationPopulated = true;
                                    }
                                    if (!tempLibnameGeneration.usesView() && !tempLibnameGeneration.hasSPDSLibrary() && !tempLibnameGeneration.isIMLE()) {
                                        language = GenerationUtil.LANG_ID_SAS_TSSQL;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(!_disableExplicitSPDS){
                language = GenerationUtil.LANG_ID_SAS_SQL_SPDS;
            }else{
                language = GenerationUtil.LANG_ID_SAS_SQL_PROC;
            }
            _language_id = language;
        }
    }
    /**
     * are we generating ANSI-SPDS SQL
     * @return true if ANSI-SPDS SQL is generated.
     * @throws GenerationException
     */
    public boolean isSPDS() throws GenerationException{
        // This computes the language first if it is still 0. It is true only for language 2.
        calcLanguageId();
        return getLanguageID() == GenerationUtil.LANG_ID_SAS_SQL_SPDS;
    }
    /**
     * are we generating TS-SQL
     * @return true if TS-SQL is generated.
     */
    public boolean isTSSQL() throws GenerationException{
        // This computes the language first if it is still 0. It is true only for language 4.
        calcLanguageId();
        return getLanguageID() == GenerationUtil.LANG_ID_SAS_TSSQL;
    }
    /**
     * whether to use explicit SPDS pass through (proc sql using)
     * @return true if explicit SPDS pass through is used.
     */
    public boolean isUseExplicitSPDS() {
        return tempLibnameGeneration.isUseExplicitSPDS();
    }
    /**
     * whether to use SPDS pass through (with connect to)
     * @return true if SPDS pass through with connect to is used.
     */
    public boolean isUseConnectionTo() {
        return tempLibnameGeneration.isUseConnectionTo();
    }
    /**
     * SPDS SQL connect statement.
     * @return the SPDS SQL connect statement.
     */
    public String getSPDSConnectStatement() {
        return tempLibnameGeneration.getSPDSConnectStatement();
    }
    /**
     * Disable the use of TSSQL after processor population and return it
     * to be ANSI or ANSI-SPDS.
     */
    public void disableTSSQL() throws GenerationException, TSSQLGenerationDisabledException{
        //disable using TSSQL
        _disableTsSQL = true;
        //force any code needing the language to use ANSI/ANSI-SPDS 
        calcLanguageId();

        //only throw an exception if it matters
        int languageID = getLanguageID();
        // calcLanguageId above does nothing if the language was already chosen, so it may still be
        // 4. This branch rewrites it to 1 or 2 by hand. If the language was already 1 or 2, the
        // method returns normally.
        if(languageID == GenerationUtil.LANG_ID_SAS_TSSQL ){
            //ensure we now perform ANSI/ANSI-SPDS
            _language_id = nonTsSqlLanguageId();
            // The exception is raised only after _language_id has been reset, so a caller handling
            // it already sees the new language.
            TSSQLGenerationDisabledException e = new TSSQLGenerationDisabledException();
            _logger.warn(e);
            throw e;
        }
    }
    /**
     * The language to use instead of TSSQL: ANSI-SPDS with SPDS pass-through that is not
     * disabled, ANSI otherwise.
     * @return {@link GenerationUtil#LANG_ID_SAS_SQL_SPDS} or {@link GenerationUtil#LANG_ID_SAS_SQL_PROC}.
     */
    private int nonTsSqlLanguageId() {
        return (isUseExplicitSPDS() || isUseConnectionTo()) && !_disableExplicitSPDS
                ? GenerationUtil.LANG_ID_SAS_SQL_SPDS : GenerationUtil.LANG_ID_SAS_SQL_PROC;
    }
    /**
     * Exception for when TSSQL is getting disabled
     * 
     */
    static class TSSQLGenerationDisabledException extends GenerationException {
        private static final long serialVersionUID = 1L;

        public TSSQLGenerationDisabledException() {
            super(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle.getMessageFormatter("TSSqlGenerationDisabled.txt"));
        }
        
    }
    /**
     * Whether or not the DataSelection is a temp table (either a view or table).
     *
     * @param dataSelection The DataSelection object
     * @return True if of the DataSelection is a temp table
     */
    public boolean isTempTable(DataSelection dataSelection) {
        return tempLibnameGeneration.isTempTable(dataSelection);
    }
    /**
     * Returns the temp library name.
     *
     * @return the temp library name.
     *
     * @throws GenerationException Thrown if an Exception occurs.
     */
    public String getTempLibname()
            throws GenerationException {
        return tempLibnameGeneration.getTempLibname();
    }
    /**
     * Returns whether temp views can be used.
     * @return whether temp views can be used.
     */
    public boolean isTempViewAllowed() throws GenerationException {
        //assume it can
        boolean allowed = true;
        //verify we can generate SPDS SQL
        boolean writtingSpdsSql = isSPDS();
        // isSPDS computes the language ID if it is still 0, so calling this before populate fixes
        // the language early.
        if(writtingSpdsSql && isUseConnectionTo()){
            //no views with SPDS connect to
            allowed = false;
        }else if(!writtingSpdsSql){
            //do we support views on this version?
            allowed = tempLibnameGeneration.isCreateViewAllowed();
        }
        return allowed;
    }
    /**
     * Gets a temp table name needed to execute the SQL.
     * @param dataSelection A DataSelection object which needs a temp table
     * @return the temp table name that will be used to execute under the "dataSelection" node.
     * @throws GenerationException If an error occured during the generation of the code.
     */
    public String getTempTableName(DataSelection dataSelection)
            throws GenerationException {
        // A name is generated once per data selection and then reused, so the counter advances at
        // most once per selection. putTempTableName can replace it, and later calls return the
        // replacement.
        if (!_tempTableNameMap.containsKey(dataSelection)) {
            // Create temp table name and save
            String tempTableName = generateTempTableName(dataSelection);
            putTempTableName(dataSelection, tempTableName);
        }
        return _tempTableNameMap.get(dataSelection);
    }

    /**
     * Puts a temp table name to the map.
     * @param dataSelection The data selection to add the name for.
     * @param tempTableName The temp table name to set for the data selection.
     * @return the previous value associated with key, or null if there was no mapping
     */
    public String putTempTableName(DataSelection dataSelection, String tempTableName) {
        return _tempTableNameMap.put(dataSelection, tempTableName);
    }

    /**
     * Returns whether the temp table will be a view.
     *
     * @param dataSelection A DataSelection object which needs a temp table
     * @return whether the temp table for the DataSelection is a view.
     * @throws GenerationException
     */
    public boolean getTempTableIsView(DataSelection dataSelection) throws GenerationException {
        // The view flag is computed once per selection and cached. A CreateTableDataSelection uses
        // its own isView, while other selections use the TEMP_IS_VIEW property. A null selection
        // yields false and is cached under the null key.
        if (!_tempTableIsViewMap.containsKey(dataSelection)) {
            boolean isView = false;
            if (dataSelection instanceof CreateTableDataSelection) {
                CreateTableDataSelection ctds = (CreateTableDataSelection) dataSelection;
                isView = ctds.isView();
            }
            else {
                isView = (dataSelection == null) ? false : dataSelection.getQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW);
            }
            setTempTableIsView(dataSelection, isView);
        }
        return _tempTableIsViewMap.get(dataSelection);
    }

    /**
     * Sets if the DataSelection will be a view.
     *
     * @param dataSelection The DataSelection to set the flag for.
     * @param isView A Boolean representing if the DataSelection will be a view.
     * @throws GenerationException
     */
    public void setTempTableIsView(DataSelection dataSelection, boolean isView) throws GenerationException {
        // This overrides any cached or computed flag for the selection, and getTempTableIsView
        // returns it afterwards.
        _tempTableIsViewMap.put(dataSelection, isView);
    }

    /**
     * Generates and returns the temp table name for a data selection.
     *
     * @param dataSelection The data selection to generate the temp table name for. Must not be null.
     *
     * @return the temp table name for a data selection.
     *
     * @throws GenerationException Thrown if an Exception occurs.
     */
    private String generateTempTableName(DataSelection dataSelection)
            throws GenerationException {
        // Only the first effective export rule is consulted. A non-empty result set table name
        // there is returned as is, with no libname prefix, and does not consume the name counter.
        final List<ExportRule> exportRules = dataSelection.getEffectiveRules(ExportRule.class);
        final Export export = exportRules.isEmpty() ? null : exportRules.get(0).getExport();

        if (export != null && !export.getResultSetTableName().isEmpty()) {
            return export.getResultSetTableName();
        }

        String tempLibName = tempLibnameGeneration.getTempLibname();
        // The counter is used only when no export name applies. With a libname TMP, the first call
        // (counter 0) gives TMP.%RESULT_TABLE_NAME% and the second gives TMP.%RESULT_TABLE_NAME%1.
        int nameCounter = getNameCounter();

        String suffix = "";
        if (nameCounter > 0) {
            suffix = Integer.toString(nameCounter);
        }
        return tempLibName + "." + getTempTablePattern() + suffix;
    }

    /**
     * Returns the temp table name pattern.
     *
     * @return the temp table name pattern.
     */
    public static final String getTempTablePattern() {
        return "%RESULT_TABLE_NAME%";
    }
    /**
     * Returns the DataSelection contained beneath the CreateTableDataSelection,
     * or the DataSelection if there is no CreateTableDataSelection.
     *
     * @param dataSelection The DataSelection object which might be a CreateTableDataSelection.
     * @return The DataSelection inside the CreateTableDataSelection.
     */
    protected DataSelection extractCreateTableDataSelection(DataSelection dataSelection) {
        // Only one level of CreateTableDataSelection is unwrapped.
        if (dataSelection instanceof CreateTableDataSelection) {
            dataSelection = ((CreateTableDataSelection) dataSelection).getDataSelection();
        }
        return dataSelection;
    }

    /**
     * Populates the data selections to be used by this processor.
     * @param mainDataSelection The main DataSelection to work with
     * @return the subqueries that are the target of DSRQ codes.
     * @throws GenerationException If an error occured during the generation of the code.
     */
    @Nonnull
    abstract public Collection<DataSelection> populateMultipleDataSelections(DataSelection mainDataSelection) throws GenerationException;

    /**
     * returns the language ID for the output SQL.
     * @return the language ID.
     */
   public int getLanguageID() {
        return _language_id;
    }

    /**
     * Sets the language ID.
     * @param lang language ID to set
     */
   public void setLanguageID(int lang) {
        // This bypasses every check. A nonzero value stops recalculation, while 0 lets the next
        // call recompute the language.
        _language_id = lang;
    }

    /**
     * Gets an array of SQL reserved words for the given language ID.
     * @return an array of SQL reserved words for the given language ID.
     * @throws GenerationException
     */
    public String[] getSQLReservedWords() throws GenerationException {
        // The reserved words depend on the language, so the language ID is fixed first.
        calcLanguageId();
        int langID = getLanguageID();
        return GenerationUtil.getReservedWords(langID);
    }
    /**
     * Gets the IndependentExpressionGeneration object.
     *
     * @return the IndependentExpressionGeneration object.
     */
    public IndependentExpressionGeneration getIndependentExpressionGenerator() {
        return _independentExpressionGenerator;
    }

    /**
     * sets the IndependentExpressionGeneration object.
     * @param independentExpressionGenerator
     */
    public void setIndependentExpressionGenerator(IndependentExpressionGeneration independentExpressionGenerator) {
        _independentExpressionGenerator = independentExpressionGenerator;
    }

    /**
     * Gets (creating, if necessary) the array list of all subqueries that are the target
     * of DSRQ codes as well as subselects.
     * @return the a list of the subqueries that are the target of DSRQ codes.
     */
    public Collection<DataSelection> getAllSubqueries() {
        // This is created empty on first use and reused afterwards.
        if (_allSubqueries == null) {
            _allSubqueries = new ArrayList<DataSelection>();
        }
        return _allSubqueries;
    }

    /**
     * Gets whether to use valid var name any.
     *
     * @return the useValidVarNameAny.
     */
    public boolean getUseValidVarNameAny() {
        return _useValidVarNameAny;
    }

    /**
     * Gets whether to use valid mem name extend.
     *
     * @return the useValidMemNameExtend
     */
    public boolean getUseValidMemNameExtend() {
        return _useValidMemNameExtend;
    }

    /**
     * Gets a column identifier.
     * @param identifier The column identifier to get.
     * @return The generated column identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateColumnIdentifier(String identifier)
            throws GenerationException {
        calcLanguageId();
        int langID = getLanguageID();
        return generateColumnIdentifier(identifier, null, langID);
    }

    /**
     * Gets a (table/view) column identifier.
     * @param identifier The column identifier to get.
     * @param table The table to test case enablement for (can be null).
     * @return The generated column identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateColumnIdentifier(String identifier, Table table) throws GenerationException {
        calcLanguageId();
        int langID = getLanguageID();
        return generateColumnIdentifier(identifier, table, langID);
    }

    /**
     * Conditionally get a column identifier based on the allowTsSql property.
     * (used for certain functions which have limited or unknown support)
     * @param identifier The column identifier to get.
     * @param allowTsSql whether to generate TsSQL or not.
     * @return The generated column identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateColumnIdentifier(String identifier, boolean allowTsSql)
            throws GenerationException {
        calcLanguageId();
        int langID = getLanguageID();
        // This is for functions with limited TS-SQL support. Only this identifier is generated as
        // language 1, or 2 with SPDS pass-through, and the processor's language stays 4.
        if (!allowTsSql && langID == GenerationUtil.LANG_ID_SAS_TSSQL) {
            langID = nonTsSqlLanguageId();
        }
        return generateColumnIdentifier(identifier, null, langID);
    }

    /**
     * Gets a (table/view) column identifier.
     * @param identifier The column identifier to get.
     * @param table The table to test case enablement for (can be null).
     * @param langID the language id which is used.
     * @return The generated column identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateColumnIdentifier(String identifier, Table table, int langID) throws GenerationException {
        try {
            boolean mustQuoteTableColumns = false;
            // Case- or special-character-enabled tables force quoting, except when generating
            // language 2 with explicit SPDS allowed. Any quoting outside that case switches on the
            // VALIDVARNAME=ANY flag.
            if (! (langID == GenerationUtil.LANG_ID_SAS_SQL_SPDS && !_disableExplicitSPDS)&& table instanceof DataSourceTableImpl2) {
                DataSourceTableImpl2 tableImp = (DataSourceTableImpl2) table;
                if (tableImp.isCaseEnabled() || tableImp.isSpecialCharEnabled()) {
                    mustQuoteTableColumns = true;
                }
            }
            boolean needsEscaping = GenerationUtil.columnNeedsEscaping(identifier, langID);
            if (mustQuoteTableColumns || needsEscaping) {
                identifier = GenerationUtil.generateEscapedIdentifier(identifier, langID);
                // quoted column names need VALIDVARNAME=ANY unless explicit SPDS is written
                if (langID != GenerationUtil.LANG_ID_SAS_SQL_SPDS || _disableExplicitSPDS) {
                    _useValidVarNameAny = true;
                }
            }
            return identifier;
        } catch (MetadataException e) {
            throw new GenerationException(getMessageFormatter("DataSelectionProcessorAbstract.generateQuotedIdentifier.MetadataException.txt"), e); //$NON-NLS-1$
        }
    }

    /**
     * Generates a table identifier.
     * @param tableIdentifier The table identifier to quote (if necessary).
     * @return The generated table identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateTableIdentifier(String tableIdentifier) throws GenerationException {
        calcLanguageId();
        int langID = getLanguageID();
        return generateTableIdentifier(tableIdentifier, langID);
    }

    /**
     * Generates a table identifier.
     * @param tableIdentifier The table identifier to quote (if necessary).
     * @param langID the language ID.
     * @return The generated table identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateTableIdentifier(String tableIdentifier, int langID) throws GenerationException {
        boolean needsEscaping = GenerationUtil.tableNeedsEscaping(tableIdentifier, langID);
        if (needsEscaping) {
            tableIdentifier = GenerationUtil.generateEscapedIdentifier(tableIdentifier, langID);
            // VALIDMEMNAME=EXTEND is flagged for 1 and any unlisted ID, for 2 only when explicit
            // SPDS is disabled, and never for 4.
            switch (langID) {
                case 2:
                    if(_disableExplicitSPDS){
                        _useValidMemNameExtend = true;
                    }
                    break;
                case 4:
                    // no extra option for TS-SQL
                    break;
                case 1:
                default:
                    _useValidMemNameExtend = true;
                    break;
            }
        }
        return tableIdentifier;
    }

    /**
     * Generates a table identifier.
     * @param table the table with the identifier to quote (if necessary)
     * @return The generated table identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateTableIdentifier(DataSourceTable table) throws GenerationException {
        calcLanguageId();
        int langID = getLanguageID();
        return generateTableIdentifier(table, langID);
    }

    /**
     * Generates a table identifier.
     * @param table the table with the identifier to quote (if necessary)
     * @param langID the language ID.
     * @return The generated table identifier.
     * @throws GenerationException Thrown if an exception occurs during generation.
     */
    public String generateTableIdentifier(DataSourceTable table, int langID) throws GenerationException {
        try {
            String tableIdentifier = null;
            boolean mustQuoteTableColumns = false;
            if (! (langID == GenerationUtil.LANG_ID_SAS_SQL_SPDS && !_disableExplicitSPDS) && table instanceof DataSourceTableImpl2) {
                DataSourceTableImpl2 tableImp = (DataSourceTableImpl2) table;
                if (tableImp.isCaseEnabled() || tableImp.isSpecialCharEnabled()) {
                    mustQuoteTableColumns = true;
                }
            }
            tableIdentifier = table.getSasName();
            boolean needsEscaping = GenerationUtil.tableNeedsEscaping(tableIdentifier, langID);
            if (mustQuoteTableColumns || needsEscaping) {
                tableIdentifier = GenerationUtil.generateEscapedIdentifier(tableIdentifier, langID);
                // flag whether VALIDMEMNAME=EXTEND is needed
                switch (langID) {
                    case 2:
                        if(_disableExplicitSPDS){
                            _useValidMemNameExtend = true;
                        }
                        break;
                    case 4:
                        // no extra option for TS-SQL
                        break;
                    case 1:
                    default:
                        _useValidMemNameExtend = true;
                        break;
                }
            }
            return tableIdentifier;
        } catch (MetadataException e) {
            throw new GenerationException(getMessageFormatter("DataSelectionProcessorAbstract.generateQuotedIdentifier.MetadataException.txt"), e); //$NON-NLS-1$
        }
    }

    /**
     * Generates an identifier referenced within a DATA step.
     *   (use for when referencing variables in a DATA step context)
     * @param identifier unquoted identifier
     * @return quoted identifier
     */
    public String generateDataStepVar(String identifier) throws GenerationException {
        // A name is left unquoted only if it starts with a non-digit word character and contains
        // only word characters: "a1" stays, while "1a" or "my col" is quoted. Single quotes are
        // doubled, so o'k becomes 'o''k'n.
        boolean needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*");
        if (needsEscaping) {
            String identifierQuoteStart = "'";
            String identifierQuoteEnd = "'n";
            String escaped = identifier.replaceAll(identifierQuoteStart, identifierQuoteStart + identifierQuoteStart);
            identifier = identifierQuoteStart + escaped + identifierQuoteEnd ;
            _useValidVarNameAny = true;
        }
        return identifier;
    }

    /**
     * Returns whether or not the processor is currently generating something that will use Post-Processing.
     * @return True if Post-Processing may be used, else false.
     */
    public boolean getUsesPostProcess() {
        // The default is false; subclasses may override it.
        return false;
    }

    /**
     * Determines if a specific Item Column in a specific Role is needed for PostProcessing.
     * @param dataSelection The DataSelection object.
     * @param item The Item being sought
     * @param role The role in which the item appears
     *
     * @return True if the item in the role is needed for PostProcessing, else false.
     * */
    public abstract boolean isNeededForPostProcess(DataSelection dataSelection, DataItem item, Role role) throws GenerationException;

    /**
     * Gets the message from the bundle.
     *
     * @param key The key of the message.
     * @param args Arguments for the message (if the arguments in the message are required).
     * @return The message.
     */
    protected static String getMessage(String key, Object[] args) {
        return IQDataServicesResourceBundle.getMessageString(key, args);
    }

    /**
     * Gets the message formatter from the resource bundle.
     *
     * @param key The key of the message.
     * @return The message formatter.
     */
    protected static MessageFormatter getMessageFormatter(String key) {
        return IQDataServicesResourceBundle.getMessageFormatter(key);
    }

    /**
     * Gets the message formatter from the resource bundle.
     *
     * @param key The key of the message.
     * @param args Arguments for the message (if the arguments in the message are required).
     * @return The message formatter.
     */
    protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return IQDataServicesResourceBundle.getMessageFormatter(key, args);
    }

    /**
     * Returns whether or not the query in this processor will return distinct rows, either because
     * the Return Distinct property is set or because only category items are selected.
     *
     * @param selection A DataSelection
     * @return True if distinct results will be returned; else false.
     */
    public boolean isDistinct(DataSelection selection) {
        // A selection is distinct if the property says so. Otherwise it is distinct when at least
        // one category item and no detail or column-based aggregate appear among the
        // non-background, active items. For example, two categories give true, while two
        // categories plus one detail give false.
        boolean returnBoolean = false;
        if (selection.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
            returnBoolean = true;
        }
        else {
            // Go through the Items. If only Categories exist, return distinct values.
            int groupItems = 0;
            int detailOrAnalysisItems = 0;
            List<SelectedItem> selectedItems = selection.getSelectedItems();
            for (SelectedItem selectedItem : selectedItems) {
                DataItem dataItem = selectedItem.getItem();
                Role role = selectedItem.getRole();
                DataItemActionType usage = dataItem.getUsage();
                // Background and inactive items count toward neither total.
                if (role == Role.BACKGROUND || role == Role.getInactiveRole(selection) ) {
                    continue;
                }
                if (usage == DataItemActionType.USAGE_CATEGORY) {
                    groupItems++;
                }
                // Aggregations based on columns count as analysis items.
                else if (usage == DataItemActionType.USAGE_AGGREGATE) {
                    // An aggregate with no qualified columns counts toward neither total.
                    List<QualifiedColumn> cols = dataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
                    if (cols.size() != 0) {
                        detailOrAnalysisItems++;
                    }
                }
                else if (usage == DataItemActionType.USAGE_DETAIL) {
                    detailOrAnalysisItems++;
                }
            }
            // With no category items the result is false, even if nothing else is selected.
            if (groupItems > 0 && detailOrAnalysisItems == 0) {
                returnBoolean = true;
            }
        }
        return returnBoolean;
    }

    /**
     * Clean up all temporary objects.
     */
    public void dispose() {
        // default: do nothing.
    }
    /**
     * Fix all the language ids, based on the new specified value.
     * @param disable Prevent fallback to any SPDS languages.
     * @throws GenerationException 
     */
    public void setDisableExplicitSPDS(boolean disable) throws GenerationException {
        // Disabling turns only 2 into 1 and leaves 1 and 4 as they are. Enabling with explicit
        // SPDS or connect-to sets 2 even when the ID was still 0, which stops calcLanguageId from
        // computing it later.
        _disableExplicitSPDS = disable;
        if(disable){
            if(_language_id == GenerationUtil.LANG_ID_SAS_SQL_SPDS){
                _language_id = GenerationUtil.LANG_ID_SAS_SQL_PROC;
            }
        }else if(isUseExplicitSPDS() || isUseConnectionTo()){
            _language_id = GenerationUtil.LANG_ID_SAS_SQL_SPDS;
        }
    }
    public boolean getDisableExplicitSPDS(){
        return _disableExplicitSPDS;
    }
    /**
     * check if any of the result item aggregations of the data selection are not supported for TSSQL
     * @param dataSelection the data selection to check.
     * @return true if invalid in TS-SQL, otherwise false.
     */
    private boolean hasUnsupportedAggregations(final DataSelection dataSelection) throws GenerationException {
        // The scan stops at the first result item that isTSSQL rejects.
        boolean found = false;
        List<DataItem> items = getEffectiveResultItems(dataSelection);
        for (DataItem di : items) {
              boolean invalid = GenerationUtil.isInvalidTSSQL(dataSelection, di);
              if (invalid) {
                  found = true;
                  break;
              }
        }
        return found;
    }
    /**
     * Check if a distinct data selection sorts by an item that is not an output result item.
     * @param dataSelection
     * @return true if found, otherwise false.
     */
    private boolean hasSelectDistinctHiddenOrderBy(final DataSelection dataSelection) throws GenerationException {
        // Non-distinct selections always give false. For distinct ones, the first sort item whose
        // role is not an output result role stops the scan with true. A MetadataException while
        // reading the role is treated the same way.
        boolean ret = false;
        if (isDistinct(dataSelection)) {
            List<DataItem> effectiveSortOrderPrecedence = getEffectiveSortOrderPrecedence(dataSelection);
            for (DataItem item : effectiveSortOrderPrecedence) {
                try {
                    Role role = dataSelection.getResultItemRole(item);
                    if (!Role.isOutputResultRole(dataSelection, role)) {
                        ret = true;
                    }
                } catch (MetadataException e) {
                    ret = true;
                }
                if (ret) {
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Sets the EffectiveObjectsCache so the processor can retrieve effective objects by delegation.
     * @param effectiveObjectsCache
     */
    public void setEffectiveObjectsCache (EffectiveObjectsCache effectiveObjectsCache) {
        this._effectiveObjectsCache = effectiveObjectsCache;
    }

    /**
     * Gets the EffectiveObjectsCache so the processor can retrieve effective objects by delegation.
     * @return The effective objects cache.
     */
    public EffectiveObjectsCache getEffectiveObjectsCache () {
        return this._effectiveObjectsCache;
    }

    /**
     * These getters delegate to whichever cache is current, so one replaced through
     * setEffectiveObjectsCache affects all later lookups.
     */
    public List<DataItem> getEffectiveSortOrderPrecedence (BusinessQuery query) {
        return _effectiveObjectsCache.getEffectiveSortOrderPrecedence(query);
    }

    public List<DataSource> getEffectiveDataSources (BusinessQuery query)
            throws MetadataException {
        return _effectiveObjectsCache.getEffectiveDataSources(query);
    }

    public List<DataItem> getEffectiveResultItems (BusinessQuery query) {
        return _effectiveObjectsCache.getEffectiveResultItems(query);
    }

    public List<FilterItem> getEffectiveFilters (BusinessQuery query) {
        return _effectiveObjectsCache.getEffectiveFilters(query);
    }

    public List<Join> getEffectiveJoinPath (BusinessQuery query) throws MetadataException {
        return _effectiveObjectsCache.getEffectiveJoinPath(query);
    }
}
