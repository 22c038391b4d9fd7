package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and edits an InformationMap from flat argument arrays. Every public entry point throws
 * MetadataException when no map is set. Warnings are returned as strings in the result array, and
 * errors are thrown.
 */
public class ProcInfoMaps {
    private InformationMap _map = null;
    private boolean _isRelational;
    private boolean _hasDataSource;
    private boolean _noVerify = false;
    private IQDataServices _dataServices = null;
    private DataSourceCube _cube = null;

    /**
     * stringArray needs at least 9 elements, intArray at least 9 and objectArray at least 3.
     * retInfo[0] collects concatenated warnings and retInfo[1] holds an ID when one was generated
     * or looked up. A non-null expression defines a new root item, and a null expression edits an
     * item found by data source and column.
     */
    public String[] addDataItem(String[] stringArray, int[] intArray, String[][] objectArray) throws MetadataException, DataServicesException, SASFormatException {
        RootDataItem dataItem = null;

        // unpack the string, int and string-array arguments
        String itemName = stringArray[0];
        String expression = stringArray[1];
        String folderFullPath = stringArray[2];
        String description = stringArray[3];
        String format = stringArray[4];
        String aggregation = stringArray[5];
        String dataSourceName = stringArray[6];
        String columnName = stringArray[7];
        String imid = stringArray[8];
        String[] aggFunctionsList = objectArray[0];
        String[] valuesList = objectArray[1];
        String[] customProperties = objectArray[2];
        int exprType = intArray[0];
        int usageType = intArray[1];
        int rank = intArray[2];
        int sort = intArray[3];
        int navigate = intArray[4];
        int filter = intArray[5];
        boolean toDropAggregations = intArray[6] == 1;
        int lookupType = intArray[7];
        boolean create_folder = intArray[8] == 1;

        DataItemActionType actionType = null;

        // this will return information if need to
        String retInfo[]= {null, null};

        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // check id
        if (imid != null) validateImid(imid);

        // check exprType value for a non-relational data source
        if (_hasDataSource && !_isRelational && expression != null && exprType != 2 && exprType != 3) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
            throw new MetadataException(message);
        }

        // set data item usage
        if (usageType != 0) {
            actionType = (usageType == 1? DataItemActionType.USAGE_AGGREGATE :
                         (usageType == 2? DataItemActionType.USAGE_CATEGORY : null));
        }

        if (expression != null) {   // a new root data item is defined
            dataItem = _map.newDataItem();

            String dItemName = itemName;

            // if no item name, give it a default name
            if (dItemName == null || dItemName.length() == 0) {
                @SuppressWarnings("unchecked")
                List<DataItem> itemList = _map.getObjects(false, DataItem.class);
                // The default name is based on the count of data items already in the map. For
                // example, 4 existing items give "DataItem5".
                dItemName = "DataItem" + (itemList.size() + 1);
            }

            // if no id, generate one
            if (imid == null) {
                imid = _map.generateIntraModelID(dItemName);
                retInfo[1] = imid;
            }

            // set id
            if (imid != null) dataItem.setIntraModelID(imid);

            // set text for an expression
            String warning = setDataItemExpression(dataItem, expression, exprType);
            // Warnings from several steps are appended to each other rather than replaced.
            if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

            dataItem.setLabel(dItemName);

            // set action support for detailed data item
            if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                setDefaultActionsSupported(dataItem);

            // set default lookup for relational tables
            if (_isRelational && lookupType == 0) { 
                Lookup lookup = new LookupNotAllowed();
                dataItem.setLookupType(lookup);
            }

            // Any nonzero usageType other than 1 or 2 maps actionType to null, and that null is
            // what gets passed here.
            if (usageType != 0 && dataItem.getUsage() != actionType)
                dataItem.setUsage(actionType);
        }
        else {   
            DataItem foundDataItem = null;

            // relational data items are found by data source and column
            if (_isRelational)
                foundDataItem = getDataItemFromColumn(dataSourceName, columnName);
            else {
                // for multi-dimension data item, only columnName needed
                if (dataSourceName == null)
                    foundDataItem = getDataItemFromMeasure(columnName);
                else
                    foundDataItem = getDataItemFromHierarchy(dataSourceName, columnName);
            }

            dataItem = (RootDataItem)foundDataItem;  // retrieved from map, must be root data item

            // set new name
            if (itemName != null && itemName.trim().length() != 0) {
                dataItem.setLabel(itemName);

                // if no id, generate one
                if (imid == null) {
                    imid = _map.generateIntraModelID(itemName);
                    retInfo[1] = imid;
                }
            }

            // if new id is specified
            if (imid != null) dataItem.setIntraModelID(imid);
            else retInfo[1] = dataItem.getIntraModelID();

            // set new expression type
            ExpressionInterface expr = dataItem.getExpression();
            // Only relational items can change expression type. The current expression text is
            // parsed again under the new type, so the text itself is kept.
            if (exprType != 0 && exprType != expr.getExpressionType()) {
                if (!this._isRelational) {  // only allow expression type change for relational table
                    MessageFormatter message = getMessageFormatter("ProcInfoMaps.IncompatibleExprType.txt");
                    throw new MetadataException(message);
                }

                StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();
                String warning = setDataItemExpression(dataItem, exprUtil.getText(expr), exprType);
                if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);
            }

