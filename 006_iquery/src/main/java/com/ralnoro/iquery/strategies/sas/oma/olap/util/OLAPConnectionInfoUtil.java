package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.OLAPDataSetFactory;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The OLAPConnectionInfoUtil class is a utility class (all of the methods are
 * static) to help other classes with retrieving and general work with olap
 * connection information.
 */
public class OLAPConnectionInfoUtil {

    /**
     * Used for logging.
     */
    public static final Logger _logger = LogManager.getLogger(
            OLAPConnectionInfoUtil.class);

    /** The logging performance category for DataServer. */
    public static final Logger _perfDSLogger = LogManager.getLogger(
            "com.ralnoro.iquery.perf.DataServer");
    /** The logging performance category for Connections. */
    public static final Logger _perfCLogger = LogManager.getLogger(
            "com.ralnoro.iquery.perf.Connections");

    /**
     * Gets an OLAPDataSet for query execution.
     *
     * As this method creates a OLAPDataSet which may consume resources on
     * a SAS Server the caller of this method <b>must</b> implement a strategy
     * to release these resources, simplest being to call OLAPDataSet.dispose()
     * after execution.
     *
     * @param businessModel  the business model
     * @param queryXML the XML for the selection describing the query that is
     *                 to be executed
     * @param inMetadataInterface the metadata interface
     * @param contextType the context type
     * @param errorMessagePossible if a business user wants an error when a
     * query fails for any reason after generation, this method will throw
     * an error.
     * @return OLAP data set
     * @exception ExecutionException  connection can not be established
     * @exception MetadataException if business model is not valid
     * @exception GenerationException if FQ can not be generated.
     */
    public synchronized static OLAPDataSet executeQuery(
            BusinessModel businessModel, final String queryXML,
            final MetadataInterface inMetadataInterface, int contextType,
            boolean errorMessagePossible )
            throws ExecutionException, MetadataException, GenerationException {        
        IQOLAPDataSet olapDataSet = null;
        boolean releaseMetadataInterface = false;
        MetadataInterface metaI = inMetadataInterface;
        DataSelection dataSelection = null;
        boolean disposeDataSelection = false;

        try {
            OLAPConnectionResource olapConnection = null;
            //JUST resort to the businessModel and the database to get the Server and Cube to:
            //"getConnection".
            if (metaI == null ) {
                MDXGenerationUtil.applyDebugStatement(
                        "Metadata Interface was null, we will try to use the businesModel to get the connection: ",
                        OLAPConnectionInfoUtil.class );
                // A null businessModel fails here only on the path that must build the connection
                // from the model.
                Preconditions.ensureNonNull(businessModel, "businessModel", _logger );
                //To get the metadata interface we may:
                //1- Create an arbitrary dataSelection and find the server cube connection from generation strategy
                //2- Pass ourselves the server, cube, and SoftwareID to the MetadataConnectionService with name+softwareId
                //3- Create a datSlection and pass it to the Metadata Connection Service.
                //get the first data selection.
                List<BusinessQuery> bqList = businessModel.getQueries();
                // Only the first DataSelection in the model's query order is used. Later ones are
                // ignored.
                for ( BusinessQuery bQ : bqList ) {
                    if ( bQ instanceof DataSelection ) {
                        dataSelection = (DataSelection)bQ;
                        break;
                    }
                }
                if ( dataSelection == null ) {
                    dataSelection = DataSelectionFactory.newDataSelection(businessModel);
                    // The data selection is disposed in finally only when it was created here. One
                    // found among the model's queries belongs to the model and must not be
                    // disposed.
                    disposeDataSelection = true;
                }
                if ( !dataSelection.getStructure().isOLAP() ) {
                    MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                            "MetadataProviderNoValidModel.txt");
                    if ( _logger.isEnabled(Level.ERROR) ) {
                        _logger.error(businessModel.getIdentityString());
                        _logger.error(msg);
                    }
                    throw new MetadataException(msg);
                }
                final String dynamicTimeXMLFrag = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
                final Locale _locale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
                 RetrievalPolicy policy = new RetrievalPolicy();
                 policy.setPolicyValue(0);
                 final ConnectionConfiguration cConfig = policy.getConnectionConfiguration();
                 // Lifetime 1 matches the MDX overload, which releases the connection after a
                 // single query.
                 cConfig.setConnectionLifetime(1);
                 final DataSourceCube dataSourceCube = OLAPUtilities.findDataSourceCube(dataSelection);
                 final SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataSourceCube);
                 LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);

