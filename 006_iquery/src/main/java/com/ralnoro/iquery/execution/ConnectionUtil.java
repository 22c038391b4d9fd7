/*
 * Static helpers that obtain per-session services, connections and OLAP data sets, each turning a
 * null result or a checked library exception into an ExecutionException with a resource-bundle
 * message. getConnectionRecycler and getUserContext resolve services from a session, and
 * findConnection asks a recycler for a connection. newOLAPDataSet reads the connection object and
 * locale from an OLAP MetadataInterface, builds a data set suited to that object's type, and
 * closes it if setup does not finish. LoggerErrorWithObjects writes an error message followed by
 * one entry per context object, and the other lookups call it with their inputs when they fail.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.util.anno.NotNull;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for Connection Recycler.
 */
public final class ConnectionUtil
{
	public static final Logger _logger = LogManager.getLogger(ConnectionUtil.class);
	public static final Logger _perfDSLogger = LogManager.getLogger("com.ralnoro.iquery.perf.DataServer");
	public static final Logger _perfCLogger = LogManager.getLogger("com.ralnoro.iquery.perf.Connections");

    /**
     * Fails in three ways, each logged before the ExecutionException is thrown: a null session, a
     * RemoteException from the recycler lookup (wrapped as the cause), or a null recycler. A
     * non-null result is therefore guaranteed to callers.
     */
    public static ConnectionRecycler getConnectionRecycler (SessionContextInterface sessionContext) throws ExecutionException 
    {
    	ConnectionRecycler recycler = null;
        if (sessionContext == null)
        {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.NoSession.Error.txt");
        	_logger.error(message);
        	throw new ExecutionException(message);
        }
        try
        {
          recycler = ConnectionRecycler.getInstance(sessionContext);
        }
        catch (RemoteException e) {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.RemoteException.Error.txt");
        	_logger.error(message, e);
        	_logger.error(sessionContext);
            throw new ExecutionException(message,e);
        }
        
        if (recycler == null)
        {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.NoRecycler.Error.txt");
        	_logger.error(message);
        	_logger.error(sessionContext);
            throw new ExecutionException(message);
        }
        return recycler;
    }
    
    /**
     * Applies the same checks as getConnectionRecycler to the session's user context: null
     * session, RemoteException or a null context each log and throw ExecutionException.
     */
    public static UserContextInterface getUserContext (SessionContextInterface sessionContext) throws ExecutionException 
    {
        UserContextInterface userContext = null;
        if (sessionContext == null)
        {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.NoSession.Error.txt");
        	_logger.error(message);
        	throw new ExecutionException(message);
        }
        try
        {
            userContext = sessionContext.getUserContext();
        }
        catch (RemoteException e) {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.RemoteException.Error.txt");
        	_logger.error(message, e);
        	_logger.error(sessionContext);
            throw new ExecutionException(message,e);
        }
        
        if (userContext == null)
        {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getConnectionRecycler.NoRecycler.Error.txt");
        	_logger.error(message);
        	_logger.error(sessionContext);
            throw new ExecutionException(message);
        }
        return userContext;
    }
    

	
	/**
	 * metaI must not be null. An OLAPException is wrapped, and a null connection is rejected, so
	 * callers always get a non-null object.
	 */
	public static Object findMetadataInterfaceConnection(MetadataInterface metaI) throws ExecutionException {
		Object connection = null;
    try {
      connection = metaI.getConnection();
    } catch (OLAPException oe) {
      MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.OLAPExceptionm.Message.txt");
      throw new ExecutionException(message, oe);
    }
    if (connection == null) {

      MessageFormatter messageFormatter = IQDataServicesResourceBundle
          .getMessageFormatter("ConnectionUtil.getOlapConnectionObject.Null.txt");
      throw new ExecutionException(messageFormatter);
    }
    return connection;
  }

