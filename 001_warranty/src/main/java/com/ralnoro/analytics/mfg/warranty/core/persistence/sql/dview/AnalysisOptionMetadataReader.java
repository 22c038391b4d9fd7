/*
 * Builds analysis option metadata for one analysis type and one warranty type from database rows,
 * either directly or through the shared MetadataCache. readAnalysisOptions is the main path: it
 * loads the option definitions, applies stored current values from option table entries, then
 * collects the reporting-variable and data-type values those options hold and looks up their
 * labels and categories in a second pass. An option with no possible values of its own gets the
 * labelled current values as its possible values. When option table entries are given, the list is
 * ordered by group sequence and then by option sequence. Each of the four query methods closes its
 * statement and records SQL timing in a finally block, and turns an SQLException into a
 * WarrantyException with ErrorCode.SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisOptionEntry;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroupChildType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeRecord;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads analysis option metadata using the SQL helper and connection passed to MetadataReader, and
 * helpers it inherits from there such as newInputField, loadPossibleValues and
 * readLookupTableColumnLabels.
 */
public class AnalysisOptionMetadataReader extends MetadataReader {

    public AnalysisOptionMetadataReader(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * With caching on, the shared MetadataCache supplies the tree, given this reader's SQL helper
     * and connection; otherwise the groups are queried again on every call.
     */
    public Tree readAnalysisOptionGroups(boolean useCaching) throws WarrantyException {
        
        Tree groups;
        if (useCaching) {
            groups = MetadataCache.instance().getAnalysisOptionGroups(getSQLUtil(), getSqlConnection());
        } else {
            groups = readAnalysisOptionGroupRecords();
        }
        return groups;
        
    }

    /**
     * Builds a two-level tree: a root whose children are groups, with one group per row added
     * directly under the root in the order the query returns them. Columns are read by position: 1
     * is the group ID, 2 the label and 3 the sequence number that sortOptions later compares. A
     * query with no rows gives a tree holding only the root.
     */
    protected Tree readAnalysisOptionGroupRecords() throws WarrantyException {
        
        InputFieldGroup root = createRootInputFieldGroup(InputFieldGroupChildType.GROUPS);
        
        HashTree inputFieldGroups = new HashTree(root);
        
        Statement stmt = null;
        
        long startRS = -1;
        try {

            // The named statement is run with no where clause and no parameters, so every group
            // row is read.
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                                 "parmsl.select.AnalysisOptionGroups",
                                                 null,
                                                 null, 
                                                 null);
            
            // Timing starts only after the statement has run; if executeStatement throws, startRS
            // is still -1 when the finally block records it.
            startRS = System.currentTimeMillis();

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {

                ID groupId = getSQLUtil().getIdColumnValue(rs, 1);
                String groupLabel = getSQLUtil().getStringColumnValue(rs, 2);
                int seqNo = rs.getInt(3);

                // Each row's group is marked as holding fields, while the root is marked as
                // holding groups.
                InputFieldGroup group = new InputFieldGroup(groupId,
                                                            null,
                                                            seqNo,
                                                            groupLabel,
                                                            InputFieldGroupChildType.FIELDS
                                                            );

                inputFieldGroups.add(root, group);

            }

        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching meta analysis options groups", e);
        }
        finally {
            // Runs after an SQLException as well, so the statement is closed and a timing entry is
            // written on success and failure alike.
            getSQLUtil().closeStatement(stmt);

            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime",
                                                 -1,
                                                 startRS,
                                                 finish
                                                );
        }
        return inputFieldGroups;
        
    }

    /**
     * Main entry point. It loads the option definitions and applies stored values, gathers the
     * distinct actual values held by reporting options and by the dataTypeLabels option, resolves
     * labels for each gathered set, and sorts only if entries were supplied. The list from
     * retrieveAnalysisOptionRecords is changed in place and returned.
     */
    public List<AnalysisOption> readAnalysisOptions(AnalysisType analType, WarrantyType wrtyType, List optionTableEntries, boolean forAdminWorkspace, boolean useCaching) throws WarrantyException {
        
        List<AnalysisOption> options = retrieveAnalysisOptionRecords(analType, wrtyType, optionTableEntries, forAdminWorkspace, useCaching);
        
        // Both maps start as sets of actual values, each mapped to null; the label passes below
        // then fill in the values, so a value held by several options is looked up only once.
        HashMap reportingVariables = new HashMap();
        HashMap dataTypes = new HashMap();
        
        for (int i=0; i<options.size(); i++) {
            
            AnalysisOption field = options.get(i);
            // Reporting options are recognised by name through AnalysisOption.isReportingOption; a
            // field that passes neither name test adds nothing to either map.
            if (AnalysisOption.isReportingOption(field.getName())) {
                List currValues = field.getCurrentValues();
                int nValues = currValues.size();
                for (int j=0; j<nValues; j++) {
                    InputFieldValue value = (InputFieldValue) currValues.get(j);
                    reportingVariables.put(value.getActualValue(), null);
                }
            }
            else if ("dataTypeLabels".equalsIgnoreCase(field.getName())) {
                List currValues = field.getCurrentValues();
                int nValues = currValues.size();
                for (int j=0; j<nValues; j++) {
                    InputFieldValue value = (InputFieldValue) currValues.get(j);
                    dataTypes.put(value.getActualValue(), null);
                }                
            }
            
        }
        
        // Skipping an empty set avoids a pointless lookup, because readAnalysisVariablesNonCached
        // would select every variable for an empty map.
        if (!reportingVariables.isEmpty()) {
            readAnalysisVariablesToGetPossibleValues(reportingVariables, options, useCaching);
        }
        if (!dataTypes.isEmpty()) {
            readDataTypeRecordsToGetPossibleValues(dataTypes, options, useCaching);            
        }
        
        // Ordering is applied only when option table entries were passed; with null entries the
        // list keeps the order in which it was loaded.
        if (optionTableEntries != null) {
            sortOptions(options, useCaching);
        }
        
        return options;
        
    }

    /**
     * Finds a description for each gathered data type value, then writes it into the
     * dataTypeLabels option's current values as both the label and the category. A value is split
     * on spaces: with two or more parts, the first must match a record's data type ID and the
     * second its non-empty detail; with one part, only the ID must match; both comparisons ignore
     * case. For example, "A B" matches a record with ID "a" and detail "b", while "A" matches the
     * first record with ID "A", whatever its detail.
     */
    private void readDataTypeRecordsToGetPossibleValues(HashMap dataTypes, List options, boolean useCaching) throws WarrantyException {
        
        List dataTypeRecords;
        
        if (useCaching) {
            dataTypeRecords = MetadataCache.instance().getDataTypeRecords(getSQLUtil(), getSqlConnection());
        }
        else {
            dataTypeRecords = getDataTypeRecords();
        }
        
        int nRecords = dataTypeRecords.size();
        
        Iterator itr = dataTypes.keySet().iterator();
        while (itr.hasNext()) {
            Object actualValue = itr.next();
            String[] actualValueParts = TextFormatter.splitAndTrim(actualValue.toString(), " ");
            String dataTypeLabel = null;
            // look for a record with the same group and detail if available
            for (int i=0; i<nRecords; i++) {
                DataTypeRecord record = (DataTypeRecord) dataTypeRecords.get(i);
                ID dataTypeId = record.getDataTypeId();
                String dataTypeDetail = record.getDataTypeDetail();
                if (actualValueParts.length > 1 && dataTypeId.getInternalRep().equalsIgnoreCase(actualValueParts[0]) && 
                    !getSQLUtil().isNullOrEmpty(dataTypeDetail) && dataTypeDetail.equalsIgnoreCase(actualValueParts[1])
                    ||
                    actualValueParts.length == 1 && dataTypeId.getInternalRep().equalsIgnoreCase(actualValueParts[0])
                ) {
                    dataTypeLabel = record.getDataTypeDescription();
                    // The first matching record in list order wins, so record order decides
                    // between duplicates.
                    break;
                }
            }
            // With no matching record the raw value becomes its own label, so each key ends up
            // with a non-null label.
            if (dataTypeLabel == null) {
                dataTypeLabel = actualValue.toString();
            }
            dataTypes.put(actualValue, dataTypeLabel);
        }
        
        // assign the labels to the data types inputfield options
        int nOptions = options.size();
        for (int i=0; i<nOptions; i++) {
            AnalysisOption field = (AnalysisOption)options.get(i);
            if ("dataTypeLabels".equalsIgnoreCase(field.getName())) {
                List currValues = field.getCurrentValues();
                int nValues = currValues.size();
                for (int j=0; j<nValues; j++) {
                    InputFieldValue value = (InputFieldValue) currValues.get(j);
                    String label = (String)dataTypes.get(value.getActualValue());
                    // The label serves as both the category ID and the category name.
                    value.setCatetory(new InputFieldValueCategory(new ID(label), label));
                    value.setLabel(label);
                }
                // Possible values are filled only when there are none yet, so an option that
                // already has possible values keeps them; otherwise the choices become the same
                // value objects as the current values.
                if (field.getPossibleValues().isEmpty()) {
                    field.getPossibleValues().addAll(currValues);
                }
            }
        }
        
    }

    /**
     * Indexes the entries by ID, loads the option definitions for the analysis and warranty type,
     * then applies each matching entry's stored value to its option. With null entries the map
     * stays empty and every option keeps the current values it was loaded with. If two entries
     * share an ID, the later one in the list wins.
     */
    private List<AnalysisOption> retrieveAnalysisOptionRecords(AnalysisType analType, WarrantyType wrtyType, List optionTableEntries, boolean forAdminWorkspace, boolean useCaching) throws WarrantyException {
        
        HashMap optionTableEntriesMap = new HashMap();
        if (optionTableEntries != null) {
            int nEntries = optionTableEntries.size();
            for (int i=0; i<nEntries; i++) {
                AnalysisOptionEntry entry = (AnalysisOptionEntry) optionTableEntries.get(i);
                optionTableEntriesMap.put(entry.getId(), entry);
            }
        }
        
        List<AnalysisOption> options;
        
        // The session locale string is passed to the cache lookup together with the types and the
        // admin-workspace flag.
        String localeStr = getSQLUtil().getSessionInfo().getLocale().toString();
        if (useCaching) {
            options = MetadataCache.instance().getAnalysisOptionsForAnalysisType(this, localeStr, analType, wrtyType, forAdminWorkspace);
        }
        else {
            options = readAnalysisOptionRecords(analType, wrtyType, forAdminWorkspace);
        }
        
        for (int i=0; i<options.size(); i++) {
            AnalysisOption field = options.get(i);
            setCurrentValuesFromAnalysisOptionEntry(field, optionTableEntriesMap, useCaching);                
        }
        
        return options;
        
    }

    /**
     * Fills the reporting variable map with label arrays, through the cache or a direct query,
     * then labels each reporting option's current values from that map. A value whose ID got no
     * array stays unlabelled and is left out of the accessible list, so it never becomes a
     * possible value, although it stays among the current values.
     */
    private void readAnalysisVariablesToGetPossibleValues(HashMap reportingVariables, List options, boolean useCaching) throws WarrantyException {
        
        if (useCaching) {
            String localeStr = getSQLUtil().getSessionInfo().getLocale().toString();
            String _userUniqueName = getSQLUtil().getSessionInfo().getUserUniqueName();
            // The cache key joins the locale and the user unique name, so locale "en_US" and user
            // "u1" give "en_USu1", and different users in the same locale give different keys.
            localeStr += _userUniqueName;
            MetadataCache.instance().getAnalysisVariables(this, localeStr, reportingVariables);
        }
        else {
            readAnalysisVariablesNonCached(reportingVariables);
        }
        
        int nOptions = options.size();
        for (int i=0; i<nOptions; i++) {
            
            AnalysisOption field = (AnalysisOption)options.get(i);
            if (AnalysisOption.isReportingOption(field.getName())) {
                List currValues = field.getCurrentValues();
                List currAccessibleValues = new ArrayList(currValues.size());
                int nValues = currValues.size();
                for (int j=0; j<nValues; j++) {
                    InputFieldValue value = (InputFieldValue) currValues.get(j);
                    // The array holds the label first and the category second; a value the lookup
                    // did not return maps to null here.
                    String[] labels = (String[]) reportingVariables.get(value.getActualValue());
                    if (labels != null) {
                        value.setLabel(labels[0]);
                        value.setCatetory(new InputFieldValueCategory(new ID(labels[1]), labels[1]));
                        // labels holds: label, category, dataTypeGroup, varName, dataTypeDetail
                        if(labels.length >= 5) {
                        	value.setAdditionalAttributes(labels[2], labels[3], labels[4]);
                        }
                        currAccessibleValues.add(value);
                    }
                }
                // As with data types, the possible values are set only when the option has none,
                // and here they hold only the values that got labels.
                if (field.getPossibleValues().isEmpty()) {
                    field.getPossibleValues().addAll(currAccessibleValues);
                }
            }
            
        }
        
    }

    /**
     * Queries variables and stores a five-element array for each returned ID: label, category,
     * data type group, variable name and data type detail. A non-empty map limits the query to its
     * key set; an empty map selects all variables and fills the map with every row returned.
     * Column positions are fixed: 1 is the ID, 2 the label, 3 the category, 6 the subtype, 7 the
     * name, 8 the group and 9 the detail.
     */
    protected void readAnalysisVariablesNonCached(HashMap<String, String[]> reportingVariables) throws WarrantyException {
        
        long startRS = -1;
        Statement stmt = null;
        try {

            if (reportingVariables == null || reportingVariables.size() == 0) {
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                                     "parmsl.select.Variables",
                                                     null,
                                                     "parmsl.select.Variables.all.WHERE", 
                                                     null
                                                     );
            }
            else {
                // The whole key set is passed as the single parameter of the WHERE fragment.
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                                     "parmsl.select.Variables",
                                                     null,
                                                     "parmsl.select.Variables.WHERE", 
                                                     new Object[] {reportingVariables.keySet()}
                                                     );
            }
            
            startRS = System.currentTimeMillis();
            
            ResultSet rs = stmt.getResultSet();
            // isMCSEnabled is checked once before the loop rather than once per row.
            boolean isMCSEnabled = isMCSEnabled();
            while (rs.next()) {

                String varId = getSQLUtil().getStringColumnValue(rs, 1);
                String label = getSQLUtil().getStringColumnValue(rs, 2);
                String category = getSQLUtil().getStringColumnValue(rs, 3);
                String varName = getSQLUtil().getStringColumnValue(rs, 7);
                String dataTypeGroup = getSQLUtil().getStringColumnValue(rs, 8);
                String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 9);
                
                // Column 6 is read only in this case, and only variables with a currency subtype
                // get a decorated label; every other label is kept as read.
                if (isMCSEnabled) {
                    String subType = getSQLUtil().getStringColumnValue(rs, 6);
                    boolean isOfTypeCurrency = isOfTypeCurrency(subType);
                    if (isOfTypeCurrency) {
                        // decorate the label as follows: Actual sales [USD]
                        label = getLabelWithCurrencyCode(varName, label);
                    }
                }

                // Keyed by the ID from column 1; a row whose ID is not yet a key adds a new entry,
                // which is what happens for every row of the all-variables query.
                reportingVariables.put(varId, new String[] { label, category, dataTypeGroup, varName, dataTypeDetail });
                
            }
            
        }
        catch (SQLException e) {
            // Here the SQLException text is appended to the message instead of being passed on as
            // the cause, as the group query does.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching analysis options: " + e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime",
                    -1,
                    startRS,
                    finish
                   );
        }
        
    }

    /**
     * Loads every option for one warranty type, across all analysis types, and puts them into
     * buckets keyed by the analysis type's internal representation; each bucket keeps the query's
     * row order. loadAnalysisOption is called with forAdminWorkspace false, so it never returns
     * null here, and with useCaching true.
     */
    protected HashMap<String, List<AnalysisOption>> readAnalysisOptionRecords(WarrantyType wrtyType) throws WarrantyException {
        
        long startRS = -1;
        Statement stmt = null;
        HashMap<String, List<AnalysisOption>> optionsByAnalysisType = new HashMap<String, List<AnalysisOption>>();
        try {

            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                                 "parmsl.select.AnalysisOptions",
                                                 null,
                                                 "parmsl.where.warrantyType.eq", 
                                                 new Object[] {wrtyType}
                                                 );
            
            startRS = System.currentTimeMillis();

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {

                AnalysisOption field = loadAnalysisOption(rs, false, wrtyType, true);
                AnalysisType analType = field.getAnalysisType();
                String key = analType.getInternalRepresentation();
                List<AnalysisOption> options = optionsByAnalysisType.get(key);
                // A bucket is created the first time its analysis type appears.
                if (options == null) {
                    options = new ArrayList<AnalysisOption>();
                    optionsByAnalysisType.put(key, options);
                }
                options.add(field);

            }
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching analysis options: " + e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);

            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime",
                                                 -1,
                                                 startRS,
                                                 finish
                                                );
        }
        return optionsByAnalysisType;
    }

    /**
     * Loads the options for one pair of analysis type and warranty type, in query order. With
     * forAdminWorkspace set, options that get their values from the CREATEAOXML macro come back
     * null from loadAnalysisOption and are left out.
     */
    private ArrayList<AnalysisOption> readAnalysisOptionRecords(AnalysisType analType, WarrantyType wrtyType, boolean forAdminWorkspace) throws WarrantyException {

        long startRS = -1;
        ArrayList<AnalysisOption> options = new ArrayList<AnalysisOption>();
        Statement stmt = null;
        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                                 "parmsl.select.AnalysisOptions",
                                                 null,
                                                 "parmsl.where.analysisType.and.warrantyType.eq", 
                                                 new Object[] {analType, wrtyType}
                                                 );

            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {

                AnalysisOption field = loadAnalysisOption(rs, forAdminWorkspace, wrtyType, false);
                if (field != null) {
                    options.add(field);
                }

            }
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching analysis options: " + e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);

            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime",
                                                 -1,
                                                 startRS,
                                                 finish
                                                );
        }
        return options;

    }

    /**
     * Sorts in place by group sequence number, then by option sequence number within a group. An
     * option whose group ID matches no group sorts after every grouped option, and two ungrouped
     * options compare by their own sequence numbers. For example, options in groups with sequence
     * numbers 2 and 1 put the group-1 option first, whatever their option sequence numbers; within
     * one group, option sequence numbers 5 and 3 put 3 first.
     */
    private void sortOptions(List options, boolean useCaching) throws WarrantyException {
        
        // order them by group, then option
        List groups = readAnalysisOptionGroups(useCaching).asList();
        
        // Collections.sort is stable, so options that compare equal keep their loaded order.
        Collections.sort(options, new Comparator() {
            public int compare(Object o1, Object o2) {
                AnalysisOption option1 = (AnalysisOption)o1;
                AnalysisOption option2 = (AnalysisOption)o2;
                InputFieldGroup group1 = getGroup(option1.getGroupId());
                InputFieldGroup group2 = getGroup(option2.getGroupId());
                int optionComparison = option1.getSeqNo() - option2.getSeqNo();
                if (group1 != null && group2 != null) {
                    int groupComparison = group1.getSeqNo() - group2.getSeqNo();
                    if (groupComparison == 0) {
                        return optionComparison;
                    }
                    else {
                        return groupComparison;
                    }
                }
                else if (group1 != null || group2 != null) {
                    return group1 != null ? -1 : 1;
                }
                else {
                    return optionComparison;
                }
            }
            // Scans the group list for an equal ID, twice per comparison, and returns null when no
            // group has that ID.
            private InputFieldGroup getGroup(ID groupId) {
                int len = groups.size();
                for (int i=0; i<len; i++) {
                    InputFieldGroup group = (InputFieldGroup)groups.get(i);
                    if (group.getId().equals(groupId)) {
                        return group;
                    }
                }
                return null;
            }
        });

    }

    /**
     * Turns the current result set row into an AnalysisOption, or returns null when
     * forAdminWorkspace is set and the option gets its values from the CREATEAOXML macro. The row
     * is first read into an information object; newInputField then builds the field, and the
     * warranty type, template, analysis type and default-value flags are copied onto it. The
     * warranty type set on the field is the caller's argument.
     */
    protected final AnalysisOption loadAnalysisOption(ResultSet rs, boolean forAdminWorkspace, WarrantyType wrtyType, boolean useCaching) throws SQLException, WarrantyException {

        AnalysisOptionInputFieldInformation inputFieldInformation = createInputFieldInformation(rs, wrtyType);

        if (forAdminWorkspace) {
            // don't allow options that accept values from the createAOXML macro:
            if (AnalysisOption.getsValuesFromCREATEAOXMLMacro(inputFieldInformation.getName())) {
                return null;
            }
        }

        // The information object names AnalysisOption.class as the class to build, which matches
        // this cast.
        AnalysisOption field = (AnalysisOption) newInputField(inputFieldInformation, useCaching);
        field.setWarrantyType(wrtyType);
        field.setAllowsTemplates(inputFieldInformation.isAllowsTemplates());
        field.setAnalysisType(inputFieldInformation.getAnalType());
        field.setAllowDefaultValues(inputFieldInformation.isAllowDefaultValues());

        return field;

    }
    
    /**
     * Reads the 30 columns of an option row by position into an
     * AnalysisOptionInputFieldInformation. The default-exclusion, related-attribute and
     * only-if-table-present flags are fixed at false, the four group-table settings are null, and
     * the page size comes from the inherited _recordsPerPage field.
     */
    private AnalysisOptionInputFieldInformation createInputFieldInformation(ResultSet rs, WarrantyType wrtyType) throws SQLException, WarrantyException {

        final Class clazz = AnalysisOption.class;
        
        final boolean defaultValuesExcludeFlag = false;
        final boolean isRelatedAttribute = false;
        final boolean onlyIfInputFieldTablePresent = false;
        final int recordsPerPage = _recordsPerPage;

        ID inputFieldId = getSQLUtil().getIdColumnValue(rs, 1);
        String name = getSQLUtil().getStringColumnValue(rs, 2);
        String label = getSQLUtil().getStringColumnValue(rs, 3);
        String inputFieldType = getSQLUtil().getStringColumnValue(rs, 4);
        boolean isRange = getSQLUtil().getBooleanColumnValue(rs, 5);
        String formatRegex = getSQLUtil().getStringColumnValue(rs, 6);
        // The sign column is read through getSignColumnValue rather than a plain getShort.
        short sign = getSignColumnValue(rs, 7);
        boolean allowZero = getSQLUtil().getBooleanColumnValue(rs, 8);
        short precision = rs.getShort(9);
        String dateType = getSQLUtil().getStringColumnValue(rs, 10);
        String dateStylePattern = getSQLUtil().getStringColumnValue(rs, 11);
        int minCurrentValues = rs.getInt(12);
        int maxCurrentValues = rs.getInt(13);
        String inputFieldSource = getSQLUtil().getStringColumnValue(rs, 14);
        String inputFieldTableLibrary = getSQLUtil().getStringColumnValue(rs, 15);
        String inputFieldTableName = getSQLUtil().getStringColumnValue(rs, 16);
        String inputFieldTableWhere = getSQLUtil().getStringColumnValue(rs, 17);
        int inputFieldTableNumRows = rs.getInt(18);
        String inputFieldValueColumnName = getSQLUtil().getStringColumnValue(rs, 19);
        String inputFieldLabelColumnName = getSQLUtil().getStringColumnValue(rs, 20);
        // Minimum and maximum are read with getObject, so a SQL NULL stays null instead of
        // becoming zero as it would with getInt.
        Number minValue = (Number)rs.getObject(21);
        Number maxValue = (Number)rs.getObject(22);
        String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs, 23);
        wrtyType = getWarrantyType(wrtyTypeStr);
        String analTypeStr = getSQLUtil().getStringColumnValue(rs, 24);
        AnalysisType analType = getAnalysisType(analTypeStr);
        ID groupId = getSQLUtil().getIdColumnValue(rs, 25);
        int seqNo = rs.getInt(26);
        boolean requiredField = getSQLUtil().getBooleanColumnValue(rs, 27);
        boolean allowDefaultValues = getSQLUtil().getBooleanColumnValue(rs, 28);
        List defaultValues = null;
        // Column 29 is read only when default values are allowed; otherwise defaultValues stays
        // null.
        if (allowDefaultValues) {
            defaultValues = getSQLUtil().getStringListColumnValue(rs, 29);
        }
        boolean allowsTemplates = getSQLUtil().getBooleanColumnValue(rs, 30);

        // Maps the lookup table's value and label column names to their display labels; a name
        // missing from the map gives a null label.
        Map<String, String> inputFieldTableColumnLabelsMap = readLookupTableColumnLabels(inputFieldTableName);
        String inputFieldValueColumnLabel = inputFieldTableColumnLabelsMap.get(inputFieldValueColumnName);
        String inputFieldLabelColumnLabel = inputFieldTableColumnLabelsMap.get(inputFieldLabelColumnName);

        final String inputFieldGroupTableLibrary = null;
        final String inputFieldGroupTableName = null;
        final String inputFieldGroupTableNumRows = null;
        final String inputFieldGroupTableValueColumnName = null;

        AnalysisOptionInputFieldInformation inputFieldInformation = 
                new AnalysisOptionInputFieldInformation(inputFieldId, 
                                                        name, 
                                                        label, 
                                                        inputFieldType, 
                                                        isRange, 
                                                        formatRegex, 
                                                        sign, 
                                                        allowZero, 
                                                        precision, 
                                                        dateType, 
                                                        dateStylePattern, 
                                                        inputFieldTableLibrary, 
                                                        inputFieldTableName, 
                                                        inputFieldTableWhere, 
                                                        inputFieldTableNumRows, 
                                                        inputFieldValueColumnName, 
                                                        inputFieldValueColumnLabel, 
                                                        inputFieldLabelColumnName, 
                                                        inputFieldLabelColumnLabel, 
                                                        inputFieldGroupTableLibrary, 
                                                        inputFieldGroupTableName, 
                                                        inputFieldGroupTableNumRows, 
                                                        inputFieldGroupTableValueColumnName, 
                                                        minCurrentValues, 
                                                        maxCurrentValues, 
                                                        minValue, 
                                                        maxValue, 
                                                        groupId, 
                                                        seqNo, 
                                                        defaultValues, 
                                                        defaultValuesExcludeFlag, 
                                                        requiredField, 
                                                        isRelatedAttribute, 
                                                        onlyIfInputFieldTablePresent, 
                                                        recordsPerPage, 
                                                        inputFieldSource, 
                                                        clazz, 
                                                        allowsTemplates, 
                                                        analType, 
                                                        allowDefaultValues);
        
        return inputFieldInformation;
        
    }

    /**
     * Applies this option's stored entry, if there is one, as its current values; an option with
     * no entry keeps what it already has.
     */
    private void setCurrentValuesFromAnalysisOptionEntry(AnalysisOption field, HashMap optionTableEntriesMap, boolean useCaching) throws WarrantyException {
        
        AnalysisOptionEntry entry = (AnalysisOptionEntry)optionTableEntriesMap.get(field.getId());
        if (entry != null) {

            String valueString = entry.getValueString();
            List values;
            // A dynamic date, and a text that is the field's only value, are kept as one value and
            // not split like other types.
            if (InputFieldType.DYNAMIC_DATE.equals(field.getType())
                    || (InputFieldType.FREE_TEXT.equals(field.getType()) && field.getMaxCurrentValues() == 1)) {
                values = new ArrayList(1);
                values.add(valueString);
            } else {
                // Any other type has its stored string split into several trimmed values by the
                // SQL helper.
                values = getSQLUtil().splitAndTrim(valueString);
            }
            // Options fed by the macro skip type conversion and lookup loading.
            if (AnalysisOption.getsValuesFromCREATEAOXMLMacro(field.getName())) {
                // use the stored values as they are
                field.setCurrentValues(values);
            }
            else {
                // Stored strings are converted for the field's type and the session locale before
                // any further use.
                values = OptionsTableEntry.handleStoredInputFieldValues(field.getType(), values, getSessionInfo().getLocale());
                LookupTableMetadata lookup = field.getLookupTable();
                // Only when the field's lookup table supports paging are the converted values
                // replaced by what loadPossibleValues returns for them; an empty list skips that
                // load.
                if ( !values.isEmpty() && lookup != null && lookup.isPagingSupported() ) {
                    values = loadPossibleValues(lookup, field.getValidator(), values, useCaching);
                }
                field.setCurrentValues(values);
            }

        }
        
    }
    
    /**
     * Adds a currency code to a label through a localized message pattern. A base-reference
     * variable gets the base reference currency code, and otherwise a local-currency variable gets
     * the user's code, checked in that order. If neither applies, or the chosen code is null, the
     * label comes back unchanged. The pattern receives the label as argument 0 and the code as
     * argument 1.
     */
    private String getLabelWithCurrencyCode(String varName, String label) {
        
        String result = label;
        
        Object[] args = null;
        String currencyCode = null;
        if (isOfTypeBaseReferenceCurrency(varName)) {
            currencyCode = getBaseReferenceCurrencyCode(); 
        }
        else if (isOfTypeLocalCurrency(varName)) {
            currencyCode = getUserCurrencyCode();
        }
        
        if (currencyCode != null) {
            args = new Object[] { label, currencyCode };
            String value = RB.getStringResource("AnalysisOptionMetadataReader.mcs.variable.fmt.txt", getSessionInfo().getLocale());
            result = MessageFormat.format(value, args);
        }
        
        return result;
        
    }
    
    
}
