package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds labels and formats to the created result table. For TS SQL it emits a data step that loads
 * column formats into macro variables, then a proc sql ALTER TABLE that MODIFYs each column.
 */
public class ProcSQLDecorator extends SQLSASComposite {

    private final String _createTableName;

    /**
     * Prefix of the macro variables holding formats, e.g. result set id "a.b" gives "tsf_a_b".
     */
    private static final String SAS_FORMAT_PREFIX = "tsf_";

    // Format that needs to placed on each output column in order for it to be properly displayed in SAS
    private final Map<SQLColumnAbstract /*from column */ , String /*format name*/> sqlColumn2Format =
        new LinkedHashMap<SQLColumnAbstract, String>();

    // Used to generate the macro variable definitions
    private final Map<String /* unique physical table name */ ,
                      Map<String /* macro name */ , String /* column name */ > >
                sourcesToColumnsNeedingMacros =
        new LinkedHashMap<String, Map<String,String>>();

    private static final Logger _logger = LogManager.getLogger(ProcSQLDecorator.class );

    /**
     * Constructs a decorator fixup with the specified data selection.
     * @param dataSelection the DataSelection that will be used during code generation.
     * @param createTableName the identifier of the create table.
     */
    public ProcSQLDecorator(DataSelection dataSelection, String createTableName) {
        _dataSelection = dataSelection;
        _createTableName = createTableName;
    }


    @Override
    public void prepareSQL() throws GenerationException {

        // This loop has to run before both generators below. It fills sqlColumn2Format, and
        // through assignMacro it also fills the table-to-macro map.
        List<SQLColumnAbstract> sqlColumns = getSQLColumns();
        for (SQLColumnAbstract sqlColumn : sqlColumns) {
            DataItem di = sqlColumn.getItem();
            String format = getFormat(sqlColumn, di);
            if (format != null) {
                sqlColumn2Format.put(sqlColumn, format);
            }
        }

        // Without TS SQL the formats are still computed but no code is added.
        boolean isTsSQL = _dataSelectionProcessor.isTSSQL();
        if (isTsSQL) {
            // The data step is emitted before the ALTER TABLE, so the "&macro." formats it uses
            // are already set when the ALTER runs.
            StringBuilder dataStep = generateMacroDefsDataStep();
            if (dataStep.length() > 0) {
                SQLStatementFactory.addText(getCompositeList(), "\n/* create macro variables to support server side formats */\n");
                SQLStatementFactory.addText(getCompositeList(), dataStep);
            }

            StringBuilder alterColumns = generateAlterColumnsSql();
            if (alterColumns.length() > 0) {
                SQLStatementFactory.addText(getCompositeList(), "\n" +
                        "/* Decorate result set with labels and formats */\n");
                // The ALTER runs in its own proc sql step.
                SQLStatementFactory.addStartProcSql(getCompositeList(),_dataSelectionProcessor,false,null);
                SQLStatementFactory.addStartSqlStatement(getCompositeList(),_dataSelectionProcessor);
                SQLStatementFactory.addText(getCompositeList(), alterColumns);
                SQLStatementFactory.addEndSqlStatement(getCompositeList(),_dataSelectionProcessor);
                SQLStatementFactory.addEndProcSql(getCompositeList(),_dataSelectionProcessor);
            }
        }
    }

