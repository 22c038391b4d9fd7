package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.iqtextparser.NodeParser;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs repeated single-table lookups through one reused DataSelection, with data items and filters
 * cached per column and per where clause. Instances hold shared query state and must be released
 * with dispose().
 */
public class SimpleTableQuery {

    private static final Logger _logger = LogManager.getLogger(SimpleTableQuery.class);
    
    private final static String RESOLUTION_TEMPLATE_WITH_TABLES = 
            "<XMLSelect search=\"ServerContext[@Name='{SERVER_NAME}']\"/> "
            + "<Templates>   "
            + "<ServerContext ClassIdentifier=\"\" >"
            + "<DataPackages search=\"@Name='{CLIENT_SASLIBRARY_NAMES}'\"/>"
            + "<UsingComponents search=\"@ClassIdentifier='440196d4-90f0-11d0-9f41-00a024bb830c' OR @ClassIdentifier='620963ee-32bf-4128-bf5f-4b0df8ff90eb'\"/>"
            + "</ServerContext>   "
            + "<SASLibrary><Tables search=\"@Name='{TABLE_NAMES}'\"/><UsingPackages/></SASLibrary>   "
            + "<DatabaseSchema><Tables search=\"@Name='{TABLE_NAMES}'\"/></DatabaseSchema>   "
            + "<PhysicalTable><Columns/><PropertySets/></PhysicalTable>   "
            + "<Column/>"
            + "</Templates>";
    
    
    // Properties passed when creating data items (null).
    static final Properties itemProperties = null;
    // Default INIT_CAP, REPLACE_UNDERSCORES, and USE_LABELS values; these are not assigned to itemProperties.
    static  {
		Properties defaultProperties = new Properties();
		defaultProperties.put("INIT_CAP", "0");
		defaultProperties.put("REPLACE_UNDERSCORES", "0");
		defaultProperties.put("USE_LABELS", "0");
	};
    
    /**
     * This is read in a field initializer, so it captures the value from before the constructor
     * sets the interval to "10". dispose() relies on this to restore the property.
     */
    private final String originalInterval = System.getProperty("SASQueryServices.sasSubmitInterval");
    private final DataSelection _ds;
    private final AccessPathInfo _path;
    private Map<String, Column> _colMap = new LinkedHashMap<>();
    private Map<Column, DataItem> _diMap = new IdentityHashMap<>();
    private Map<String, FilterItem> _fiMap = new LinkedHashMap<>();
    QueryConnector _queryConnector = null;
    
    /**
     * Resolves the server, library and table through the metadata server, falling back to
     * in-memory objects for any that are not found. The submit interval is set only after
     * initialization succeeds, so a failed constructor leaves the property unchanged.
     */
    public SimpleTableQuery(@Nonnull SessionContextInterface session, @Nonnull String serverName, @Nonnull String libname, @Nonnull String tableName) throws Exception {
        _path = new AccessPathInfo();
        _path.wsServerName = serverName;
        _path.schemaName = libname;
        _path.tableName = tableName;
        
        //Create a new DataSelection so we can re-use it for all of our queries.
        IntelligentQueryMetadataServiceInterface iqService = IntelligentQueryMetadataServiceFactory.newService();
        Locale defaultComputationalLocale = LocaleUtilities.getDefaultComputationalLocale(session);
        _ds = DataSelectionFactory.newDataSelection(session, iqService, defaultComputationalLocale);
        
        try {
            //Set the retrieval policy on the query connector.
            RetrievalPolicy policy = new RetrievalPolicy();
            policy.getConnectionConfiguration().setConnectionLifetime(ConnectionConfiguration.USER_SESSION);
            policy.setPolicyValue(1);
            _queryConnector = new QueryConnector();
            _queryConnector.setRetrievalPolicy(policy);
            _queryConnector.setComputationalLocale(defaultComputationalLocale);
            
            // Initialize the selection.
            initializeDataSelection(serverName, libname, tableName, session, _queryConnector);
        } catch (Exception e) {
            try {
                if (_queryConnector != null) {
                    _queryConnector.close(_ds.getSession());
                }
            } catch (Exception closeError) {
                e.addSuppressed(closeError);
            }
            try {
                _ds.dispose();
            } catch (Exception disposeError) {
                e.addSuppressed(disposeError);
            }
            throw e;
        }
        
        // Set the submit interval.
        System.setProperty("SASQueryServices.sasSubmitInterval", "10");
    }
    
