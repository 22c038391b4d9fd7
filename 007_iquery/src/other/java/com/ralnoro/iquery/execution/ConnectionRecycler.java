package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.OMRLogicalServer;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.omg.CORBA.SystemException;

/**
 * A map that keeps track of pooled connections between servers and users.
 * Also recycles temporary table names in user state.
 */
public class ConnectionRecycler implements Serializable {
	
	// Accessed as 2 HashMaps per connection
	// ServerToUserMapping points to (a) UserToDomainMapping, which has (a) ConnectionInterface
	protected ServerToUserMapping _connectionMap = new ServerToUserMapping(this); 

	/** Start the temporary table names at "A". Only needs to be unique on the session.
	 * Use _counter variable as a suffix, making a new name. */
	protected String _temporaryTableName = "A";
	/**
	 * Starts at 0 and is incremented before use, so the first name is "A1", then "A2". It is reset
	 * to 0 on deserialization, so names restart at "A1".
	 */
	protected int    _counter = 0;
	
	private boolean debug = false;
	
	/**
	 * Instances are obtained through getInstance.
	 */
	private ConnectionRecycler()
	{
		// Read once here. Later changes to the log level do not affect this instance.
		this.debug = Logger.isDebugEnabled(this);		
	}
	    
    /** Returns a connection to the given server.  Only
     *  one LogicalServer type of a given name per user is supported by this recycler.
     */
    public synchronized ConnectionInterface getConnection(DataSelection datasel, LogicalServer server, RetrievalPolicy rp) throws   
		RemoteException, ConnectionFactoryException, ServiceException {
    	// Stays null for non-OLAP servers. Only OLAP session creation needs a locale.
    	Locale locale = null;
    	if (datasel == null || this.isOLAPServer(server)) {
    		// An OLAP connection needs the data locale to create its ISession, and every server
    		// needs the user context of the DataSelection's session, so a DataSelection is required.
    		if (datasel == null) {
    			throw new IllegalArgumentException(
    					IQDataServicesResourceBundle.getStringResource("ConnectionRecycler.getConnection.NoDataSelection.txt"));
    		} else {
        		locale = datasel.getDataLocale();
        	}
    	}
        return this.getCommonConnection(server, datasel.getSession().getUserContext(), rp, locale);
    }

	private boolean isOLAPServer(LogicalServer server) throws RemoteException {
		// Servers are told apart only by this class identifier. equals is case-sensitive, so the
		// server's identifier must match this lower-cased form exactly.
		String classId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
		return server.getClassIdentifier().equals(classId);
	}
    
    /**
     * Closes each connection to each Server for every user for the given SessionContext.
     * @param sci SessionContext
     */
    public synchronized void closeConnections(SessionContextInterface sci) throws IllegalStateException, RemoteException {
		// go through our list and get all connections 
		for (UserToDomainMapping currentUserToDomainMap : (Collection<UserToDomainMapping>) _connectionMap.values()) {
			// match up the user context with that of the SessionContext
			UserContextInterface key = sci.getUserContext();
			// Only the entry for this session's user is closed. Other users' connections to the
			// same server stay pooled.
			if (currentUserToDomainMap.containsKey(key)) {
				// close underlying Connection
				if(currentUserToDomainMap.getConnection(key) instanceof UserSessionConnectionDecorator) {
				    ((UserSessionConnectionDecorator) currentUserToDomainMap.getConnection(key)).getComponent().close();
                } else {
                    currentUserToDomainMap.getConnection(key).close();
                }
				// remove Connection for this mapping
				currentUserToDomainMap.remove(key);
			}
		} 
	}

