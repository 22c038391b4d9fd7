/*
 * Builds the data selection metadata that drives filter input screens. It maps data mart metadata
 * rows to attributes, to a tree of attribute groups and to product build option lookup tables and
 * options. Each read runs a named SQL statement through the inherited SQLUtil and connection, maps
 * the result set by column position, and closes the statement in a finally block. When
 * MetadataCache is active, public reads go through the cache, which calls back into this reader's
 * package-private internal methods; otherwise those methods are called directly.
 * fetchMetaDataSelectionAttributes is the main entry point: it reads attributes, widens their
 * lookup tables to every column of the real table, reads the groups tree and, outside the admin
 * workspace, adds product build option lookup metadata. When information map security is on,
 * attributes with restricted variables are removed and product build option variables are limited
 * to accessible names.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataSelectionAttributeEntry;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.ProductBuildOptionEntry;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.SmartFilterBuilder;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroupChildType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionVariable;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Row;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads data selection attribute meta data.
 *
 */
public class DataSelectionAttributeMetadataReader extends MetadataReader {

    /**
     * The translated metadata for a group.
     */
    public static final String META_GROUPS = "G";
    
    /**
     * The translated metadata for a normal input field.
     */
    public static final String META_FIELDS = "A";
    
    /**
     * The translated metadata for a related input field.
     */
    public static final String META_RELATED_FIELDS = "RA";
    
    /**
     * The translated metadata for a product build option.
     */
    public static final String META_PBO_FIELDS = "PO";
    

    /**
     * Maps a group row's child type code to the enum. The codes for groups, related fields and
     * fields are matched case-insensitively, while the product build option code must match
     * exactly. The mutex flag only matters for plain fields: "a" with mutexFlag true gives
     * MUTEX_FIELDS, and with false gives FIELDS. Any other code, including null, throws
     * IllegalArgumentException, so an unknown child type in a group row stops the whole groups
     * read.
     */
    private InputFieldGroupChildType createInputFieldGroupChildType(String metaName, boolean mutexFlag) {
        if (META_GROUPS.equalsIgnoreCase(metaName)) {
            return InputFieldGroupChildType.GROUPS;
        } else if (META_RELATED_FIELDS.equalsIgnoreCase(metaName)) {
            return InputFieldGroupChildType.RELATED_FIELDS;
        } else if (META_PBO_FIELDS.equals(metaName)) {
            return InputFieldGroupChildType.PRODUCT_BUILD_OPTIONS;
        } else if (META_FIELDS.equalsIgnoreCase(metaName)) {
            return mutexFlag ? InputFieldGroupChildType.MUTEX_FIELDS : InputFieldGroupChildType.FIELDS;
        }
        throw new IllegalArgumentException("unrecognized input field group child type meta name: " + metaName);
    }

    /**
     * Creates a new data selection attribute meta data reader.
     * @param sqlUtil the sql utilities to use
     * @param sqlConnection the connection to use
     */
    public DataSelectionAttributeMetadataReader(SQLUtil sqlUtil, Connection sqlConnection) {
        // The SQL utilities and connection are held by MetadataReader, and every query in this
        // class runs through them.
        super(sqlUtil, sqlConnection);
    }

    /**
     * Returns data selection attributes for the specified option table entries.
     * @param dataType The data type to which the filter attributes belong.
     * @param optionTableEntries The option table entries.
     * @return A <code>List</code> of {@link DataSelectionAttribute}s.
     * @throws WarrantyException
     */
    public List readDataSelectionAttributes(DataType dataType, List optionTableEntries) throws WarrantyException {
        // A null or empty entry list returns a fresh empty list right away. No statement runs and
        // no SQL timing is written.
        if (optionTableEntries == null || optionTableEntries.isEmpty()) {
            return new ArrayList(0);
        }
        // startRS stays -1 when the statement fails before it is set, so the timing written in
        // finally then has no result-set start.
        long startRS = -1;
        try {
            int nEntries = optionTableEntries.size();
            // The entries are keyed by attribute id, so if an id appears twice the later entry
            // wins. The map's key set becomes the IN-list parameter of the where clause, and the
            // map itself is passed on so that stored values and operators can be restored for each
            // matching attribute.
            HashMap optionTableEntriesMap = new HashMap(nEntries);
            DataSelectionAttributeEntry attrEntry;
            for (int i = 0; i < nEntries; i++) {
                attrEntry = (DataSelectionAttributeEntry) optionTableEntries.get(i);
                optionTableEntriesMap.put(attrEntry.getId(), attrEntry);
            }
            // The select is combined with an IN-by-id where clause, so only the attributes named
            // by the entries are returned, whatever their data type.
            Statement stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.FilterAttributes", null, "parmsl.where.DSAtttrId.in", new Object[]{optionTableEntriesMap.keySet()});
            startRS = System.currentTimeMillis();
            // Lookup-table filtering, default values and admin-workspace handling are all turned
            // off here. Attributes read this way always keep text search fields and never get
            // default values.
            return executeDataSelectionRead(stmt, DataSelectionAttribute.class, dataType, false, false, optionTableEntriesMap, false);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading data selection attributes: " + optionTableEntries, e);
        } finally {
            long finish = System.currentTimeMillis();
            // The timing is written in finally, so it is recorded on failure as well; the overall
            // start time is passed as -1.
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
        }
    }

    /**
     * Returns all current data selection attributes for the specified data type.
     * @param dataType The data type to which the filter attributes belong.
     * @param onlyThoseWithLookupTable If true then only those data selection attributes with supporting
     *        lookup tables will be returned.
     * @param includeDefaultValues If true then values for {@link DataSelectionAttribute#getDefaultValue()} and
     *        {@link DataSelectionAttribute#getExcludeDefaultValues()} will be set otherwise they will be null and
     *        false respectively.
     * @param forAdminWorkspace True is for the admin workspace
     * @return A <code>List</code> of {@link DataSelectionAttribute}s.
     * @throws WarrantyException
     */
    public List readDataSelectionAttribute(DataType dataType, boolean onlyThoseWithLookupTable, boolean includeDefaultValues, boolean forAdminWorkspace) throws WarrantyException {
        // Both paths give the same kind of list. The cache is keyed on the data type, the three
        // flags and the session locale, and this reader is passed in so the cache can call
        // readDataSelectionAttributeInternal on a miss.
        List<DataSelectionAttribute> attributes = null;
        if (MetadataCache.isCachingActive()) {
            DataSelectionAttributeKey key = new DataSelectionAttributeKey(dataType, onlyThoseWithLookupTable, includeDefaultValues, forAdminWorkspace);
            attributes= (List) MetadataCache.instance().getDataSelectionAttributes(key, getSessionInfo().getLocale().toString(), this);
        } else {
            attributes = readDataSelectionAttributeInternal(dataType, onlyThoseWithLookupTable, includeDefaultValues, forAdminWorkspace);
        }
        
        // if information map security is enabled only return attributes which only map to variables the user is allowed to see
        if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
            removeRestrictedDataSelectionAttributes(attributes);
        }
        
