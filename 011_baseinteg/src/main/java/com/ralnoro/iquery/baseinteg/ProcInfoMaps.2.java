package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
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
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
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
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Adds tables, cubes, data items and joins to one information map held in _map; every public
 * method throws MetadataException while _map is null. _hasDataSource with _isRelational false
 * means the map's data source is a cube, which limits the expression types addDataItem accepts.
 */
public class ProcInfoMaps
{
    private InformationMap _map = null;
    private boolean _isRelational;
    private Properties _options;
    private boolean _hasDataSource;
    /**
     * When true, addRelationship adds the join without verifying it through _dataServices.
     */
    private boolean _noVerify = false;
    /**
     * Defaults to true, so a cube that enables drill-through gets a drill-through rule unless this
     * is turned off.
     */
    private boolean _drillThrough = true;        
    private IQDataServices _dataServices = null;
    private DataSourceCube _cube = null;
    
    private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);  
    
    /**
     *  This method is used to add a relational table, and optionally all of its columns, to the information map.
     * <p>Syntax:
     * <pre class="fragment">
     *    server*='server-name' | schema*='library-name' |  table*='table-name' |
     *    imid='intramodel-ID' |  label='business-term' |   description='table-description' |
     *    required_table=YES|NO | add_all=YES|NO
     * <p><i> * can be used to indicate a name pattern</i>
     * <p> <i>@param  relationalServerName  Server name of relational table</i>
     * <p> <i>@param  libraryName  Library name of relational table</i>
     * <p> <i>@param  tableName    Table name of relational table</i>
     * <p> <i>@param  imid         ID of table</i>
     * <p> <i>@param  addAll       true if add all columns in the table. </i>
     * <p> <i>@param  label        Label of table</i>
     * <p> <i>@param  description  Full description of table</i>
     * <p> <i>@param  requiredTable  1 if the table is to be marked as required</i>
     * @return  notes about the inserted table and columns, or null in the single element if there are none.
     * <p> <i>If the map does not exist, a MetadataException is thrown. </i>
     */
        public String[] addDataSourceTable(String relationalServerName,
            String libraryName, 
            String tableName, 
            String imid,
            boolean addAll, 
            String label,
            String description,
            int requiredTable)
            throws MetadataException
        {
            _infoLogger.info("In addDataSourceTable() method.");
            
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            // The caller's ID, or the table name when none is given, only seeds addDataSource; the
            // ID actually stored may differ and is returned into imid2.
            String imid2 = imid;
            
            if (imid != null)
                validateImid(imid);
            else 
                imid2 = tableName;

            DataSourceTable dsTable =
                _map.newDataSourceTable(relationalServerName, libraryName, tableName);
            imid2 = addDataSource(dsTable, imid2, label, description);            
            
            _isRelational = true;
            _hasDataSource = true;

            // Only the value 1 marks the table required; any other value leaves it as is.
            if (requiredTable == 1)
            {
                List<DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
                dsTableList.add(dsTable);
                setRequiredTables(dsTableList, 4);
            }
            
            String[] retInfo = new String[1];
            retInfo[0] = null;
            // A note is produced when no ID was given or the stored ID differs from the requested
            // one ignoring case, so the caller learns the ID it did not choose.
            if (imid == null || !imid.equalsIgnoreCase(imid2))
            {
                MessageFormatter messageFormatter =
                    BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.DataSourceInserted.fmt.txt",
                            libraryName + "." + tableName, imid2);
                // Every note is framed as "%3z" + text + "%n" so several notes can be joined into
                // one string.
                String message = "%3z" + messageFormatter + "%n";
                retInfo[0] = message;
            }    
            
            // Column notes are appended after the table note; retInfo always has one element, null
            // when neither produced text.
            if (addAll)
            {
                String messages = addAllColumnsToMap(dsTable);
                if (messages != null)
                    retInfo[0] = (retInfo[0] == null ? messages :
                        retInfo[0] + messages);
            }
            
            _infoLogger.info("On return from addDataSourceTable() method.");
            
            return retInfo;
        }

    
        /**
         *  This method is used to add a relational table and the listed columns to the information map.
         * <p>Syntax:
         * <pre class="fragment">
         *    server*='server-name' | library*='library-name' |  table*='table-name' |  columns='column-list'
         *    imid='intramodel-ID' |  label='business-term' |   description='table-description' |
         *    required_table=YES|NO
         * <p><i> * can be used to indicate a name pattern</i>
         * <p> <i>@param  serverName   Server name of relational table</i>
         * <p> <i>@param  libraryName  Library name of relational table</i>
         * <p> <i>@param  tableName    Table name of relational table</i>
         * <p> <i>@param  columnArray  Names of the columns to add</i>
         * @return  notes about the inserted table and columns.
         * <p> <i>If a listed column does not exist, a MetadataException is thrown. </i>
         */
        
         public String[]  addDataSourceTable(String serverName, String libraryName,
             String tableName, String[] columnArray) 
             throws MetadataException
         {
             // No ID, label or description is passed, and 0 keeps the table not required.
             return addDataSourceTable(serverName, libraryName, tableName, columnArray,
                     null, null, null, 0);
         }
         
        public String[] addDataSourceTable(String serverName, String libraryName,
            String tableName,  String[] columnArray,
            String imid, String label, String description, int requiredTable)
            throws MetadataException
        {
            String [] retInfo = new String[1];
            retInfo[0] = null;
            _infoLogger.info("In addDataSourceTable() method.");
            
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            String imid2;
            if (imid != null) {
                validateImid(imid);
                imid2 = imid;
            } else {
                imid2 = tableName;
            }
            
            DataSourceTable dsTable =
                _map.newDataSourceTable(serverName, libraryName, tableName);
            // Unlike the overload without a column list, this sets _hasDataSource before the data
            // source is added, so it stays set if addDataSource throws.
            _hasDataSource = true;
            
            imid2 = addDataSource(dsTable, imid2, label, description);            
            _isRelational = true;

            StringBuffer buf = null;
            
            if (imid == null || !imid.equalsIgnoreCase(imid2))
            {
                MessageFormatter message =
                    BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.DataSourceInserted.fmt.txt",
                            libraryName + "." + tableName, imid2);
                buf = new StringBuffer("%3z");
                buf.append(message).append("%n"); 
            }            
            
            
            if (requiredTable == 1)
            {
                List <DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
                dsTableList.add(dsTable);
                setRequiredTables(dsTableList, 4);               
            }
        

            
            // columnArray must be non-null; it is read only after the data source has already been
            // added to the map.
            List<QualifiedColumn> columns = dsTable.getQualifiedColumns();
            int ncols = columnArray.length;
            MapFolder mapFolder = _map.getRootMapFolder();
            QualifiedColumn [] columnList = new QualifiedColumn[ncols];

            // All names are resolved before any data item is created, so a missing column removes
            // the new data source and throws without leaving partial items in the map. Names match
            // getSasName ignoring case, and the first match wins.
            for (int i=0; i<ncols; i++) {
                String name = columnArray[i];                
                boolean found = false;
                
                for (QualifiedColumn thisColumn : columns) {
                    String column = thisColumn.getSasName();
                    if (name.equalsIgnoreCase(column)) {
                        columnList[i] = thisColumn;
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    _map.removeDataSource(dsTable);
                    
                    MessageFormatter errorMsg =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.ColumnNotExist.fmt.txt",
                                                name, libraryName, tableName);

                    throw new MetadataException(errorMsg);
                    
                }
            }
            
            // Each listed column becomes its own data item in the root folder, so a column named
            // twice yields two items.
            for (int i=0; i<ncols; i++)
            {
                DataItem di = null;
                di = _map.newDataItem(columnList[i], _options);
                _map.addBusinessItem(di);
                mapFolder.addBusinessItem(di);
                
                String name = dsTable.getLabel() + "." + columnList[i].getSasName();
                
                MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                        "ProcInfoMaps.DataItemInsertedNote.fmt.txt", 1, 
                        name, di.getIntraModelID());
                
                // The first note may start the buffer here when no table note was written; each
                // later note adds its own "%3z" prefix.
                if (buf == null)
                    buf = new StringBuffer("%3z");
                else
                    buf.append("%3z");
                
                buf.append(message).append("%n"); 
                
                //Check for duplicate name          

                String warning =
                    checkDuplicateName(di.getIntraModelID(), di.getLabel(),
                                                   RootDataItem.class, mapFolder);

                // Duplicate-name warnings are appended to the notes rather than thrown, so the
                // item stays in the map.
                if (warning != null)
                    buf.append(warning);
 
            }
            
            retInfo[0] = (buf == null ? null : buf.toString());
            
            
            
            _infoLogger.info("On return from addDataSourceTable() method.");
            
            return retInfo;
        }

        public int addDataItem(String name, int exprType, String expressionText, String folderName,
            String desc, String format, boolean isAggregate, String aggregation,
            String[] aggregationsToDrop)
            throws MetadataException, DataServicesException, SASFormatException
        {
            // Packs the arguments into the 9/9/3 layout of the array overload; data source, column
            // and ID are null and all other int options are 0. The returned array is discarded and
            // the result is always 0, so isAggregate and aggregationsToDrop have no effect.
            String[] stringArray = {name, expressionText, folderName, desc, format, aggregation,
                null, null, null};
            int[] intArray = {exprType, 0, 0, 0, 0, 0, 0, 0, 0};
            String[][] objectArray = {null, null, null};
            addDataItem(stringArray, intArray, objectArray);
            return 0;
        }

        /**
         *  This method is used to add a data item to the information map.
         * <p> <i>stringArray: name, expression, folder, description, format, aggregation,
         *        data source, column, imid</i>
         * <p> <i>intArray: expression type, usage, rank, sort, navigate, filter,
         *        drop aggregations (1), lookup type, create folder (1)</i>
         * <p> <i>objectArray: aggregation functions, lookup values, custom properties</i>
         * @return  warnings in the first element and the generated ID in the second, or null.
         */
        public String[] addDataItem(String[] stringArray, int[] intArray, String[][] objectArray)
            throws MetadataException, DataServicesException, SASFormatException
        {
            // Callers must pass at least these lengths, since the fields are read by fixed index
            // below.
            checkStringArraySize(stringArray, 9);
            checkIntArraySize(intArray, 9);
            checkObjectArraySize(objectArray, 3);

            RootDataItem dataItem = null;
            String name = stringArray[0];
            String expressionText = stringArray[1];
            String folderPath = stringArray[2];
            String desc = stringArray[3];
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
            // Only the value 1 turns on dropping aggregations or folder creation; any other value
            // means off.
            boolean toDropAggregations = intArray[6] == 1;
            int lookupType = intArray[7];
            boolean create_folder = intArray[8] == 1;
            DataItemActionType actionType = null;
            String[] retInfo = {null, null};

            _infoLogger.info("In addDataItem() method.");

            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            if (imid != null)
                validateImid(imid);

            // only expression types 2 and 3 are allowed on a cube
            if (_hasDataSource && !_isRelational && expressionText != null
                && exprType != 2 && exprType != 3)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");

                throw new MetadataException(errorMsg);
            }

            // Usage 1 maps to aggregate and 2 to category; 0 keeps whatever usage the item ends up
            // with.
            if (usageType != 0)
                actionType = (usageType == 1 ? DataItemActionType.USAGE_AGGREGATE :
                    usageType == 2 ? DataItemActionType.USAGE_CATEGORY : null);

            // With expression text a new data item is built; without it the item comes from an
            // existing column, measure or hierarchy.
            if (expressionText != null)
            {
                dataItem = _map.newDataItem();
                String dItemName = name;
                // With no name, the label is "DataItem" plus one more than the number of data
                // items already in the map, e.g. "DataItem4" when three exist; this does not
                // guarantee a unique label.
                if (dItemName == null || dItemName.length() == 0)
                {
                    List itemList = _map.getObjects(false, DataItem.class);
                    dItemName = "DataItem" + (itemList.size() + 1);
                }

                // A generated ID is reported in retInfo[1] only when the caller gave none.
                if (imid == null)
                {
                    imid = _map.generateIntraModelID(dItemName);
                    retInfo[1] = imid;
                }
                if (imid != null)
                    dataItem.setIntraModelID(imid);

                String warning = setDataItemExpression(dataItem, expressionText, exprType);
                if (warning != null)
                    retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

                dataItem.setLabel(dItemName);

                // Detail items get default supported actions here, before any usage requested by
                // the caller is applied below.
                if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                    setDefaultActionsSupported(dataItem);

                // On a relational map an expression item defaults to no lookup unless a lookup
                // type is given.
                if (_isRelational && lookupType == 0)
                {
                    Lookup lookup = new LookupNotAllowed();
                    dataItem.setLookupType(lookup);
                }

                if (usageType != 0 && dataItem.getUsage() != actionType)
                    dataItem.setUsage(actionType);
            }
            else
            {
                // On a cube a null data source name selects a measure; otherwise the name selects
                // a hierarchy.
                if (_isRelational)
                    dataItem = (RootDataItem) getDataItemFromColumn(dataSourceName, columnName);
                else if (dataSourceName == null)
                    dataItem = (RootDataItem) getDataItemFromMeasure(columnName);
                else
                    dataItem = (RootDataItem) getDataItemFromHierarchy(dataSourceName, columnName);

                // A non-blank name relabels the item and, if no ID was given, seeds a new ID from
                // that name.
                if (name != null && name.trim().length() != 0)
                {
                    dataItem.setLabel(name);
                    if (imid == null)
                    {
                        imid = _map.generateIntraModelID(name);
                        retInfo[1] = imid;
                    }
                }

                // Without a new ID the item's existing ID is still reported in retInfo[1].
                if (imid != null)
                    dataItem.setIntraModelID(imid);
                else
                    retInfo[1] = dataItem.getIntraModelID();

                ExpressionInterface expression = dataItem.getExpression();
                // A requested expression type differing from the item's type is an error on a
                // cube; on a relational map the current expression text is re-parsed under the new
                // type.
                if (exprType != 0 && exprType != expression.getExpressionType())
                {
                    if (!_isRelational)
                    {
                        MessageFormatter errorMsg =
                            BaseIntegResourceBundle
                                                   .getMessageFormatter("ProcInfoMaps.IncompatibleExprType.txt");

                        throw new MetadataException(errorMsg);
                    }
                    StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();
                    String warning = setDataItemExpression(dataItem, exprUtil.getText(expression), exprType);
                    if (warning != null)
                        retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);
                }

                // A column-based item left at detail usage is turned into a category when the
                // caller asked for no usage.
                if (usageType == 0 && dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                    dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);

                if (usageType != 0 && dataItem.getUsage() != actionType)
                    dataItem.setUsage(actionType);
            }

            if (desc != null)
                dataItem.setDescription(desc);

            // lookup types: 1 not allowed, 2 by data item, 3 list of (unformatted, formatted) pairs
            if (lookupType > 0)
            {
                Lookup newLookup = null;
                switch (lookupType)
                {
                    case 1:
                        newLookup = new LookupNotAllowed();
                        break;
                    case 2:
                        newLookup = new LookupByDataItem();
                        break;
                    case 3:
                    {
                        // valuesList holds (unformatted, formatted) pairs and must be non-null for
                        // type 3; an odd trailing element is ignored, e.g. five strings give two
                        // lookup values.
                        int nPair = valuesList.length / 2;
                        List lookupValues = new ArrayList(nPair);
                        for (int i = 0; i < nPair; i++)
                        {
                            String unformatted = valuesList[i * 2];
                            LookupValue lookupValue =
                                new LookupValue(valuesList[i * 2 + 1], unformatted, true);
                            lookupValues.add(lookupValue);
                        }
                        LookupList lookupList = new LookupList();
                        lookupList.setValuesList(lookupValues);
                        newLookup = lookupList;
                        break;
                    }
                    // Lookup types above 3 leave the item's current lookup unchanged.
                    default:
                        break;
                }
                if (newLookup != null)
                    dataItem.setLookupType(newLookup);
            }

            // This runs after usage is final, so aggregation functions or a default aggregation
            // require an aggregate item whatever its usage was before.
            int nFunctions = (aggFunctionsList == null ? 0 : aggFunctionsList.length);
            if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE
                && (nFunctions != 0 || aggregation != null))
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt",
                                            dataItem.getIntraModelID());

                throw new MetadataException(errorMsg);
            }
            setAggregateForInsert(dataItem, aggregation, aggFunctionsList, toDropAggregations);

            if (format != null && format.length() > 0)
            {
                // An invalid format throws instead of being stored; with no format, setFormatValue
                // supplies one.
                boolean validFormat = isValidFormat(dataItem, format, true);
                if (!validFormat)
                {
                    MessageFormatter message =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.InvalidFormat.fmt.txt",
                                                format, dataItem.getIntraModelID());

                    throw new MetadataException(message);
                }
                dataItem.setFormat(format);
            }
            else
            {
                setFormatValue(dataItem);
            }

            setPermissions(dataItem, rank, sort, filter, navigate);

            // set extended attributes
            if (customProperties != null)
            {
                Entity entityAttr = newEntity(customProperties);
                dataItem.setExtendedAttributes(entityAttr);
            }

            // The item goes into the folder before the duplicate check, so the check sees it in
            // place.
            MapFolder mapFolder = getMapFolder(folderPath, create_folder);
            mapFolder.addBusinessItem(dataItem);
            _map.addBusinessItem(dataItem);

            //Check for duplicate name
            name = dataItem.getLabel();
            String warning =
                checkDuplicateName(dataItem.getIntraModelID(), name, RootDataItem.class, mapFolder);
            if (warning != null)
                retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

            _infoLogger.info("On return from addDataItem() method.");
            return retInfo;
        }
    
        /**
         *  This method is used to add a cube to the information map.
         * <p>Syntax:
         * <pre class="fragment">
         *    server='server-name' | libref='library-name' |  cube*='cube-name' | add_all=YES | NO |
         *    imid='intramodel-ID' |  label='business-term' |   description='table-description'
         * <p><i> * can be used to indicate a name pattern</i>
         * <p> <i>@param  serverName  the server of the cube</i>
         * <p> <i>@param  schemaName  The assigned library reference name for a namespace</i>
         * <p> <i>@param  cubeName    Name of cube to be inserted</i>
         * <p> <i>@param  imid        ID of cube</i>
         * <p> <i>@param  addAll      true if add all columns always. </i>
         * @return notes about the inserted columns, or null in the single element if there are none
         * <p> <i>If the map already has a cube, a MetadataException is thrown. </i>
         */
        public String[] addDataSourceCube(String serverName, String schemaName, String cubeName, 
                String imid, boolean addAll, String label, String description) 
        	throws MetadataException 
        {
            _infoLogger.info("In addDataSourceCube method.");
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

                        
            if (imid != null)
                validateImid(imid);
            
            // A map holds at most one cube, so a second insertion throws before anything is
            // created.
            List cubeList = _map.getObjects(false, DataSourceCube.class);
            if ( cubeList.size() != 0) 
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MultiCubeError.txt");

                throw new MetadataException(errorMsg);
            }
            
            DataSourceCube cube;
            
            // A non-empty library name builds the cube through the map; otherwise the local helper
            // builds it from server and cube name only.
            if (schemaName != null && schemaName.length() != 0) 
            {
            	//Create a Cube on physical associated with libref
            	cube = _map.newDataSourceCube(serverName, schemaName, cubeName);
            } 
            else 
            {
            	//Create a Cube on Multidimensional server
            	cube = newDataSourceCube(serverName, cubeName);
            }
            
            // The ID actually stored is not reported back and no insertion note is written, so
            // retInfo holds only column notes.
            addDataSource(cube, 
            		imid == null ? cubeName : imid, 
            		label, 
            		description);
            _hasDataSource = true;
            _cube = cube;
            
            String[] retInfo = new String[1];
            retInfo[0] = null;
            
            if (addAll) 
            {
                String messages = addAllColumnsToMap(cube);
                if (messages != null)
                	retInfo[0] = (retInfo[0] == null ? messages :
                		retInfo[0] + messages);
            }
            
            // The drill-through rule is added only when the cube enables it and _drillThrough is
            // on, and after the columns have been added.
            if (cube.isDrillThroughEnabled() && _drillThrough) 
            {
                DrillThroughToDetail drillThrough = _map.newDrillThroughToDetail();
                drillThrough.setIsDrillThroughAllowed(true);
                _map.addBusinessRule(drillThrough);
            }
           _infoLogger.info("On return from addDataSourceCube method.");
            return retInfo;
        }
    
    /** 
     * Add data source to the map under a generated intra model ID.
     *
     * @return the generated intra model ID
     */
    private String addDataSource(DataSource dSource, String name, String label, 
        String description) throws MetadataException
    {
        // The ID comes from the data source's own business model and may differ from name, which
        // is only its seed.
        BusinessModel bModel = dSource.getBusinessModel();
        String imid = bModel.generateIntraModelID(name);
        dSource.setIntraModelID(imid);
        // A null label or description leaves the data source's own value in place.
        if (label != null) 
            dSource.setLabel(label);
        
        if (description != null)
            dSource.setDescription(description);
        
        // The map receives the source only after its ID, label and description are set.
        _map.addDataSource(dSource);
        
        return imid;
    }
    
        /**
        *  This method is used to add a relationship between tables.
        * <p>Syntax:
        * <pre class="fragment">
        *    table_1(intra MODEL ID) | table_2(intra MODEL ID)
        *    type (inner, left, right, full, cross) | conditions
        * <p> <i>@param  table1 Intra MODEL ID of table1</i>
        * <p> <i>@param  table2 Intra MODEL ID of the table table1 is related to</i>
        * <p> <i>@param  type</i>
        * <p> <i>@param  conditions</i>
        * <p> <i>@param  description</i>
        * <p> <i>@param  customProperties</i>
        * @return rc returns 1 if the join already exists, otherwise 0 
        * @exception  MetadataException, DataServicesException, DataRetrievalException 
        * <p> <i>If the relationship cannot be added or verified, an exception is thrown. </i>
        */
       public int addRelationship(String table1, String table2, int type, String conditions, 
           String description, String[] customProperties ) throws MetadataException,
           DataServicesException, DataRetrievalException
       {
           _infoLogger.info("In addDRelationship() method.");
           
           if (_map == null)
           {
               MessageFormatter errorMsg =
                   BaseIntegResourceBundle
                                          .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

               throw new MetadataException(errorMsg);
           }

           int rc = 0;

           // Get table objects           
           DataSourceTable leftDS = null;
           DataSourceTable rightDS = null;
           
           List tableList = _map.getObjects(false, DataSourceTable.class);
           Iterator it = tableList.iterator();
           while (it.hasNext()) 
           {
               DataSourceTable ds = (DataSourceTable) it.next();
               String imid = ds.getIntraModelID();

               // IDs match ignoring case. Because of the else-if, table1 equal to table2 never
               // fills rightDS, so joining a table to itself reports the right table missing.
               if (imid.equalsIgnoreCase(table1))
                  leftDS = ds;
               else if (imid.equalsIgnoreCase(table2))
                  rightDS = ds;
               
               if (leftDS != null && rightDS != null)
                  break;
           }
           
           if (rightDS != null && leftDS != null)
           {           
           // join type: 1 inner, 2 left, 3 right, 4 full, 5 cross
              JoinType joinType = JoinType.NONE;
              // Type 5 (cross) throws; any value outside 1 to 5 falls back to an inner join.
              switch (type)
              {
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
                 {
                    // unsupported
                    MessageFormatter errorMsg =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt",
                                                "JOIN TYPE CROSS");

                    throw new MetadataException(errorMsg);
                 }
                 default:
                    joinType = JoinType.INNER;
                    break;
              }

              // try to find join to edit
              List joinList = _map.getObjects(0, Join.class);
              Join join = null;
              if (joinList.size() != 0) 
              {
                  it = joinList.iterator();
                  Join tjoin = null;
                  while (it.hasNext()) 
                  {
                      tjoin = (Join)it.next();           
                      DataSource leftDataSource = tjoin.getLeftDataSource();
                      DataSource rightDataSource = tjoin.getRightDataSource();
                      // Data sources are compared by identity. A join found in the reverse
                      // direction is flipped in place to match the requested order and is reused.
                      if (leftDS == leftDataSource && rightDS == rightDataSource) {
                          // match found, use it
                          join = tjoin;
                          break;
                      } else if (leftDS == rightDataSource && rightDS == leftDataSource) {

                          // match found, faulty direction                                          
                          tjoin.setLeftDataSource(leftDS);
                          tjoin.setRightDataSource(rightDS);
                          join = tjoin;
                          break;
                      }
                  }
              }
              
              // rc 1 means an existing join was reused and its type, description, allowed types
              // and condition are overwritten below.
              if (join != null) {
                  rc = 1;
              }
              else {
                  join = _map.newJoin();
                  join.setLeftDataSource(leftDS);
                  join.setRightDataSource(rightDS);
              }
              // set or change properties
              join.setType(joinType);

              // set description
              if (description != null && description.length() != 0)
              	  join.setDescription(description);
              
              JoinTypeList joinTypeList = new JoinTypeList();
              joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
              join.setAllowedTypes(joinTypeList);
              
              // The condition text is parsed in physical scope, so it refers to physical tables
              // rather than business items.
              ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map,
                  conditions, 9, ResourceScope.PHYSICAL_SCOPE);
              ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
              jce.setExpression(expression);
              join.setJoinCondition(jce);
              
              // The tables named in the condition are checked against the two tables being joined.
              List tablesInExpr = ExpressionUtil.getTables(jce);
              List tablesToJoin = new ArrayList();
              tablesToJoin.add(leftDS);
              tablesToJoin.add(rightDS);
              verifyTables(tablesToJoin, tablesInExpr);
              
              // set extended attributes
              if (customProperties != null)
              {
                  Entity entityAttr = newEntity(customProperties);
                  join.setExtendedAttributes(entityAttr);
              }
              
              // add and/or commit
              _map.addBusinessRule(join);  
              
              // With verification off the join stays in the map unchecked.
              if ( _noVerify )
              {
                  _infoLogger.info("On return from addDRelationship() method.");
                  return rc;
              }

              try 
              {
                  _infoLogger.info("In verifying a relationship() method.");
                  _dataServices.verify(join);
                  _infoLogger.info("On return from verifying a relationship() method.");
              } 
              catch(MetadataException me) 
              {
                  _map.removeBusinessRule(join);
                  throw me;
              } 
              catch(DataServicesException dse) 
              {
                  _map.removeBusinessRule(join);
                  throw dse;
              } 
              catch(DataRetrievalException dre) 
              {
                  _map.removeBusinessRule(join);
                  throw dre;
              }
              _infoLogger.info("On return from addDRelationship() method.");
              return rc;
           }
           else
           {
              MessageFormatter errorMsg;
              
              // When both tables are missing, only the left one is reported.
              if (leftDS == null) 
              {
                  errorMsg = BaseIntegResourceBundle
                  .getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", table1);
              } 
              else 
              {
                  errorMsg = BaseIntegResourceBundle
                  .getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", table2);                  
              }
           
              throw new MetadataException(errorMsg);              
           }
    }    
}
