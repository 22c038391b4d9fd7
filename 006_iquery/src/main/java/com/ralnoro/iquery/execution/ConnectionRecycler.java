package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.QueryConnectorReturnCodeType;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.SystemException;

/**
 * One instance exists per session and is obtained through getInstance. Connections are cached in
 * two levels, server entity key to user unique ID to connection, so within a session a user shares
 * one connection per logical server. The class also hands out temporary table names that are
 * unique within the session.
 */
public class ConnectionRecycler
        implements Serializable, SessionContextDependentCache.SessionContextEndListener {
    /**
     * Passed to ISessionControl.Kill when a relational session is cancelled with option 0x10.
     */
    private int _killTimer;

    /**
     * The unique string used to cache this class on the session.
     */
    private static final String SESSION_CACHE_KEY = "com.ralnoro.iquery.execution.ConnectionRecycler";

    /** The Constant serialVersionUID. (Defined as a long). */
    private static final long serialVersionUID = 1L;

    /**
     * The session cache that holds one recycler per session.
     */
    private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();

    /** The _connection map. (Defined as a protected field of type ConnectionRecycler.ServerToUserMapping). */
    protected ConnectionRecycler.ServerToUserMapping _connectionMap;

    /**
     * The prefix for the name of all temporary tables.  This prefix is
     * followed for each table by the _counter.
     */
    protected String _temporaryTableName;

    /**
     * This is part of the unique table name for all temp tables.
     * This value is incremented each time a temp table name is requested.
     */
    protected int _counter;
    /** The global <code>Logger</code> for this class. */
    private static final Logger _logger = LogManager.getLogger(ConnectionRecycler.class);

    /** Instantiates a new connection recycler. */
    private ConnectionRecycler() {
        this._killTimer = 1;
        this._connectionMap = this.new ServerToUserMapping();

        // Together with _counter this forms names such as "A1" and "A2".
        this._temporaryTableName = "A"; // initial part of the unique temp
        // table name.

        this._counter = 0; // increment this to make the tablename unique.
    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the user context of the data selection's session. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  The logical
     * server passed in is converted into a remote proxy before use.
     * 
     * @param dataSelection the data selection that is performint the request
     *            in case of pre-querying cancels.
     * @param server this is the server to connect to
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * 
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     * @throws ServiceException the service exception
     */
    public ConnectionInterface getConnection(DataSelection dataSelection, LogicalServer server,
            RetrievalPolicy retrievalPolicy)
            throws RemoteException, ConnectionFactoryException, ServiceException {
        // This check runs before the session is read; without it a null dataSelection would fail
        // at getSession with NullPointerException.
        if (dataSelection == null) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter("ConnectionRecycler.getConnection.NoDataSelection.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        Locale connectionLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
        UserContextInterface userContext = dataSelection.getSession().getUserContext();
        ServerInterface authServer = userContext.getAuthServer();

        // convert a local proxy into a remote proxy to use
        LogicalServerInterface logicalServer = (LogicalServerInterface) authServer.factoryProcess(server);

        // call down to get the connection
        return this.getConnection(dataSelection, logicalServer, userContext, retrievalPolicy, connectionLocale);

    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the user context of the data selection's session. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  Use this
     * method when your logical server interface is already a remote proxy.
     * 
     * @param dataSelection the data selection that is performint the request
     *            in case of pre-querying cancels.
     * @param logicalServer this is the server to connect to
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * 
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     * @throws ServiceException the service exception
     */
    public ConnectionInterface getConnection(DataSelection dataSelection, LogicalServerInterface logicalServer,
            RetrievalPolicy retrievalPolicy)
            throws RemoteException, ConnectionFactoryException, ServiceException {
        if (dataSelection == null) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter("ConnectionRecycler.getConnection.NoDataSelection.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        Locale connectionLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
        SessionContextInterface sessionContext = dataSelection.getSession();
        UserContextInterface userContext = sessionContext.getUserContext();

        // call down to get the connection
        return this.getConnection(dataSelection, logicalServer, userContext, retrievalPolicy, connectionLocale);

    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the user context of the data selection's session. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  Use this
     * method when your logical server interface is already a remote proxy.
     * 
     * @param dataSelection the data selection that is performint the request
     *            in case of pre-querying cancels.
     * @param logicalServer this is the server to connect to
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * @param connectionLocale A non null locale to define the locale of the connections
     *            string data.
     * 
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     * @throws ServiceException the service exception
     */
    public ConnectionInterface getConnection(DataSelection dataSelection, LogicalServerInterface logicalServer,
            RetrievalPolicy retrievalPolicy, Locale connectionLocale)
            throws RemoteException, ServiceException, ConnectionFactoryException {
        // There is no null check here. A null dataSelection fails with NullPointerException at
        // getSession, and connectionLocale is passed on exactly as given.
        SessionContextInterface sessionContext = dataSelection.getSession();
        UserContextInterface userContext = sessionContext.getUserContext();

        // call down to get the connection
        return this.getConnection(dataSelection, logicalServer, userContext, retrievalPolicy, connectionLocale);
    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the passed in userContext and locale. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  Use this
     * method when your logical server interface is already a remote proxy.
     * If the query is cancelled while connecting, a ConnectionFactoryException is thrown.
     * 
     * @param dataSelection the data selection that is performint the request
     *            in case of pre-querying cancels.
     * @param logicalServer this is the server to connect to
     * @param userContext the user context for the connection
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * @param connectionLocale An optional locale to define the locale of the connections string data.
     * 
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     * @throws ServiceException the service exception
     */
    public synchronized ConnectionInterface getConnection(DataSelection dataSelection,
            final LogicalServerInterface logicalServer, UserContextInterface userContext,
            RetrievalPolicy retrievalPolicy, Locale connectionLocale)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        // A one-element array serves as a flag the anonymous listener can set, because captured
        // locals must be effectively final. It is read only after getWorkspaceConnection returns.
        final boolean[] _killedWhileConnecting = { false };

        // provide an initial listener to just set a flag when cancelled, in case that
        // happens during the connection request portion of quering.  This
        // is used to generate an exception that has RC_CANCELLEDQUERY set.
        final DataSelection listenerDs = dataSelection;
        // Registered before the connect so that a cancel issued while the connection is being
        // opened is recorded rather than lost.
        CancelQuerySupport.CancelQueryListener preConnectListener =
                new CancelQuerySupport.CancelQueryListener() {
                    @Override // com.ralnoro.iquery.metadata.business.CancelQuerySupport$CancelQueryListener
                    public void cancelQueryPerformed(CancelQuerySupport.CancelQueryEvent cancelevent) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(
                                    "cancelQueryPerformed on " + listenerDs + " " + listenerDs.getClass().getName() + "@"
                                            + Integer.toHexString(listenerDs.hashCode()) + " before connection complete "
                                            + " by event=" + cancelevent);
                        }

                        // flag for collective handling to throw exception
                        _killedWhileConnecting[0] = true;
                    }

                    public SessionContextInterface getSession() {
                        return listenerDs.getSession();
                    }
                };

        // register preConnectListener so that cancel can be handled properly prior
        // to the call's return.
        CancelQuerySupport.registerQueryListener(dataSelection, preConnectListener);
        _logger.debug("Getting connection");
        ConnectionInterface connection = null;

        // call down and get the connection.
        try {
            connection = this.getWorkspaceConnection(logicalServer, userContext, retrievalPolicy, connectionLocale);
        } catch (Throwable t) {
            // the connection call failed, the listener is not needed any longer.
            CancelQuerySupport.unRegisterQueryListener(dataSelection, preConnectListener);
            throw t;
        }

        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Killed while connecting = " + _killedWhileConnecting[0]);
            }

            // we've successfully returned from the getConnecition call, unregister the cancel query
            // support listener since it is not needed any longer (after this method).
            CancelQuerySupport.unRegisterQueryListener(dataSelection, preConnectListener);

            // Cancellation is checked only after the connection call has returned. A cancel does
            // not interrupt the connect; it only turns a successful connect into this failure.
            if (_killedWhileConnecting[0]) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Cancel before getConnection() completed, detected by " + this.getClass().getName()
                            + "@" + Integer.toHexString(this.hashCode()));
                }
                String msg = IQDataServicesResourceBundle
                        .getStringResource("ConnectionRecycler.getConnection.QueryCancelledWhileConnectingToServer.txt");
                // The inner ExecutionException carries CancelQuerySupport.RC_CANCELLEDQUERY, so a
                // caller can tell a cancel from an ordinary connect failure by looking at the
                // cause of the ConnectionFactoryException.
                ExecutionException e = new ExecutionException(msg, CancelQuerySupport.RC_CANCELLEDQUERY);
                ConnectionFactoryException cfe = new ConnectionFactoryException(msg);
                cfe.initCause(e);
                throw cfe;
            }

            // Exit with the connection requested.
            if (_logger.isDebugEnabled()) {
                _logger.debug("Got connection = " + connection);
                // This default label covers any connection that is neither an
                // OLAPConnectionResource nor a decorator around one.
                String type = "Relational";
                if (connection instanceof UserSessionConnectionDecorator) {
                    ConnectionInterface decoratedConn =
                            ((UserSessionConnectionDecorator) connection).getComponent();
                    _logger.debug("   wrapping connection = " + decoratedConn);
                    if (decoratedConn instanceof OLAPConnectionResource) {
                        type = "OLAP (decorated)";
                    }
                } else if (connection instanceof OLAPConnectionResource) {
                    type = "OLAP";
                }
                _logger.debug("Connection is of type: " + type);
            }

            return connection;
        } catch (ConnectionFactoryException e) {
            // This also catches the cancellation exception thrown above, so a connection obtained
            // after a cancel is closed before the exception reaches the caller.
            _logger.error(e);

            // close the connection before passing the exception up the stack
            if (null != connection) {
                ConnectionResources.close(connection);
            }

            throw e;
        }
    }

    /**
     * Method to determine if the connection requested is an OLAP connection.
     * We know this by comparing the OLAP server class id to the ClassId returned by the logical server.
     * 
     * @param logicalServer The logical server reference to interrogate
     * @return true, if the LogicalServer is of type OLAP
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     */
    private boolean isOLAPServer(LogicalServerInterface logicalServer) throws ServiceException, RemoteException {
        // equals is case-sensitive, so the identifier returned by the logical server must be
        // lowercase to match this constant.
        String olapServerId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
        boolean isOLAPServer = logicalServer.getClassIdentifier().equals(olapServerId);

        return isOLAPServer;
    }

    /**
     * Closes all cached connections of the user context of the given session and removes
     * them from the cache.
     * 
     * @param sessionContext the session whose user context's connections are closed.
     * @throws IllegalStateException the illegal state exception
     * @throws RemoteException the remote exception
     */
    public synchronized void closeConnections(final SessionContextInterface sessionContext) throws IllegalStateException,
            RemoteException {
        // values() is a live view, and only the inner maps are changed in the loop, so the
        // iteration stays valid. The session is unregistered from CancelQuerySupport before any
        // connection is closed.
        Collection serverToUserCol = _connectionMap.values();

        CancelQuerySupport.unRegisterSession(sessionContext);

        // Get the mapping for a particular encoded domain and user combination which holds the list of reusable connections
        Iterator iter = serverToUserCol.iterator();
        while (iter.hasNext()) {
            UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();

            UserContextInterface userContext = sessionContext.getUserContext();
            if (userMapping.containsKey(userContext)) {
                Object connectionObject = userMapping.getConnection(userContext);

                // For a decorator, both it and its component are unregistered, but only the
                // component is closed.
                if (connectionObject instanceof UserSessionConnectionDecorator) {
                    UserSessionConnectionDecorator connection = (UserSessionConnectionDecorator) connectionObject;
                    ConnectionInterface pfsConnection = connection.getComponent();
                    // Unregister both the component and the decorator with CancelQuerySupport
                    CancelQuerySupport.unRegisterConnection(pfsConnection);
                    CancelQuerySupport.unRegisterConnection(connection);

                    close(pfsConnection);
                } else {
                    ConnectionInterface connection = (ConnectionInterface) connectionObject;
                    CancelQuerySupport.unRegisterConnection(connection);
                    close(connection);
                }
                // remove all mappings regardless if there are open connections
                userMapping.remove(userContext);
            }
        }

    }

    /**
     * Close the connections of the session's user context that match the given options and
     * remove them from the cache. Called on session end.
     * 
     * @param sessionContext The session whose user context's connections are closed
     * @param options options to limit what gets closed; only the bits 0xF000 are allowed.
     * @throws IllegalStateException the illegal state exception
     * @throws RemoteException the remote exception
     */
    public synchronized void closeResources(final SessionContextInterface sessionContext, final int options)
            throws IllegalStateException, RemoteException {
        // validation
        int bitMask = 0xF << 12;
        // bitMask is 0xF << 12 = 0xF000 (61440). Any bit outside it rejects the call. For example,
        // options 0x10 fails and the message shows "10000", and any negative value fails because
        // its high bits are set. Inside the mask only 0x1000 (relational) and 0x2000 (OLAP) select
        // connections: 0x3000 closes both kinds, while 0x4000 passes validation but closes
        // nothing.
        if ((options & ~bitMask) != 0) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter("ConnectionRecycler.closeResources.InvalidOptions.fmt.txt",
                            Integer.toBinaryString(options));
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;

        }

        // Only the inner per-user maps change below, here and inside cancelConnection.
        // _connectionMap itself is never modified, so this iterator over the outer entries stays
        // valid.
        Collection serverToUserCol = _connectionMap.entrySet();

        // Get the mapping for a particular encoded domain and user combination which holds the list of reusable connections
        Iterator iter = serverToUserCol.iterator();
        while (iter.hasNext()) {
            Map.Entry suMapEntry = (Map.Entry) iter.next();

            UserToDomainMapping userMapping = (UserToDomainMapping) suMapEntry.getValue();

            UserContextInterface userContext = sessionContext.getUserContext();
            if (userMapping.containsKey(userContext)) {
                Object connectionObject = userMapping.getConnection(userContext);
                boolean closedConnection = false;
                // For a decorated connection the component is what gets cancelled and closed.
                // cancelConnection only sees the component, so the decorator is unregistered here
                // and only when the close went ahead.
                if (connectionObject instanceof UserSessionConnectionDecorator) {
                    UserSessionConnectionDecorator connection = (UserSessionConnectionDecorator) connectionObject;
                    ConnectionInterface pfsConnection = connection.getComponent();
                    closedConnection = closeIfMatchesOptions(pfsConnection, options);
                    if (closedConnection) {
                        CancelQuerySupport.unRegisterConnection(connection);
                    }
                } else {
                    ConnectionInterface connection = (ConnectionInterface) connectionObject;
                    closedConnection = closeIfMatchesOptions(connection, options);
                }

                // An entry is dropped only when its connection was closed or hit a SystemException
                // while closing. Connections of a kind not selected by options stay cached.
                if (closedConnection) {
                    userMapping.remove(userContext);
                }

            }
        }
    }

    /**
     * Attempts to close the given connection based on the options specified. Note that the cache items for this
     * connection should also be cleared.
     * 
     * @param connection The connection to close if it is a legal close operation depending on the options.
     * @param options The options to confirm the closing operation for this connection.
     * @return If the connection was closed then return true so the caller can remove the cache entry for this connection.
     * @throws IllegalStateException
     */
    private boolean closeIfMatchesOptions(final ConnectionInterface connection, final int options)
            throws IllegalStateException {
        boolean closed = false;
        boolean isOLAP = OLAPConnectionInfoUtil.isOLAP(connection);

        // A SystemException from cancel or close still returns true, so the caller drops the cache
        // entry. An IllegalStateException from cancelConnection, raised by a failed OLAP cancel,
        // is not caught here and leaves the entry cached.
        try {
            // 0x1000 selects relational connections, 0x2000 OLAP connections
            if ((!isOLAP && (options & 0x1000) != 0) || (isOLAP && (options & 0x2000) != 0)) {

                if (_logger.isDebugEnabled()) {
                    _logger.debug(
                            "Closing " + (isOLAP ? "OLAP" : "relational") + " connection " + connection);
                }

                // Running work is cancelled before the close. For OLAP a failed cancel throws
                // IllegalStateException, and the close below is skipped.
                cancelConnection(connection, options);
                CancelQuerySupport.unRegisterConnection(connection);
                close(connection);
                closed = true;
            }
        } catch (SystemException se) {
            // A failure while closing is ignored; the connection is treated as closed.
            if (_logger.isEnabled(Level.WARN))
                _logger.warn("Problem closing connection " + connection
                        + ", removing and continuing ", se);
            closed = true;
        }
        return closed;
    }

    /**
     * Cancel the query threads of an OLAP connection and close it.
     * 
     * @return QueryConnectorReturnCodeType
     */
    private QueryConnectorReturnCodeType closeThread(final ConnectionInterface connection) {
        QueryConnectorReturnCodeType returnType = QueryConnectorReturnCodeType.CANCEL_SUCCESS;

        // Only an OLAPConnectionResource has query threads to cancel. Anything else, including a
        // decorator, returns CANCEL_NO_OP and is not closed.
        if (connection instanceof OLAPConnectionResource) {
            OLAPConnectionResource olapConn = (OLAPConnectionResource) connection;

            try {
                // cancel the query threads, then close the connection
                olapConn.cancelQueryThreads();
                close(connection);
            } catch (Throwable e) {
                // Any Throwable, including an Error, maps to CANCEL_FAILURE. If cancelQueryThreads
                // failed, the close was not reached.
                returnType = QueryConnectorReturnCodeType.CANCEL_FAILURE;
            }
        } else {
            // In this case no thread was killed in the workspace server
            returnType = QueryConnectorReturnCodeType.CANCEL_NO_OP;
        }
        return returnType;
    }

    /**
     * Closes all running threads on the workspace server associated to a connection
     * for the specified sessionContext. If any of the connections of the session's
     * user context is not an OLAP connection, nothing is done.
     * 
     * @return QueryConnectorReturnCodeType for the operation.
     * @throws IllegalStateException the illegal state exception
     * @throws RemoteException the remote exception
     */
    public QueryConnectorReturnCodeType closeThread(final SessionContextInterface sessionContext)
            throws IllegalStateException, RemoteException {
        // The goal here is to build up a set of all potential open connections.
        // Once we know of all potential connections to this context then we
        // can make the determination about whether or not their is a need to kill any of them
        // if they are all OLAPConnectionResources then we can close them all.
        // Collecting into a set means a connection reachable through several servers is closed
        // only once. Decorators are unwrapped so that the OLAPConnectionResource test sees the
        // real connection.
        Set /*Of ConnectionInterface*/ connections = new LinkedHashSet();
        synchronized (this) {
            Collection serverToUserCol = new LinkedHashSet(_connectionMap.values());
            // Get the mapping for a particular encoded domain and user combination which holds the list of reusable connections
            Iterator iter = serverToUserCol.iterator();
            while (iter.hasNext()) {
                UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();
                UserContextInterface userContext = sessionContext.getUserContext();
                if (userMapping.containsKey(userContext)) {
                    ConnectionInterface connection = userMapping.getConnection(userContext);
                    if (connection instanceof UserSessionConnectionDecorator) {
                        ConnectionInterface pfsConnection =
                                ((UserSessionConnectionDecorator) connection).getComponent();
                        connections.add(pfsConnection); // account for the decorator
                    } else {
                        connections.add(connection);
                    }
                }
            }
        }
        //Now we know if we need to do a no-op for all connections becuase not all of them are OLAP.
        for (Iterator iterator = connections.iterator(); iterator.hasNext();) {
            ConnectionInterface connection = (ConnectionInterface) iterator.next();
            // A single non-OLAP connection makes the whole call a no-op. Nothing is closed, and
            // the session stays registered with CancelQuerySupport because unRegisterSession comes
            // after this check.
            if (!(connection instanceof OLAPConnectionResource)) {
                return QueryConnectorReturnCodeType.CANCEL_NO_OP;
            }
        }
        //We didn't find any connections or they are all OLAP so close them.
        //properly remove the listeners we know about
        CancelQuerySupport.unRegisterSession(sessionContext);
        QueryConnectorReturnCodeType returnType = QueryConnectorReturnCodeType.CANCEL_SUCCESS;
        for (Iterator iterator = connections.iterator(); iterator.hasNext();) {
            ConnectionInterface connection = (ConnectionInterface) iterator.next();
            QueryConnectorReturnCodeType returnType1 = closeThread(connection);
            // The first result other than CANCEL_SUCCESS is kept and later ones are ignored. For
            // example, SUCCESS, FAILURE, SUCCESS gives CANCEL_FAILURE. With no connections at all
            // the result is CANCEL_SUCCESS, and the session is still unregistered.
            if ((returnType == QueryConnectorReturnCodeType.CANCEL_SUCCESS)
                    && returnType1 != QueryConnectorReturnCodeType.CANCEL_SUCCESS) {
                returnType = returnType1;
            }
        }

        return returnType;
    }

    /**
     * Method to close a connection and remove it from the connection cache.
     * This is a destructive update to normal cached state of the connections for this session and user.
     * 
     * @param connection the connection the was provided in a previous call during the
     *            getConnection() call. The connection is closed.
     * 
     * @throws IllegalStateException the illegal state exception
     * @throws RemoteException the remote exception
     * @throws ServiceException the service exception
     */
    public synchronized void closeConnection(final ConnectionInterface connection)
            throws IllegalStateException, RemoteException, ServiceException {
        // this the actual real connection which will need to be closed. This could be the decorated proxy
        ConnectionInterface realConnection = connection;
        if (connection instanceof UserSessionConnectionDecorator) {
            // IF we have the connection decorator use it to get the actual connection
            UserSessionConnectionDecorator connectionDecorator = (UserSessionConnectionDecorator) connection;
            realConnection = connectionDecorator.getComponent();
        }

        //unregister with CancelQuerySupport
        CancelQuerySupport.unRegisterConnection(realConnection);
        // A plain connection is unregistered once; for a decorator, both it and its component are
        // unregistered.
        if (realConnection != connection) {
            CancelQuerySupport.unRegisterConnection(connection);
        }

        //close connection
        try {
            // Only the real connection is closed. A decorator is dropped from the cache without a
            // close call of its own.
            ConnectionResources.close(realConnection);
        } catch (SystemException se) {
            // A failure while closing is ignored; the connection is still removed from the cache.
            if (_logger.isEnabled(Level.WARN))
                _logger.warn("Problem closing connection " + realConnection
                        + ", removing and continuing ", se);
        }

        //remove the connection from the session cache
        Iterator iterServerToUserMappings = _connectionMap.entrySet().iterator();
        while (iterServerToUserMappings.hasNext()) {
            Map.Entry serverToUserMapping = (Map.Entry) iterServerToUserMappings.next();
            UserToDomainMapping userMapping = (UserToDomainMapping) serverToUserMapping.getValue();
            if (userMapping != null) {
                Iterator iterUserToConnectionMappings = userMapping.map.entrySet().iterator();
                while (iterUserToConnectionMappings.hasNext()) {
                    Map.Entry userToConnectionMapping = (Map.Entry) iterUserToConnectionMappings.next();
                    ConnectionInterface value = (ConnectionInterface) userToConnectionMapping.getValue();
                    // Entries are matched by identity with the argument as passed. A cached
                    // decorator is removed only when the decorator itself is passed, not when its
                    // component is.
                    if (value != null && value == connection) {
                        iterUserToConnectionMappings.remove();
                    }
                }
            }
        }

    }

    /**
     * Cancels the queries running on the given connection, closes it and removes it
     * from the connection cache.
     * 
     * @param connection the ConnectionInterface that needs to be closed.
     * @param options the close options; 0x10 requests a kill of relational sessions.
     */
    synchronized void cancelConnection(ConnectionInterface connection, int options)
            throws IllegalStateException {
        //Note that connection may not be a OlapConnection here.  It could be a decorator around an OlapConnection.  The
        //decorator is not an OlapConnectionResource, which is why I need to check that again later.

        // This is the real connection part of the decorated connection
        ConnectionInterface realConnection = connection;

        //unregister with CancelQuerySupport
        CancelQuerySupport.unRegisterConnection(connection);

        // The decorator is unregistered first, then its component. Only the component is tested
        // for OLAP and closed.
        if (connection instanceof UserSessionConnectionDecorator) {
            // IF we have the connection decorator use it to get the actual connection
            realConnection = ((UserSessionConnectionDecorator) realConnection).getComponent();
            CancelQuerySupport.unRegisterConnection(realConnection);
        }
        //cancel the queries associated to the connection
        // we have to differentiate between OLAP and Relational
        boolean isOLAP = realConnection instanceof OLAPConnectionResource;
        if (isOLAP) {

            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        "Canceling OLAP query(s) on connection " + realConnection);
            }

            OLAPConnectionResource olapConnection =
                    (OLAPConnectionResource) realConnection;
            try {
                // Cancel all running queries handled by the connection
                olapConnection.cancelAllRunningQueries();
            } catch (IQueryServicesException e) {
                _logger.error("Cancel failed.", e);
                // A failed OLAP cancel ends the method here: the connection is neither closed nor
                // removed from the cache.
                throw new IllegalStateException(e);
            }

            try {
                // Close the isessions which are released and no longer in use.
                _logger.debug("Closing unused isessions.");
                // A failure here is only warned about, and the close still happens.
                olapConnection.closeAllReleasedUnusedISessions();
            } catch (IQueryServicesException e) {
                // A failure to close the unused resources is only warned upon.
                if (_logger.isEnabled(Level.WARN))
                    _logger.warn("Problem closing unused connection objects " + this
                            + ", continuing: " + e.getLocalizedMessage(), e);
            }

        } else if ((options & 0x10) != 0) {
            // Reached only when options has bit 0x10. Without that bit a relational connection is
            // closed below without a Kill.
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        "Canceling relational query(s) on " + "connection "
                                + realConnection);
            }

            // If the connection is relational, get it (it is supposed to be a relational one).
            org.omg.CORBA.Object obj = realConnection.getObject();

            // For a relational connection do a ISessionControl.Kill()
            ISessionControl iSessionControl = IOMServerUtils.GetISessionControl(obj);
            if (iSessionControl != null) {
                try {
                    // A failed Kill is logged and the physical connection is closed anyway. If
                    // there is no ISessionControl the Kill is skipped and only the close runs.
                    iSessionControl.Kill(_killTimer);
                } catch (GenericError gERR) {
                    // allow to fall through and still close the physical connection
                    _logger.warn("ISessionControl Kill() failed; continuing to close physical connection",
                            gERR);
                }
            }
        }
        // Close the connection itself.
        close(realConnection);

        // iterate over a copy of the mappings
        Set userToDomainMappings = new HashSet(_connectionMap.values());

        // A copy of the outer values is iterated, and removals go through each inner map's own
        // entry-set iterator, so neither iteration is disturbed. Entries are matched by identity
        // with the argument as passed, so passing a component leaves a cached decorator in place.
        Iterator iter = userToDomainMappings.iterator();
        while (iter.hasNext()) {
            UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();
            Set entrySet = userMapping.entrySet();
            Iterator iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ConnectionInterface cacheValueConnection = (ConnectionInterface) entry.getValue();
                if (cacheValueConnection == connection) {
                    iterator.remove();
                }

            }

        }

    }

    /**
     * Returns the cached connection for the logical server and user context, or opens a new one,
     * wraps it in a UserSessionConnectionDecorator and caches it.
     * 
     * @param logicalServer The LogicalServer to use
     * @param userContextInterface The userContext to use
     * @param locale
     * @param maxConnectionWaitTime the maximum time to wait for a connection
     * @return The cached connection to the logicalServer using userContext
     */
    private ConnectionInterface fetchNonCloseablePFSConnection(final LogicalServerInterface logicalServer,
            final UserContextInterface userContextInterface, final Locale locale, final long maxConnectionWaitTime)
            throws IllegalStateException, ServiceException, RemoteException, ConnectionFactoryException {

        ConnectionInterface connection =
                _connectionMap.getConnection(logicalServer, userContextInterface);

        // A lookup miss opens, decorates and caches a connection. Later calls with the same server
        // entity key and user unique ID get the same decorator back. The raw connection is never
        // cached without its decorator.
        if (connection == null) {
            connection =
                    fetchPFSConnection(logicalServer, userContextInterface, locale, maxConnectionWaitTime);
            //create a decorator for the sharedConnection
            connection = new UserSessionConnectionDecorator(connection);

            //add the connection to the session collection
            _connectionMap.addConnection(connection, logicalServer, userContextInterface);
        }
        return connection;
    }

    /**
     * Uses the passed logical server and userContextInterface info to open a new connection.
     * For an OLAP server the connection is wrapped in an OLAPConnectionResource.
     * 
     * @param omrLogicalServer Server to connect to
     * @param userContextInterface User to access the server with
     * @param connectionLocale the locale to negotiate for the connection
     * @param maxConnectionWaitTime the maximum time to wait for a connection
     * @return Connection to the server for user associated with userContextInterface
     * @exception ServiceException
     * @exception RemoteException
     * @exception ConnectionFactoryException
     */
    private ConnectionInterface fetchPFSConnection(LogicalServerInterface omrLogicalServer,
            UserContextInterface userContextInterface, final Locale connectionLocale,
            final long maxConnectionWaitTime)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface connection = null;

        // Everything inside this try is caught. ServiceException and RemoteException from
        // isOLAPServer therefore surface as ConnectionFactoryException, and on any failure the
        // opened connection is closed before rethrowing.
        try {
            connection =
                    open(omrLogicalServer, userContextInterface, connectionLocale, maxConnectionWaitTime);

            // Init the connection with the User specific locale.
            Locale supportedLocale = null;
            try {
                // start by trying to negotiate the locale on the connection.
                supportedLocale = IOMServerUtils.negotiateValidServerLocale(connection, connectionLocale);
                if (supportedLocale == null) {
                    supportedLocale = connectionLocale;
                }

            } catch (Throwable t) {
                // issues getting the correct locale from the processing should be non fatal.
                _logger.warn(t);
                supportedLocale = connectionLocale; // go with whatever was passed in
            }

            // Wrapping comes after negotiation, so OLAPConnectionResource receives the negotiated
            // locale, which may differ from the one requested.
            if (isOLAPServer(omrLogicalServer)) {
                // In this case the IOMServer (base entry point) is used
                // for OLAP connection.
                connection = new OLAPConnectionResource(connection, supportedLocale);
            }

        } catch (ConnectionFactoryException e) {
            ConnectionResources.close(connection);
            throw e;
        } catch (Throwable t) {
            ConnectionResources.close(connection);

            // wrap any other failure in a connection factory exception
            throw new ConnectionFactoryException(t);
        }

        return connection;
    }

    /**
     * This method is thread safe and provides the caller with a single instance of the ConnectionRecycler
     * which is cached in the session.
     * 
     * @param sessionContext a valid session
     * 
     * @return a non null connection recycler on the provided session
     * 
     * @throws RemoteException the remote exception
     */
    public static synchronized ConnectionRecycler getInstance(final SessionContextInterface sessionContext)
            throws RemoteException {
        // There is one recycler per session. The static lock makes the get-then-put atomic, so two
        // threads for the same session cannot both create a recycler. This class lock is separate
        // from the instance lock taken by the synchronized instance methods.
        ConnectionRecycler recycler = (ConnectionRecycler) _sessionCache.get(sessionContext, SESSION_CACHE_KEY);

        if (null == recycler) {
            // put into cache
            recycler = new ConnectionRecycler();

            try {
                _sessionCache.put(sessionContext, SESSION_CACHE_KEY, recycler, recycler);
            } catch (SessionContextDependentCacheException sce) {

                MessageFormatter msF = IQDataServicesResourceBundle
                        .getMessageFormatter("ConnectionRecycler.getInstance.UnableToCacheRecycler.fmt.txt", SESSION_CACHE_KEY);
                // If caching fails, the new recycler is discarded and the failure surfaces as
                // RemoteException with the cache exception as its cause.
                throw new RemoteException(msF.toString(), sce);
            }
        }

        return recycler;
    }

    /**
     * This method provides a new name for a temporary workspace table. This method
     * will always return a new table name.
     * 
     * @return String a temporary table name.
     */
    public synchronized String getNewTemporaryTableName() {
        String tempTableName;

        // The first call returns "A1", the next "A2", and so on. Names are unique within one
        // recycler, and so within one session; every session starts again at "A1". After
        // Integer.MAX_VALUE calls the counter wraps, giving "A-2147483648".
        this._counter++;

        tempTableName = this._temporaryTableName + this._counter;

        return tempTableName;
    }

    /**
     * The Class ServerToUserMapping.
     */
    private class ServerToUserMapping implements Serializable {

        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 1L;
        // <server entity key, user mapping>
        private final Map<String, ConnectionRecycler.UserToDomainMapping> map;

        /**
         * Instantiates a new server to user mapping.
         */
        public ServerToUserMapping() {
            this.map = new HashMap<>();

        }

        /**
         * Gets the connection.
         * 
         * @param logicalServer the logical server
         * @param userContext the user context
         * 
         * @return the com.ralnoro.services.connection.ConnectionInterface
         */
        public ConnectionInterface getConnection(LogicalServerInterface logicalServer, UserContextInterface userContext)
                throws ServiceException, RemoteException {
            ConnectionInterface connection = null;

            // Get the mapping for a particular server
            String key = logicalServer.getEntityKey();
            if (this.map.containsKey(key)) {
                UserToDomainMapping userMapping =
                        this.map.get(key);
                connection = userMapping.getConnection(userContext);
            }

            return connection;
        }

        /**
         * Adds the connection.
         * 
         * @param connection this is the connection to add to the map.
         * @param logicalServer The logical server the mapping is being associated to
         * @param userContext The user context generating the connection
         * 
         */
        public void addConnection(
                ConnectionInterface connection, LogicalServerInterface logicalServer,
                UserContextInterface userContext)
                throws ServiceException, RemoteException {
            // Servers are keyed by getEntityKey. Two LogicalServerInterface proxies with the same
            // entity key share one user mapping and therefore one cached connection per user.
            String entityKey = logicalServer.getEntityKey();

            UserToDomainMapping userMapping = this.map.get(entityKey);
            if (null == userMapping) {
                // Create a new mapping for this server
                userMapping = new UserToDomainMapping();
                this.map.put(entityKey, userMapping);

            }
            userMapping.addConnection(connection, userContext);

        }

        /**
         * Entry set.
         * 
         * @return the sets the
         */
        public Set<Map.Entry<String, UserToDomainMapping>> entrySet() {

            return this.map.entrySet();
        }

        /**
         * Values.
         * 
         * @return the collection
         */
        public Collection<UserToDomainMapping> values() {

            return this.map.values();
        }
    }

    /**
     * Inner class which maps uniqe IDs for users to the connections created for them.
     */
    private class UserToDomainMapping implements Serializable {

        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 1L;
        private Map<String, ConnectionInterface> map = null;

        /**
         * Instantiates a new user to domain mapping.
         */
        public UserToDomainMapping() {
            // Keyed by the user context's unique ID, so two contexts with the same unique ID share
            // one connection.
            this.map = new HashMap<>();
        }

        /**
         * Gets the connection.
         * 
         * @param userContext The user context whose unique ID is used to find the connection.
         * 
         * @return the com.ralnoro.services.connection.ConnectionInterface
         * 
         * @exception RemoteException
         */
        public ConnectionInterface getConnection(
                final UserContextInterface userContext)
                throws RemoteException {
            ConnectionInterface connection = null;

            // Get the mapping for a particular unique ID
            String key = userContext.getUniqueId();
            if (this.map.containsKey(key)) {
                connection = this.map.get(key);
            }

            return connection;
        }

        /**
         * Adds the connection.
         * 
         * @param connection The connection to store under the user's unique ID.
         * @param userContext The user context to get the "UID" from and use this as a key
         * @throws RemoteException
         */
        public void addConnection(
                final ConnectionInterface connection,
                UserContextInterface userContext)
                throws RemoteException {
            String uid = userContext.getUniqueId();
            // In this class this is called only after a lookup miss, so put does not displace a
            // connection that is already cached.
            this.map.put(uid, connection);
        }

        /**
         * Contains key.
         * 
         * @param userContext the user context whos UID we are looking for
         * 
         * @return true, if the UID is in the connection cache
         * 
         * @throws RemoteException the remote exception
         */
        public boolean containsKey(UserContextInterface userContext)
                throws RemoteException {
            return this.map.containsKey(userContext.getUniqueId());
        }

        /**
         * Removes the.
         * 
         * @param userContext the user context for which we need to remove free
         *            connections from the cache
         * 
         * @return the com.ralnoro.services.connection.ConnectionInterface
         * 
         * @throws RemoteException the remote exception
         */
        public ConnectionInterface remove(
                final UserContextInterface userContext)
                throws RemoteException {
            return this.map.remove(userContext.getUniqueId());
        }

        /**
         * removes the connection of the given user context from the <User, Connection> set
         * 
         * @param connection the com.ralnoro.services.connection.ConnectionInterface
         * @param userContext the user context whose entry is removed
         * 
         * @throws RemoteException the remote exception
         */
        public void removeConnection(
                ConnectionInterface connection, UserContextInterface userContext)
                throws RemoteException {
            // The connection argument is not consulted; whatever is cached under the user's unique
            // ID is removed.
            this.map.remove(userContext.getUniqueId());

        }

        /**
         * Entry set.
         * 
         * @return the sets the
         */
        public Set<Map.Entry<String, ConnectionInterface>> entrySet() {
            return this.map.entrySet();
        }
    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the passed in userContext and its default computational locale. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  The logical
     * server passed in is converted into a remote proxy before use.
     * 
     * @param server The logical server defined for a workspace server
     * @param userContext The userContextInterface generating the connection
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     * @throws GenericError the generic error
     * @throws ConnectionFactoryException the connection factory exception
     */
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer server,
            UserContextInterface userContext, RetrievalPolicy retrievalPolicy)
            throws ServiceException, RemoteException, GenericError, ConnectionFactoryException {
        // The locale is taken from the user context because this overload has no data selection.
        Locale connectionLocale = LocaleUtilities.getDefaultComputationalLocale(userContext);

        // convert a local proxy into a remote proxy to use
        ServerInterface authServer = userContext.getAuthServer();
        LogicalServerInterface logicalServer = (LogicalServerInterface) authServer.factoryProcess(server);

        ConnectionInterface connection =
                this.getWorkspaceConnection(logicalServer, userContext, retrievalPolicy, connectionLocale);

        return connection;
    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the passed in userContext and locale. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  The logical
     * server passed in is converted into a remote proxy before use.
     * 
     * @param server The logical server defined for a workspace server
     * @param userContext The userContextInterface generating the connection
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * @param connectionLocale The locale to get the connection
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     * @throws GenericError the generic error
     * @throws ConnectionFactoryException the connection factory exception
     */
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer server,
            UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale connectionLocale)
            throws ServiceException, RemoteException, GenericError, ConnectionFactoryException {

        // convert a local proxy into a remote proxy to use
        ServerInterface authServer = userContext.getAuthServer();
        LogicalServerInterface logicalServer = (LogicalServerInterface) authServer.factoryProcess(server);

        ConnectionInterface connection =
                this.getWorkspaceConnection(logicalServer, userContext, retrievalPolicy, connectionLocale);

        return connection;
    }

    /**
     * Fetches a connection via the OMR Logical Server provided, as encapsulated by the connection recycler
     * for the passed in userContext and locale. <br>
     * <br>
     * NOTE: A brand-new connection will be established if we do not already have one
     * in the connection cache for the specified logical server and user context.
     * This connection will be a remote OMR connection to an OLAP server or PFS
     * (data in memory) depending on the logical server type specified.  Use this
     * method when your logical server interface is already a remote proxy.
     * 
     * @param logicalServer The logical server defined for a workspace server
     * @param userContext The userContextInterface generating the connection
     * @param retrievalPolicy The connection policy for reatrieval which details
     *            time outs and other infomation
     * @param connectionLocale The locale to assume for the connection
     * @return com.ralnoro.services.connection.ConnectionInterface a valid
     *         connection
     * 
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     */
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServerInterface logicalServer,
            UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale connectionLocale)
            throws ServiceException, RemoteException, ConnectionFactoryException {

        ConnectionInterface connection = this.getCommonConnection(logicalServer, userContext, retrievalPolicy,
                connectionLocale);

        return connection;
    }

    /**
     * Gets the common connection. A connection lifetime of 0 opens a new connection,
     * 1 uses the cached shared connection.
     * 
     * @param server the server
     * @param userContext the user context
     * 
     * @return the com.ralnoro.services.connection.ConnectionInterface
     * 
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     */
    private ConnectionInterface getCommonConnection(LogicalServerInterface server,
            UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale connectionLocale)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface connection;
        // A null policy is rejected here, the first place it is read, after the locale and user
        // context have already been resolved by the caller.
        if (retrievalPolicy == null) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter("ConnectionRecycler.getConnection.NoRetrievalPolicy.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        int connectionLifetime = retrievalPolicy.getConnectionConfiguration().getConnectionLifetime();
        long maxConnectionWaitTime = retrievalPolicy.getConnectionConfiguration().getMaxConnectionWaitTime();
        // Lifetime 0 opens a new, uncached connection on every call, and closing it is up to the
        // caller. Lifetime 1 returns the cached decorated connection for this server and user. Any
        // other value, such as 2 or -1, throws IllegalArgumentException.
        if (connectionLifetime == 0) {
            connection = this.fetchPFSConnection(server, userContext, connectionLocale, maxConnectionWaitTime);
        } else if (connectionLifetime == 1) {
            connection =
                    this.fetchNonCloseablePFSConnection(server, userContext, connectionLocale, maxConnectionWaitTime);
        } else {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter("ConnectionRecycler.getConnection.IllegalArgument.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        return connection;
    }

    /**
     * Context listener method called when a session ends so we have a chance to remove
     * connections.
     * 
     * @param session the session that has ended.
     * 
     * @see com.ralnoro.iquery.metadata.impl.SessionContextDependentCache.SessionContextEndListener#sessionEnd(com.ralnoro.services.session.SessionContextInterface)
     */
    public void sessionEnd(SessionContextInterface session) {
        _logger.debug("In SessionContextEndListener sessionEnd");

        // exceptions are not thrown from here; closing is best effort.
        try {
            // Make sure all connection from this session get terminated properly.
            // pass in a bit mask of 0xF << 12.
            int bitMask = (0xF << 12);
            // 0xF000 includes both 0x1000 and 0x2000, so every relational and OLAP connection of
            // the session's user context is closed.
            this.closeResources(session, bitMask);
        } catch (RemoteException e) {
            // nothing we can do here in the scenario that this does not work . Best efforts here.
            _logger.error("Unable to close connectoin on session end event", e);

            if (_logger.isDebugEnabled()) {
                _logger.debug(">> " + this._connectionMap.toString());
            }

        }

        // remove this listener from our cache on the session.
        _sessionCache.removeSessionContextEndListener(session, this, true);
    }

    /**
     * Method to close the underlying connection including debugging information regarding the source of its close.
     * 
     * @param realConnection the connection to close which must be a real connection.
     */
    private void close(ConnectionInterface realConnection) {
        if (_logger.isDebugEnabled()) {
            // The Exception is created only to record the calling stack in the debug log; it is
            // never thrown.
            _logger.debug("Close connection = " + realConnection,
                    new Exception(
                            "not an error, stack location for ConnectionRecycler based closing of connection = "
                                    + realConnection));
        }

        ConnectionResources.close(realConnection);
    }

    /**
     * use this to open a specific connection for the given logical server, user context and locale.
     * 
     * @param omrLogicalServer the omr logical server reference
     * @param userContextInterface the user context to get the connection from
     * @param connectionLocale the locale of the connection which can be null
     * @param maxConnectionWaitTime the maximum time to wait for a connection
     * 
     * @return the com.ralnoro.services.connection.ConnectionInterface
     * 
     * @throws ServiceException the service exception
     * @throws RemoteException the remote exception
     * @throws ConnectionFactoryException the connection factory exception
     */
    private ConnectionInterface open(
            LogicalServerInterface omrLogicalServer,
            UserContextInterface userContextInterface,
            Locale connectionLocale,
            long maxConnectionWaitTime)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface realConnection =
                ConnectionResources.getConnection(omrLogicalServer, userContextInterface,
                        connectionLocale, maxConnectionWaitTime);

        // log where the connection was opened
        if (_logger.isDebugEnabled()) {
            // As in close, the Exception only records where the connection was opened and is never
            // thrown.
            _logger.debug("Open connection = " + realConnection,
                    new Exception(
                            "not an error, stack location for ConnectionRecycler based opening of connection = "
                                    + realConnection));
        }

        return realConnection;
    }
}