    /**
     * Returns the format to put on the output column, or null. A format supplied by a decorator
     * column is used as is. A from-column gets one only when the select does not already output
     * the formatted value. Count-based aggregates never get a derived format.
     */
    private String getFormat(SQLColumnAbstract sqlColumn, DataItem di)
    throws GenerationException {

        /* If we determine that a column should be formatted, then we either use
         * the format directly if it is a simple one, or we assign a macro variable
         * to be resolved in the data step, if it is not.
         */
        String outFormat = null;
        DataItemActionType usage = di.getUsage();

        // if the column is NOT displaying the formatted value,
        // no need to display the format!
        boolean useFormat = false;
        // A decorator column without a format still falls through to the derived path, using its
        // own useFormat flag.
        if (sqlColumn instanceof SQLDecoratorColumn) {
            useFormat = ((SQLDecoratorColumn)sqlColumn).useFormat();
            outFormat = ((SQLDecoratorColumn)sqlColumn).getFormat();
        } else if (sqlColumn instanceof SQLSASFromColumn) {
            useFormat = !GenerationUtil.useFormattedValueForSelect(di);
        }

        // if the decorator column did not supply a format, derive one from the item.
        if (outFormat == null) {

            boolean countBased = isCountBased(di);

            String sqlFormat = GenerationUtil.getSqlOutputFormat(di);
            if (sqlFormat != null) {
                sqlFormat = sqlFormat.trim();
            }

            // get the format on the item if it is a valid format
            String diFormat = di.getFormat();
            if (diFormat != null) {
                diFormat = diFormat.trim();
            }

            // If the column is not count based and is displaying formats
            // then check an apply a specific format or macro variable to the column.
            if (useFormat && !countBased) {
                // A blank item format, or one not valid for the item's type and aggregation, gives
                // null. Here the SAS column format is not consulted, because that happens only
                // when the item format is null.
                if (diFormat != null) {
                    if (diFormat.trim().length() > 0) {
                        ExpressionInterface expression = di.getExpression();
                        Function aggregationFunction = di.getAggregationType();
                        boolean isValid =
                            DataItemImpl.isValidFormatForType(
                                diFormat,
                                expression,
                                usage,
                                aggregationFunction);

                        if (isValid) {
                            outFormat = diFormat;
                        }
                    }
                }
                else {
                    /*
                     * If the format is null, check if there is a format on the SAS column.
                     */
                    ExpressionInterface expression = di.getExpression();
                    if (expression instanceof QualifiedColumn) {
                        QualifiedColumn qc = (QualifiedColumn)expression;
                        DataSourceTable dst = getDataSourceTable(qc);
                        // Columns of a relational query data source take the format of the nested
                        // query's result column. Other sources read the format at run time through
                        // a macro variable.
                        if ( dst instanceof DataSourceRelationalQuery ) {
                            outFormat = this.getFormat( qc, (DataSourceRelationalQuery)dst );
                        } else {
                            // We have to match up the expression types here too.
                            int detailsType = expression.getExpressionType();
                            int expressionType = di.getExpressionType();
                            // The macro format is used only when the column and the item have the
                            // same expression type. Otherwise a column format could be applied to
                            // a value of another type.
                            boolean useMacroFormat = detailsType == expressionType;
                            if (useMacroFormat) {
                                // Assign an SAS macro variable name to this column, and then
                                // contribute code to assign the variable.
                                String macroName = assignMacro(di, dst, qc);
                                // The trailing dot ends the macro variable reference in SAS, e.g.
                                // "&tsf_x.".
                                outFormat = "&" + macroName + ".";
                            }
                        }
                    }
                }
            }
        }

        return outFormat;
    }

