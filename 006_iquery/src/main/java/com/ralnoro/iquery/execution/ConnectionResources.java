package com.ralnoro.iquery.execution;

import static com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts.debugLogConnectionPerformance;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadata;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.RetryUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionContextStateChangedEvent;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ConcurrentModificationException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.SystemException;

/**
 * Used to create, manage and close the objects which have a lifetime tied to
 * the connection.
 */
public class ConnectionResources {

    private static final Logger _logger = LogManager.getLogger(ConnectionResources.class);
    private static final Logger _perfCLogger = LogManager.getLogger("com.ralnoro.iquery.perf.Connections");

    static {
        // Logs what the system properties resolve to at class load, and only when debug is on.
        // Zero is passed as the timeout default, so the logged value reflects the property alone.
        if (_logger.isDebugEnabled()) {
            final boolean useAsync = getIQSystemProp_ConnectionAsyncEnabled(false);
            final long maxMilliseconds = getIQSystemProp_MaxMilliseconds(0L);
            final long waitIntervalMilliseconds = getIQSystemProp_WaitIntervalMilliseconds(ToMillisecs(0, 0, 0, 0, 100));
            _logger.debug("getConnnection: useAsync = " + useAsync);
            _logger.debug("getConnnection: maxMilliseconds = " + maxMilliseconds);
            _logger.debug("getConnnection: waitIntervalMilliseconds = " + waitIntervalMilliseconds);
        }

    }

    public static ConnectionInterface getConnection(
        /*in*/ final LogicalServerInterface logicalServer, 
        /*in*/ final UserContextInterface userContext)
        throws ServiceException, RemoteException, ConnectionFactoryException {

        // Uses the user's own locale and a wait time of zero, which means the request is never
        // cancelled.
        return getConnection(logicalServer, userContext, userContext.getLocale(), 0);
    }

    public static ConnectionInterface getConnection(
        /*in*/ final LogicalServerInterface logicalServer, 
        /*in*/ final UserContextInterface userContext,
        /*in*/ final Locale connectionLocale)
        throws ServiceException, RemoteException, ConnectionFactoryException {

        // Zero wait time: the request is never cancelled.
        return getConnection(logicalServer, userContext, connectionLocale, 0);
    }

    /** 
     * @param maxConnectionWaitTime max time to wait until connection is made.
     * The request will be cancelled if exceeded.  If zero, the request will
     * not be cancelled.
     */
    public static ConnectionInterface getConnection(
        /*in*/ final LogicalServerInterface logicalServer, 
        /*in*/ final UserContextInterface userContext,
        /*in*/ final Locale connectionLocale,
        /*in*/ final long _maxConnectionWaitTime)
        throws ServiceException, RemoteException, ConnectionFactoryException {

        // Put in safeguards, in case the client hasn't set the
        // IQSystemProperty values yet, and the default value paramenters are
        // not already boundary checked to be within valid ranges.
        final SessionContextInterface sessionContext = userContext.getSessionContext();

        // A negative wait time is used as its absolute value.
        final long maxConnectionWaitTime = (_maxConnectionWaitTime < 0)
                                         ? - _maxConnectionWaitTime
                                         : _maxConnectionWaitTime;

        // defaults - change to a different location if needed
        final boolean defaultUseAsync = false;                         // don't use asynchronous (threaded) mode by default.
        // The caller's wait time, already made non-negative, applies only when the timeout
        // property is not set.
        final long defaultMaxWait = maxConnectionWaitTime;             // by default, use the specified parameter value
        final long defaultInterval = ToMillisecs(0, 0, 0, 0, 100);     // use 100ms by default, if not set.

        // boolean result: asynchronous connect?
        final boolean useAsync = getIQSystemProp_ConnectionAsyncEnabled(defaultUseAsync);
        // The system property, when set, replaces the caller's wait time.
        final long maxMilliseconds = getIQSystemProp_MaxMilliseconds(defaultMaxWait);
        final long waitIntervalMilliseconds = getIQSystemProp_WaitIntervalMilliseconds(defaultInterval);

        //  If requested, send getConnection() to a separate "guard" thread,
        //  so that the client's thread will not hang.

        final ConnectionInterface connection;
        // Async mode is chosen only by the system property. In direct mode maxMilliseconds has no
        // effect.
        if (useAsync) {
            connection = getConnectionWithTimeOut(logicalServer, userContext, connectionLocale, sessionContext, 
                    maxMilliseconds, waitIntervalMilliseconds);
        }
        else {

            //  Get the connection directly, not asynchronously.
            connection = getConnectionDirect(logicalServer, userContext, connectionLocale, sessionContext, 
                    maxMilliseconds, waitIntervalMilliseconds);
        }

        return connection;
    }


    private static void logConnectionAcquired(
            /*in*/ final ConnectionInterface connection) {

        if (connection != null && _logger.isDebugEnabled()) {
            _logger.debug("A Connection to the server was acquired. " + connection.getClass().getName());
            _logger.debug("[ConnectionResouces] new connection = (" + connection.getClass().getName() + ") " 
                    + connection + ", getObject()=(" 
                    + (connection.getObject() == null ? "null" : connection.getObject().getClass().getName()) + ") " 
                    + connection.getObject());
        }
    }