	/**
	 * Closes the pooled connections of the session's user that match the options.
	 * @param sci - SessionContext for this connection.
	 * @param options - bitwise or of OLAP_CONNECTION (0x2000) or RELATIONAL_CONNECTION (0x1000).
	 */
	public synchronized void closeResources(SessionContextInterface sci, int options)
		throws IllegalStateException, RemoteException
	{
		// Only bits inside 0xf000 are accepted. For example, 0x3000 closes both kinds and 0x0001
		// is rejected. A value of 0 passes but closes nothing.
		if ((options & ~0xf000) != 0) {
			throw new IllegalArgumentException(
				"Options can only be among the bits in " +
				"QueryConnector.CloseOptions.ALL_CONNECTION_OPTIONS. Received a value of " +
				options);
		}
		
		// Entries are removed from the inner per-user maps, not from the map being iterated.
		// Server entries stay even when their user map becomes empty.
		Iterator serverToUserIter = _connectionMap.entrySet().iterator();
		while (serverToUserIter.hasNext()) {
			Map.Entry pair = (Map.Entry)serverToUserIter.next();
			UserToDomainMapping currentUserToDomainMap = (UserToDomainMapping)pair.getValue();			
			UserContextInterface key = sci.getUserContext();
			if (currentUserToDomainMap.containsKey(key)) {
				ConnectionInterface ci = currentUserToDomainMap.getConnection(key);
				boolean mustRemove = false;
				// Pooled connections are wrapped in the decorator, so the wrapped component is the
				// one tested and closed.
				if(ci instanceof UserSessionConnectionDecorator) {
				    mustRemove = this.closeIfMatchesOptions(((UserSessionConnectionDecorator)currentUserToDomainMap.getConnection(key)).getComponent(), options);
				} else {
				    mustRemove = closeIfMatchesOptions(currentUserToDomainMap.getConnection(key), options);
				}
				// A connection is removed only when it was closed or failed to close. Connections
				// that do not match the options stay pooled.
				if (mustRemove) currentUserToDomainMap.remove(key);
			}
		}
	}
	
	private boolean closeIfMatchesOptions(ConnectionInterface ci, int options) {
		boolean mustRemove = false;
		boolean isOLAP = false;
		try {
			// If narrowing throws a CORBA SystemException, isOLAP stays false and the connection
			// is treated as relational.
			isOLAP = IMDXServerHelper.narrow(ci.getObject()) != null;
		} catch (SystemException sysex) {
			Logger.warn("Closing connection " + ci + ", continuing ", this, sysex);
		}

		boolean isRelational = !isOLAP;
		try {
			if ((options & 0x1000) != 0 && isRelational) {
				if (this.debug) Logger.debug("Closing relational connection " + ci, this.getClass());
				ci.close();
				mustRemove = true;
			} else if ((options & 0x2000) != 0 && isOLAP) {
				if (this.debug) Logger.debug("Closing OLAP connection " + ci, this.getClass());
				ci.close();
				mustRemove = true;
			}
		} catch (SystemException sysex) {
			Logger.warn("Problem closing connection " + ci + ", removing and continuing ", this, sysex);
			// A connection whose close failed is still removed, so it is not handed out again.
			mustRemove = true;
		}
		
		return mustRemove;
	}

	/** NOTE: returned connection ENCAPSULATES the PFS connection! 
	 * 
	 */
    private ConnectionInterface fetchNonCloseablePFSConnection(LogicalServer server, UserContextInterface uci, Locale locale) 
	throws IllegalStateException, ServiceException, RemoteException, ConnectionFactoryException {
		// The pooled lookup is keyed first by server, then by user context.
		ConnectionInterface ci = _connectionMap.getConnection(server, uci);
		if (null == ci) {
			ci = this.fetchPFSConnection(server, uci, locale);		
			// Only pooled connections are wrapped. Acquire-release connections from
			// getCommonConnection are returned unwrapped.
			ci = new UserSessionConnectionDecorator(ci);
			_connectionMap.addConnection(ci, server, uci);
		}
		return ci;		
	}