            // With no usage requested, an existing detail item is promoted to category. Other
            // usages are left unchanged.
            if (usageType == 0 && dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);

            if (usageType != 0 && dataItem.getUsage() != actionType)
                dataItem.setUsage(actionType);
        }

        // set description
        if (description != null) dataItem.setDescription(description);

        // set lookup list values
        if (lookupType > 0) {
            Object lookupObj = null;

            // lookupType 1 means not allowed, 2 means by data item and 3 means an explicit value
            // list. Any other positive value leaves the current lookup unchanged.
            switch (lookupType) {
            case 1: 
                lookupObj = new LookupNotAllowed();
                break;
            case 2:
                lookupObj = new LookupByDataItem();
                break;
            case 3:
                // values come in pairs: unformatted value, then formatted value
                int nPair = valuesList.length / 2;
                List<LookupValue> lookupValues = new ArrayList<LookupValue>(nPair);

                for (int i=0; i<nPair; i++) {
                    String unformatted = valuesList[i*2];
                    LookupValue lookupValue = new LookupValue(valuesList[i*2+1], unformatted, true);
                    lookupValues.add(lookupValue);
                }

                LookupList lookupList = new LookupList();
                lookupList.setValuesList(lookupValues);
                lookupObj = lookupList;
                break;
            default: 
            }

            if (lookupObj != null)
                dataItem.setLookupType((Lookup)lookupObj);
        }

        // set aggregate
        int nFunctions = (aggFunctionsList == null? 0 : aggFunctionsList.length);
        // This runs after usage is final for both new and existing items. Aggregation functions or
        // a default aggregation are rejected unless usage is aggregate, and the check throws
        // before setAggregateForInsert changes anything.
        if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE && (nFunctions != 0 || aggregation != null)) {
            Object[] args = { dataItem.getIntraModelID() };
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt", args);
            throw new MetadataException(message);
        }
        setAggregateForInsert(dataItem, aggregation, aggFunctionsList, toDropAggregations);

        // set format
        if (format != null && format.length() > 0) {
            boolean validFormat = isValidFormat(dataItem, format, true);
            if (!validFormat) {
                Object[] args = { format, dataItem.getIntraModelID()};
                MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidFormat.fmt.txt", args);
                throw new MetadataException(message);
            }
            dataItem.setFormat(format);
        } 
        else
            setFormatValue(dataItem);
       
        // set permissions
        setPermissions(dataItem, rank, sort, filter, navigate);

        // set custom attributes
        if (customProperties != null) {
            Entity entityAttr = newEntity(customProperties);
            dataItem.setExtendedAttributes(entityAttr);
        }

        // create map folder
        MapFolder mapFolder = getMapFolder(folderFullPath, create_folder);
        mapFolder.addBusinessItem(dataItem);
        _map.addBusinessItem(dataItem);

        // check duplicated data items
        itemName = dataItem.getLabel();

        String warning = checkDuplicateName(dataItem.getIntraModelID(), itemName, RootDataItem.class, mapFolder);
        if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

        return retInfo;
    }

    public String[] addDataSourceCube(String serverName, String schemaName, String cubeName, String imid, boolean addAll, String label, String description) throws MetadataException {
        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // check id if needed
        if (imid != null) validateImid(imid);

        // cannot add more than one cube to map
        List cubeList = _map.getObjects(false, DataSourceCube.class);
        // A map holds at most one cube, so a second call always throws here.
        if (cubeList.size() != 0) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MultiCubeError.txt");
            throw new MetadataException(message);
        }

        DataSourceCube cube = null;

        // An empty or null schema goes through the local two-argument helper instead of the map's
        // three-argument factory.
        if (schemaName == null || schemaName.length() == 0)
            cube = newDataSourceCube(serverName, cubeName);
        else
            cube = _map.newDataSourceCube(serverName, schemaName, cubeName);

        // add cube to map
        addDataSource(cube, imid == null ? cubeName : imid, label, description);

        // Setting this turns on the exprType check in addDataItem for later items, since a cube is
        // non-relational.
        this._hasDataSource = true;
        this._cube = cube;

        String [] retInfo = { null };

        // add all columns of the cube
        if (addAll) {
            String messages = addAllColumnsToMap(cube);
            if (messages != null) retInfo[0] = (retInfo[0] == null ? messages : retInfo[0] + messages);
        }

        // add drill through
        if (cube.isDrillThroughEnabled()) {
            BusinessRule rule = _map.newDrillThroughToDetail();
            _map.addBusinessRule(rule);
        }

        return retInfo;
    }

    private String addDataSource(DataSource dSource, String name, String label, String description) throws MetadataException {
        BusinessModel bModel = dSource.getBusinessModel();

        // The name is a seed only. The stored ID is whatever the business model generates from it,
        // so it can differ from an imid the caller passed.
        String imid = bModel.generateIntraModelID(name);
        dSource.setIntraModelID(imid);

        if (label != null) dSource.setLabel(label);
        if (description != null) dSource.setDescription(description);

        _map.addDataSource(dSource);

        return imid;
    }

    /**
     * Returns 0 when a new join was created and 1 when an existing join between the same two
     * tables was redefined.
     */
    public int addRelationship(String table1, String table2, int joinType1, String joinCondition, String descr, String[] customProperties) throws MetadataException, DataServicesException, DataRetrievalException {
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // return code for join
        int rc = 0;

        // check if join tables exist and if table types operable
        DataSourceTable leftDS = null, rightDS = null;

        @SuppressWarnings("unchecked")
        List<DataSourceTable> tableList = _map.getObjects(false, DataSourceTable.class);

        for (Iterator it=tableList.iterator(); it.hasNext(); ) {
            DataSourceTable ds = (DataSourceTable)it.next();

            String imid = ds.getIntraModelID();
            // Table IDs match ignoring case. Because of the else-if, a self-join where table1 and
            // table2 name the same ID only ever sets leftDS, so the call ends in the
            // right-table-not-exist error.
            if (imid.equalsIgnoreCase(table1))
                leftDS = ds;
            else if (imid.equalsIgnoreCase(table2))
                rightDS = ds;

            if (leftDS != null && rightDS != null) break;
        }

        if (rightDS != null && leftDS != null) {
            JoinType joinType = JoinType.NONE;

            // Types 1 to 4 map to inner, left, right and full joins, and 5 (cross) is rejected.
            // Any other value, including 0, becomes INNER, so the initial NONE is never used.
            switch (joinType1) {
            case 1:
                joinType = JoinType.INNER;
                break;
            case 2:
                joinType = JoinType.LEFT;
                break;
            case 3:
                joinType = JoinType.RIGHT;
                break;
            case 4:
                joinType = JoinType.FULL;
                break;
            case 5:
                Object[] args = { "JOIN TYPE CROSS" };
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                throw new MetadataException(errorMsg);
            default:
                joinType = JoinType.INNER;
            }

            List joinList = _map.getObjects(0, Join.class);

            Join join = null;
            if (joinList.size() != 0 ) {
                for (Iterator it=joinList.iterator(); it.hasNext();) {
                    Join tjoin = (Join) it.next();
                    DataSource leftDataSource = tjoin.getLeftDataSource();
                    DataSource rightDataSource = tjoin.getRightDataSource();

                    // different join
                    if (leftDS != leftDataSource || rightDS != rightDataSource) {
                        // switch tables and try again
                        if (leftDS == rightDataSource && rightDS == leftDataSource) {
                            // When an existing join links the same two tables in reverse order, it
                            // is flipped to the requested left/right order here, before the loop
                            // stops on it. The flip happens even if later steps throw, so the
                            // stored join keeps the new orientation.
                            tjoin.setLeftDataSource(leftDS);
                            tjoin.setRightDataSource(rightDS);
                        }
                        else continue;
                    }

                    join = tjoin;
                    break;
                }
            }

            if (join != null)    // found an existed join
                rc = 1;
            else {
                join = _map.newJoin();

                // join on predefined order
                join.setLeftDataSource(leftDS);
                join.setRightDataSource(rightDS);
            }

            join.setType(joinType);

            // set description
            if (descr != null && descr.length() != 0) join.setDescription(descr);

            // set join types
            JoinTypeList joinTypeList = new JoinTypeList();
            // Every join type is allowed on the join, whatever type was chosen above.
            joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
            join.setAllowedTypes(joinTypeList);

            // set join condition
            ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map, joinCondition, 9, ResourceScope.PHYSICAL_SCOPE);
            ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
            jce.setExpression(expression);
            join.setJoinCondition(jce);

            // verify tables used in expression
            List tablesInExpr = ExpressionUtil.getTables(jce);

            List tablesToJoin = new ArrayList();
            tablesToJoin.add(leftDS);
            tablesToJoin.add(rightDS);

            // The tables referenced in the condition are checked against the two joined tables
            // before the join is added to the map.
            verifyTables(tablesToJoin, tablesInExpr);

            // set custom attributes
            if (customProperties != null) {
                Entity entityAttr = newEntity(customProperties);
                join.setExtendedAttributes(entityAttr);
            }

            // add this join to information map
            _map.addBusinessRule(join);

            // With _noVerify set, the join stays in the map without the data services check.
            if (_noVerify) return rc;

            // verify the join; remove it from the map again if verification fails
            try {
                _dataServices.verify(join);
            }
            catch (MetadataException me) {
                // Verification failure removes the join from the map and rethrows the same
                // exception. This also applies to a reused existing join, which is removed rather
                // than restored; its type, condition and description were already overwritten
                // above.
                _map.removeBusinessRule(join);
                throw me;
            }
            catch (DataServicesException dse) {
                _map.removeBusinessRule(join);
                throw dse;
            }
            catch (DataRetrievalException dre) {
                _map.removeBusinessRule(join);
                throw dre;
            }
        }
        else {
            MessageFormatter errorMsg;
            if (leftDS == null) {
                Object[] args = { table1 };
                errorMsg = getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", args);
            }
            else {
                Object[] args = { table2 };
                errorMsg = getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", args);
            }
            throw new MetadataException(errorMsg);
        }

        return rc;
    }

    /**
     * retInfo[0] is the redefinition warning and retInfo[1] is the generated join ID. retInfo[1]
     * stays null when jid was given or an existing join was redefined.
     */
    public String[] addRelationship(String table1, String table2, int joinType1, String joinCondition, String descr, String jid, int cardinalityValue, String[] customProperties) throws MetadataException, DataServicesException, DataRetrievalException {
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        String []retInfo = { null, null};

        // check if join tables exist and if table types operable
        DataSourceTable leftDS = null, rightDS = null;

        // The ID is validated before any lookup, so a bad jid fails with the map unchanged.
        if (jid != null)
            validateImid(jid);
        
        @SuppressWarnings("unchecked")
        List<DataSourceTable> tableList = _map.getObjects(false, DataSourceTable.class);

        for (Iterator it=tableList.iterator(); it.hasNext(); ) {
            DataSourceTable ds = (DataSourceTable)it.next();

            String imid = ds.getIntraModelID();
            if (imid.equalsIgnoreCase(table1))
                leftDS = ds;
            else if (imid.equalsIgnoreCase(table2))
                rightDS = ds;

            if (leftDS != null && rightDS != null) break;
        }

        if (rightDS != null && leftDS != null) {
            JoinType joinType = JoinType.NONE;
            boolean redefine = false;

            switch (joinType1) {
            case 1:
                joinType = JoinType.INNER;
                break;
            case 2:
                joinType = JoinType.LEFT;
                break;
            case 3:
                joinType = JoinType.RIGHT;
                break;
            case 4:
                joinType = JoinType.FULL;
                break;
            case 5:
                Object[] args = { "JOIN TYPE CROSS" };
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                throw new MetadataException(errorMsg);
            default:
                joinType = JoinType.INNER;
            }

            List joinList = _map.getObjects(0, Join.class);

            Join join = null;
            if (joinList.size() != 0 ) {
                for (Iterator it=joinList.iterator(); it.hasNext();) {
                    Join tjoin = (Join) it.next();
                    DataSource leftDataSource = tjoin.getLeftDataSource();
                    DataSource rightDataSource = tjoin.getRightDataSource();

                    // different join
                    if (leftDS != leftDataSource || rightDS != rightDataSource) {
                        // switch tables and try again
                        if (leftDS == rightDataSource && rightDS == leftDataSource) {
                            tjoin.setLeftDataSource(leftDS);
                            tjoin.setRightDataSource(rightDS);
                        }
                        else continue;
                    }

                    join = tjoin;
                    break;
                }
            }

            if (join != null) {    // found an existed join
                Object[] args = {table1, table2};
                // An explicit jid never redefines an existing join; it throws instead. Without
                // jid, the existing join is reused and a warning is returned.
                if (jid != null) {
                    MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.DuplicateJoin.fmt.txt", args);
                    throw new MetadataException(errorMsg);
                }

                redefine = true;
                retInfo[0] = "%2z" + getMessage("ProcInfoMaps.RedefinedJoin.fmt.txt", args) + "%n";
            }
            else {
                join = _map.newJoin();
    
                // join on predefined order
                join.setLeftDataSource(leftDS);
                join.setRightDataSource(rightDS);
            }

            join.setType(joinType);

            // set description
            if (descr != null && descr.length() != 0) join.setDescription(descr);

            // set join types
            JoinTypeList joinTypeList = new JoinTypeList();
            joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
            join.setAllowedTypes(joinTypeList);

            // set join condition
            ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map, joinCondition, 9, ResourceScope.PHYSICAL_SCOPE);
            ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
            jce.setExpression(expression);
            join.setJoinCondition(jce);

            // verify tables used in expression
            List tablesInExpr = ExpressionUtil.getTables(jce);

            List tablesToJoin = new ArrayList();
            tablesToJoin.add(leftDS);
            tablesToJoin.add(rightDS);

            verifyTables(tablesToJoin, tablesInExpr);

            // set custom attributes
            if (customProperties != null) {
                Entity entityAttr = newEntity(customProperties);
                join.setExtendedAttributes(entityAttr);
            }

            // set join cardinality
            Cardinality cardinality;
            // Values 1 to 4 map to the named cardinalities, and anything else becomes UNKNOWN.
            switch (cardinalityValue) {
            case 1:
                cardinality = Cardinality.ONE_TO_ONE;
                break;
            case 2:
                cardinality = Cardinality.ONE_TO_MANY;
                break;
            case 3:
                cardinality = Cardinality.MANY_TO_ONE;
                break;
            case 4:
                cardinality = Cardinality.MANY_TO_MANY;
                break;
            default:
                cardinality = Cardinality.UNKNOWN;
                break;
            }
            join.setCardinality(cardinality);

            // set an intra model ID
            if (jid != null)
                join.setIntraModelID(jid);
            else if (!redefine)
                retInfo[1] = join.getIntraModelID();

            // add this join to information map
            _map.addBusinessRule(join);

            if (_noVerify) return retInfo;

            // verify the join; remove it from the map again if verification fails
            try {
                _dataServices.verify(join);
            }
            catch (MetadataException me) {
                _map.removeBusinessRule(join);
                throw me;
            }
            catch (DataServicesException dse) {
                _map.removeBusinessRule(join);
                throw dse;
            }
            catch (DataRetrievalException dre) {
                _map.removeBusinessRule(join);
                throw dre;
            }
        }
        else {
            MessageFormatter errorMsg;
            if (leftDS == null) {
                Object[] args = { table1 };
                errorMsg = getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", args);
            }
            else {
                Object[] args = { table2 };
                errorMsg = getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", args);
            }
            throw new MetadataException(errorMsg);
        }

        return retInfo;
    }

    public String[] addAssociationRule(String jid, String name, String associationMatrixId, String desc) throws Exception {
        String []retInfo = { null };

        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // create an association rule
        AssociationRule associationRule = _map.newAssociationRule();

        // set association matrix if specified
        if (associationMatrixId != null) {
            BusinessRule brule = _map.getBusinessRuleByID(associationMatrixId);
            // The ID must name an existing rule that is an AssociationMatrix; otherwise the call
            // throws before the new rule is added to the map.
            if (brule == null || !(brule instanceof AssociationMatrix))
                throw new MetadataException("Cannot locate the matrix " + associationMatrixId);

            AssociationMatrix matrix = (AssociationMatrix)brule;
            associationRule.setAssociationMatrix(matrix);
        }

        // set an id for this model
        if (jid == null)
            associationRule.setIntraModelID(_map.generateIntraModelID("_JOIN_MODEL"));
        else {
            validateImid(jid);
            associationRule.setIntraModelID(jid);
        }

        associationRule.setLabel(name == null ? associationRule.getIntraModelID() : name);
        if (desc != null) associationRule.setDescription(desc);

        // add this rule to the information map
        _map.addBusinessRule(associationRule);

        // add a warning if a new id is generated
        if (jid == null) {
            String []args = { associationRule.getIntraModelID() };
            retInfo[0] = "%3z" + getMessage("ProcInfoMaps.NewJoinModel.fmt.txt", args) + "%n";
        }

        return retInfo;
    }
}