    public static void close(
            /*in*/ final ConnectionInterface connection) {
        if (connection != null) {
            long start = 0L;
            // The close is timed only while the performance logger has debug enabled.
            if (_perfCLogger.isDebugEnabled()) {
                debugLogConnectionPerformance("> Closing connection: " + connection.toString());
                start = System.currentTimeMillis();
            }

            logConnectionClosing(connection);
            try {
                // Only CORBA SystemException is logged and swallowed. Any other runtime exception
                // from close() reaches the caller.
                connection.close();
            } catch (SystemException e) {
                // There is nothing we can do with this error except log it (and not re-throw it).
                _logger.error(e);
            }
            if (_perfCLogger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
            }
        }
    }

    private static void logConnectionClosing(
            /*in*/ final ConnectionInterface connection) {

        if (connection != null && _logger.isDebugEnabled()) {
            _logger.debug("A Connection to the server is closing. " + connection.getClass().getName());
            _logger.debug("[ConnectionResouces] connection.close() = (" + connection.getClass().getName() + ") " 
                    + connection);
        }
    }

    /**
     * Creates a new OLAP MetadataInterface and returns it.
     */
    public static MetadataInterface newOLAPMetadataInterface(
            /*in*/ final ISession iSession)
            throws OLAPException {

        long start = 0L;
        if (_perfCLogger.isDebugEnabled()) {
            debugLogConnectionPerformance("> Creating new com.ralnoro.storage.olap.sasmdx.Metadata object");
            start = System.currentTimeMillis();
        }
        final MetadataInterface metaI = new com.ralnoro.storage.olap.sasmdx.Metadata(iSession);
        logMetadataInterfaceAquired(metaI, iSession);

        if (_perfCLogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
        }
        return metaI;
    }

    private static void logMetadataInterfaceAquired(
            /*in*/ final MetadataInterface metaI, 
            /*in*/ ISession iSession) {

        if (metaI != null && _logger.isDebugEnabled()) {
            _logger.debug("A Metadata Interfrace to the server was acquired. " + metaI.getClass().getName());
            _logger.debug("[ConnectionResouces] new Metadata Interface = (" + metaI.getClass().getName() + ") " 
                    + metaI);
        }
    }

    /**
     * Creates and returns a new IQMetadata object
     */
    public static IQMetadataInterface newIQMetadata(
            /*in*/ final ISession iSession,
            /*in*/ final Locale connectionLocale)
            throws OLAPException {

        long start = 0L;
        if (_perfCLogger.isDebugEnabled()) {
            debugLogConnectionPerformance("> Creating new IQMetadata object");
            start = System.currentTimeMillis();
        }
        final IQMetadata out = new IQMetadata(iSession, connectionLocale);
        if (_perfCLogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
        }
        return out;
    }

    /**
     * Creates a new ISession and returns it.
     */
    public static ISession newISession(
            /*in*/ final IMDXServer mdxServer,
            /*in*/ final Locale connectionLocale)
            throws GenericError, OLAPException {
        long start = 0L;
        if (_perfCLogger.isDebugEnabled()) {
            debugLogConnectionPerformance("> Creating new ISession via IMDXServer.CreateSession()");
            start = System.currentTimeMillis();
        }
        // The server receives the locale in Locale.toString() form, for example "en_US" for
        // Locale.US. A null locale fails here before any session is created.
        final String desiredLocale = connectionLocale.toString(); // convert locale
        final ISession iSession = mdxServer.CreateSession(desiredLocale);
        logISessionAquired(iSession);
        if (_perfCLogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
        }
        return iSession;
    }

    private static void logISessionAquired(
            /*in*/ final ISession iSession) {

        if (iSession != null && _logger.isDebugEnabled()) {
            _logger.debug("A ISession to the server was acquired. " + iSession.getClass().getName());
            _logger.debug("[ConnectionResouces] new ISession = (" + iSession.getClass().getName() + ") " 
                    + iSession);
        }
    }

    /**
     * Creates and returns a new OLAPDataSet object
     */
    public static IQOLAPDataSet newOLAPDataSet(
            /*in*/ final ISession isession,
            /*in*/ final int contextType,
            /*in*/ final ConnectionInterface pfsConnection)
            throws OLAPException {

        long start = 0L;
        if (_perfCLogger.isDebugEnabled()) {
            debugLogConnectionPerformance("> Creating new IQOLAPDataSet object");
            debugLogConnectionPerformance("> using ISession=" + isession);
            start = System.currentTimeMillis();
        }
        final IQOLAPDataSet olapDataSet = new IQOLAPDataSet(isession, 
                contextType, pfsConnection);

        if (_perfCLogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
        }
        return olapDataSet;
    }

    /**
     * Creates and returns a new OLAPDataSet object
     */
    public static IQOLAPDataSet newOLAPDataSet(
            /*in*/ final IMDXServer mdxServer,
            /*in*/ final int contextType)
            throws OLAPException {

        long start = 0L;
        if (_perfCLogger.isDebugEnabled()) {
            debugLogConnectionPerformance("> Creating new IQOLAPDataSet object");
            debugLogConnectionPerformance("> using IMDXServer=" + mdxServer);
            start = System.currentTimeMillis();
        }
        // Built from the server alone, with no ISession and no platform connection supplied.
        final IQOLAPDataSet olapDataSet = new IQOLAPDataSet(mdxServer,
                null, contextType, null);
        if (_perfCLogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
        }
        return olapDataSet;
    }