    /**
     * A convenient method for getting the value from a single record given a where expression and output column name
     * @param whereClause - the where clause to restrict the query results with. Ex: TableId=225326140.
     * @param returnColumnName - the name of the column to obtain the value from. Ex.: MergeId
     * @param position - 1 to take the value from the first row, otherwise the value from the last row is taken.
     * @return the numeric value contained in the given column name
     * @throws Exception - if the query fails to execute or some other error occurs.
     */
    public double tableN(@Nonnull String whereClause, @Nonnull String returnColumnName, int position) throws Exception {
        try {

            // updateQuery replaces the selected items and filters on the shared DataSelection, so
            // calls on one instance must not overlap.
            updateQuery(Arrays.asList(returnColumnName), whereClause);

            return retrieveNumericResult(position);
            
        } catch (Exception e) {
            _logger.error("An exception was thrown trying to get the numeric value for the column \"" + returnColumnName 
            		+ "\" and filter \"" + whereClause + "\"", e);
            throw e;
        }
    }
    
    /**
     * A convenient method for getting the value from a single record given a where expression and output column name
     * @param whereClause - the where clause to restrict the query results with. Ex: TableId=225326140.
     * @param returnColumnName - the name of the column to obtain the value from. Ex.: MergeId
     * @param position - 1 to take the value from the first row, otherwise the value from the last row is taken.
     * @return the String value contained in the given column name
     * @throws Exception - if the query fails to execute or some other error occurs.
     */
    public String tableC(@Nonnull String whereClause, @Nonnull String returnColumnName, int position) throws Exception {
        try {

            updateQuery(Arrays.asList(returnColumnName), whereClause);

            return retrieveStringResult(position);
            
        } catch (Exception e) {
            _logger.error("An exception was thrown trying to get the character value for the column \"" + returnColumnName 
            		+ "\" and filter \"" + whereClause + "\"", e);
            throw e;
        }
    }
    
    /**
     * A convenient method for getting the values of several columns given a where expression
     * @param whereClause - the where clause to restrict the query results with. Ex: TableId=225326140.
     * @param returnColumnName - List of column names to obtain values from. Ex.: Arrays.asList("MergeId", "Agency")
     * @return a ResultSet containing the values from the given column names. The caller is responsible for closing it.
     * @throws Exception if the query fails to execute or some other error occurs.
     */
    public ResultSet tableMap(@Nonnull String whereClause, @Nonnull List<String> returnColumnName)
            throws Exception {
        ResultSetInterface rsi = null;
        try {

            updateQuery(returnColumnName, whereClause);

            rsi = retrieveResultSet();
            return (ResultSet)rsi.getResultSet();
            
        } catch (Exception e) {
            // rsi is non-null only if retrieveResultSet returned, so it is closed only when a
            // later step failed. On success the caller owns the open result and must close it.
            if(rsi != null){
                _queryConnector.closeResult(rsi);
            }
            _logger.error("An exception was thrown trying to get values for the columns \"" + Arrays.toString(returnColumnName.toArray())
                    + "\" and filter \"" + whereClause + "\"", e);
            throw e;
        }
    }
    
    /**
     * Runs the current query and retrieves a double value from its first column.
     * @param position - 1 to take the value from the first row, otherwise the value from the last row is taken.
     * @return the value, or NaN if there is no row or the value is missing
     */
    private double retrieveNumericResult(int position) throws Exception {
        
        // NaN is returned when the query yields no rows.
        double returnValue = Double.NaN;
        ResultSetInterface resultSet = null;
        
        try {
            resultSet = _queryConnector.retrieveQueryResult(_ds);
            // Okay, now we have our result set - get the only available column
            // From that get our return value.
            ResultSet rs = (ResultSet) resultSet.getResultSet();
            boolean hasData = false;
            if (rs.next()) {
                returnValue = rs.getDouble(1);
                // JDBC getDouble returns 0 for SQL NULL, so wasNull is the only way to tell a
                // missing value from a real zero. A missing value is mapped to NaN.
                if (rs.wasNull()) {
                    returnValue = Double.NaN;
                }
                hasData = true;
            }
            // Any position other than 1, including 0 or a negative value, walks to the last row.
            // The loop runs only if a first row was read.
            if (position != 1 && hasData) {
                while (rs.next()) {
                    returnValue = rs.getDouble(1);
                    if (rs.wasNull()) {
                        returnValue = Double.NaN;
                    }
                }
            }
        } catch (Exception e) {
            String iqQuery = _queryConnector.getPhysicalQuery(_ds);
            _logger.error("Qn exception was thrown trying to process query \""+ iqQuery + "\"", e);
            throw e;
        } finally {
            // The result is closed on every path, so the returned value must be copied out before
            // leaving the try block.
            if (resultSet != null) {
                _queryConnector.closeResult(resultSet);
            }
        }
        return returnValue;
    }
    