	private ConnectionInterface fetchPFSConnection(LogicalServer server, UserContextInterface uci, Locale locale) throws ServiceException, RemoteException,
            ConnectionFactoryException {
		// The Factory is configured from the information service only if nothing has configured it
		// yet.
		if(!Factory.isConfigured())
		{
			Factory.configure(OMIRepository.getInformationService().getFactoryConfig());
		}
		OMRLogicalServer omrServer = (OMRLogicalServer) (Object) (new Factory()).process(server);	
		OMIRepositoryInterface omiri = this.getOMIRepository(server, uci);
		omrServer.setRepository(omiri);
	    String usernameKey = "com.ralnoro.services.connection.platform.privilegedUserNameKey";
		// When the session carries this attribute, the connection factory is configured with that
		// privileged user name.
		String privilegedUserName = (String)uci.getSessionContext().getAttribute(usernameKey); 
		PlatformConnectionFactoryConfiguration pfsConfig;
		if(privilegedUserName == null){
			pfsConfig = new PlatformConnectionFactoryConfiguration(omrServer);
		}else{
			pfsConfig = new PlatformConnectionFactoryConfiguration(omrServer, privilegedUserName);
		}
		PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager.getPlatformConnectionFactory(pfsConfig);
		ConnectionInterface ci = factory.getConnection(uci);
		
		//if we are creating an olap connection, we need to create a session on it as well
		if (this.isOLAPServer(server)) {
			IMDXServer olapServer = IMDXServerHelper.narrow(ci.getObject());
			
			// getWorkspaceConnection passes a null locale, so reaching an OLAP server through it
			// ends here.
			if (locale == null) {
				ci.close();
				throw new IllegalArgumentException(IQDataServicesResourceBundle
						.getStringResource("ConnectionRecycler.fetchPFSConnection.NoLocale.txt"));
			}
			ISession session;
			try {
				// The session locale is passed in Locale.toString form, for example "en_US".
				session = olapServer.CreateSession(locale.toString());
			} catch (GenericError ge) {
				ci.close();
				// The GenericError is kept as the cause of the RemoteException.
				RemoteException re = 
						new RemoteException(IQDataServicesResourceBundle.getStringResource("ConnectionRecycler.fetchPFSConnection.CreateSessionFailed.txt"), ge);
				throw re;
			}
			
			// The wrapper closes the ISession together with the connection.
			ci = new OLAPConnectionResource(ci, session);
		}
		
		this.logConnectionAcquired(ci);						
		return ci;
	}

	private void logConnectionAcquired(ConnectionInterface ci) {
		if (this.debug && null != ci) {
			Logger.debug("A Connection to the server was acquired. " + ci.getClass().getName(), this);
		}		
	}

	private OMIRepositoryInterface getOMIRepository(LogicalServer server, UserContextInterface uci)
		throws ServiceException, RemoteException {
		OMIRepositoryInterface omiri = null;
		List omiris = uci.getRepositories();
		// A repository matches if its default ID equals this ignoring case, or if it is a parent
		// of it. The first match wins, and null is returned when none matches.
		String targetRep = "A0000001." + server.getRepositoryID();
		Iterator i = omiris.iterator();
		while (i.hasNext() && null == omiri) {
			Object rep = i.next();
			if (rep instanceof OMIRepositoryInterface) {
				OMIRepositoryInterface candidate = (OMIRepositoryInterface) rep;
				if (candidate.getDefaultRepositoryId().equalsIgnoreCase(targetRep)
					|| candidate.isParent(targetRep)) {
					omiri = candidate;
				}				
			}
		}		
		return omiri;
	}

	/**
     * Returns the current ConnectionRecycler. If not found, this method
     * creates a new ConnectionRecycler and stores it as an attribute of the
     * session context.
     * @param sci SessionContext
     * @return ConnectionRecycler
     */
    public static synchronized ConnectionRecycler getInstance(SessionContextInterface sci)
    		throws RemoteException {	
    	    	
		// The attribute is keyed by the class name, which gives one recycler per session context.
		// The static synchronized modifier keeps concurrent callers from creating two recyclers.
		Object object = sci.getAttribute("com.ralnoro.iquery.execution.ConnectionRecycler");
		ConnectionRecycler ConRec;
		if(object == null)
		{
			ConRec = new ConnectionRecycler();
			sci.setAttribute("com.ralnoro.iquery.execution.ConnectionRecycler", ConRec);
		}				
		else
			ConRec =(ConnectionRecycler) object;		
		
		return ConRec;	    
    }