    /**
     * Closes an OLAPDataSet object
     */
    public static void close(
            /*in*/ final IQOLAPDataSet olapDataSet) {
        if (olapDataSet != null) {
            try {
                olapDataSet.close();
            } catch (OLAPException oe) {
                final String message = "Error while closing the OlapDataSet, just continue: ";
                // Close failures are logged at debug level only, and the caller carries on.
                _logger.debug(message, oe);
            }
        }
    }

    /**
     * Creates and returns a new PlatformConnectionFactoryConfiguration for the specified
     * logicalServer and sessionContext.
     * This variant will retry if a ConcurrentModificationException occurs
     */
    public static PlatformConnectionFactoryConfiguration createPlatformConnectionFactoryConfiguration(
        /*in*/final LogicalServerInterface lsi, 
        /*in*/final SessionContextInterface session)

        throws ServiceException, RemoteException, ConnectionFactoryException{
        
        RetryUtil.Actor<PlatformConnectionFactoryConfiguration> actor = new RetryUtil.Actor<PlatformConnectionFactoryConfiguration>(){

            @Override
            public PlatformConnectionFactoryConfiguration action() throws RetryUtil.RedoAction, RetryUtil.FailAction{
                // A ConcurrentModificationException asks RetryUtil to run the action again. The
                // declared exceptions end the attempt, and the private overload unwraps them from
                // ActionFailed.
                try {
                    return PlatformConnectionFactoryConfiguration.createFactoryConfiguration(lsi, session);
                } catch (ConcurrentModificationException e) {
                    // Retry if a ConcurrentModificationException occurred
                    throw new RetryUtil.RedoAction(e);
                } catch (ServiceException e) {
                    throw new RetryUtil.FailAction(e);
                } catch (RemoteException e) {
                    throw new RetryUtil.FailAction(e);
                } catch (ConnectionFactoryException e) {
                    throw new RetryUtil.FailAction(e);
                } 
            }            
        };
        
        return createPlatformConnectionFactoryConfiguration(actor);
    }

    /**
     * Creates and returns a new PlatformConnectionFactoryInterface for the specified
     * config.
     */
    public static PlatformConnectionFactoryInterface getPlatformConnectionFactory(
        /*in*/final PlatformConnectionFactoryConfiguration config)

        throws ConnectionFactoryException{

        final PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager.getPlatformConnectionFactory(config);
        return factory;
    }

    /**
     * Creates and returns a new ConnectionInterface for the specified
     * PlatformConnectionFactory and userContext, using a timeout of 0.
     */
    public static ConnectionInterface getConnection(
        /*in*/final PlatformConnectionFactoryInterface factory,
        /*in*/final UserContextInterface userContext)

        throws ConnectionFactoryException{

        // Zero is handed to the factory unchanged as the timeout.
        return getConnection(factory, userContext, 0);
    }

    /**
     * Creates and returns a new ConnectionInterface for the specified
     * PlatformConnectionFactory and userContext.
     * The timeout is passed on to the factory.
     */
    public static ConnectionInterface getConnection(
        /*in*/final PlatformConnectionFactoryInterface factory,
        /*in*/final UserContextInterface userContext,
        /*in*/final long timeout )

        throws ConnectionFactoryException{

        final ConnectionInterface connection = factory.getConnection(userContext, timeout);
        return connection;
    }

    /**
     * Creates and returns a new PlatformConnectionFactoryConfiguration for the
     * serverContext and sessionContext.
     * This variant will retry if a ConcurrentModificationException occurs
     * This should be used for workspace server sessions.
     */
    public static PlatformConnectionFactoryConfiguration createWorkspaceServerFactoryConfiguration(
        /*in*/final ServerContextInterface serverContext, 
        /*in*/final SessionContextInterface session)

        throws ServiceException, RemoteException, ConnectionFactoryException{
        
        RetryUtil.Actor<PlatformConnectionFactoryConfiguration> actor = new RetryUtil.Actor<PlatformConnectionFactoryConfiguration>(){

            @Override
            public PlatformConnectionFactoryConfiguration action() throws RetryUtil.RedoAction, RetryUtil.FailAction{
                // Same retry rule as createPlatformConnectionFactoryConfiguration, but for a
                // workspace server context.
                try {
                    return PlatformConnectionFactoryConfiguration.createWorkspaceServerFactoryConfiguration(serverContext, session);
                } catch (ConcurrentModificationException e) {
                    // Retry if a ConcurrentModificationException occurred
                    throw new RetryUtil.RedoAction(e);
                } catch (ServiceException e) {
                    throw new RetryUtil.FailAction(e);
                } catch (RemoteException e) {
                    throw new RetryUtil.FailAction(e);
                } catch (ConnectionFactoryException e) {
                    throw new RetryUtil.FailAction(e);
                } 
            }            
        };
        
        return createPlatformConnectionFactoryConfiguration(actor);
    }

    
    
    private static PlatformConnectionFactoryConfiguration createPlatformConnectionFactoryConfiguration(
            RetryUtil.Actor<PlatformConnectionFactoryConfiguration> actor)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        PlatformConnectionFactoryConfiguration config = null;
        try {
            config = RetryUtil.tryAction(actor, _logger);
        } catch (RetryUtil.ActionFailed e) {
            // Restores the original declared exception type. Any other cause, unchecked ones
            // included, surfaces as IllegalStateException.
            final Throwable cause = e.getCause();
            if (cause instanceof ServiceException) {
                throw (ServiceException)cause;
            } else if (cause instanceof RemoteException) {
                throw (RemoteException)cause;
            } else if (cause instanceof ConnectionFactoryException) {
                throw (ConnectionFactoryException)cause;
            } else {
                throw new IllegalStateException(cause);                
            }
        }
        