	/**
	 * Logs message once, together with the first extra object, then logs each object as its own
	 * error entry. If no extra objects are given, nothing is logged, not even the message. For
	 * example, with (e, dataSelection, server), e is attached to the message, then dataSelection
	 * and server follow as separate entries.
	 */
	public static void LoggerErrorWithObjects(Logger logger, Object message, Object... stuff) {
		for (int i = 0; i < stuff.length; i++) {
			Object object = stuff[i];
			// A first object that is a Throwable is attached to the message entry, and continue
			// keeps it from being logged a second time below. A first object of any other type is
			// logged again by the type checks below.
			if (i == 0) {
				if (object instanceof Throwable) {// first one is usually the
													// exception
					logger.error(message, (Throwable) object);
					continue;
				} else {
					logger.error(message);
				}
			}
			// Model resources and items are shown by identity string instead of toString; checks
			// run in this order, so an object that is both kinds uses the first branch.
			if (object instanceof BusinessModelResource) {
				logger.error(((BusinessModelResource) object).getIdentityString());
			} else if (object instanceof ModelItemWithIdentity) {
				logger.error(((ModelItemWithIdentity) object).getIdentityString());
			} else if (object instanceof Throwable) {
				logger.error((Throwable) object);
			} else if (object instanceof ExpressionInterface) {
				String readableText = null;
				// If the expression cannot be turned into readable text, that failure is logged
				// and the expression's String.valueOf is used, so logging itself never throws
				// here.
				try {
					readableText = StringExpressionUtil.getInstance().getReadableText(((ExpressionInterface) object));
				} catch (Throwable t) {
					logger.error(t);
					readableText = String.valueOf(object);
				}
				logger.error(readableText);
			} else {
				logger.error(object);
			}
		}
	}
	/**
	 * OLAPException from the data set passes through unchanged; only a null metadata result
	 * becomes an ExecutionException.
	 */
	public static ResultSetMetadataInterface findResultSetMetadata(IQOLAPDataSet olapDataSet ) throws OLAPException, ExecutionException {
		ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
		if (resultSetMeta == null ) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationUtilNoOLAPDataSet.txt");
			throw new ExecutionException(message );
		}
		return resultSetMeta;
	}
	/**
	 * Both a server error and a null locale become ExecutionException, so callers can use the
	 * returned locale directly.
	 */
	public static Locale getConnectionLocale(MetadataInterface metaI) throws  ExecutionException {
		Locale connectionLocale;
		try {
			connectionLocale = metaI.getLocale();
		} catch (OLAPException oe) {
			throw new ExecutionException(oe);
		}
		if (connectionLocale == null) {
			throw new ExecutionException("The server returned a null connection Locale.");
		}
		return connectionLocale;
	}
	@NotNull
	public static ConnectionInterface findConnection(ConnectionRecycler recycler, DataSelection dataSelection,
			LogicalServerInterface logicalServer, UserContextInterface userContext, RetrievalPolicy policy,
			Locale connectionLocale ) throws ExecutionException {
		ConnectionInterface connection = null;
		try {
			connection = recycler.getConnection(dataSelection,
					logicalServer, userContext, policy,
					connectionLocale);
		} catch (RemoteException e) {
			MessageFormatter message = IQDataServicesResourceBundle
					.getMessageFormatter("ConnectionUtil.createConnection.Remote.txt", logicalServer.toString(),
							userContext.toString());
			LoggerErrorWithObjects(_logger, message, e, dataSelection, logicalServer, policy, connectionLocale);
			throw new ExecutionException(message, e);
		} catch (ConnectionFactoryException e) {
			MessageFormatter message = IQDataServicesResourceBundle
					.getMessageFormatter("ConnectionUtil.createConnection.ConnectionFactory.txt", logicalServer
							.toString(), userContext.toString());
			LoggerErrorWithObjects(_logger, message, e, dataSelection, logicalServer, policy, connectionLocale);
			throw new ExecutionException(message, e);
		} catch (ServiceException e) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(
					"ConnectionUtil.createConnection.Service.txt", logicalServer.toString(), userContext.toString());
			LoggerErrorWithObjects(_logger, message, e, dataSelection, logicalServer, policy, connectionLocale);
			throw new ExecutionException(message, e);
		}
		if (connection == null) {
			MessageFormatter msF = IQDataServicesResourceBundle.getMessageFormatter(
					"ConnectionUtil.createConnection.Connection.txt", logicalServer, userContext);

			LoggerErrorWithObjects(_logger, msF, dataSelection, logicalServer, policy, connectionLocale);
			throw new ExecutionException(msF);
		}
		return connection;
	}

	/**
	 * Unwraps one level of UserSessionConnectionDecorator. Any other connection is returned
	 * unchanged, and so is null, because instanceof is false for null.
	 */
	public static ConnectionInterface findPfsConnection(ConnectionInterface connection ) {
		ConnectionInterface pfsConnection = connection;
		if (connection instanceof UserSessionConnectionDecorator) {
			UserSessionConnectionDecorator usDecorator = (UserSessionConnectionDecorator) connection;
			pfsConnection = usDecorator.getComponent();
		}
		return  pfsConnection ;
	}
	/**
	 * connection must be non-null when debug is on, because its toString is called. The hint shows
	 * a Class by its name and any other object as ClassName@hexHash, for example "by 'x':
	 * java.lang.String@1a2b".
	 */
	public static void LoggerDebugConnectionObtained(Logger logger, Object contextHint, ConnectionInterface connection  ) {
		if (logger.isDebugEnabled() ) {
			String hint = "";
			if (contextHint != null ) {
				hint = " by '" + contextHint +"': "  + (contextHint instanceof Class ? 
						((Class) contextHint).getName() 
						: contextHint.getClass().getName() + "@" + Integer.toHexString(contextHint.hashCode()));
			}
		logger.debug("Connection obtained" +hint + "\n    connection = " + connection.toString());
		if (connection instanceof UserSessionConnectionDecorator) {
			UserSessionConnectionDecorator usDecorator = (UserSessionConnectionDecorator) connection;
			 ConnectionInterface decoratedConn = usDecorator.getComponent();
			logger.debug("   Wrapping connection = " + decoratedConn);	
			}

		}
		
	}
	/**
	 * The connection object and locale are read before the try block, so a failure there leaves no
	 * data set to close. Which factory call is used depends on whether the connection object is an
	 * IMDXServer or an ISession; any other type raises ExecutionException after handing the query
	 * to applyDebugStatement.
	 */
	public static IQOLAPDataSet newOLAPDataSet(BusinessModel businessModel, String query, int contextType, MetadataInterface metaI, OLAPConnectionResource olapConnection ) throws OLAPException, ExecutionException 
	{
		Object connectionObject = findMetadataInterfaceConnection(metaI);
		Locale connectionLocale = getConnectionLocale(metaI);
		boolean isOk = false;
		IQOLAPDataSet olapDataSet = null;
		try {
			if (connectionObject instanceof IMDXServer) {
				IMDXServer mdxServer = (IMDXServer) connectionObject;
				olapDataSet =ConnectionResources.newOLAPDataSet(mdxServer, contextType); 
			} else if (connectionObject instanceof ISession) {
				ISession isession = (ISession) connectionObject;
				olapDataSet =ConnectionResources.newOLAPDataSet(isession, contextType, null); 
				// Only the ISession path links the data set to the given OLAP connection resource
				// and registers it there under that session and locale. A null resource skips this
				// step.
				if (olapConnection != null ) {
					olapDataSet.setRelatedConnection(olapConnection);
					olapConnection.addOlapDataSet(isession,olapDataSet,connectionLocale);	
				}	 	
			} else if (connectionObject == null ) {
				// this is unexpected
				MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.getOlapConnectionObject.Null.txt");
				MDXGenerationUtil.applyDebugStatement(query, OLAPConnectionInfoUtil.class);
				throw new ExecutionException(messageFormatter);
			} else {
				// unknown connection object
				MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter("ConnectionUtil.unknownConnectionObject.fmt.txt", connectionObject, connectionObject.getClass().getName() );
				MDXGenerationUtil.applyDebugStatement(query, OLAPConnectionInfoUtil.class);
				throw new ExecutionException(messageFormatter);

			}
			// Shared setup for both supported connection types: query statement, locale from the
			// server, and business model.
			olapDataSet.setQueryStatement(query, null);
			olapDataSet.setLocale(connectionLocale);
			olapDataSet.setBusinesModel(businessModel);
			// isOk turns true only after all setup succeeds. Any exception leaves it false, and
			// the finally block then closes whatever data set was created.
			isOk = true;
		} finally {
			if (isOk == false  ) {
				ConnectionResources.close(olapDataSet);
			}
		}
		return olapDataSet;
	}
}