    public synchronized String getNewTemporaryTableName() {
    	// Names are unique only within this recycler. Like the connection methods, this method
    	// is synchronized.
    	_counter++;
    	String newName = _temporaryTableName + _counter;
    	return newName;
    }

    private void writeObject(ObjectOutputStream os)
        throws IOException {
        // only a marker byte is written; the state is not serialized
        os.writeByte(42);
    }

    private void readObject(ObjectInputStream os)
        throws IOException, ClassNotFoundException {

        // Only the marker byte is read back. Connections are not restored and the map starts
        // empty.
        os.readByte();

        //the connection map is recreated
        _connectionMap = new ServerToUserMapping(this);
        _temporaryTableName = "A";
        _counter = 0;
    }

	public ConnectionInterface getWorkspaceConnection(LogicalServer server, UserContextInterface uci, RetrievalPolicy rp)  
	throws ServiceException, RemoteException, GenericError, ConnectionFactoryException 
	{
		return this.getCommonConnection(server, uci, rp, null);
	}
	
	private ConnectionInterface getCommonConnection(LogicalServer server, UserContextInterface uci, RetrievalPolicy rp, Locale locale)    
		throws ServiceException, RemoteException, ConnectionFactoryException {
		
		if (null == rp) {
			throw new IllegalArgumentException(IQDataServicesResourceBundle
					.getStringResource("ConnectionRecycler.getConnection.NoRetrievalPolicy.txt"));
		}
		// A lifetime of 0 opens a new connection per call. A lifetime of 1 reuses the pooled
		// connection. Any other value is rejected.
		int how = rp.getConnectionConfiguration().getConnectionLifetime();
		
		ConnectionInterface ci;
		// 0: acquire and release, 1: reuse the pooled connection
		if (how == 0) {
			ci = this.fetchPFSConnection(server, uci, locale);
		} else if  (how == 1) {
			ci = this.fetchNonCloseablePFSConnection(server, uci, locale);
		} else {
			throw new IllegalArgumentException(IQDataServicesResourceBundle
					.getStringResource("ConnectionRecycler.getConnection.IllegalArgument.txt"));
		}
		return ci;
    }
	
	private static class UserToDomainMapping extends HashMap{
		private final ConnectionRecycler recycler;
		private UserToDomainMapping(ConnectionRecycler recycler) {
			this.recycler = recycler;
		}
        public ConnectionInterface getConnection(UserContextInterface uci) {
			ConnectionInterface conn = null;
			// Returns null when the user has no connection for this server.
			if (this.containsKey(uci)){
				conn = (ConnectionInterface) this.get(uci);
			}
			return conn;
		}
		public void addConnection (ConnectionInterface ci, UserContextInterface uci) {
			this.put(uci, ci);
		}
	}
	private static class ServerToUserMapping extends HashMap {
		private final ConnectionRecycler recycler;
		private ServerToUserMapping(ConnectionRecycler recycler) {
			this.recycler = recycler;
		}
		public ConnectionInterface getConnection (LogicalServer server, UserContextInterface uci) {
        	ConnectionInterface conn = null;
			if(this.containsKey(server)) {
				UserToDomainMapping map = (UserToDomainMapping)this.get(server);
				conn = map.getConnection(uci);				
			}
			return conn;
		}
        public void addConnection (ConnectionInterface ci, LogicalServer server, UserContextInterface uci) {
			UserToDomainMapping map = (UserToDomainMapping)this.get(server);
			if (map == null) {
				map = new UserToDomainMapping(this.recycler);
			}
			map.addConnection(ci, uci);
			this.put(server, map);
		}
	}
}