    /**
     * Runs the current query and retrieves a String value from its first column.
     * @param position - 1 to take the value from the first row, otherwise the value from the last row is taken.
     * @return the value, or an empty string if there is no row or the value is missing
     */
    private String retrieveStringResult(int position) throws Exception {
        
        String returnValue = "";
        ResultSetInterface resultSet = null;
        
        try {
            resultSet = _queryConnector.retrieveQueryResult(_ds);
            // Okay, now we have our result set - get the only available column
            // From that get our return value.
            ResultSet rs = (ResultSet) resultSet.getResultSet();
            boolean hasData = false;
            if (rs.next()) {
                returnValue = rs.getString(1);
                // getString returns null for SQL NULL. Mapping it to "" means a missing value and
                // an empty result both give an empty string.
                if (rs.wasNull()) {
                    returnValue = "";
                }
                hasData = true;
            }
            if (position != 1 && hasData) {
                while (rs.next()) {
                    returnValue = rs.getString(1);
                    if (rs.wasNull()) {
                        returnValue = "";
                    }
                }
            }
        } catch (Exception e) {
            String iqQuery = _queryConnector.getPhysicalQuery(_ds);
            _logger.error("Qn exception was thrown trying to process query \""+ iqQuery + "\"", e);
            throw e;
        } finally {
            if (resultSet != null) {
                _queryConnector.closeResult (resultSet);
            }
        }
        return returnValue;
    }
    
    /**
     * Runs the current query and returns its open result.
     * @return the ResultSetInterface for the query
     */
    private ResultSetInterface retrieveResultSet() throws Exception {
        try {
            return _queryConnector.retrieveQueryResult(_ds);
        } catch (DataRetrievalException e) {
            String iqQuery = _queryConnector.getPhysicalQuery(_ds);
            _logger.error("Qn exception was thrown trying to process query \""+ iqQuery + "\"", e);
            throw e;
        }
    }
    
    
    
    
    // Below here are convenience private methods to help in the metadata to SAS building.
    private AccessPathInfo getWorkspaceServerAndLibsByName (
    		String outputServerName, 
    		String libname, 
    		String tableName,
    		SessionContextInterface session, 
    		MetadataServerInterface metadataServer ) throws MetadataException, 
    RemoteException, 
    ServiceException, 
    MdException {

        // Run the OMR Path query to get our details
        List<Root> serverLibTable = runQueriesToGetOmrObjects(outputServerName, libname, tableName, metadataServer);
       
        //assuming the query above was successful, get the details from the first object.
        if (serverLibTable.size() >= 1) {
            // Only the first result is used, and only if it is a ServerContext. Otherwise the
            // resolved fields of _path stay null and initializeDataSelection falls back to
            // in-memory objects.
            Object objServer = serverLibTable.get(0);
            if (objServer instanceof ServerContext ) {
                // We have a ServerContext
                ServerContext context = (ServerContext)objServer;
                _path.workspaceServer = (OMASASWorkspaceServer) OMAResourceFactory.getOMAServerObject(context, session, metadataServer, true);
                // Get the libraries as well.
                List<SASLibrary> omrLibraries = AssociationListUtil.filteredSnapshot(context.getDataPackages(), SASLibrary.class);
                if (!omrLibraries.isEmpty()) {
                    SASLibrary jomaLibrary = omrLibraries.get(0);
                    _path.schema = (com.ralnoro.iquery.metadata.physical.SASLibrary)OMAResourceFactory.getReposObject(jomaLibrary, session, metadataServer);
                    
                    //Get the table model from the library model
                    List<PhysicalTable> tables = AssociationListUtil.filteredSnapshot(jomaLibrary.getTables(), PhysicalTable.class);
                    for( PhysicalTable pt : tables ){
                        // Table names match case-insensitively, and the first match wins.
                        if(tableName.equalsIgnoreCase(pt.getName())){
                            _path.table = (Table)OMAResourceFactory.getReposObject(pt, session, metadataServer);
                            break;
                        }
                    }
                    
                }
            }
        }
        // This returns the _path field itself, which this method has just filled in, not a new
        // object.
        return _path;
    }