    /**
     * The lookup name is uppercased and compared exactly, so a result column matches only if its
     * SAS name is stored in uppercase. The first match wins, and no match gives null.
     */
    private String getFormat( QualifiedColumn qc, DataSourceRelationalQuery dst )
    throws GenerationException {
        String outFormat = null;
        try {
            String columnName = qc.getSasName().toUpperCase();
            // search the query result columns for one with the same name
            // and take its format
            Iterator iterator = dst.getQualifiedColumns().iterator();
            while (iterator.hasNext()) {
                QualifiedColumn qc2 = (QualifiedColumn) iterator.next();
                if ( qc2.getSasName().equals( columnName ) ) {
                    outFormat = getSasFormat(qc2);
                    return outFormat;
                }
            }
        } catch (MetadataException e) {
            MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "ProcSQLDecorator.prepareSQL.ColumnTableAccess.fmt.txt", qc, dst);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(messageFormatter.toString());
            }
            GenerationException ge = new GenerationException(messageFormatter, e);
            throw ge;
        }
        return outFormat;
    }

    private DataSourceTable getDataSourceTable(QualifiedColumn qc)
    throws GenerationException {
        try {
            DataSourceTable dst = qc.getDataSource();
            return dst;
        } catch (MetadataException e) {
            MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "ProcSQLDecorator.prepareSQL.ColumnAccess.fmt.txt", qc);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(messageFormatter.toString());
            }
            GenerationException ge =  new GenerationException(messageFormatter, e);
            ge.initCause(e);
            throw ge;
        }
    }

    /**
     * Registers a macro variable for the column under a key of "libref.table", or just the table
     * identifier when the libref is null or blank. Items sharing a key are read in one data step.
     * The same macro name replaces the earlier entry.
     */
    private String assignMacro(final DataItem di, final DataSourceTable dst,
            final QualifiedColumn qc) throws GenerationException {
        
        boolean isLibraryOk = false;
        String libString = null;
        if (dst.getAccessPath() != null) {
            Schema schema = dst.getAccessPath().getSchema();
            if (schema != null && schema instanceof SASLibrary) {
                SASLibrary sasLibrary = (SASLibrary)schema;
                try {
                    libString = sasLibrary.getLibref();
                    if (libString != null && libString.trim().length() > 0) {
                        isLibraryOk = true;
                    }
                } catch (MetadataException e) {
                    MessageFormatter messageFormatter =
                        IQDataServicesResourceBundle.getMessageFormatter(
                                "ProcSQLDecorator.prepareSQL.LibraryAccess.fmt.txt", sasLibrary);
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger.error(messageFormatter.toString());
                    }
                    GenerationException ge =  new GenerationException(messageFormatter, e);
                    ge.initCause(e);
                    throw ge;
                }
            }
        }
        StringBuilder tableName = new StringBuilder();
        if (isLibraryOk) {
            tableName.append(libString).append(".");
        }
        String tableIdentifier =
            getDataSelectionProcessor().generateTableIdentifier(dst, GenerationUtil.LANG_ID_SAS_SQL_PROC);
        tableName.append(tableIdentifier);

        String key = tableName.toString();

        // Assign or find a table
        Map<String, String> columns = sourcesToColumnsNeedingMacros.get(key);
        if (columns == null) {
            columns = new LinkedHashMap<String, String>();
            sourcesToColumnsNeedingMacros.put(key, columns);
        }

        // Get the physical column name.
        String columnName = null;
        try {
            columnName = qc.getSasName();
        } catch (MetadataException e) {
            MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                  "ProcSQLDecorator.prepareSQL.ColumnTableAccess.fmt.txt", qc, dst);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(messageFormatter.toString());
            }
            GenerationException ge =  new GenerationException(messageFormatter, e);
            ge.initCause(e);
            throw ge;
        }

        String columnIdentifier = getDataSelectionProcessor().generateColumnIdentifier(columnName, false);

        String macro = generateFormatMacroVariableName(di);

        // Assign a macro variable
        columns.put(macro, columnIdentifier);

        return macro;
    }

    /**
     * When the column has no SAS format, an in-memory column is traced to the selected item of the
     * nested business query whose result set id equals its SAS name. That item's format is used,
     * or else the lookup recurses into the item's qualified column. Null when nothing is found.
     */
    private String getSasFormat(QualifiedColumn qc) throws MetadataException {
        String format = qc.getSasFormat();
        if (format == null) {
            // The qualified column contains InMemoryColumn,
            // Find the DataSourceRelationalQuery
            // search the BusinessQuery in the DataSourceRelationalQuery to find the
            // parent item to get the format;
            DataSourceTable dst = qc.getDataSource();
            Column column = qc.getColumn();
            if (column instanceof InMemoryColumn){
                InMemoryColumn imc = (InMemoryColumn) column;
                String imColumnRSID = imc.getSasName();
                if (dst instanceof DataSourceRelationalQuery) {
                    DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) dst;
                    BusinessQuery bq = dsrq.getBusinessQuery();
                    List<SelectedItem> siList = bq.getSelectedItems();
                    for (SelectedItem si : siList) {
                        DataItem di = si.getItem();
                        String parentItemRSID = di.getResultSetID();
                        if (parentItemRSID !=null &&
                            parentItemRSID.equals(imColumnRSID)) {

                            format = di.getFormat();
                            if (format != null) {
                                return format;
                            } else {
                                ExpressionInterface exp = di.getExpression();
                                if (exp instanceof QualifiedColumn) {
                                    format = getSasFormat((QualifiedColumn) exp);
                                }
                            }
                        }
                    }
                }
            }
        }
        return format;
    }


    /**
     * Analyzes the specified data item to determine
     * whether it represents count based aggregation
     * of values. In such instances, we do not want
     * to apply any formatted value to the output
     * since the display column must hold an integer,
     * and not the string value of a formatted value.
     * @param di the bu data item to inspect.
     * @return whether the data item is count based aggregation.
     */
    private static boolean isCountBased(DataItem di) {
        // Only aggregate usage can be count based. Along a reference chain, the first base item
        // with a non-null aggregation different from the current one decides, e.g. a reference
        // with no aggregation over a COUNT base counts as count based.
        boolean countBased = false;

        // Validate usage.
        DataItemActionType usage = di.getUsage();
        if (usage == DataItemActionType.USAGE_AGGREGATE ) {

            // Use aggregation type, but consider overrides from chain.
            Function parentAggFunction = di.getAggregationType();
            DataItem parentItem = di;
            while ( parentItem instanceof DataItemReference ) {
                DataItemReference dir = (DataItemReference)parentItem;
                parentItem = dir.getBaseDataItem();

                Function aggFunctForItemInChain = parentItem.getAggregationType();
                if ( parentAggFunction != aggFunctForItemInChain
                 && aggFunctForItemInChain != null ) {
                    parentAggFunction = aggFunctForItemInChain;
                    break;
                }
            }

            if(parentAggFunction != null) {
                // If we have a valid category, make sure it is a counting aggregation.
                Category category = parentAggFunction.getCategory();
                if(category != null) {
                    countBased =
                        (category == Category.CAT_COUNTING_AGGREGATE);
                }
            }
        }

        return countBased;
    }

    /**
     * Emits one step per table, e.g. "DATA _null_; goto defs; SET L.T (KEEP= c1); defs: call
     * symput('tsf_x',vformat(c1)); stop; run;quit;".
     */
    private StringBuilder generateMacroDefsDataStep() {
        StringBuilder dataStep = new StringBuilder();
        for (String inputTableName : sourcesToColumnsNeedingMacros.keySet()) {


            StringBuilder defCode = new StringBuilder();
            Map<String, String> dis2columns =
                sourcesToColumnsNeedingMacros.get(inputTableName);

            Iterator<Map.Entry<String, String>> dis2columnsEntry =
                dis2columns.entrySet().iterator();
            while (dis2columnsEntry.hasNext()) {
                Map.Entry<String, String> entry = dis2columnsEntry.next();
                String macro = entry.getKey();
                String columnIdentifier = entry.getValue();
                defCode.append("\n\t")
                       .append("call symput('")
                       .append(macro)
                       .append("',vformat(")
                       .append(columnIdentifier)
                       .append("));");
            }

            if (defCode.length() != 0) {
                // The goto jumps past SET so no row is read, but SET still defines the columns at
                // compile time, so vformat returns the format even for an empty table.
                dataStep.append("DATA _null_; goto defs; SET ").append(inputTableName);
                dataStep.append(" (KEEP=");

                Iterator<String> columns = dis2columns.values().iterator();
                while (columns.hasNext()) {
                    String columnName = columns.next();
                    dataStep.append(" ");
                    dataStep.append(columnName);
                }
                dataStep.append(");\n");

                dataStep.append("  defs:;").append(defCode).append("\n");
                // stop ends the step after the single pass through the definitions.
                dataStep.append("  stop").append(";\n");
                dataStep.append("run;quit;\n\n");
            }
        }
        return dataStep;
    }

    /**
     * Builds "\tALTER TABLE t" followed by one "\n\tMODIFY id LABEL='...' FORMAT=..." per column.
     * Columns with neither label nor format are skipped, and if none remain the result is empty.
     */
    private StringBuilder generateAlterColumnsSql() throws GenerationException {
        StringBuilder alterColumns = new StringBuilder();
        List<SQLColumnAbstract> sqlColumns = getSQLColumns();
        for (SQLColumnAbstract sqlColumn : sqlColumns) {
            DataItem di = sqlColumn.getItem();
            String label = di.getLabel();

            String format = sqlColumn2Format.get(sqlColumn);
            boolean hasLabel = ((label != null) && !"".equals(label));
            boolean hasFormat = (format != null && !"".equals(format));

            if (!hasLabel && !hasFormat) {
                continue;
            }

            DataItem item = sqlColumn.getItem();
            String rsid = item.getResultSetID();
            if (rsid.length() == 0) {
                // Table Joins don't have rsid, and they don't need dressing up
                continue;
            }

            String identifier = _dataSelectionProcessor.generateColumnIdentifier(rsid,null,GenerationUtil.LANG_ID_SAS_SQL_PROC);
            alterColumns.append("\n\tMODIFY ")
                        .append(identifier)
                        .append(" ");

            if (hasLabel) {
                alterColumns.append("LABEL=");
                alterColumns.append(GenerationUtil.generateQuotedLiteral(label));
            }

            if (hasLabel && hasFormat) {
                alterColumns.append(' ');
            }
            if (hasFormat) {
                alterColumns.append("FORMAT=")
                            .append(format);
            }
        }

        if ( alterColumns.length() > 0 ) {
            String createTableIdentifier = getCreateTableName();

            // The header is inserted only once there is at least one MODIFY, so an empty result
            // tells prepareSQL to skip the proc sql step.
            alterColumns.insert(0,
                                "\tALTER TABLE " + createTableIdentifier);
            alterColumns.append("\n");
        }

        return alterColumns;
    }

    private static String generateFormatMacroVariableName(DataItem item) {
        String rsid = item.getResultSetID();
        // Every non-word character becomes "_", e.g. "a.b-1" gives "tsf_a_b_1". Ids that differ
        // only in such characters give the same name.
        return SAS_FORMAT_PREFIX + rsid.replaceAll("[\\W]", "_");
    }

    public String getCreateTableName() {
        return _createTableName;
    }

    /**
     * Convenience method for adding the code.
     * @param compositeList  the target list
     * @param dsProcessor    the DataSelectionProcessor
     * @param dataSelection  the DataSelection used during code generation
     * @param useTsSql       true means use TS SQL
     * @param tableName      the target table name
     * @param sqlColumns     the output columns for the proc sql to decorate
     * @param isChildQuery   false means a top level query
     * @param inProcSQL      true means a proc sql step is currently open
     * @param verbose        true means output verbose messages
     * @param verboseTag     tag to put into the verbose message
     * @return  the inProcSQL
     * @throws  GenerationException if there are code generation errors
     */
    public static boolean addCode(final List<SQLComponentAbstract> compositeList,
                           final DataSelectionProcessorAbstract dsProcessor,
                           final DataSelection dataSelection,
                           final boolean      useTsSql,
                           final String       tableName,
                           final List<SQLColumnAbstract> sqlColumns,
                           final boolean      isChildQuery,
                           boolean      inProcSQL,
                           final boolean      verbose,
                           final String       verboseTag
                                 ) throws GenerationException {

        // Only TS SQL with at least one column adds code. Any open proc sql is ended first because
        // the decorator emits its own data step and proc sql. In that case false is returned;
        // otherwise inProcSQL comes back unchanged.
        if (useTsSql && sqlColumns != null && sqlColumns.size() > 0) {
            //only invoke this if we actually have some code to add

            if (inProcSQL) {
                SQLStatementFactory.addEndProcSql(compositeList,dsProcessor);
                inProcSQL = false;
            }

            if (verbose) {
                SQLStatementFactory.addText(compositeList, "/* "+verboseTag+": decorating columns, "
                        + "query = " + dataSelection + ", useTsSql = " + useTsSql
                        + ", sqlColumns = " + sqlColumns + ", "
                        + "isChildQuery = " + isChildQuery
                        + " */\n");
            }
            ProcSQLDecorator tsSqlFixup = new ProcSQLDecorator(dataSelection, tableName);
            tsSqlFixup.setSQLColumns(sqlColumns);
            tsSqlFixup.setDataSelectionProcessor(dsProcessor);
            tsSqlFixup.prepareSQL();
            compositeList.add(tsSqlFixup);
        }
        return inProcSQL;
    }

    public static SQLDecoratorColumn newSQLDecoratorColumn(DataItem item)
    throws GenerationException {
        return new SQLDecoratorColumn(item);
    }

    public interface FFDecoratorFormat {
        boolean useFormat();
    }

    /**
     * The format is resolved at construction. It is set, with useFormat true, only when the item's
     * display format and its SQL output format are both non-blank. Otherwise the format is null
     * and getFormat derives one itself.
     */
    private static final class SQLDecoratorColumn
    extends SQLColumnAbstract
    implements FFDecoratorFormat {

        // Actual format string to apply
        private String _format = null;

        // Does this column need to resolve a format.
        private boolean _useFormat;

        private SQLDecoratorColumn(final DataItem item)
        throws GenerationException {
            setItem(item);
            String itemFormat = item.getFormat();
            if (itemFormat != null && itemFormat.trim().length() > 0) {
                // Only use it if we have a display format.
                String format = GenerationUtil.getSqlOutputFormat(item);
                if (format != null && format.trim().length() > 0) {
                    _format = format;
                    _useFormat = true;
                }
            }
            // The column is referenced by the item's result set id.
            setColumnReference(item.getResultSetID());
        }

        public String getFormat() {
            return _format;
        }

        public boolean useFormat() {
            return _useFormat;
        }

        @Override
        public void prepareSQL() throws GenerationException {
            // The format is derived in the constructor instead.
        }

        public String toString() {
            return super.toString() +
                   ", useFormat=" + _useFormat + ", format=" + _format;
        }
    }
}