                olapConnection = getOLAPConnectionResource(dataSelection,
                        logicalServer, policy, _locale);
                metaI = olapConnection.createMetadataInterface(dataSelection,
                        dynamicTimeXMLFrag, dataSourceCube, true, true,
                        null );
                releaseMetadataInterface = true;
            }
            // olapConnection is null here when the caller supplied a metadata interface. The
            // connection lookup above runs only when it was null.
            olapDataSet = ConnectionUtil.newOLAPDataSet(businessModel, queryXML,
                    contextType, metaI, olapConnection );
            // When queryXML is null, the data set is built but not executed.
            if ( queryXML != null ) {
                olapDataSet.executeQuery();
            }
        } catch ( final OLAPException ex ) {
            MDXGenerationUtil.applyDebugStatement(queryXML, OLAPConnectionInfoUtil.class);
            if( olapDataSet != null) {
                ConnectionResources.close(olapDataSet );
            }
            if ( errorMessagePossible ) {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                        "OLAPConnectionInfoUtilQueryFailed.txt");
                throw new ExecutionException(formatter, ex );
            } else {
                MDXGenerationUtil.applyDebugStatement(
                        "An error was throw from this query but it was not necessary to report."
                        + queryXML, OLAPConnectionInfoUtil.class );
                // The data set returned here has already been passed to ConnectionResources.close,
                // and it may be null if creation itself failed. Callers that pass
                // errorMessagePossible=false must expect either.
                return olapDataSet;
            }
        } finally {
            // The metadata interface is released only when this method created it. An interface
            // passed in by the caller is left for the caller to release.
            if ( releaseMetadataInterface && metaI != null ) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metaI );
            }
            if (disposeDataSelection && dataSelection != null ) {
                dataSelection.dispose();
            }
        }
        return olapDataSet;
    }

    /**
     * Executes the given MDX statement on the OLAP server of the business
     * model's cube, using a connection that is released after a single query.
     *
     * @param businessModel  the business model
     * @param mdxSet the MDX statement that is to be executed
     * @return <code>IQOLAPDataSet</code>
     * @throws IQueryServicesException IQS excep
     * @throws GenerationException Generation excep
     */
    public synchronized static OLAPDataSet executeQuery(
            BusinessModel businessModel, String mdxSet)
            throws GenerationException, IQueryServicesException {
        // Context type 0 is passed unchanged to ConnectionResources.newOLAPDataSet.
        int contextType = 0;

        Locale _locale = LocaleUtilities.getDefaultComputationalLocale(
                businessModel );
        // This check runs before any data selection or connection is created, so nothing needs
        // cleanup when it throws.
        if( _locale == null ){
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
            throw new ExecutionException(msg);
        }
        RetrievalPolicy releasePolicy = new RetrievalPolicy();
        // release the connection after a single query,
        // don't need pfs to run query server connection does that.
        releasePolicy
        .getConnectionConfiguration()
        .setConnectionLifetime(1);

        IntelligentQueryMetadataServiceInterface iqMetadataService = IntelligentQueryMetadataServiceFactory
                .newService();
        SessionContextInterface session = businessModel.getSession();
        // This data selection is created fresh on every call and is always disposed in the finally
        // below, on success or failure.
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(
                session, iqMetadataService );

        IQOLAPDataSet olapDataSet = null;
        ConnectionInterface userSessionReleaseConnection = null;

        try {
            DataSourceCube dataSourceCube = OLAPUtilities
                    .findDataSourceCube( businessModel );
            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer( dataSourceCube );
            LogicalServerInterface logicalServer = OLAPUtilities
                    .findLogicalServerInterface( softwareServer );
            ConnectionRecycler recycler = ConnectionUtil
                    .getConnectionRecycler( session );
            UserContextInterface userContext = ConnectionUtil
                    .getUserContext( session );
            userSessionReleaseConnection = ConnectionUtil.findConnection
            (recycler, dataSelection, logicalServer, userContext,
                    releasePolicy, _locale );

            try {
                IMDXServer olapServer = null;
                final org.omg.CORBA.Object obj = userSessionReleaseConnection.getObject();
                olapServer = IOMServerUtils.GetIMDXServer(obj);
                // A server object that is not an IMDXServer cannot run MDX, so this path fails
                // with an ExecutionException instead of continuing with null.
                if ( olapServer == null ) {
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger.error(logicalServer.toString());
                    }
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                            "OLAPConnectionInfoUtilBadServerObj.txt");
                    throw new ExecutionException(formatter);
                }
                try {
                    olapDataSet = ConnectionResources.newOLAPDataSet(olapServer,
                            contextType );
                    olapDataSet.setBusinesModel(businessModel);
                    olapDataSet.setLocale( _locale );
                    olapDataSet.setQueryStatement( mdxSet, null );
                    // When mdxSet is null, the data set is returned unexecuted, the same as in the
                    // XML overload.
                    if ( mdxSet != null ) {
                        olapDataSet.executeQuery();
                    }
                    // Catch OLAPException and throw IQueryServicesException
                } catch ( final OLAPException oe ) {
                    MDXGenerationUtil.applyDebugStatement(mdxSet, OLAPConnectionInfoUtil.class);
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger.error(oe.getLocalizedMessage(), oe);
                    }
                    final IQueryServicesException ge = new IQueryServicesException(
                            IQDataServicesResourceBundle.getMessageFormatter(
                            "OLAPConnectionInfoUtilQueryFailed.txt" ), oe );

                    throw ge;
                } finally {
                    if ( olapServer != null ) {
                        // The IMDXServer reference is released on both the success and failure
                        // paths. It is needed only to build the data set.
                        olapServer._release();
                    }
                    // Once a data set exists, the connection stays open and goes back to the
                    // caller inside the data set. Only when no data set was created is it closed
                    // here.
                    if( olapDataSet == null && userSessionReleaseConnection != null ){
                        ConnectionResources.close(userSessionReleaseConnection );
                    }
                }
            } catch ( IQueryServicesException e) {
                // The exception is logged and then rethrown after both resources are closed, so
                // callers never receive a half-open data set.
                _logger.error(e);
                // This can run after the inner finally has already closed the connection, and
                // olapDataSet may still be null. So close here can receive null or an
                // already-closed resource.
                ConnectionResources.close(userSessionReleaseConnection);
                ConnectionResources.close(olapDataSet);
                throw e;
            }

        } finally {
            if ( dataSelection != null ) {
                dataSelection.dispose();
            }
        }
        return olapDataSet;
    }


    /**
     * Cancels the query execution on the server.
     * @param model
     *            data selection whose query is cancelled
     * @param connection
     *            iSession object on the server
     * @throws IQueryServicesException
     *
     *
     */
    public static void cancelSingleQuery( DataSelection model,
            Object connection )
            throws IQueryServicesException {
        String queryStmt = "";
        try {
            // A connection that is not an ISession is ignored, and the method returns without
            // cancelling anything.
            if ( connection instanceof ISession ) {
                ISession iSession = (ISession) connection;
                ISession_1_1 session = IOMServerUtils.GetISession_1_1( iSession );
                // find the iQuery queries first
                final Map<String, UUID> listOfQueryDSRunning = getIndvidualQueriesRunningOnServer(session);
                // if identified loop throuth the list of individual queries
                Iterator<String> keysForQueries = listOfQueryDSRunning.keySet().iterator();
                while(keysForQueries.hasNext()){
                    String queryId = keysForQueries.next();
                    // Every listed query whose key matches is closed, not just the first one.
                    if(queryId.equalsIgnoreCase(model.getID())){
                        long start = 0;
                        // start stays 0 unless performance debug logging is on. The elapsed time
                        // is logged only under the same check.
                        if (_perfCLogger.isDebugEnabled()) {
                            ExtraLoggingContexts.debugLogConnectionPerformance(
                                    "> Canceling query on server: " + connection.toString() );
                            start = System.currentTimeMillis();
                        }
                        session.CloseResultSet(listOfQueryDSRunning.get(queryId));
                        if (_perfCLogger.isDebugEnabled()) {
                            long end = System.currentTimeMillis();
                            ExtraLoggingContexts.debugLogConnectionPerformance(
                                    "< Cancel done on server: "+ "(" + (end-start)+"ms)" );
                        }
                    }
                }
            }
        } catch ( final GenericError e ) {
            MDXGenerationUtil.applyDebugStatement("Cancel Query command on server failed.", OLAPConnectionInfoUtil.class);
            _logger.error(queryStmt);
            final IQueryServicesException ee = new IQueryServicesException( e);
            throw ee;
        }
    }

    private static Map<String, UUID> getIndvidualQueriesRunningOnServer(ISession_1_1 session2) throws IQueryServicesException {
        Map<String, UUID> queries = new HashMap<String, UUID>();
        // Define holder objects for the OUT parameters of the operation
        final UUIDSeqHolder queryID = new UUIDSeqHolder();
        final StringSeqHolder queryStmt = new StringSeqHolder();
        final ResultSetTypeSeqHolder type = new ResultSetTypeSeqHolder();
        final StringSeqHolder lastUpdateTime = new StringSeqHolder();
        final LongSeqHolder size = new LongSeqHolder();
        final LongSeqHolder totalCells = new LongSeqHolder();
        final LongSeqHolder readCells = new LongSeqHolder();
        try {
            session2.ListQueries_2( queryID, queryStmt, type, lastUpdateTime,
                    size, totalCells, readCells );
            MDXGenerationUtil.applyDebugStatement( queryStmt.toString(), OLAPConnectionInfoUtil.class);
        } catch ( final GenericError e ) {
            final IQueryServicesException ee = new IQueryServicesException( e);
            throw ee;
        }
        String[] valueOf = queryStmt.value;
        UUID[] queryOf = queryID.value;
        // This relies on queryStmt.value and queryID.value being parallel arrays from the same
        // ListQueries_2 call. Index i in both must describe the same server query.
        for( int i = 0 ; i < valueOf.length; i++){
            int beg = valueOf[i].indexOf("//&&&&");
            // skip queries without the query id marker
            if ( beg < 0 ) {
                continue;
            }
            int end = valueOf[i].lastIndexOf("&&&&");
            // The key runs from just after the "//&&&&" marker up to, but not including, the
            // last "&&&&" in the statement. cancelSingleQuery compares that key, ignoring case,
            // with the data selection ID. If two statements give the same key, the map keeps only
            // the later UUID.
            int idStart = beg + "//&&&&".length();
            String queryIdPortion    = valueOf[i].substring( idStart, Math.max( idStart, end ) );
            queries.put(queryIdPortion, queryOf[i]);
        }

        return queries;
    }

    /**
     *  Get the query axis
     *
     * @param dataSet OLAPDataSet
     * @return Axis axis in query
     * @exception OLAPException error
     *
     */
    public static AxisInterface getAxisInQuery(
            final OLAPDataSet dataSet )
            throws OLAPException {
        // get the axes from result set meta and check for data existence
        final ResultSetMetadataInterface resultSetMeta = dataSet.getResultSetMetadata();
        // Only the first axis in the returned array is returned. If the array is empty, this
        // throws ArrayIndexOutOfBoundsException instead of OLAPException.
        final AxisInterface axesMeta[] = resultSetMeta.getAxes( 0, -1 );
         AxisInterface axisColumnMetadata = axesMeta[0];
         return axisColumnMetadata;
    }

    /**
     * Obtain OLAP Connection Resource
     *
     * @param businessModel
     * @param policy
     * @param _locale
     *
     * @return OLAPConnectionResource
     * @throws MetadataException
     * @throws GenerationException
     * @throws ExecutionException
     *
     */
    public static OLAPConnectionResource getConnection( BusinessModel businessModel,
            RetrievalPolicy policy, Locale _locale ) throws ExecutionException,
            MetadataException, GenerationException {
        Preconditions.ensureNonNull(businessModel, "businessModel", _logger );
        DataSelection dataSelection = OLAPUtilities.findDataSelection(null, businessModel);
        boolean disposeDataSelection = false;
        if ( dataSelection == null ) {
            disposeDataSelection = true;
            dataSelection = OLAPUtilities.createDataSelection(businessModel, null );
        }
        OLAPConnectionResource olapConnection = null;
        ConnectionInterface connection = null;
        // Only a policy with connection lifetime 0 makes this method close the connection itself
        // when resolving the OLAP resource fails. Any other lifetime leaves the connection open on
        // that error.
        final boolean aquireRelease =
            policy.getConnectionConfiguration().getConnectionLifetime() == 0;
        try {
            if ( !dataSelection.getStructure().isOLAP() ) {
                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                        "MetadataProviderNoValidModel.txt");
                ConnectionUtil.LoggerErrorWithObjects( _logger, msg, dataSelection );
                throw new MetadataException(msg);
            }
            final DataSourceCube dataSourceCube = OLAPUtilities.findDataSourceCube(dataSelection);
            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer( dataSourceCube );
            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface( softwareServer );
            final SessionContextInterface sessionContext = businessModel.getSession();
            final ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler( sessionContext );
            final UserContextInterface userContext = ConnectionUtil.getUserContext( sessionContext );
            connection = ConnectionUtil.findConnection( recycler, dataSelection,
                    logicalServer, userContext, policy, _locale );
            try {
                ConnectionUtil.LoggerDebugConnectionObtained( _logger,
                        OLAPConnectionInfoUtil.class, connection );
                final ConnectionInterface pfsConnection = ConnectionUtil
                        .findPfsConnection( connection );
                // The OLAP resource is taken from the PFS connection found behind the connection
                // returned by findConnection.
                olapConnection = OLAPUtilities.findOlapConnectionResource( pfsConnection );
            } catch ( ExecutionException e ) {
                // this is a single one time connection so make sure to disconnect if there
                //were not additional connection errors
                if ( aquireRelease ) {
                    ConnectionResources.close( connection );
                }
                throw e;
            }
        } finally {
            // As in executeQuery, only a data selection created here is disposed. One found in the
            // model is left alone.
            if ( disposeDataSelection && dataSelection != null ) {
                dataSelection.dispose();
            }
        }
        return olapConnection;
    }
    /**
     * Obtain Connection Recycler
     *
     * @return ConnectionRecycler The BusinessModel's connection recycler.
     * @throws IQueryServicesException Exception occurred.
     */
    public static ConnectionRecycler getConnectionRecycler( BusinessModel businessModel )
        throws IQueryServicesException {
        Preconditions.ensureNonNull(businessModel, "businessModel", _logger );
        SessionContextInterface sessionContext = businessModel.getSession();
        ConnectionRecycler connectionRecycler = null;

        try {
            connectionRecycler = ConnectionUtil.getConnectionRecycler( sessionContext );
        } catch (IQueryServicesException e) {
            ConnectionUtil.LoggerErrorWithObjects(_logger, e, businessModel);
            throw e;
        }

        return connectionRecycler;
    }

    /**
     * Returns the DataSourceCube for this businessModel This method will looks
     * for a DataSourceCube in an arbitrary derived query as there should be no
     * difference between datacubes in the derived queries.
     *
     * @param bm
     * @return DataSourceCube
     * @exception GenerationException
     *                no DataSourceCube was found in the model
     */
    @Nonnull
    public static DataSourceCube getCube( BusinessModel bm )
            throws GenerationException {
        // Every DataSourceCube is collected and the first one is used. The Javadoc above relies on
        // all derived queries sharing the same cube.
        final List<DataSourceCube> dataSourceCubes = bm
                .getObjects( true, DataSourceCube.class );
        // An empty list becomes a GenerationException, so callers never receive null for a missing
        // cube.
        if ( dataSourceCubes.isEmpty() ) {
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "OLAPConnectionInfoUtilBadDataSource.txt");
            throw new GenerationException(formatter);
        }
        final DataSourceCube cube = dataSourceCubes.get(0);
        return cube;
    }

    /**
     * Returns the cube name associated with the data source cube in this business model
     * @param businessModel
     * @return
     * @throws GenerationException
     */
    public static String getCubeName( BusinessModel businessModel ) throws GenerationException {
        String cubeName = "";
        try {
            // A MetadataException is logged and rethrown as a GenerationException. The "" initial
            // value is never returned when the lookup fails.
            cubeName = getCube( businessModel ).getCubeName();
        } catch ( final MetadataException e ) {
            if ( _logger.isEnabled(Level.ERROR) ) {
                _logger.error(e.getLocalizedMessage(), e );
            }
            throw new GenerationException(e);
        }
        return cubeName;
    }

    /**
     * Returns the LogicalServerInterface for the specified DataSourceCube
     * This method can <b>not</b> return null. If this method does return null you
     * will get back a GenrationException. As the FQ can not be executed if the
     * server is missing.
     *
     * @param dataSource DataSourceCube
     * @return LogicalServerInterface
     * @throws GenerationException If the LogicalServerInterface can not be found.
     */
    @Nonnull
    public static LogicalServerInterface getLogicalServer(
            DataSourceCube dataSource ) throws GenerationException {
        LogicalServerInterface lsi = null;
        // A null dataSource, or a server that is not a SoftwareServer, leaves lsi null. That ends
        // in the GenerationException below.
        if ( dataSource != null ) {
            Server server;
            try {
                server = dataSource.getServer();
                if ( server instanceof SoftwareServer ) {
                    lsi = ( (SoftwareServer) server).getLogicalServerInterface();
                }
            } catch ( final MetadataException e ) {
                if ( _logger.isEnabled(Level.ERROR) ) {
                    _logger.error(e.getLocalizedMessage(), e );
                }
                final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                        "OLAPStrategyMetadataExceptionGetServer.txt");
                throw new GenerationException(formatter, e);
            }
        }
        if ( lsi == null ) {
            //die as FQ can not be executed (UnsupportedOperationException would
            //suffice but returning null and forcing developers to deal with null is bad).
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "OLAPConnectionInfoUtilNullServer.txt");
            throw new GenerationException(formatter );
        }
        return lsi;
    }

    /**
     * Obtain OLAPConnectionResource from OLAPDataSetFactory
     * @param dataSelection
     * @param logicalServer
     * @param policy
     * @param _locale
     * @return
     * @throws GenerationException
     */
    public static OLAPConnectionResource getOLAPConnectionResource(
            final DataSelection dataSelection,
            final LogicalServerInterface logicalServer,
            final RetrievalPolicy policy,
            final Locale _locale ) throws GenerationException {
        OLAPConnectionResource olapConnection = null;
        try {
            olapConnection = OLAPDataSetFactory.getOLAPConnectionResource( dataSelection,
                    logicalServer, policy, _locale );
        } catch (ExecutionException e) { //don't want to roll all type of IQS exceptions into GenerationException
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "OLAPStrategyExecutionExceptionGetServer.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, formatter.toString(), e, dataSelection, logicalServer, policy, _locale);
            throw new GenerationException(formatter, e);
        }
        // Callers rely on a non-null result, so a null resource from the factory is turned into a
        // GenerationException.
        if ( olapConnection == null ) {
            //die VERY VERY baddddddddd
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "OLAPConnectionInfoUtilBadOLAPConnection.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, formatter.toString(), dataSelection, logicalServer, policy, _locale);
            throw new GenerationException(formatter );
        }
        return olapConnection;
    }
    /**
     * Returns the ID's of any open ResultSets associated with the ISession argument.
     *
     * @param session
     * @return
     * @throws IQueryServicesException
     */
    public static UUIDSeqHolder getOpenResultSetsForISession( ISession_1_1 session )
        throws IQueryServicesException {
        // Define holder objects for the OUT parameters of the operation
        final UUIDSeqHolder queryID = new UUIDSeqHolder();
        final StringSeqHolder queryStmt = new StringSeqHolder();
        final ResultSetTypeSeqHolder type = new ResultSetTypeSeqHolder();
        final StringSeqHolder lastUpdateTime = new StringSeqHolder();
        final LongSeqHolder size = new LongSeqHolder();
        final LongSeqHolder totalCells = new LongSeqHolder();
        final LongSeqHolder readCells = new LongSeqHolder();
        try {
            session.ListQueries_2( queryID, queryStmt, type, lastUpdateTime,
                    size, totalCells, readCells );
            MDXGenerationUtil.applyDebugStatement(queryStmt.toString(), OLAPConnectionInfoUtil.class);
        } catch ( final GenericError e ) {
            if ( _logger.isEnabled(Level.ERROR) ) {
                _logger.error(queryStmt.toString());
                _logger.error(e.getLocalizedMessage(), e);
            }
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                    "PreFilterDLLGenerationExcGetOpenResults.txt");
            throw new IQueryServicesException(formatter, e);
        }
        // Only the UUID holder is returned. The statement text and the other OUT holders are used
        // for debug logging at most.
        if ( queryID.value.length > 0 ) {
            MDXGenerationUtil.applyDebugStatement( "Any open results using this query statment:" + queryStmt.toString(), OLAPConnectionInfoUtil.class );
        }
        return queryID;
    }


    /**
     * Checks the ConnectionInterface object to see if it is an OLAPConnectionResource object.
     * This method is configuration aware of wrapper ConnectionInterface objects.
     *
     * @param connection
     * @return boolean
     */
    public static boolean isOLAP( ConnectionInterface connection) {
        ConnectionInterface realConnection = connection;
        // Only one layer of UserSessionConnectionDecorator is unwrapped. A decorator wrapping
        // another decorator reports false. A null connection also reports false.
        if ( connection instanceof UserSessionConnectionDecorator ) {
            realConnection = ( (UserSessionConnectionDecorator) realConnection).getComponent();
        }

        boolean isOLAP = (realConnection instanceof OLAPConnectionResource);
        return isOLAP;
    }

    /**
     * Returns a boolean indicating whether or not the LogicalServerInterface argument
     * is for an OLAP Server (versus an RDBMS server).
     *
     * @param logicalServer
     * @return boolean
     * @throws RemoteException
     * @throws ServiceException
     */
    public static boolean isOLAPServer( LogicalServerInterface logicalServer)
        throws RemoteException,
            ServiceException {
        // The comparison uses equals, so it is case-sensitive. It matches only when
        // getClassIdentifier returns this exact lowercase text. A null logicalServer throws
        // NullPointerException.
        final String olapServerId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
        return logicalServer.getClassIdentifier().equals( olapServerId);
    }

    /**
     * Creates an embedded copy of the parameter.
     */
    public static TupleElement newEmbeddedTupleElement( TupleElementInterface fromTupleElement )
            throws OLAPException {
        // This is a field-by-field copy. Only the properties set below are carried into the
        // embedded TupleElement.
        final TupleElement emTupleElement = new TupleElement();
        emTupleElement.setChildCount( fromTupleElement.getChildCount() );
        emTupleElement.setContinued( fromTupleElement.isContinued() );
        emTupleElement.setDrilledDown( fromTupleElement.isDrilledDown() );
        emTupleElement.setLabel( fromTupleElement.getLabel() );
        emTupleElement.setLevelDepth( fromTupleElement.getLevelDepth() );
        emTupleElement.setMaximumCoordinate( fromTupleElement.getMaximumCoordinate() );
        emTupleElement.setMinimumCoordinate( fromTupleElement.getMinimumCoordinate() );
        emTupleElement.setName( fromTupleElement.getName() );
        emTupleElement.setProperties( fromTupleElement.getProperties() );
        emTupleElement.setUniqueLevelName( fromTupleElement.getUniqueLevelName() );
        emTupleElement.setTuple( fromTupleElement.getTuple() );
        emTupleElement.setType( fromTupleElement.getType() );
        return emTupleElement;
    }
}