    private List<Root> runQueriesToGetOmrObjects(String outputServerName, String libname, String tableName, MetadataServerInterface metadataServer) throws RemoteException,
    ServiceException {
        

        String outTemplate = RESOLUTION_TEMPLATE_WITH_TABLES;

        // assign actual server, library and table names
        outTemplate = outTemplate.replaceFirst("\\{SERVER_NAME\\}", outputServerName);

        outTemplate = outTemplate.replaceFirst("\\{CLIENT_SASLIBRARY_NAMES\\}", libname);

        outTemplate = outTemplate.replaceAll("\\{TABLE_NAMES\\}", tableName);
        // OMR flags for the template search.
        int omrFlags = 8580;


        Filter filter = new Filter();
        filter.setOMRFlags(omrFlags);
        filter.setOMRTemplate(outTemplate);
        filter.setType("Root");
        filter.setFilterComponent(null);

        // run the search on the metadata server
        List<MetadataInterface> smartObjects = metadataServer.search(filter);

        //unwrap these OM Root Objects.
        return unwrapOMRSmartObjects(smartObjects);
    }
    
    /**
     * Entries whose repository entity is not a Root are dropped, and a null search result gives an
     * empty list.
     */
    private List<Root> unwrapOMRSmartObjects( List<MetadataInterface> smartObjects ) throws RemoteException {
        List<Root> outList = new ArrayList<Root>();
        if(smartObjects != null){
            for( MetadataInterface smartObject : smartObjects ){
                Object reposEntity = smartObject.getRepositoryEntity();
                if(reposEntity instanceof Root){
                    outList.add( (Root)reposEntity );
                }
            }
        }
        return outList;
    }
    
    private void initializeDataSelection(@Nonnull String serverName, @Nonnull String libname, @Nonnull String tableName,
            @Nonnull SessionContextInterface session, QueryConnector queryConnector) throws Exception {
        UserContextInterface user = session.getUserContext();

        ServerInterface server = user.getAuthServer();
        // Table resolution searches the metadata server, so the user's authentication server must
        // be one. Otherwise this fails before any search.
        if( !(server instanceof MetadataServerInterface) ){
            throw new MetadataException("The authentication server is not a SAS Metadata Server");
        }
        
        //go get the server and libraries from metadata.        
        AccessPathInfo path = getWorkspaceServerAndLibsByName(serverName, libname, tableName, session, (MetadataServerInterface)server );
        com.ralnoro.iquery.metadata.physical.SASLibrary library = path.schema;
        SASWorkspaceServer outputWorkspaceServer = path.workspaceServer;
        
        Table outTable = path.table;
        Schema outSchema = library;
        
        // No library was resolved from metadata, so a pre-assigned in-memory library is created
        // under the given libname.
        if (library == null) {
            InMemorySASLibrary inMemorySASLibrary = InMemoryFactory.getInstance().newPreassignedLibrary(libname, null, null, null, session, _ds.getMetadataService(),
            		outputWorkspaceServer);
            library = inMemorySASLibrary;
            outSchema= inMemorySASLibrary;
        }
        
        if( outTable == null){
            // For example, libname "work" and table "cars" give "select * from work.cars".
            String queryText = "select * from " + libname + "." + tableName;
            InMemoryQueryTable queryTable = InMemoryFactory.getInstance().newSimpleQueryTable(tableName, _ds, queryText, Collections.singletonList(library), outputWorkspaceServer);
            // The connector is attached before prepare() so the in-memory table is prepared with
            // the same connector the queries use.
            queryTable.setQueryConnector(queryConnector);
            queryTable.prepare();
            outTable = queryTable;
            // The query table brings its own schema, which replaces the library as the access path
            // schema.
            outSchema = queryTable.getSchema();
        }
        
        //Add it to the business model.
        DataSourceTable newDataSource = _ds.newDataSourceTable(new AccessPathToRelationalData(outputWorkspaceServer, outSchema), outTable);
        _ds.addDataSource(newDataSource);
        // The ID is built from the names passed in, not from the resolved metadata objects.
        newDataSource.setIntraModelID(path.wsServerName + "_" + path.schemaName + "_" + path.tableName);
        
        //Get the data columns for the data source.
        List<Column> columns = newDataSource.getColumns();
        _colMap =  new LinkedHashMap<String, Column>();
        for(Column column : columns){
            _colMap.put(column.getSasName().toLowerCase(), column);
        }
        
        // set the governer for no more than one row.
        Governing outObs = _ds.newGoverning();
        outObs.setOutputObservations(1);
        _ds.addBusinessRule( outObs );
    }
    