        return config;
    }

    private static long ToMillisecs(
        /*in*/final int days,
        /*in*/final int hours,
        /*in*/final int minutes,
        /*in*/final int seconds,
        /*in*/final int milliseconds) {

        // Computed in int before widening to long. Results beyond Integer.MAX_VALUE ms (about 24.8
        // days) wrap around. Examples: (0,0,0,0,100) gives 100, and (0,0,1,30,0) gives 90000.
        final int millisec =  (((((days * 24) + hours) * 60) + minutes) * 60 + seconds) * 1000 + milliseconds;
        return millisec;
    }

    /**
    * <code>getIQSystemProp_ConnectionAsyncEnabled</code> returns the given
    * default, but can be overridden with the 'SASQueryServices.sasConnectAsync'
    * system property to a logical <code>true</code> state (a value starting
    * with 'Y' or 'T').  If set, connect requests are sent to a separate
    * 'guard' thread which waits with a timeout limit.
    *
    * @param defaultUseAsync boolean, the default value.  This can be 
    *               the default specified by the system, and passed to
    *               this program.
    * return the boolean value to use.
    * @see #getIQSystemProp_MaxMilliseconds
    * @see #getIQSystemProp_WaitIntervalMilliseconds
    * 
    */
    private static boolean getIQSystemProp_ConnectionAsyncEnabled(
            /*in*/final boolean defaultUseAsync) {

        // Try to get the 'sasConnectAsync' property
        String propertyText = null;
        try {
            propertyText = System.getProperty("SASQueryServices.sasConnectAsync");
        } catch (IllegalArgumentException | NullPointerException e) { /* ignore */ }

        boolean isAsync = defaultUseAsync;
        if (propertyText != null && propertyText.trim().length() > 0) {

            // Only the first non-blank character counts, case-insensitively: "yes", "True" and "t"
            // all enable async. Any other value keeps the default, so the property can turn async
            // on but never off.
            final char charAt = propertyText.trim().toUpperCase().charAt(0);
            if (charAt == 'Y' || charAt == 'T') {
                isAsync = true;
            }
        }

        return isAsync;
    }

    /**
     * returns a properly interpreted value for the 'sasConnectTimeout' system property.
     * @param maxConnectionWaitTime the default value, if the system property is not
     * specified.  
     * @return the (non-negative) maximum amount of time to wait for the server connection
     * request to complete, in milliseconds.
     */
    private static long getIQSystemProp_MaxMilliseconds(
            /*in*/final long maxConnectionWaitTime) {

        long maxSubmitMillisecs = maxConnectionWaitTime;
        // Long.getLong returns null when the property is absent or not parseable by Long.decode.
        // Such values keep the default, and hex like "0x1F4" is accepted. A negative value is used
        // as its absolute value, so "-5000" means 5000.
        final Long timeout = Long.getLong("SASQueryServices.sasConnectTimeout");
        if (timeout != null) {
            maxSubmitMillisecs = timeout; // override the default

            if (maxSubmitMillisecs < 0) {
                maxSubmitMillisecs = - maxSubmitMillisecs; // circumvent the negative.
            }
        }
        return maxSubmitMillisecs;
    }

    /**
     * returns a properly interpreted value for the 'sasConnectInterval' system property.
     * @param defaultInterval the default value, if the system property is not
     * specified.  
     * @return the non-negative amount of time to wait, in milliseconds, between checking to 
     * see if the server connection request has completed.
     */
    private static long getIQSystemProp_WaitIntervalMilliseconds(
            /*in*/final long defaultInterval) {

        long intervalMilliseconds = defaultInterval;
        // Same parsing as the timeout property: absent or unparseable keeps the default, and
        // "-250" means 250.
        final Long interval = Long.getLong("SASQueryServices.sasConnectInterval");
        if (interval != null) {
            intervalMilliseconds = interval; // override the default
            if (intervalMilliseconds < 0) {
                intervalMilliseconds = - intervalMilliseconds; // circumvent the negative.
            }
        }
        return intervalMilliseconds;
    }

    /**
     * getConnectionDirect synchronously gets a new server connection
     * @param logicalServer 
     * @param userContext
     * @param connectionLocale
     * @param sessionContext
     * @param maxMilliseconds not used in direct mode.
     * @param waitIntervalMilliseconds only logged in direct mode.
     * @return the new connection to the server.
     * @throws ServiceException
     * @throws RemoteException
     * @throws ConnectionFactoryException
     */
    private static ConnectionInterface getConnectionDirect(
            /*in*/final LogicalServerInterface logicalServer,
            /*in*/final UserContextInterface userContext,
            /*in*/final Locale connectionLocale,
            /*in*/final SessionContextInterface sessionContext,
            /*in*/final long maxMilliseconds,
            /*in*/final long waitIntervalMilliseconds)
            throws ServiceException, RemoteException, ConnectionFactoryException {

        ConnectionInterface connection = null;
        
        // In direct mode a connection request never times out and never does any waiting.
        final long maxMillisecs = 0;
        final long sleepMillis = 0;
        
        final String userName = userContext.getName();
        final String serverName = logicalServer.getName();
        final NewConnectionRequest connectionRequest = new NewConnectionRequest(sessionContext, userContext, userName, logicalServer, serverName,
                connectionLocale, maxMillisecs, sleepMillis);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Using unthreaded getConnection(maxMillisecs=0,waitIntervalMilliseconds=" + waitIntervalMilliseconds + ")");
        }
        
        //  Run the request in the calling thread.
        connectionRequest.run();
        
        final boolean isSuccessful = connectionRequest._isSuccessful;
        connection = connectionRequest._connection;
        final Throwable thrownException = connectionRequest._thrownException;
        if (isSuccessful == false) {

            if (thrownException != null) {
                _logger.error("ConnectionResources unthreaded getConnection() failed.", thrownException);
            }
            // close() ignores a null connection. Any connection obtained before the failure is
            // released here.
            close(connection); // paranoia

            // Re-throw the declared exception types as they are.
            if (thrownException instanceof ServiceException) {
                throw (ServiceException) thrownException;
            }
            else if (thrownException instanceof RemoteException) {
                throw (RemoteException) thrownException;
            }
            else if (thrownException instanceof ConnectionFactoryException) {
                throw (ConnectionFactoryException) thrownException;
            }

            // Construct a new exception that conveys the message, chaining
            // the original exception as its cause.
            final ConnectionFailedException e = new ConnectionFailedException(serverName, userName, connectionLocale, thrownException);
            // A failure with a recorded cause was already logged above. The wrapper is logged only
            // when there was no cause, so each failure is logged once.
            if (thrownException == null) {
                _logger.error("ConnectionResources unthreaded getConnection() failed.", e);
            }

            throw e;

        } // (isSuccessful == false)

        return connection;
    }
    
    /**
     * Call getConnectionWithTimeOut to asynchronously acquire the server connection.
     * Wait a specified amount of time for the new server connection to become available.
     * If the specified maximum duration is exceeded then return no connection (throw an exception).
     * @param logicalServer
     * @param userContext
     * @param connectionLocale
     * @param sessionContext
     * @param maxMilliseconds time to wait for the asynchronous task to complete
     * @param waitIntervalMilliseconds duration to wait before checking if async task completed yet.
     * @return the new connection to the server.
     * @throws ServiceException
     * @throws RemoteException
     * @throws ConnectionFactoryException
     */
    private static ConnectionInterface getConnectionWithTimeOut(
            /*in*/final LogicalServerInterface logicalServer,
            /*in*/final UserContextInterface userContext,
            /*in*/final Locale connectionLocale,
            /*in*/final SessionContextInterface sessionContext,
            /*in*/final long maxMilliseconds,
            /*in*/final long waitIntervalMilliseconds)
            throws ServiceException, RemoteException, ConnectionFactoryException {

        ConnectionInterface connection = null;
        
        // If a negative checking interval was given, use a default one.
        final long sleepMillis = (waitIntervalMilliseconds < 0)
                               ? 100
                               : waitIntervalMilliseconds;                 // An arbitrary, but short time to check for completion.

        // A negative limit becomes zero, which disables the timeout.
        final long maxMillisecs = (maxMilliseconds < 0)
                                ? 0
                                : maxMilliseconds; // no timeout

        final String serverName = logicalServer.getName();
        final String userName = userContext.getName();
        final NewConnectionRequest connectionRequest = new NewConnectionRequest(sessionContext, userContext, userName, logicalServer, serverName,
                connectionLocale, maxMillisecs, sleepMillis);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("Using threaded getConnection(maxMillisecs=" + maxMillisecs + ",waitIntervalMilliseconds=" + waitIntervalMilliseconds + "). **********");
        }
        // start() blocks the calling thread until the polling loop in launchThread() ends. Only
        // after that are the request's fields read here. On a timeout or a closed session, the
        // worker thread may still be running when these fields are read.
        connectionRequest.start();
        final boolean isSuccessful = connectionRequest._isSuccessful;
        connection = connectionRequest._connection;
        final Throwable thrownException = connectionRequest._thrownException;
        if (isSuccessful == false) {

            if (thrownException != null) {
                _logger.error("ConnectionResources threaded getConnection() failed.", thrownException);
            }
            close(connection); // paranoia

            // Construct a new exception that conveys the message, chaining
            // the original exception as its cause.
            final ThreadConnectionFailedException e = new ThreadConnectionFailedException(connectionRequest._threadName, serverName, userName, connectionLocale, thrownException);
            if (thrownException == null) {
                _logger.error("ConnectionResources threaded getConnection() failed.", e);
            }

            throw e;
        }

        return connection;
    }


    /**
     * Helper class: asynchronously get a server connection
     */
    static class NewConnectionRequest implements Runnable {

        /**
         * Set only by start(). In direct mode it stays null, as does _sessionClosed, so run() must
         * not depend on either.
         */
        public String _threadName = null;
        public final long _sleepMillis;
        public final long _maxMillisecs;
        public final SessionContextInterface _sessionContext;
        public final UserContextInterface _userContext;
        public final String _userName;
        public final LogicalServerInterface _logicalServer;
        public final String _serverName;
        public final Locale _connectionLocale;
        
        /**
         * These result fields are written by the worker thread and read by the caller after
         * start() or run() returns.
         */
        public boolean[] _sessionClosed = null;
        public boolean _isSuccessful = false;
        public Throwable _thrownException = null;
        public ConnectionInterface _connection = null;
        private boolean _abandoned = false;
        public LogicalServerInterface _actualLogicalServer = null;
        public Locale _actualConnectionLocale = null;
        
        public NewConnectionRequest (
            final SessionContextInterface sessionContext,
            final UserContextInterface userContext,
            final String userName,
            final LogicalServerInterface reqLogicalServer, 
            final String serverName,
            final Locale connectionLocale,
            final long maxMillisecs,
            final long sleepMillis) {
            
            _sessionContext = sessionContext;
            _userContext = userContext;
            _userName = userName;
            _logicalServer = reqLogicalServer;
            _serverName = serverName;
            _connectionLocale = connectionLocale;
            _maxMillisecs = maxMillisecs;
            _sleepMillis = sleepMillis;
        }

        /*
         * Prepare to submit the job
         * Any initialization required to submit the job is here
         */
        private void start() {

            // Any RemoteException while choosing the key or registering the listener cancels the
            // launch. The request then ends with _isSuccessful false and that exception recorded.
            boolean doLaunch = true;
            // The name combines server, user, locale and the current time in hex. It names both
            // the worker thread and the SessionContext attribute, so concurrent requests get
            // distinct names.
            _threadName = "newConnection(" + _serverName + "," + _userName + "," + _connectionLocale + ")@" + Long.toHexString(System.currentTimeMillis());
            
            String attributeName = null;
            try {
                // Find an attribute name not yet used on the SessionContext.
                // If the SessionContext cannot be queried, don't attempt to
                // submit any request.
                String key = _threadName;
                // Probes keys until an unused one is found. If the thread name is taken, "#1" is
                // appended, then "#2", and so on. Any attribute already stored under a key is
                // never overwritten.
                for (int i = 1; (_sessionContext.getAttribute(key) != null); i++) {
                    key = _threadName + "#" + i;
                }
                attributeName = key;
            } catch (RemoteException e) {
                _thrownException = e;
                _isSuccessful = false;
                doLaunch = false;
            }

            if (doLaunch) {
                // A one-element array lets the anonymous listener, which can only capture
                // effectively final locals, flip a flag that the polling loop reads.
                final boolean[] sessionClosed = { false };
                this._sessionClosed = sessionClosed;
                // Register a listener that marks the session as closed when
                // the SessionContext state changes.
                try {
                    // The listener must be a remote object to be stored on the SessionContext. The
                    // base class exports it on construction, which is why construction can throw
                    // RemoteException.
                    RemoteSessionContextStateChangedListener listener =

                            new SessionContextStateChangedListener() {
                                private static final long serialVersionUID = -7121273822656586025L;
                                @Override
                                public void contextStateChanged(
                                    final SessionContextStateChangedEvent ssce)
                                    throws RemoteException {
                                    // Any state change event, not only a close, marks the session
                                    // as closed and stops the wait.
                                    sessionClosed[0] = true;
                                }
                            };

                    // initiate the listener.
                    _sessionContext.setAttribute(attributeName, listener);

                } catch (RemoteException e) {
                    _thrownException = e;
                    _isSuccessful = false;
                    doLaunch = false;
                }
            }
            
            // Submit the request
            if (doLaunch) {
                try {
                    launchThread();

                } finally {
                    // always clean up
                    try {
                        // Runs in finally so the listener attribute is removed even if launching
                        // throws. A removal failure is recorded only when no earlier failure
                        // exists, so the first cause is kept.
                        this._sessionContext.removeAttribute(attributeName);
                    } catch (RemoteException e) {
                        if (this._thrownException == null) {
                            this._thrownException = e;
                        }
                    }
                }
            }
        } // of function start()

        private void launchThread() {
        
            boolean timedOut = false;
            boolean destroyPending = false;

            final Thread runner = new Thread(this, _threadName);
            try {
                final long startTime = System.currentTimeMillis();
                runner.start();
                while (true) {
                    // have we timed out?
                    timedOut = (_maxMillisecs > 0) && (_maxMillisecs < (System.currentTimeMillis() - startTime));

                    // bail out?
                    if (timedOut || _sessionClosed[0]) {
                        // Interrupting only asks the worker to stop. The loop does not join the
                        // thread, so the worker can still finish; a connection it obtains after
                        // the caller has given up is closed by the worker.
                        runner.interrupt();
                        break;
                    }
                    // Waiting for a result, and the SessionContext is about to be destroyed?
                    try {
                        destroyPending = _sessionContext.isDestroyPending();
                    } catch (RemoteException e) {
                        // Call failed, so the session context is closed.  We can handle this here.
                        destroyPending = false;
                        _thrownException = e;
                        _isSuccessful = false;
                        runner.interrupt();
                        break;
                    }
                    if (destroyPending) {
                        runner.interrupt();
                        break;
                    }
                    // otherwise, try again later
                    Thread.sleep(_sleepMillis);

                    // The run() method has finished, so we're all done.
                    if (!runner.isAlive()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // The calling thread was interrupted while sleeping. The worker is interrupted
                // too, and the caller's interrupt status is restored.
                runner.interrupt();
                Thread.currentThread().interrupt();
                _thrownException = new ThreadConnectionInterruptedException(_threadName, _serverName, _userName, _connectionLocale, e);
                _isSuccessful = false;
            }
            synchronized (this) {
                _abandoned = true;
            }
            
            // bookkeeping
            if (timedOut) {
                _thrownException = new ConnectionTimedOutException(_threadName, _serverName, _userName, _connectionLocale, _maxMillisecs, _thrownException);
                _isSuccessful = false;
            } else if (_sessionClosed[0]) {
                // The SessionContextStateChangedListener detected a session state change
                // while waiting for the connection.
                _thrownException = new SessionContextClosedException(_threadName, _serverName, _userName, _connectionLocale, _thrownException);
                _isSuccessful = false;
            } else if (destroyPending) {
                // The SessionContext is about to be destroyed.
                _thrownException = new SessionContextClosedException(_threadName, _serverName, _userName, _connectionLocale, _thrownException);
                _isSuccessful = false;
            }

        }

        /**
         * Implementation of the Runnable interface.
         */
        @Override
        public void run() {
            try {
                // Every Throwable is caught here so that a failure on the worker thread is
                // reported through the fields instead of ending that thread unseen.
                newConnection();
            } catch (Throwable e) {
                _isSuccessful = false;
                _thrownException = e;
            }
        }

        /**
         * Steps run in a fixed order: configuration, factory, then connection. The first failure
         * records its exception and returns with _isSuccessful still false and _connection
         * possibly null.
         */
        private void newConnection() {
            _isSuccessful = false;
            long start = 0L;
            if (_perfCLogger.isDebugEnabled()) {
                debugLogConnectionPerformance("> Getting server connection.");
                start = System.currentTimeMillis();
            }

            // Acquire the connection

            // 1. Create a connection factory configuration
            final PlatformConnectionFactoryConfiguration config;
            PlatformConnectionFactoryInterface factory;
            try {
                config = createPlatformConnectionFactoryConfiguration(_logicalServer, _sessionContext);
                factory = null;
            } catch (Throwable e) {
                _thrownException = e;
                return;
            }

            // 2. Get the connection factory
            try {
                factory = getPlatformConnectionFactory(config);
            } catch (Throwable e) {
                _thrownException = e;
                return;
            }

            // 3. Acquire the connection
            _connection = null;

            final ConnectionInterface acquired;
            try {
                acquired = getConnection(factory, _userContext);
            } catch (Throwable e) {
                _thrownException = e;
                return;
            }
            final boolean abandoned;
            synchronized (this) {
                abandoned = _abandoned;
                if (!abandoned) {
                    _connection = acquired;
                }
            }
            if (abandoned) {
                close(acquired);
                return;
            }
            // Success is fixed as soon as a connection exists. Later failures (locale change,
            // logical server lookup, server name) still overwrite _thrownException but leave
            // _isSuccessful true. Callers must therefore decide on _isSuccessful, not on a
            // non-null _thrownException.
            _isSuccessful = true;

            // set the server locale because the locale of the workspace server and the locale of the interpreter 
            // MUST be identical.
            try {
                _actualConnectionLocale = IOMServerUtils.ChangeServerLocale(_connection, _connectionLocale); 
                if (_actualConnectionLocale != null) {
                    // Locales are compared by their toString() form. A null requested locale with
                    // a non-null actual one also triggers the warning.
                    if (_connectionLocale == null || ! _actualConnectionLocale.toString().equals(_connectionLocale.toString())) {
                        _logger.warn("The workspace locale could not be set to '" + _connectionLocale + "', it has been set to '" + _actualConnectionLocale + "' instead.");
                    }
                }
            } catch (Throwable e) {
                _thrownException = e;
                _actualConnectionLocale = null;
                // Ignore this.  Log as necessary.
                _logger.warn("Ignoring error trying to configure server locale to be '" + _connectionLocale + "'.", e);
            }
            logConnectionAcquired(_connection);
            
            try {
                _actualLogicalServer = config.getLogicalServer();
            } catch (Throwable e) {
                _thrownException = e;
                // When the configured logical server can't be read, the requested one is reported
                // in its place.
                _actualLogicalServer = _logicalServer; // assume them to be the same
                // Ignore this.  Log as necessary.
                _logger.warn("Ignoring error trying to get configured logical server.", e);
            }
            
            if (_perfCLogger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                
                // Stays empty when no logical server is known. If getName() fails, the server's
                // String.valueOf() form is logged instead.
                String serverName = "";
                if (_actualLogicalServer != null) {
                    try {
                        serverName = _actualLogicalServer.getName();
                    } catch (Throwable e) {
                        _thrownException = e;
                        // Ignore this.  Log as necessary.
                        serverName = String.valueOf(_actualLogicalServer);
                        _logger.warn("Could not get the logical server name for " + serverName);
                    }
                }
                debugLogConnectionPerformance("< done (" + (end - start) + "ms).  Connection is to " + serverName + ".  Connection is: " + _connection.toString());
            }

        }
    } // of class NewConnectionRequest
    
    /**
     * Remote listener base class, so that an anonymous subclass can be
     * registered as a SessionContext attribute.
     */
   abstract static class SessionContextStateChangedListener extends java.rmi.server.UnicastRemoteObject 
   implements RemoteSessionContextStateChangedListener {
 
        private static final long serialVersionUID = 7531769140169335735L;

        /**
         * SessionContextStateChangedListener: Subclasses must provide a contextStateChanged() override.
         */      
        protected SessionContextStateChangedListener() throws RemoteException {
        }

    } // of class SessionContextStateChangedListener

   
   /**
    * Helper class for overall connection attempts that timed out.
    */
   public static class ConnectionTimedOutException extends ConnectionFactoryException {

    private static final long serialVersionUID = +4242904553437259170L;

    private ConnectionTimedOutException (
        /*in*/final String threadName,
        /*in*/final String serverName,
        /*in*/final String userName,
        /*in*/final Locale connectionLocale,
        /*in*/final long maxMillisecs,
        /*in*/final Throwable e){
        
        // The message is built by a static helper because super() must come first. The cause is
        // attached afterwards, and only when non-null, since initCause can be called only once.
        super(getThreadedGetConnectionTimedOutExceptionMsg(threadName, serverName, userName, connectionLocale, maxMillisecs));
                
        if(e != null){
            this.initCause(e);
        }
    }
    
   } // of class ConnectionTimedOutException


   /**
    * Helper class for overall connection attempts where the SessionContext has closed.
    */
   public static class SessionContextClosedException extends ConnectionFactoryException {

    private static final long serialVersionUID = +4242904553437259170L;

    private SessionContextClosedException (
        /*in*/final String threadName,
        /*in*/final String serverName,
        /*in*/final String userName,
        /*in*/final Locale connectionLocale,
        /*in*/final Throwable e){
        
        super(getThreadedGetConnectionSessionContextClosedExceptionMsg(threadName, serverName, userName, connectionLocale));
                
        if(e != null){
            this.initCause(e);
        }
    }
    
   } // of class SessionContextClosedException


   /**
    * Helper class for overall connection attempts that were interrupted.
    */
   public static class ThreadConnectionInterruptedException extends ConnectionFactoryException {

    private static final long serialVersionUID = +583313950391322605L;

    private ThreadConnectionInterruptedException (
        /*in*/final String threadName,
        /*in*/final String serverName,
        /*in*/final String userName,
        /*in*/final Locale connectionLocale,
        /*in*/final Throwable e){
        
        super(getThreadedGetConnectionInterruptedExceptionMsg(threadName, serverName, userName, connectionLocale));
                
        if(e != null){
            this.initCause(e);
        }
    }
    
   } // of class ThreadConnectionInterruptedException
   
   
   /**
    * Helper class for overall connection attempts that failed.
    */
   public static class ThreadConnectionFailedException extends ConnectionFactoryException {

    private static final long serialVersionUID = +2097236112032945293L;

    private ThreadConnectionFailedException (
        /*in*/final String threadName,
        /*in*/final String serverName,
        /*in*/final String userName,
        /*in*/final Locale connectionLocale,
        /*in*/final Throwable e){
        
        super(getThreadedGetConnectionFailedExceptionMsg(threadName, serverName, userName, connectionLocale));
                
        if(e != null){
            this.initCause(e);
        }
    }
    
   } // of class ThreadConnectionFailedException
   
   
   /**
    * Helper class for overall connection attempts that failed.
    */
   public static class ConnectionFailedException extends ConnectionFactoryException {

      private static final long serialVersionUID = +2097236112032945293L;

      private ConnectionFailedException (
      /*in*/final String serverName,
      /*in*/final String userName,
      /*in*/final Locale connectionLocale,
      /*in*/final Throwable e){

         super(getUnthreadedGetConnectionFailedExceptionMsg(serverName, userName, connectionLocale));
         
         if(e != null){
            this.initCause(e);
         }
      }
    
   } // of class ConnectionFailedException
   
   
   /**
    * Returns the localized message text.
    */
   private static String getUnthreadedGetConnectionFailedExceptionMsg(
         String serverName, 
         String userName,
         Locale connectionLocale) {
      
      // Message keys take positional arguments in the order passed. Changing the order here means
      // changing the resource text too.
      final String msg = IQDataServicesResourceBundle.getMessageString(
            "ConnectionResources.UnthreadedGetConnectionFailedExceptionMsg.fmt.txt",
               serverName,
               userName,
               connectionLocale);
      return msg;
   }

   /**
    * Returns the localized message text.
    */
   private static String getThreadedGetConnectionFailedExceptionMsg(
         String threadName, 
         String serverName, 
         String userName,
         Locale connectionLocale) {

      final String msg = IQDataServicesResourceBundle.getMessageString(
            "ConnectionResources.ThreadedGetConnectionFailedExceptionMsg.fmt.txt",
               threadName,
               serverName,
               userName,
               connectionLocale);
      return msg;
   }

   /**
    * Returns the localized message text.
    */
   private static String getThreadedGetConnectionInterruptedExceptionMsg(
         String threadName,
         String serverName, 
         String userName, 
         Locale connectionLocale) {

      final String msg = IQDataServicesResourceBundle.getMessageString(
            "ConnectionResources.ThreadedGetConnectionInterruptedExceptionMsg.fmt.txt",
               threadName,
               serverName,
               userName,
               connectionLocale);
      return msg;
   }

   /**
    * Returns the localized message text.
    */
   private static String getThreadedGetConnectionSessionContextClosedExceptionMsg(
         String threadName,
         String serverName, 
         String userName, 
         Locale connectionLocale) {

      final String msg = IQDataServicesResourceBundle.getMessageString(
            "ConnectionResources.ThreadedGetConnectionSessionContextClosedExceptionMsg.fmt.txt",
               threadName,
               serverName,
               userName,
               connectionLocale);
      return msg;
   }

   /**
    * Returns the localized message text.
    */
   private static String getThreadedGetConnectionTimedOutExceptionMsg(
         String threadName, 
         String serverName, 
         String userName, 
         Locale connectionLocale, 
         long maxMillisecs) {

      final String msg = IQDataServicesResourceBundle.getMessageString(
            "ConnectionResources.ThreadedGetConnectionTimedOutExceptionMsg.fmt.txt",
               threadName,
               serverName,
               userName,
               connectionLocale,
               maxMillisecs);
      return msg;
   }

}