        return attributes;
    }
    
    /**
     * Removes, in place, every attribute that reports a restricted variable from the list of
     * restricted variable ids. Matches are gathered first and removed afterwards in one removeAll,
     * so the indexed loop never runs over a list that is shrinking. A null attribute list or a
     * null id list leaves everything in place.
     */
    private void removeRestrictedDataSelectionAttributes(List<DataSelectionAttribute> attributes) {
        if (attributes != null) {
            List<DataSelectionAttribute> restrictedAttributes = new ArrayList<DataSelectionAttribute>(1);
            List<String> restrictedVariableIds = getRestrictedVariablesIds();
            if (restrictedVariableIds != null) {
                DataSelectionAttribute attribute;
                int size = attributes.size();
                for (int attributeIndex = 0; attributeIndex < size; attributeIndex++) {
                    attribute = attributes.get(attributeIndex);
                    if (attribute.hasRestrictedVariables(restrictedVariableIds)) {
                        restrictedAttributes.add(attribute);
                    }
                }
            }
            
            if (!restrictedAttributes.isEmpty()) {
                // removeAll depends on the attributes' equals method. Equal attributes elsewhere
                // in the list are removed too.
                attributes.removeAll(restrictedAttributes);
            }
        }
    }
    
    /**
     * Package-private so that MetadataCache can fill its entries. It reads every attribute for one
     * data source and data type pair, using the "all" where clause with the source id and type id
     * as parameters.
     */
    List<DataSelectionAttribute> readDataSelectionAttributeInternal(DataType dataType, boolean onlyThoseWithLookupTable, boolean includeDefaultValues, boolean forAdminWorkspace) throws WarrantyException {
        try {
            // Passing a null entry map means no stored values are restored, so each variable gets
            // the metadata default operator.
            Statement stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.FilterAttributes", null, "parmsl.where.DSAtttrId.all", new Object[]{dataType.getDataSource().getId(), dataType.getId()});
            return executeDataSelectionRead(stmt, DataSelectionAttribute.class, dataType, onlyThoseWithLookupTable, includeDefaultValues, null, forAdminWorkspace);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching meta data selection variables: " + dataType, e);
        }
    }

    /**
     * Returns the root group for the data selection attribute groups. The root
     * group represents the overall data source and is never mapped to an actual
     * grouping in the data mart meta data.
     * @param dataType The data type for the root group.
     * @return The root data selection attribute group.
     * @throws WarrantyException
     */
    public Tree readDataSelectionAttributeGroups(DataType dataType) throws WarrantyException {
        // Returns a tree whose root is a synthetic group, with the data mart groups below it. With
        // caching on, the key holds only the data type, so the cache entry is shared across all
        // attribute-flag combinations for that type.
        Tree result = null;
        if (MetadataCache.isCachingActive()) {
            DataSelectionAttributeKey key = new DataSelectionAttributeKey(dataType);
            result = MetadataCache.instance().getDataSelectionAttributeGroups(key, getSessionInfo().getLocale().toString(), this);
        } else {
            result = readDataSelectionAttributeGroupsInternal(dataType.getDataSource().getId().getInternalRep(), dataType.getId().getInternalRep());
        } 
        return result;
    }
    
    /**
     * Same as the public overload, but for callers that have only a data source and a raw type id
     * string, such as the product build option loader. With caching on, the DataType is resolved
     * through the cache first because the cache key needs it.
     */
    private Tree readDataSelectionAttributeGroups(DataSource dataSource, String dataTypeId) throws WarrantyException {
        Tree result = null;
        if (MetadataCache.isCachingActive()) {
            MetadataCache cache = MetadataCache.instance();
            DataType dataType = cache.getDataType(getSQLUtil(), getSqlConnection(), dataSource, new ID(dataTypeId));
            DataSelectionAttributeKey key = new DataSelectionAttributeKey(dataType);
            result = cache.getDataSelectionAttributeGroups(key, getSessionInfo().getLocale().toString(), this);
        } else {
            result = readDataSelectionAttributeGroupsInternal(dataSource.getId().getInternalRep(), dataTypeId);
        }
        return result;
    }
    
    /**
     * Package-private entry point used by MetadataCache. The root group is never read from the
     * database; it stands for the whole data source and holds top-level groups.
     */
    Tree readDataSelectionAttributeGroupsInternal(String metaDataSourceId, String metaDataTypeId) throws WarrantyException {
        InputFieldGroup root = createRootInputFieldGroup(InputFieldGroupChildType.GROUPS);
        HashTree groups = new HashTree(root);

        Statement stmt = null;
        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.FilterGroups", new Object[]{metaDataSourceId, metaDataTypeId}, null, null);
            ResultSet rs = stmt.getResultSet();
            // Rows are linked into the tree as they are read. A level-1 row hangs under the root,
            // and any deeper row is attached to a parent found in the tree built so far. Rows must
            // therefore arrive with each parent before its children, or findGroup will not see the
            // parent yet.
            while (rs.next()) {
                int level = rs.getInt(1);
                // Column 2 is ignored for level-1 rows; the parent id is forced to null so those
                // groups always attach to the synthetic root.
                ID parentId = (level == 1 ? null : getSQLUtil().getIdColumnValue(rs, 2));
                int peerNumber = rs.getInt(3);
                ID childId = getSQLUtil().getIdColumnValue(rs, 4);
                String groupLabel = getSQLUtil().getStringColumnValue(rs, 5);
                String metaChildType = getSQLUtil().getStringColumnValue(rs, 6);
                boolean mutexGroup = getSQLUtil().getBooleanColumnValue(rs, 7);
                // An unrecognized child type code throws IllegalArgumentException from here. It is
                // not caught as SQLException, so it propagates as is.
                InputFieldGroupChildType childType = createInputFieldGroupChildType(metaChildType, mutexGroup);
                InputFieldGroup group = new InputFieldGroup(childId, parentId, peerNumber, groupLabel, childType);
                
                if (parentId == null) {
                    groups.add(root, group);
                } else {
                    InputFieldGroup parent = InputFieldHolder.findGroup(parentId, groups);
                    groups.add(parent, group);
                }
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem loading data selection groups for data source " + metaDataSourceId + " and data type " + metaDataTypeId, e);
        } finally {
            // The statement is closed on both success and failure, so its result set is released
            // before the tree is returned or the exception leaves.
            getSQLUtil().closeStatement(stmt);
        }
        return groups;
    }

    /**
     * Executes a fetching call to the data mart meta data tables using the specified statement. The filter attribute objects
     * will be returned.
     * @param stmt The statement currently executing.
     * @param clazz The {@link Class} for each data selection attribute.
     * @param dataType The data type to which the filter attributes belong.
     * @param onlyIfInputFieldTablePresent If true then only variables which have a supporting table exposed to end
     *        users will be returned.
     * @param includeDefaultValues If true then values for {@link DataSelectionAttribute#getDefaultValue()} and
     *        {@link DataSelectionAttribute#getExcludeDefaultValues()} will be set otherwise they will be null and
     *        false respectively.
     * @param optionTableEntriesMap A <code>Map</code> of {@link DataSelectionAttributeEntry}s keyed on the
     *        associated <code>ID</code> for the attribute.
     * @param forAdminWorkspace True is for the admin workspace
     * @return A <code>List</code> of {@link DataSelectionAttribute}s.
     * @throws WarrantyException
     */
    protected List executeDataSelectionRead(Statement stmt, Class clazz, DataType dataType, boolean onlyIfInputFieldTablePresent, boolean includeDefaultValues, Map optionTableEntriesMap, boolean forAdminWorkspace) throws WarrantyException {        
        // The caller's data type seeds the list that getDataType searches first, so rows of that
        // type resolve without another metadata query. A null data type leaves the list empty.
        ArrayList dataTypes = new ArrayList();
        if (dataType != null) {
            dataTypes.add(dataType);
        }
        
        ArrayList dataSelectionAttributes = new ArrayList();
        // each element value is a ArrayList of DataSelectionAttribute(s)
        HashMap smartFilterGroups = new HashMap();
        // Keeps each accepted field's row information by field id, because building smart filters
        // later needs the input table library, table name and value and label columns from the
        // row.
        Map inputFieldInformationMap = new HashMap();
        
        try {
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                // Reading all the row's columns into one information object, before deciding to
                // skip it, keeps the cursor's column order in one place.
                DataSelectionInputFieldInformation inputFieldInformation = createInputFieldInformation(rs, clazz, onlyIfInputFieldTablePresent, includeDefaultValues, dataTypes);
                
                // text search attributes are not supported in the admin workspace
                if (forAdminWorkspace && LogicalOperator.isTextSearchOperator(inputFieldInformation.getDefaultSasLogicalOperator())) {
                    continue;
                }
                
                // newInputField may return null, and such rows are skipped completely. They are
                // left out of the result, the information map and the smart filter groups.
                DataSelectionAttribute field = (DataSelectionAttribute) newInputField(inputFieldInformation, MetadataCache.isCachingActive());
                if (field != null) {
                    inputFieldInformationMap.put(field.getId(), inputFieldInformation);
                    if (inputFieldInformation.isRelatedAttribute()) {
                        // Only attributes whose child type code is the related-fields code join a
                        // smart filter group, keyed by their group id.
                        updateSmartFilterGroupWithDataSelectionAttributeField(smartFilterGroups, field);
                    }
                    field.setDataType(inputFieldInformation.getDataType());
                    // Variables are set before the validator is initialized, and the data type is
                    // set before both, so the variables and restored values are in place before
                    // the field joins the result.
                    setVariablesWhileRetainingCurrentValues(optionTableEntriesMap, inputFieldInformation, field);
                    initializeInputFieldValidator(field);
                    dataSelectionAttributes.add(field);
                }
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data selection attributes.", e);
        } finally {
            // Closing here happens before buildSmartFilters runs, because that step issues its own
            // queries on the same connection.
            getSQLUtil().closeStatement(stmt);
        }
        buildSmartFilters(smartFilterGroups, inputFieldInformationMap);
        return dataSelectionAttributes;
    }
    
    /**
     * For each smart filter group, the member attributes get label tables and then
     * SmartFilterBuilder links them. One builder instance serves all groups. Nothing runs and no
     * builder is created when no related attributes were read.
     */
    private void buildSmartFilters(HashMap smartFilterGroups, Map inputFieldInformationMap) throws WarrantyException{
        if (!smartFilterGroups.isEmpty()) {
            SmartFilterBuilder sfb = new SmartFilterBuilder(getSQLUtil(), getSqlConnection());
            
            //Each smartfilter is a Arraylist of DataSelectionAttributeFields related together.
            ArrayList smartFilter = null;
            DataSelectionAttribute field = null;
            Map.Entry me = null;
            ArrayList varIds = null;
            Iterator sfgItr = smartFilterGroups.entrySet().iterator();            
            while (sfgItr.hasNext()) {
                me = (Map.Entry) sfgItr.next();
                smartFilter = (ArrayList) me.getValue();
                // varIds collects the variable ids of every member of the group, and is rebuilt
                // for each group.
                varIds = new ArrayList(smartFilter.size());
                for (int i = 0, len = smartFilter.size(); i < len; i++) {
                    field = (DataSelectionAttribute) smartFilter.get(i);
                    varIds.addAll(field.getVariableIds());
                }                
                // Label tables must be attached before sfb.build is called for the group, since
                // the builder receives the same attribute list.
                setLabelTable(smartFilter, inputFieldInformationMap);
                sfb.build(smartFilter);
            }
        }
    }
    
    /**
     * Appends the field to the list for its group id and creates the list on the first member of a
     * group. Fields with a null group id share one list under the null key of the HashMap.
     */
    private void updateSmartFilterGroupWithDataSelectionAttributeField(HashMap smartFilterGroups, DataSelectionAttribute field) {
      
      ArrayList smartFilter = (ArrayList) smartFilterGroups.get(field.getGroupId());
      if (smartFilter == null) {
        smartFilter = new ArrayList();
        smartFilterGroups.put(field.getGroupId(), smartFilter);
      }
      
      smartFilter.add(field);
    }

    /**
     * Applies only to free text fields that have no lookup table and whose validator is a
     * FreeTextInputFieldValidator. A pattern that is already set is left alone, so a validator
     * shared between fields is initialized once, by the first field that reaches it.
     */
    private void initializeInputFieldValidator(DataSelectionAttribute field) {
        if (InputFieldType.FREE_TEXT.equals(field.getType()) &&
            field.getValidator() instanceof FreeTextInputFieldValidator &&
            field.getLookupTable() == null) {
            FreeTextInputFieldValidator validator =
                (FreeTextInputFieldValidator)field.getValidator();
            // A null pattern means the validator has not been
            // initialized yet
            if (validator.getRegularExpressionPattern() == null) {
                // The field's own operator decides: text search operators get TEXT_SEARCH_REGEX,
                // and all others get STANDARD_FILTER_ATTR_REGEX.
                if (LogicalOperator.isTextSearchOperator(field.getLogicalOperator())) {
                    validator.setRegularExpressionPattern(
                            FreeTextInputFieldValidator.TEXT_SEARCH_REGEX);
                } else {
                    validator.setRegularExpressionPattern(
                            FreeTextInputFieldValidator.STANDARD_FILTER_ATTR_REGEX);
                }
            }
        }
    }

    /**
     * Builds one DataSelectionVariable per variable id. When a stored entry exists for the field
     * id, it also restores that entry's operator, values and exclusion flag; otherwise it uses the
     * metadata default operator. Every variable of a field shares the field's type and the row's
     * single informat and format.
     */
    private void setVariablesWhileRetainingCurrentValues(Map optionTableEntriesMap,
                                                         DataSelectionInputFieldInformation inputFieldInformation,
                                                         DataSelectionAttribute field
                                                         ) throws WarrantyException {
        int nVars = inputFieldInformation.getVarIds().size();
        ArrayList variables = new ArrayList(nVars);
        DataSelectionAttributeEntry attrEntry = null;
        if (optionTableEntriesMap != null) {
            attrEntry = (DataSelectionAttributeEntry) optionTableEntriesMap.get(field.getId());
        }

        // The stored-entry branch is taken only when a map was given and it holds the field's id.
        if (optionTableEntriesMap != null && attrEntry != null) {
            // add current values as they are fetched for proper state retention
            String valueString = null;
            DataSelectionVariable var = null;
            ID varId = null;
            for (int i = 0; i < nVars; i++) {
                varId = (ID) inputFieldInformation.getVarIds().get(i);
                // Stored entries override the metadata default operator, so a restored attribute
                // keeps the operator it was saved with.
                var = new DataSelectionVariable(varId, field.getType(), 
                                                inputFieldInformation.getVarSasInformat(), 
                                                inputFieldInformation.getVarSasFormat(), 
                                                attrEntry.getSASLogicalOperator());
                variables.add(var);
                // valueString is the same for every variable. When the field has no variable ids
                // the loop never runs, valueString stays null, and no current values are restored,
                // though the exclusion flag still is.
                valueString = attrEntry.getValueString();
            }
            // Variables must be replaced before the stored values are set, because the field
            // checks current values against its variables.
            setVariablesWhileRetainingCurrentValues(field, variables);
            if (valueString != null) {
                List valuesFromOptionsTable = null;
                // A dynamic date value is kept whole as one element and never split. Every other
                // type is split into trimmed parts by splitAndTrim.
                if (InputFieldType.DYNAMIC_DATE.equals(field.getType())) {
                    valuesFromOptionsTable = new ArrayList(1);
                    valuesFromOptionsTable.add(valueString);
                } else {
                    valuesFromOptionsTable = getSQLUtil().splitAndTrim(valueString);
                }
                // Must convert types here because getSQLUtil().splitAndTrim(valueString) does
                // not do type conversion
                valuesFromOptionsTable = OptionsTableEntry.handleStoredInputFieldValues(field.getType(), valuesFromOptionsTable, getSessionInfo().getLocale());

                LookupTableMetadata lookup = field.getLookupTable();
                if (lookup != null) {
                    // With a paged lookup table, the stored values are passed through
                    // loadPossibleValues so they come back as lookup values with labels rather
                    // than plain converted values. Unpaged lookup tables and fields without a
                    // lookup keep the converted list.
                    if (lookup.isPagingSupported()) {
                        valuesFromOptionsTable = loadPossibleValues(lookup, field.getValidator(), valuesFromOptionsTable, MetadataCache.isCachingActive());
                    }
                }
                field.setCurrentValues(valuesFromOptionsTable);
            }
            // The exclusion flag is restored from the entry even when it stored no value string.
            field.setExclusionFlag(attrEntry.getExclusionFlag());
        } else {
            for (int i = 0; i < nVars; i++) {
                ID varId = (ID) inputFieldInformation.getVarIds().get(i);
                DataSelectionVariable var = new DataSelectionVariable(varId, field.getType(), 
                                                 inputFieldInformation.getVarSasInformat(), 
                                                 inputFieldInformation.getVarSasFormat(), 
                                                 inputFieldInformation.getDefaultSasLogicalOperator());
                variables.add(var);
            }
            setVariablesWhileRetainingCurrentValues(field, variables);
        }
    }

    /**
     * Reads one metadata row by position: columns 1 to 36 are always read, and 37 and 38 only when
     * default values are wanted. The select must keep this column order, since any shift silently
     * moves values into the wrong fields. requiredField is always false and inputFieldSource is
     * always null here.
     */
    private DataSelectionInputFieldInformation createInputFieldInformation(ResultSet rs, Class clazz, boolean onlyIfInputFieldTablePresent, boolean includeDefaultValues, ArrayList dataTypes) throws SQLException, WarrantyException {
        ID inputFieldId = getSQLUtil().getIdColumnValue(rs, 1);
        String name = getSQLUtil().getStringColumnValue(rs, 2);
        String label = getSQLUtil().getStringColumnValue(rs, 3);
        List varIds = getSQLUtil().getIdListColumnValue(rs, 4);
        String varSasInformat = getSQLUtil().getStringColumnValue(rs, 5);
        String varSasFormat = getSQLUtil().getStringColumnValue(rs, 6);
        String inputFieldType = getSQLUtil().getStringColumnValue(rs, 7);
        boolean isRange = getSQLUtil().getBooleanColumnValue(rs, 8);
        
        String formatRegex = getSQLUtil().getStringColumnValue(rs, 9);
        // The sign is read through a reader helper instead of SQLUtil, and fits in a short.
        short sign = getSignColumnValue(rs, 10);
        boolean allowZero = getSQLUtil().getBooleanColumnValue(rs, 11);
        short precision = rs.getShort(12);
        String dateType = getSQLUtil().getStringColumnValue(rs, 13);
        String dateStylePattern = getSQLUtil().getStringColumnValue(rs, 14);
        String inputFieldTableLibrary = getSQLUtil().getStringColumnValue(rs, 15);
        String inputFieldTableName = getSQLUtil().getStringColumnValue(rs, 16);
        
        String inputFieldTableWhere = getSQLUtil().getStringColumnValue(rs, 17);

        // The input field table row count is taken from the metadata
        // rather than counted with a query.
        int inputFieldTableNumRows = rs.getInt(18);

        String inputFieldValueColumn = getSQLUtil().getStringColumnValue(rs, 19);
        String inputFieldValueColumnLabel = getSQLUtil().getStringColumnValue(rs, 20);
        String inputFieldLabelColumn = getSQLUtil().getStringColumnValue(rs, 21);
        String inputFieldLabelColumnLabel = getSQLUtil().getStringColumnValue(rs, 22);
        String inputFieldGroupTableLibrary = getSQLUtil().getStringColumnValue(rs, 23);
        String inputFieldGroupTableName = getSQLUtil().getStringColumnValue(rs, 24);
        
        // The group table row count is kept as a string, unlike the input table count in column
        // 18.
        String inputFieldGroupTableNumRows = getSQLUtil().getStringColumnValue(rs, 25);
        String inputFieldGroupTableValueColumnName = getSQLUtil().getStringColumnValue(rs, 26);

        int minCurrentValues = rs.getInt(27);
        int maxCurrentValues = rs.getInt(28);
        LogicalOperator defaultSasLogicalOperator = getSQLUtil().getLogicalOperatorColumnValue(rs, 29);
        // Minimum and maximum are read as plain objects and cast to Number. A NULL column gives
        // null, and a non-numeric column type throws ClassCastException.
        Number minValue = (Number) rs.getObject(30);
        Number maxValue = (Number) rs.getObject(31);

        ID groupId = getSQLUtil().getIdColumnValue(rs, 32);
        int seqNo = rs.getInt(33);
        String childType = getSQLUtil().getStringColumnValue(rs, 34);
        ID dataSourceId = getSQLUtil().getIdColumnValue(rs, 35);
        ID dataTypeId = getSQLUtil().getIdColumnValue(rs, 36);
        
        List defaultValues = null;
        boolean defaultValuesExcludeFlag = false;
        boolean requiredField = false;
        if (includeDefaultValues) {
            String defaultValue = getSQLUtil().getStringColumnValue(rs, 37);
            // A default value starting with "%" is kept whole as one element, so commas inside it
            // are not treated as list separators. Any other value is split on commas; for example
            // "A,B" becomes two defaults.
            if (isMacroCall(defaultValue)) {
                defaultValues = new ArrayList();
                defaultValues.add(defaultValue);
            } else {
                defaultValues = TextFormatter.createListFromDelineatedListString(defaultValue, ",");
            }
            // Without includeDefaultValues, defaults stay null and the exclude flag stays false,
            // as the public Javadoc describes.
            defaultValuesExcludeFlag = getSQLUtil().getBooleanColumnValue(rs, 38);
        }

        // Only the related-fields code marks an attribute for smart filter grouping; plain fields,
        // mutex fields and other codes do not.
        boolean relatedAttribute = META_RELATED_FIELDS.equalsIgnoreCase(childType);
        DataType dataType = getDataType(dataTypes, dataSourceId, dataTypeId);
        // The page size comes from the reader's inherited _recordsPerPage, so every attribute read
        // by one reader uses the same page size.
        int recordsPerPage = this._recordsPerPage;
        String inputFieldSource = null;
        DataSelectionInputFieldInformation inputFieldInformation = 
            new DataSelectionInputFieldInformation(inputFieldId, name, label,
                                                   inputFieldType, isRange,
                                                   formatRegex, sign, allowZero,
                                                   precision, dateType,
                                                   dateStylePattern,
                                                   inputFieldTableLibrary,
                                                   inputFieldTableName,
                                                   inputFieldTableWhere,
                                                   inputFieldTableNumRows,
                                                   inputFieldValueColumn,
                                                   inputFieldValueColumnLabel,
                                                   inputFieldLabelColumn,
                                                   inputFieldLabelColumnLabel,
                                                   inputFieldGroupTableLibrary,
                                                   inputFieldGroupTableName,
                                                   inputFieldGroupTableNumRows,
                                                   inputFieldGroupTableValueColumnName,
                                                   minCurrentValues,
                                                   maxCurrentValues, minValue,
                                                   maxValue, groupId, seqNo,
                                                   defaultValues,
                                                   defaultValuesExcludeFlag,
                                                   requiredField,
                                                   relatedAttribute,
                                                   onlyIfInputFieldTablePresent,
                                                   recordsPerPage,
                                                   inputFieldSource, clazz,
                                                   varIds, varSasInformat,
                                                   varSasFormat,
                                                   defaultSasLogicalOperator,
                                                   childType, dataSourceId,
                                                   dataTypeId, dataType);
        return inputFieldInformation;
    }
    
    /**
     * The loop does not break, so if the list held several matching types, the last one would win.
     * When no listed type matches the row's source and type ids, the type is loaded through
     * MetadataCache when caching is on, or else through the inherited direct readers.
     */
    private DataType getDataType(ArrayList dataTypes, ID dataSourceId, ID dataTypeId) throws WarrantyException {
        DataType dataType = null;
        int nDataTypes = dataTypes.size();
        DataType dt;
        for (int i = 0; i < nDataTypes; i++) {
            dt = (DataType) dataTypes.get(i);
            if (dt.getDataSource().getId().equals(dataSourceId) && dt.getId().equals(dataTypeId)) {
                dataType = dt; 
            }
        }

        if (dataType == null) {
            if (MetadataCache.isCachingActive()) {
                DataSource dataSource = MetadataCache.instance().getDataSource(getSQLUtil(), getSqlConnection(), dataSourceId);
                dataType = MetadataCache.instance().getDataType(getSQLUtil(), getSqlConnection(), dataSource, dataTypeId);
            } else {
                DataSource dataSource = getDataSource(dataSourceId);
                dataType = getDataType(dataSource, dataTypeId);
            }
            
        }   
        return dataType;
    }

    /**
     * A null default is never a macro call; a default is treated as one only when it starts with
     * "%".
     */
    private boolean isMacroCall(String defaultValue) {
        if (defaultValue != null) {
            if (defaultValue.startsWith("%")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the current values before replacing the variables, then tries to set them again on
     * the field. If the field rejects them for the new variables with IllegalArgumentException,
     * the current values are cleared to null instead of failing the read.
     */
    private void setVariablesWhileRetainingCurrentValues(DataSelectionAttribute field, List variables) {
        ArrayList currentValues = new ArrayList(field.getCurrentValues());
        field.setVariables(variables);
        try {
            field.setCurrentValues(currentValues);
        } catch (IllegalArgumentException e) {
            field.setCurrentValues(null);
        }
    }

    /**
     * Generates the product build option variable lookup table derived from the appropriate
     * data mart table.
     * @param dataSource The data source associated with the table(s).
     * @return The product build option variable paginated and searchable lookup table.
     * @throws WarrantyException
     */
    public ProductBuildOptionVariableTableMetadata createPBOVariablesLookupTableMetadata(DataSource dataSource) throws WarrantyException {
        // Returns null when the query finds no row, or when its table metadata misses a library,
        // table, code column or description column. Callers must handle a null result.
        ProductBuildOptionVariableTableMetadata lookup = null;
        Statement stmt = null;
        
        try {
            // look up product build option table
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.ProductBuildOptionVariables", new Object[]{dataSource.getGroupId(), dataSource.getId()}, null, null);
            ResultSet rs = stmt.getResultSet();
            // Only the first row is used; any further rows for the same data source group and id
            // are ignored.
            if (rs.next()) {
                ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
                String libName = getSQLUtil().getStringColumnValue(rs, 2);
                String tableName = getSQLUtil().getStringColumnValue(rs, 3);
                String codeColName = getSQLUtil().getStringColumnValue(rs, 4);
                String codeColNameLabel = getSQLUtil().getStringColumnValue(rs, 5);
                String descColName = getSQLUtil().getStringColumnValue(rs, 6);
                String descColNameLabel = getSQLUtil().getStringColumnValue(rs, 7);

                // This count from the metadata row sets the pagination unless information map
                // security later replaces it.
                int numRows = rs.getInt(8);
                String varPrefix = getSQLUtil().getStringColumnValue(rs, 9);
                if (isValidLookupTable(libName, tableName, codeColName, descColName)) {
                    
                    // Pagination is built from the metadata row count and the reader's page size,
                    // for example 250 rows at 50 per page.
                    DefaultPagination pagination = new DefaultPagination(numRows, _recordsPerPage);
                    DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor(libName, libName);
                    // The table label is built from a localized format resource filled with the
                    // data source label.
                    String tableLabel = MessageFormat.format(RB.getStringResource("pbo.group.lookup.table.label.fmt.txt", getSessionInfo().getLocale()), dataSource.getLabel());
                    DefaultTableDescriptor td = new DefaultTableDescriptor(ld, tableName, tableLabel);
                    ArrayList columnMetaList = new ArrayList(2);
   
                    List valueColumnSearchOptions = 
                        CollectionsUtil.arrayToList(
                            SearchOption.getSearchOptionsByInputFieldType(
                                InputFieldType.FREE_TEXT));
                    DefaultTableColumnMetadata valueColumn = 
                        new DefaultTableColumnMetadata(codeColName, 
                                                       codeColNameLabel,
                                                       InputFieldType.FREE_TEXT, 
                                                       InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), 
                                                                                                           InputFieldType.FREE_TEXT), 
                                                       valueColumnSearchOptions,
                                                       true, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
                                                       
                    
                    List labelColumnSearchOptions = 
                        CollectionsUtil.arrayToList(
                            SearchOption.getSearchOptionsByInputFieldType(
                                InputFieldType.FREE_TEXT));
                    
                    DefaultTableColumnMetadata labelColumn = 
                        new DefaultTableColumnMetadata(descColName, 
                                                       descColNameLabel,
                                                       InputFieldType.FREE_TEXT, 
                                                       InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), 
                                                                                                           InputFieldType.FREE_TEXT),
                                                       labelColumnSearchOptions,
                                                       false, 
                                                       LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
                    // The value and label columns are listed in ascending order of their index
                    // constants, so position in the list matches each column's index.
                    if (LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
                        columnMetaList.add(valueColumn);
                        columnMetaList.add(labelColumn);
                    } else {
                        columnMetaList.add(labelColumn);
                        columnMetaList.add(valueColumn);
                    }
                    
                    // check permissions
                    String whereClause = null;
                    if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
                        // With security on, the lookup is limited to variables the user can
                        // access. The where clause keeps only those codes, and the pagination
                        // total becomes their count. For example, 3 accessible names with 50 rows
                        // per page give a total of 3, whatever the metadata count said.
                        List<String> accessibleVariableNames = getAccessibleVariableNames(dmTableId, varPrefix);
                        whereClause = getWhereClause(accessibleVariableNames, codeColName);
                        int totalRowCount = accessibleVariableNames.size();
                        pagination = new DefaultPagination(totalRowCount, _recordsPerPage);
                    }
                    
                    // The constructor gets a null where clause; the security filter, if any, is
                    // set right after through the setter, and stays null when security is off.
                    lookup = new ProductBuildOptionVariableTableMetadata(td, columnMetaList, 
                                                      pagination, null,
                                                      dataSource, dmTableId,
                                                      varPrefix);
                    lookup.setWhereClause(whereClause);
                }
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem creating product build option variables table metadata.", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return lookup;
    }
    
    /**
     * True only when all four names are non-null and not blank after trimming; for example a table
     * name of "  " fails.
     */
    private boolean isValidLookupTable(String libName, String tableName, String codeColName, String descColName){
        if ((libName != null) 
            && !libName.trim().isEmpty() 
            && (tableName != null) 
            && !tableName.trim().isEmpty() 
            && (codeColName != null) 
            && !codeColName.trim().isEmpty() 
            && (descColName != null) 
            && !descColName.trim().isEmpty()){
            return true;
        }
        return false;
    }
    
    /**
     * Builds an IN filter on the code column with each name as a quoted literal. Embedded single
     * quotes are doubled, so names "A1" and "B'2" with column CODE give "CODE IN ( 'A1','B''2'  )
     * ".
     */
    private String getWhereClause(List<String> accessibleVariableNames, String codeColName) throws WarrantyException{
        StringBuffer whereClause = new StringBuffer(codeColName); 
        whereClause.append(" IN ( ");
        if (!accessibleVariableNames.isEmpty()) {
            for(int i = 0 ; i < accessibleVariableNames.size(); i++){
                if(i > 0){
                    whereClause.append(",");
                }
                whereClause.append("'");
                // quotes inside the value are doubled to keep the literal intact
                whereClause.append(accessibleVariableNames.get(i).replace("'", "''"));
                whereClause.append("'");
            }
        } else {
            // With no accessible names, a single empty literal still goes in, so the IN list is
            // never syntactically empty.
            whereClause.append(" ''");
        }
        whereClause.append("  ) ");
        return whereClause.toString();
    }
    
    /**
     * Lists the variable names of one data mart table that the query returns for the current user,
     * with the table prefix removed.
     */
    private List<String> getAccessibleVariableNames(ID dmTableId, String varPrefix) throws WarrantyException{
        
        List<String> accessibleVariableNames = new ArrayList<String>();
        Statement stmt = null;
        try{
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                                                 "parmsl.select.variable.name.for.PBO", 
                                                 new Object[]{dmTableId.getInternalRep()}, 
                                                 null, null);
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                String name = rs.getString(1);
                // Rows with a null name are skipped.
                if (name != null) {
                    // strip the prefix
                    if (varPrefix != null) {
                        varPrefix = varPrefix.trim();
                        name = name.trim();
                        // Both the prefix and the name are trimmed, then the prefix's length is
                        // cut from the front. For example prefix "PB_" and name "PB_X1 " give
                        // "X1". The name's start is not compared with the prefix.
                        name = name.substring(varPrefix.length());
                    }
                    accessibleVariableNames.add(name);
                }
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem while checking user permissions for product build option variables.", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return accessibleVariableNames;
    }

    /**
     * Generates product build options.
     * @param pboVarTableMeta Product build option variable lookup table metadata.
     * @param pboVarTableRows Product build option variable table rows.
     * @return A list of {@link ProductBuildOption}s.
     * @throws WarrantyException 
     */
    public List readProductBuildOptions(ProductBuildOptionVariableTableMetadata pboVarTableMeta, List pboVarTableRows) throws WarrantyException {
        // Builds full variable names by putting the lookup metadata prefix before each row's value
        // column, then reads the matching product build options. No stored entries are passed, so
        // none get restored values.
        List<ProductBuildOption> pboList = new ArrayList<ProductBuildOption>();
        Statement stmt = null;
        try {
            Row row = null;
            int nRows = pboVarTableRows.size();
            ArrayList<String> varNames = new ArrayList<String>(nRows);
            // One buffer is reused for every row and emptied after each name. For example prefix
            // "PB_" and value "X1" give "PB_X1".
            StringBuffer varNameBuff = new StringBuffer();
            for (int i = 0; i < nRows; i++) {
                row = (Row) pboVarTableRows.get(i);
                varNameBuff.append(pboVarTableMeta.getVarPrefix());
                varNameBuff.append(row.getColumnValue(pboVarTableMeta.getValueColumnIndex()));
                varNames.add(varNameBuff.toString());
                varNameBuff.setLength(0);
            }
            // The where clause takes the data mart table id and the list of full variable names as
            // its parameters.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                                                 "parmsl.select.ProductBuildOptions",
                                                 null,
                                                 "parmsl.select.ProductBuildOptions.where",
                                                 new Object[]{pboVarTableMeta.getDataMartTableId(), varNames});
            ResultSet rs = stmt.getResultSet();
            loadProductBuildOptionVariablesTable(rs, pboVarTableMeta, pboList, null);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem creating product build option variables table metadata.", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return pboList;
    }
    
    /**
     * Generates product build options.
     * @param dataSource The data source.
     * @param pbocEntries <code>List</code> of {@link ProductBuildOptionEntry}s.
     * @return A <code>List</code> of {@link ProductBuildOption}s.
     * @throws WarrantyException 
     */
    public List readProductBuildOptions(DataSource dataSource, List pbocEntries) throws WarrantyException {
        // Builds the variable lookup metadata first, which runs a query even when the entry list
        // is empty; that case returns an empty list afterwards.
        ProductBuildOptionVariableTableMetadata pboVarTableMeta = createPBOVariablesLookupTableMetadata(dataSource);
        ArrayList pboList = new ArrayList();
        if (pbocEntries == null || pbocEntries.isEmpty()) {
            return pboList;
        }
        ID dmTableId = null;
        Statement stmt = null;
        
        // Build parameter lists for executing the variable lookup
        int nEntries = pbocEntries.size();
        ArrayList varIdList = new ArrayList(nEntries);
        HashMap pbocEntryMap = new HashMap(nEntries);
        ProductBuildOptionEntry entry;
        for (int i = 0; i < nEntries; i++) {
            entry = (ProductBuildOptionEntry) pbocEntries.get(i);
            // Only the last entry's data mart table id is kept, so all entries are expected to
            // share one table.
            dmTableId = entry.getDmTableId();
            varIdList.add(entry.getVarId());
            // Entries are keyed by variable id, so the loader can restore each option's stored
            // values; a later entry with the same variable id replaces an earlier one.
            pbocEntryMap.put(entry.getVarId(), entry);
        }
        
        // Execute query and load data
        try {
            // The query runs only when the last entry has a table id; otherwise the empty list is
            // returned and no statement is opened.
            if (dmTableId != null) {
                stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                                                     "parmsl.select.ProductBuildOptions",
                                                     null,
                                                     "parmsl.select.ProductBuildOptions.where.ID.in",
                                                     new Object[]{dmTableId, varIdList});
                ResultSet rs = stmt.getResultSet();
                loadProductBuildOptionVariablesTable(rs, pboVarTableMeta, pboList, pbocEntryMap);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem creating product build option variables table metadata.", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return pboList;
    }
    
    
    /**
     * Turns each result row into a ProductBuildOption inside the first group whose child type is
     * product build options, and restores stored values and exclusion flags when an entry map is
     * given. Options are numbered 1, 2, 3 in row order, because seqno starts at 0 and is
     * pre-incremented.
     */
    private void loadProductBuildOptionVariablesTable(ResultSet rs, ProductBuildOptionVariableTableMetadata pboVarTableMeta, List<ProductBuildOption> pboList, Map pbocEntryMap) throws SQLException, WarrantyException {
        InputFieldGroup pboGroup = null;
        // pbo running 1-based sequence number
        int seqno = 0;
        while (rs.next()) {
            ID varId = getSQLUtil().getIdColumnValue(rs, 1);
            String pboName = getSQLUtil().getStringColumnValue(rs, 2);
            String pboLabel = getSQLUtil().getStringColumnValue(rs, 3);
            String type = getSQLUtil().getStringColumnValue(rs, 4);
            String sasInformat = getSQLUtil().getStringColumnValue(rs, 5);
            String sasFormat = getSQLUtil().getStringColumnValue(rs, 6);
            String lookupTableLib = getSQLUtil().getStringColumnValue(rs, 7);
            String lookupTableName = getSQLUtil().getStringColumnValue(rs, 8);
            String lookupTableWhere = getSQLUtil().getStringColumnValue(rs, 9);
            String lookupTableDescCol = getSQLUtil().getStringColumnValue(rs, 10);
            String lookupTableKeyCol = getSQLUtil().getStringColumnValue(rs, 11);
            String metaDataTypeId = getSQLUtil().getStringColumnValue(rs, 12);
            // The group is found only once, on the first row, using that row's data type id, and
            // every later row reuses it.
            if (pboGroup == null) {
                Tree groups = readDataSelectionAttributeGroups(pboVarTableMeta.getDataSource(), metaDataTypeId);
                List pboGroups = InputFieldHolder.findGroupsHavingChildType(InputFieldGroupChildType.PRODUCT_BUILD_OPTIONS, groups);
                // Nothing to load if no product build option group is defined.
                if (pboGroups == null || pboGroups.isEmpty()) {
                    // With no product build option group defined, the method returns on the first
                    // row and no options are added.
                    return;
                }
                // When several groups hold product build options, the first one found is used.
                pboGroup = (InputFieldGroup) pboGroups.get(0);
            }
            LookupTableMetadata lookup = null;
            int numRows = 0;
            // A lookup table is attached only when library, table, key column and description
            // column are all present; otherwise the option's lookup stays null.
            if (isValidLookupTable(lookupTableLib, lookupTableName, lookupTableKeyCol, lookupTableDescCol)) {
                if (numRows < 1) {
                    // numRows starts at zero, so the count query on the lookup table runs for
                    // every option that has a valid lookup table.
                    numRows = getCount(lookupTableLib, lookupTableName, lookupTableWhere);
                }                
                DefaultPagination pagination = new DefaultPagination(numRows, _recordsPerPage);
                DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor(lookupTableLib, lookupTableLib);
                // The lookup table label is a localized format filled with the option's label, and
                // the key and description column labels are fixed localized resources.
                String lookupTableLabel = MessageFormat.format(RB.getStringResource("pbo.lookup.table.label.fmt.txt", getSessionInfo().getLocale()), pboLabel);
                DefaultTableDescriptor td = new DefaultTableDescriptor(ld, lookupTableName, lookupTableLabel);
                ArrayList columnMetaList = new ArrayList(2);

                List valueColumnSearchOptions = 
                    CollectionsUtil.arrayToList(
                        SearchOption.getSearchOptionsByInputFieldType(
                            InputFieldType.FREE_TEXT));
                String lookupTableKeyColLabel = RB.getStringResource("pbo.lookup.table.key.column.label.txt", getSessionInfo().getLocale());
                DefaultTableColumnMetadata valueColumn = 
                    new DefaultTableColumnMetadata(lookupTableKeyCol, 
                                                   lookupTableKeyColLabel,
                                                   InputFieldType.FREE_TEXT, 
                                                   InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), 
                                                                                                       InputFieldType.FREE_TEXT), 
                                                   valueColumnSearchOptions,
                                                   true, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);


                List labelColumnSearchOptions = 
                    CollectionsUtil.arrayToList(
                        SearchOption.getSearchOptionsByInputFieldType(
                            InputFieldType.FREE_TEXT));
                
                String lookupTableDescColLabel = RB.getStringResource("pbo.lookup.table.description.column.label.txt", getSessionInfo().getLocale());
                DefaultTableColumnMetadata labelColumn = 
                    new DefaultTableColumnMetadata(lookupTableDescCol, 
                                                   lookupTableDescColLabel,
                                                   InputFieldType.FREE_TEXT, 
                                                   InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), 
                                                                                                       InputFieldType.FREE_TEXT),
                                                   labelColumnSearchOptions,
                                                   false, 
                                                   LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
                if (LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
                    columnMetaList.add(valueColumn);
                    columnMetaList.add(labelColumn);
                } else {
                    columnMetaList.add(labelColumn);
                    columnMetaList.add(valueColumn);
                }
                lookup = new LookupTableMetadata(td, columnMetaList, 
                                                 pagination, lookupTableWhere);
                
            }
            
            // When the type column equals "N", a DECIMAL validator is used; any other type,
            // including null, gets a FREE_TEXT validator.
            InputFieldValidator validator = 
                "N".equals(type) ? 
                InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), InputFieldType.DECIMAL) :
                InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), InputFieldType.FREE_TEXT);
            ProductBuildOption pbo = 
                new ProductBuildOption(varId, pboGroup.getId(), ++seqno, 
                                       pboName, pboLabel, new ArrayList(0), 
                                       lookup, pboVarTableMeta.getDataSource(),
                                       pboVarTableMeta.getDataMartTableId(),
                                       pboVarTableMeta.getVarPrefix(), 
                                       sasFormat, sasInformat, type, validator);
            // Options are kept even with no current values, unless restored stored values are set
            // further down.
            pbo.setKeepWhenNoCurrentValues(true);
            if (pbocEntryMap != null) {
                // Restore the stored values of the product build option.
                ProductBuildOptionEntry entry = (ProductBuildOptionEntry) pbocEntryMap.get(pbo.getId());
                if (entry != null) {
                    if (entry.getValueString() != null) {
                        // The stored value string is split and trimmed, then converted to the
                        // option's type using the session locale.
                        List valuesFromOptionsTable = getSQLUtil().splitAndTrim(entry.getValueString());
                        // Convert types
                        valuesFromOptionsTable = OptionsTableEntry.handleStoredInputFieldValues(pbo.getType(), valuesFromOptionsTable, getSessionInfo().getLocale());
                        // Stored values are passed through the lookup table only when there are
                        // values and a lookup exists, so the labels come from the lookup.
                        if (!valuesFromOptionsTable.isEmpty() && lookup != null){
                            valuesFromOptionsTable = loadPossibleValues(lookup, pbo.getValidator(), valuesFromOptionsTable, MetadataCache.isCachingActive());
                        }
                        // Only a non-empty restored list clears the keep flag and becomes the
                        // current values; an empty result leaves the option with none.
                        if (!valuesFromOptionsTable.isEmpty()){
                            pbo.setKeepWhenNoCurrentValues(false);
                            pbo.setCurrentValues(valuesFromOptionsTable);
                        }
                    }
                    // The exclusion flag is restored from the entry even when no value string was
                    // stored.
                    pbo.setExclusionFlag(entry.getExclusionFlag());
                }
            }
            // add product build option
            pboList.add(pbo);
        }
    }
        
    /**
     * Returns a meta data selection attribute root input field holder for all data selection attributes and
     * groups.
     * @param dataSource The desired data source; if null one will pulled from the defined meta data.
     * @param dsType The data selection type; if null the default will be used.
     * @return The meta data selection attribute root input field holder.
     * @throws WarrantyException
     */
    public InputFieldHolder fetchMetaDataSelectionAttributes(DataSource dataSource, DataSelectionType dsType) throws WarrantyException {
        // A null data source is replaced by the first one listed; with none at all, a
        // WarrantyException is thrown.
        if (dataSource == null) {
            List dataSources;
            if (MetadataCache.isCachingActive()) {
                dataSources = (List) MetadataCache.instance().getDataSources(getSQLUtil(), getSqlConnection(), null);
            } else {
                dataSources = getDataSources(null);
            }
            if (dataSources == null || dataSources.isEmpty()) {
                throw new WarrantyException("No data sources.");
            }
            dataSource = (DataSource) dataSources.get(0);
        }
        List dataTypes;
        if (MetadataCache.isCachingActive()) {
            dataTypes = (List) MetadataCache.instance().getDataTypes(getSQLUtil(), getSqlConnection(), dataSource, dsType);
        } else {
            dataTypes = getDataTypes(dataSource, dsType);
        }
        if (dataTypes == null || dataTypes.isEmpty()) {
            throw new WarrantyException("No data types for data source: " + dataSource);
        }
        // Only the first data type of the source, or of the source and selection type, is used.
        // The fetch then runs with lookup filtering off, defaults on and the admin workspace off.
        DataType dataType = (DataType) dataTypes.get(0);
        return fetchMetaDataSelectionAttributes(dataType, false, true, false);        
    }
    
    
    /**
     * Returns a meta data selection attribute root input field holder for all data selection attributes and
     * groups.
     * @param dataType The specific data type for which the metadata should be fetched.
     * @param onlyThoseWithLookupTable If true then only those data selection attributes with supporting
     *        lookup tables will be returned.
     * @param includeDefaults If true then default values will be set otherwise they will be null and false (as
     *        applicable)
     * @param forAdminWorkspace True is for the admin workspace
     * @return The meta data selection attribute root input field holder.
     * @throws WarrantyException
     */
    public InputFieldHolder fetchMetaDataSelectionAttributes(DataType dataType, 
                                                             boolean onlyThoseWithLookupTable, 
                                                             boolean includeDefaults, boolean forAdminWorkspace) throws WarrantyException {
        // The steps run in a set order. Attributes are read and security-filtered first, their
        // lookup tables are widened, then groups are read so that empty ones can be pruned against
        // the final attribute list.
        List attributes = readDataSelectionAttribute(dataType, onlyThoseWithLookupTable, includeDefaults, forAdminWorkspace);
        
       // Updates the lookup tables according to the columns in the datamart lookup table
       updateAttributesLookupTable( attributes, dataType, onlyThoseWithLookupTable, includeDefaults, forAdminWorkspace);
        
        
        Tree groups = readDataSelectionAttributeGroups(dataType);
        // Pruning happens only when lookup-backed attributes were requested; otherwise every group
        // is kept, even ones with no attributes.
        if (onlyThoseWithLookupTable) {
            // eliminate groups at the current level that have no selectable
            // attributes (prevents back navigation to those higher level groups
            // as this could lead to an empty workflow that hits the main screen
            // instead of the list screen)
            InputFieldHolder.removeEmptyGroups(groups, attributes);
        }
        InputFieldHolder holder = new InputFieldHolder();
        holder.setDataType(dataType);
        holder.setMembers(attributes);
        holder.setGroups(groups);
        // Product build option metadata is added only outside the admin workspace. It may stay
        // null when the data source defines no valid variable table.
        if (!forAdminWorkspace) {
          ProductBuildOptionVariableTableMetadata pboVarsTableMeta = createPBOVariablesLookupTableMetadata(dataType.getDataSource());
          if (pboVarsTableMeta != null) {
            // The variable lookup is rebuilt with every column of its real table, while keeping
            // the security where clause.
            pboVarsTableMeta = updateProductBuildOptionVariableLookupTable(pboVarsTableMeta, dataType, onlyThoseWithLookupTable, includeDefaults, forAdminWorkspace);
          }
          holder.setProductBuildOptionVariableTableMetadata(pboVarsTableMeta);
        }
        return holder;
    }
    
   /**
    * Returns the given metadata unchanged when it is null. Otherwise it reads the full column list
    * of the variable table, appends the missing columns, and rebuilds the metadata with the
    * original descriptor, pagination, table id and prefix.
    */
   private ProductBuildOptionVariableTableMetadata updateProductBuildOptionVariableLookupTable(ProductBuildOptionVariableTableMetadata pboVarsTableMeta, DataType dataType, boolean onlyThoseWithLookupTable, boolean includeDefaults, boolean forAdminWorkspace) 
       throws WarrantyException {
     TableMetadata entireTableMetadata = null;
     ProductBuildOptionVariableTableMetadata buildOptionVariableTableMetadata = pboVarsTableMeta;
     
     if (pboVarsTableMeta != null) {
       String libName = pboVarsTableMeta.getTableDescriptor().getLibrary().getName();
       String tableName = pboVarsTableMeta.getTableDescriptor().getName();
       String tableLabel = pboVarsTableMeta.getTableDescriptor().getLabel();
       DefaultPagination pagination = (DefaultPagination)pboVarsTableMeta.getPagination();
       
       // get all the columns on the table
       try {
           // The security where clause is not passed here; null is given, so the column read does
           // not depend on it.
           entireTableMetadata =
             getLookupTableMetadata(MetadataCache.isCachingActive(), 
                                                   libName, tableName,
                                                   tableLabel, null, 
                                                   pagination, 
                                                   InputFieldType.FREE_TEXT,
                                                   InputFieldValidator.createDefaultFromInputFieldType(getSessionInfo().getLocale(), InputFieldType.FREE_TEXT), dataType == null ? null : dataType.getDataSource().getId());
       } catch (SQLException e) {
           throw new WarrantyException(ErrorCode.SQL_ERROR,
                                       "Problem setting label table on product build option variable lookup table", 
                                       e);
       }
       
      // Update the lookup table object to include any missing columns from the lookup table
      LookupTableMetadata updatedLookupTableMetadata = 
        updateLookupTable(entireTableMetadata, pboVarsTableMeta);
      // The data source comes from the data type, not from the original metadata, and the where
      // clause is copied next because the constructor gets null.
      buildOptionVariableTableMetadata = 
        new ProductBuildOptionVariableTableMetadata(pboVarsTableMeta.getTableDescriptor(),
                                                    updatedLookupTableMetadata.getColumnMetadata(), pagination, null, dataType.getDataSource(),
                                                    pboVarsTableMeta.getDataMartTableId(),
                                                    pboVarsTableMeta.getVarPrefix());
     
       buildOptionVariableTableMetadata.setWhereClause(pboVarsTableMeta.getWhereClause());
     }
     return buildOptionVariableTableMetadata;
   }
    

   /**
    * Widens each attribute's lookup metadata so it lists every column of the real table.
    * Attributes with dependents have their label table widened; other attributes have their lookup
    * table itself replaced. Attributes with no lookup table are skipped.
    */
   private void updateAttributesLookupTable(List attributes, DataType dataType, boolean onlyThoseWithLookupTable, boolean includeDefaults, boolean forAdminWorkspace) 
       throws WarrantyException {
      Iterator dataSelectionAttributesIterator = attributes.iterator();
      LookupTableMetadata lookupTableMetadata = null;
      try {
        
        while (dataSelectionAttributesIterator.hasNext()) {
                   DataSelectionAttribute dataSelectionAttribute = (DataSelectionAttribute)dataSelectionAttributesIterator.next();
                   if (dataSelectionAttribute.getLookupTable() == null) {
                       continue;
                   }
                   
                 // need to check that the label table contains all columns that is in the actual data mart table
                 if (dataSelectionAttribute.hasDependents()) {
                     LookupTableMetadata lookupTable = dataSelectionAttribute.getLookupTable();
                     LookupTableMetadata labelTable = lookupTable.getLabelTable();
                     // An attribute with dependents but no label table is left unchanged.
                     if (labelTable != null){
                         TableMetadata entireTableMetadata = null;
                         String libName = labelTable.getTableDescriptor().getLibrary().getName();
                         String tableName = labelTable.getTableDescriptor().getName();
                         // The column read uses the label table's library and name but the lookup
                         // table's label, where clause and pagination.
                         entireTableMetadata =
                                      getLookupTableMetadata(MetadataCache.isCachingActive(),
                                                                            libName, tableName,
                                                                            lookupTable.getTableDescriptor().getLabel(), 
                                                                            lookupTable.getWhereClause(), 
                                                                            (DefaultPagination)lookupTable.getPagination(), 
                                                                            dataSelectionAttribute.getType(),
                                                                            dataSelectionAttribute.getValidator(), 
                                                                            dataSelectionAttribute.getDataType() == null ? null : dataSelectionAttribute.getDataSource().getId());
                         LookupTableMetadata updatedLookupTableMetadata =
                           updateLookupTable(entireTableMetadata, labelTable);
                         // The widened label table replaces the old one on the same lookup table
                         // object, so the attribute's lookup reference itself stays the same.
                         lookupTable.setLabelTable(updatedLookupTableMetadata);
                     }
                 } else {
                     lookupTableMetadata =  dataSelectionAttribute.getLookupTable();      
                    if (lookupTableMetadata != null) {
                        TableMetadata entireTableMetadata = null;
                        String libName = lookupTableMetadata.getTableDescriptor().getLibrary().getName();
                        String tableName = lookupTableMetadata.getTableDescriptor().getName();
                             entireTableMetadata =
                          getLookupTableMetadata(MetadataCache.isCachingActive(),
                                                                libName, tableName,
                                                                lookupTableMetadata.getTableDescriptor().getLabel(), 
                                                                lookupTableMetadata.getWhereClause(), 
                                                                (DefaultPagination)lookupTableMetadata.getPagination(), 
                                                                dataSelectionAttribute.getType(),
                                                                dataSelectionAttribute.getValidator(), 
                                                                dataSelectionAttribute.getDataType() == null ? null : dataSelectionAttribute.getDataSource().getId());
                          LookupTableMetadata updatedLookupTableMetadata = updateLookupTable(entireTableMetadata,
                                                                                           lookupTableMetadata);
                            // Here the attribute gets a new LookupTableMetadata object; any other
                            // reference to the old object keeps the narrower column list.
                            dataSelectionAttribute.setLookupTable(updatedLookupTableMetadata);
                      }
                 }
               }
      }catch (SQLException e) {
              throw new WarrantyException(ErrorCode.SQL_ERROR,
                                          "Problem setting label table on lookup table", 
                                          e);
          }
   }
   
   /**
    * For each attribute in one smart filter group, builds a label table from that attribute's row
    * information and attaches it to the attribute's lookup table. Labels for current values are
    * then loaded from those tables. Each attribute must have a lookup table and an entry in the
    * information map, since both are dereferenced without a null check.
    */
   private void setLabelTable(Collection attributes, 
                             Map inputFieldInformationMap) 
       throws WarrantyException {
        
        Map attributeMap = new HashMap(attributes.size());
        Iterator attributesIterator = attributes.iterator();

        LookupTableMetadata lookupTable = null;
        LookupTableMetadata labelTable = null;
      
        while (attributesIterator.hasNext()) {
            // use the inputFieldInformation to create the label table 
            // defined for each data selection attribute
            DataSelectionAttribute dataSelectionAttribute = (DataSelectionAttribute)attributesIterator.next();
            InputFieldInformation inputFieldInformation = 
                (InputFieldInformation)inputFieldInformationMap.get(dataSelectionAttribute.getId());
        
            lookupTable = dataSelectionAttribute.getLookupTable();
            labelTable = 
                createLableTable(dataSelectionAttribute, lookupTable, inputFieldInformation);

            lookupTable.setLabelTable(labelTable);
        }                
        // Runs only after every attribute in the group has its label table, because the label
        // lookup reads each attribute's label table.
        setLabelForCurrentValues(attributes);
    }
   

    /**
     * Builds a two-column table over the attribute's input table, using the row's library, table
     * name, value column and label column. It reuses the lookup table's label, column labels,
     * types, validators, search options and page size. The row count comes from the metadata, for
     * example 120 rows at the lookup's 25 per page. The where clause is null.
     */
    private LookupTableMetadata createLableTable(DataSelectionAttribute dataSelectionAttribute, LookupTableMetadata attrTable, 
                                                 InputFieldInformation inputFieldInformation) throws WarrantyException  {
        
        DefaultPagination pagination = new DefaultPagination(inputFieldInformation.getInputFieldTableNumRows(), 
                                                             attrTable.getPagination().getRowsPerPage());
        
        DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor(inputFieldInformation.getInputFieldTableLibrary(), 
                                                           inputFieldInformation.getInputFieldTableLibrary());
        
        DefaultTableDescriptor td = new DefaultTableDescriptor(ld, inputFieldInformation.getInputFieldTableName(),
                                                           attrTable.getTableDescriptor().getLabel());
        // Column metadata is read by the index constants, so the lookup table must have value and
        // label columns at those indexes.
        TableColumnMetadata valueColumnMeta = attrTable.getColumnMetadata(LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
        DefaultTableColumnMetadata valueColumn =
            new DefaultTableColumnMetadata(inputFieldInformation.getInputFieldValueColumn(),
                                           valueColumnMeta.getLabel(), 
                                           valueColumnMeta.getType(),
                                           valueColumnMeta.getValidator(), 
                                           valueColumnMeta.getSearchOptions(),
                                           true, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);

        TableColumnMetadata labelColumnMeta = attrTable.getColumnMetadata(LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
        DefaultTableColumnMetadata labelColumn = 
            new DefaultTableColumnMetadata(inputFieldInformation.getInputFieldLabelColumn(),
                                           labelColumnMeta.getLabel(), 
                                           labelColumnMeta.getType(),
                                           labelColumnMeta.getValidator(),
                                           labelColumnMeta.getSearchOptions(),
                                           false, LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
        
        ArrayList columnMetaList = new ArrayList(2);
        if (LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < 
            LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
            columnMetaList.add(valueColumn);
            columnMetaList.add(labelColumn);
        } else {
            columnMetaList.add(labelColumn);
            columnMetaList.add(valueColumn);
        }
        
        LookupTableMetadata lookupTable =
            new LookupTableMetadata(td, columnMetaList, pagination, null);
        return lookupTable;
    }
        
   /**
    * A reverse lookup is done (on the label table) of the currently selected  values .
    * @param attributes
    * @throws WarrantyException
    */
   
    private void setLabelForCurrentValues(Collection attributes) 
        throws WarrantyException {
        
        // For each attribute, collects the actual current values, fetches them with labels from
        // the label table, then copies each label onto the existing value object with an equal
        // actual value. The first match wins. A value with no match keeps its old label, and every
        // pair is compared, so the cost is current values times returned values.
        for (Iterator attrItr = attributes.iterator(); attrItr.hasNext(); ) {
            DataSelectionAttribute attr = (DataSelectionAttribute)attrItr.next();
            List currValues = attr.getCurrentValues();
            int nCurrValues = currValues.size();
            // Build a list of the actual values
            List values = new ArrayList(nCurrValues);
            for (int i=0; i < nCurrValues; i++) {
                InputFieldValue v = (InputFieldValue)currValues.get(i);
                values.add(v.getActualValue());
            }
            // Lookup the label for each value
            List currValuesWithLabels = 
                loadPossibleValues(attr.getLookupTable().getLabelTable(), 
                                   attr.getValidator(), values, MetadataCache.isCachingActive());
            // Associate each label with the correct, already existing 
            // current value
            for (int i=0; i < nCurrValues; i++) {
                InputFieldValue v1 = (InputFieldValue)currValues.get(i);
                for (int j=0, len=currValuesWithLabels.size(); j < len; j++) {
                    InputFieldValue v2 = (InputFieldValue)currValuesWithLabels.get(j);
                    // Match found
                    if (v1.getActualValue().equals(v2.getActualValue())) {
                        v1.setLabel(v2.getLabel());
                        break;
                    }
                }
            }
        }                
    }
    
    
    /**
     * Chooses between the cache and a direct read. With caching on, the session locale string is
     * part of the cache request and this reader is passed so the cache can call the direct
     * overload on a miss.
     */
    protected TableMetadata getLookupTableMetadata(boolean isCachingActive, String libName, String lookupTableName, String lookupTableLabel, 
                                                   String whereClause, DefaultPagination pagination, InputFieldType type, 
                                                   InputFieldValidator validator, ID dataSourceId) throws SQLException, WarrantyException {
        
        TableMetadata entireTableMetadata = null;
        
        if (isCachingActive) {
            String localeStr = getSQLUtil().getSessionInfo().getLocale().toString();
            entireTableMetadata =
                  MetadataCache.instance().getLookupTableMetadata(
                          this, libName, lookupTableName, lookupTableLabel, whereClause, pagination, type, validator, dataSourceId, localeStr);
        } else {
            entireTableMetadata =
                    getLookupTableMetadata(libName, lookupTableName, lookupTableLabel, whereClause, pagination, type, validator, dataSourceId);
        }
        return entireTableMetadata;
    }
    
    
    /**
     * Reads only the column structure of library.table and turns it into table metadata. Column
     * labels for the user's locale come from readLookupTableColumnLabels, and the given where
     * clause, pagination, type and validator are passed on. SQLException is not wrapped here;
     * callers convert it.
     */
    protected TableMetadata getLookupTableMetadata(String libName, String lookupTableName, String lookupTableLabel, 
                                                   String whereClause, DefaultPagination pagination, InputFieldType type, 
                                                   InputFieldValidator validator, ID dataSourceId) throws SQLException, WarrantyException {
        TableMetadata tableMeta = null;
        long start = System.currentTimeMillis();
        long startRS = -1;
        Statement stmt = null;
        try {
            DefaultLibraryDescriptor lib = new DefaultLibraryDescriptor(libName, libName);
            DefaultTableDescriptor td = new DefaultTableDescriptor(lib, lookupTableName, lookupTableLabel);
            // Labels are looked up by table name only, without the library.
            Map nameLabelMappingsForUserLocale = readLookupTableColumnLabels(lookupTableName);
            ResultSet rs = null;
            // Run the query; we just want to get the column names; we don't care about data
            StringBuffer sql = new StringBuffer(" SELECT ");
            sql.append("*");
            sql.append(" FROM ");
            sql.append(libName);
            sql.append(".");
            sql.append(lookupTableName);
            sql.append(" WHERE ");
            // The always-false condition returns no rows, so only the result set's column metadata
            // is read; table size does not affect the query's cost.
            sql.append(" 0 = 1 ");
            // The query text is logged before it runs; library and table names go into it as is.
            getSQLUtil().logSql(sql.toString());
            stmt = getSqlConnection().createStatement();
            stmt.executeQuery(sql.toString());
            startRS = System.currentTimeMillis();
            rs = stmt.getResultSet();
            // Create table metadata from the result set.
            TableMetadataReader reader = new TableMetadataReader(getSQLUtil(), getSqlConnection());
            tableMeta = reader.createTableMetadataFromResultSet(td, rs, whereClause, pagination, type, validator, true, nameLabelMappingsForUserLocale);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            // Timing covers the whole call, starting before label loading, with startRS marking
            // when the result set became available; it is written even when the read fails.
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
        }
        
        return tableMeta;
    }
    
    /**
     * Returns a new lookup table that keeps the existing columns first and then adds each column
     * of the full table whose name matches none of them, ignoring case. For example existing CODE
     * and DESC, plus full-table code, desc and REGION, give CODE, DESC, REGION with REGION
     * numbered 3. A null full table returns a copy with no added columns.
     */
    private LookupTableMetadata updateLookupTable(TableMetadata entireTableMetadata,
                                                  LookupTableMetadata lookupTableMetadata) {

      List missingColumns = new ArrayList(0);
      
      // need to go thru the columns of the entire table and see which columns weren't 
      // included in the current labels table defined 
      // meta data and need to add those columns
      if (entireTableMetadata != null) {
        List allColumns = entireTableMetadata.getColumnMetadata();
        for (Iterator entireTableColumnsIterator = allColumns.iterator();
             entireTableColumnsIterator.hasNext(); ) {
          
          DefaultTableColumnMetadata entireTableColumnMetadata =
              (DefaultTableColumnMetadata)entireTableColumnsIterator.next();
          
          boolean found = false;
          for (Iterator lookupTableColumnsIterator = 
               lookupTableMetadata.getColumnMetadata().iterator();
               lookupTableColumnsIterator.hasNext(); ) {
              DefaultTableColumnMetadata lookupTableColumnMetadata =
                  (DefaultTableColumnMetadata)lookupTableColumnsIterator.next();
              if (lookupTableColumnMetadata.getName().equalsIgnoreCase(entireTableColumnMetadata.getName())) {
                  found = true;
                  break;
              }
          }
          if (!found) {
              missingColumns.add(entireTableColumnMetadata);
          }
        }
      }
      
      // since columns may have been added to an already existing lookup table,
      // the column index values may have to be reset
      List newColumnsList = new ArrayList();
      // Existing columns keep their original objects and indexes; only the added ones are rebuilt
      // with new indexes.
      newColumnsList.addAll(lookupTableMetadata.getColumnMetadata());
      List updatedColumns = this.modifyColumnIndices(lookupTableMetadata, missingColumns);
      
      newColumnsList.addAll(updatedColumns);

      // The descriptor, pagination and where clause are carried over unchanged, and the input
      // metadata object itself is not modified.
      LookupTableMetadata newLookupTableMetadata = new LookupTableMetadata(
                                          lookupTableMetadata.getTableDescriptor(),
                                          newColumnsList,
                                          lookupTableMetadata.getPagination(), 
                                          lookupTableMetadata.getWhereClause());
        return newLookupTableMetadata;
    }
    
        /**
         * Copies each missing column with a new index that follows the lookup table's current
         * column count, counting from one. With 2 existing columns the copies get 3, 4 and so on.
         * Every other property of the column, such as key flag, edit type, value range and related
         * column index, is copied unchanged.
         */
        private List modifyColumnIndices(LookupTableMetadata lookupTable, List missingColumns ) {
            
        // missing columns are numbered after the existing columns of the lookup table
        int nextColumnIndex = lookupTable.getColumnMetadata().size() + 1;
        List result = new ArrayList();
        
        for (Iterator iterator = missingColumns.iterator(); iterator.hasNext();) {
            TableColumnMetadata columnMetadata = (TableColumnMetadata)iterator.next();
            TableColumnMetadata newColumnMetadata = 
                new DefaultTableColumnMetadata(columnMetadata.getName(), 
                                               columnMetadata.getLabel(),
                                               columnMetadata.getType(), 
                                               columnMetadata.getValidator(), 
                                               columnMetadata.getSearchOptions(),
                                               columnMetadata.isKeyColumn(), 
                                               nextColumnIndex, 
                                               columnMetadata.getEditType(), 
                                               columnMetadata.getRangeOfValues(), 
                                               columnMetadata.getRelatedColumnIndex());
            
            nextColumnIndex++;
            result.add(newColumnMetadata);
        }
        
        return result;
    }
 
}