    private void updateQuery(List<String> returnColumnName, String whereClause) throws MetadataException {
        
        // Find the data column in the map. 
        ArrayList<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
        for(String cName : returnColumnName){
            // Keys in _colMap are lower-cased SAS names, so column names match case-insensitively.
            Column outputColumn = _colMap.get(cName.toLowerCase());
            if(outputColumn != null){
                // The identity map works because the same Column instances from _colMap are looked
                // up every time. Each column gets one data item, added to the selection only on
                // first use.
                DataItem di = _diMap.get(outputColumn);
                if( di == null ){
                    di = ((AbstractBusinessModel)_ds).newDataItem(outputColumn,  itemProperties);
                    
                    // Sort the observations descending on this data item.
                    di.setSortDirection(DataItemActionType.SORT_DESCENDING);
                    di.setUsage(DataItemActionType.USAGE_DETAIL);
                    _ds.addBusinessItem(di);
                    _diMap.put(outputColumn, di);
                }
                
                //This subset will be sorted according to the sort expression of the newly created
                //data item.
                selectedItems.add(new SelectedItem(di, Role.COLUMN));
            }else{
                String m = "Could not find the output column named '" + cName +
                        "' in the list of data columns " + _colMap.keySet() +
                        " on table \"" + _path.tableName + "\"";
                // An unknown name fails only when it is the sole requested column. In a list it is
                // logged and skipped, so a list of all unknown names leaves no selected items.
                if(returnColumnName.size() == 1){
                    throw new MetadataException(m);
                }else{
                    _logger.info(m);
                }
            }
        }
        _ds.setSelectedItems(selectedItems);

        // Filters are cached by the exact where-clause text. "A=1" and "a = 1" each build and add
        // their own filter item, and cached items stay in the selection until dispose.
        FilterItem filter = _fiMap.get(whereClause);
        if( filter == null ){
            // Drop in the filter by parsing the filter into nodes.
            NodeParser parser = ParserUtil.newParser();
            ParsedNode exprnode = parser.parsePredicate(whereClause, false, false, false, false);
            
            //Resolve the resources in the parsed node against the data source.
            ParsedNode[] nodes = {exprnode};
            
            // This ID must match the one set in initializeDataSelection. Both are built as
            // server_schema_table, for example "srv", "lib" and "tab" give "srv_lib_tab".
            DataSourceTable dsTable = (DataSourceTable)_ds.getDataSourceByID(_path.wsServerName + "_" + _path.schemaName + "_" + _path.tableName);
            ParsedNodeUtil.replaceResources(nodes, _ds.getBusinessModel(), dsTable, parser);
            ParsedNode newNode = nodes[0];
            
            //convert that back to an expression and create a filter for it.
            ExpressionInterface expr = ParserUtil.newExpressionInterface(newNode, _ds, ResourceScope.PHYSICAL_SCOPE);
            filter = _ds.newFilterItem();
            
            ConditionalExpressionAdapter expAdapter = new ConditionalExpressionAdapter();
            expAdapter.setExpression(expr);
            filter.setExpression(expAdapter);
            
            _ds.addBusinessItem(filter);
            _fiMap.put(whereClause, filter);
        }

        //set the filters on the Data Selection.
        _ds.setFilters( Collections.singletonList(filter) );
    }
    
    /**
     * The connector is closed with the session taken from _ds, so this must happen before
     * _ds.dispose().
     */
    public void dispose() throws Exception{
        _colMap.clear();
        _diMap.clear();
        _fiMap.clear();
        
        if(_queryConnector != null){
            _queryConnector.close(_ds.getSession());
        }

        _ds.dispose();
        
        //Restore the previous submit interval if one was previously set.
        if(originalInterval != null){
            // The property is JVM-wide. When instances overlap, whichever is disposed last decides
            // the value left behind. If none was set before construction, it is cleared.
            System.setProperty("SASQueryServices.sasSubmitInterval", originalInterval);
        }else{
            System.clearProperty("SASQueryServices.sasSubmitInterval");
        }
    }
    
    /**
     * Holds the requested names and the objects resolved for them. workspaceServer, schema and
     * table stay null when metadata lookup does not find them.
     */
    private class AccessPathInfo{
        public String wsServerName = null;
        public String schemaName = null;
        public String tableName = null;
        public SASWorkspaceServer workspaceServer = null;
        public com.ralnoro.iquery.metadata.physical.SASLibrary schema = null;
        public Table table = null;
    }
}
