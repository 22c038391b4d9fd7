package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.LocalDiscoveryServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The AbstractEventBrokerImpl class is the parent class of IQMetadata based
 * SecurityService implementations that use the Event Broker Service.
 */
public abstract class AbstractEventBrokerImpl extends AbstractSecurityImpl {
    private static final Logger _logger = LogManager.getLogger(AbstractEventBrokerImpl.class);

    public final static int TABLEINFO_ACTION_GET_IS_AUTHORIZED = 1;
    public final static int TABLEINFO_ACTION_GET_FILTER = 2;
    public final static int TABLEINFO_ACTION_GET_COLUMNS = 4;
    public final static int TABLEINFO_ACTION_UNLOCK_SESSION = 8;
    /**
     * The four action flags are distinct powers of two, so adding them equals OR-ing them: 1 + 2 +
     * 4 = 7. GET_ALL never includes UNLOCK_SESSION (8), which has to be added separately.
     */
    public final static int TABLEINFO_ACTION_GET_ALL = TABLEINFO_ACTION_GET_IS_AUTHORIZED + TABLEINFO_ACTION_GET_FILTER
            + TABLEINFO_ACTION_GET_COLUMNS;

    EventBrokerCredentials _credentials = null;
    private SolutionsRemoteContext _remoteSessionAndUserContext = null;
    private String _remoteSessionAndUserContextCacheKey = null;

    /**
     * Decides whether getTableInfo authenticates with a remote session key or with the user's
     * credentials.
     */
    protected abstract boolean useEntityKeyForEvent() throws MetadataException;
    protected abstract TableInfoServiceResponse getTableInfo(EventBrokerCredentials credentials, TableInfoServiceRequest infoRequest, DiscoveryServiceInterface discoservInt, DataSourceTable dsTable) throws MetadataException;

    private SessionContextDependentCache.SessionContextEndListener _cachedSessionListener = null;
    /**
     * Holds the remote contexts for each session together with their session-end listeners.
     */
    private final static SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache.getNewInstance();
    /**
     * Each map is keyed first by the session entity key, then by the fully qualified table name.
     * They are shared by all instances.
     */
    private static Map<String, Map<String, Object>> _contextsToAuthorizedColumns = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
    private static Map<String, Map<String, Object>> _contextsToTableFilters      = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
    private static Map<String, Map<String, Object>> _contextsToTableAuthorizations = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());



    /**
     * Creates an instance of the AbstractEventBrokerImpl using the specified
     * session context.
     * <p>
     *
     * @param session The session context to use when executing methods in this
     *                class.
     */
    public AbstractEventBrokerImpl(SessionContextInterface session) throws MetadataException {
        super(session);
    }

    /**
     * Closes and removes the cached remote session and user context, removes the
     * session end listener and clears the cached table security information.
     * <p>
     */
    @Override
    protected synchronized void cleanup(SessionContextInterface session) throws MetadataException {
        // The shared cache entry is removed before close() so that nothing else picks up a closed
        // context. Nulling the field makes the next getRemoteEntityKey build a new one.
        if (null != _remoteSessionAndUserContext) {
            _logger.debug("cleanup RemoteUserContext and RemoteSessionContext");
            if (session != null) {
                _cachedSessionObjects.removeCachedValue(session, _remoteSessionAndUserContextCacheKey);
            }
            _remoteSessionAndUserContext.close();
            _remoteSessionAndUserContext = null;
        }
        if (null != _cachedSessionListener) {
        	_logger.debug("Removed the CachedSessionEndListener.");
            if (session != null) {
	            _cachedSessionObjects.removeSessionContextEndListener(session, _cachedSessionListener, false);
            }
        }
        // These maps are static, so this clears cached results for all sessions and instances, not
        // just this session.
        _contextsToAuthorizedColumns.clear();
        _contextsToTableFilters.clear();
        _contextsToTableAuthorizations.clear();
        
        // Runs last, after this class has released its own resources.
        super.cleanup(session);
    }



    /**
     * Returns whether the DataItem that is using this SecurityProxy object is
     * accessible by the user associated with the session context.
     * <p>
     * @param qualifiedColumn The qualified column associated with this security proxy.
     *
     * @return true if the DataItem that is using this SecurityProxy object is
     *         accessible by the user associated with the session context.
     *
     * @exception MetadataException If this DataItem is using this
     *                              SecurityProxy object is null, invalid or the configuration of the
     *                              SecurityProxy does not allow the security interface to be
     *                              dynamically retrieved.
     */
    @Override
    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
        // if the physical table (DataSourceTable) is unresolved return true.

        if ( qualifiedColumn == null || qualifiedColumn.isUnresolved() ) {
            // Unresolved columns and tables skip all security checks and count as accessible.
            return true;
        }

        DataSourceTable dataSourceTable = qualifiedColumn.getDataSource();

        if ( dataSourceTable == null || dataSourceTable.isUnresolved() ) {
            return true;
        }
        
        // The session is only required once a real, resolved table is involved.
        SessionContextInterface session = getSessionContext();
        if (session == null) { 
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorSessionContextInvalid.txt");
            if ( _logger.isEnabled(Level.ERROR ))
                _logger.error(msg.toString());
            throw new MetadataException(msg);
        }

        String dbmsName = qualifiedColumn.getDbmsName();
        String sasName  = qualifiedColumn.getSasName();
        String label    = qualifiedColumn.getLabel();

        if ( _logger.isDebugEnabled() )
            _logger.debug("called isDataAccessible for " + qualifiedColumn.getIdentityString() +
                                " dbmsName=[" + dbmsName + "]" +
                                " sasName=[" + sasName + "]" +
                                " label=[" + label + "]");


        // If admin has not configured this datasource (physical table) for "secure-access", return true, right away. 
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable); 
        // With table security off, no service call is made and every column is visible.
        if ( isHonorTableSecurityEnabled == false ) {
            return true;
        }
        
        // Event service checks against name of column so if all 3 are populated, pick the
        // dbmsName first, then the sasName and then the label.

        String columnName = null;

        // A name that is null or only whitespace is skipped, in the order dbmsName, sasName,
        // label. The chosen name itself is not trimmed, and contains() later matches it exactly
        // and case-sensitively.
        if ( dbmsName == null || dbmsName.trim().length() == 0 ) {
            if ( sasName == null || sasName.trim().length() == 0 ) {
                if ( label == null || label.trim().length() == 0 ) {
                    // A column with no usable name at all is denied.
                    return false;
                }
                else {
                    columnName = label;
                    if ( _logger.isDebugEnabled() )
                        _logger.debug("using label=[" + label + "]");
                }
            }
            else {
                columnName = sasName;
                if ( _logger.isDebugEnabled() )
                    _logger.debug("using sasName=[" + sasName + "]");
            }
        }
        else {
            columnName = dbmsName;
            if ( _logger.isDebugEnabled() )
                _logger.debug("using dbmsName=[" + dbmsName + "]");
        }


        // The table-level check runs first, so the column list is never fetched for a table the
        // user cannot access.
        boolean oisDataAccessible = isDataAccessible(dataSourceTable);
        if (oisDataAccessible == false ) {
            return false;
        }

        // check if cached and if not, get the Authorized columns.
        List<String> authorizedColumns = (List<String>)getCachedObject(session, dataSourceTable, _contextsToAuthorizedColumns);
        TableInfoServiceResponse infoResponse;
        // An empty column list is cached as well, so a table with no authorized columns returns
        // false without another service call until the caches are cleared.
        if (null == authorizedColumns) {
        	infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_COLUMNS, session);
            authorizedColumns = new ArrayList<String>();
            List<TableColumnInfo> columns = infoResponse.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                TableColumnInfo column = columns.get(i);
                String authorizedColumn = column.getName();
                authorizedColumns.add(authorizedColumn);
            }
            // Cache it.
            putCachedObject(session, dataSourceTable, _contextsToAuthorizedColumns, authorizedColumns );
        }
    	
        // Empty list just means nothing is authorized.
        if ( authorizedColumns == null || authorizedColumns.size() == 0 ) {
            return false;
        }
        
        // examine the list of authorized columns to see if the column should be visible
        return authorizedColumns.contains(columnName);
    }

    /**
     * Returns whether the DataSourceTable that is using this SecurityService object is
     * accessible by the user associated with the session context.
     * <p>
     * @param dataSourceTable The DataSourceTable that is using this SecurityObject.
     *
     * @return true - The table is accessible by the user associated with the session context,
     *         false - the table is NOT accessible .
     *
     */
    @Override
    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException {
        if ( dataSourceTable == null ) {
            return true;
        }
        
        if ( dataSourceTable.isUnresolved() ) {
            return true;
        }

        // If admin has not configured this datasource (physical table) for "secure-access", return true, right away.
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable); 
        // Returns before the session check, so a null session only fails for secured tables.
        if ( isHonorTableSecurityEnabled != true ) {
            return true;
        }
        
        SessionContextInterface session = getSessionContext();
        boolean authorized = true;

        if (session == null) { 
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorSessionContextInvalid.txt");
            if ( _logger.isEnabled(Level.ERROR ))
                _logger.error(msg.toString());
            throw new MetadataException(msg);
        }

        Boolean isAuthorized = (Boolean) getCachedObject(session, dataSourceTable, _contextsToTableAuthorizations);
        TableInfoServiceResponse infoResponse;

        //if never previously checked, check it and cache it.
        if (null == isAuthorized) {
        	infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_IS_AUTHORIZED, session);
            authorized = infoResponse.isAuthorized();

            // Cache it.
            isAuthorized = authorized;
            putCachedObject(session, dataSourceTable, _contextsToTableAuthorizations, isAuthorized);
        }

        // The value is non-null here, so unboxing cannot fail.
        return isAuthorized;
    }

    /**
     * Returns the data filter that applies to the DataSourceTable for the user
     * associated with the session context.
     * <p>
     * @param dataSourceTable The DataSourceTable that is using this SecurityObject.
     *
     * @return the filter text, or an empty string when no filter applies.
     *
     */
    @Override
    protected String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException {
        if ( dataSourceTable == null ) {
            return "";
        }
        
        if ( dataSourceTable.isUnresolved() ) {
            return "";
        }

        // If admin has not configured this datasource (physical table) for "secure-access", return nothing, right away.
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable); 
        // "" means no filter applies, the same as an empty result from the service.
        if ( isHonorTableSecurityEnabled != true ) {
            return "";
        }
        
        SessionContextInterface session = getSessionContext();

        if (session == null) { 
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorSessionContextInvalid.txt");
            if ( _logger.isEnabled(Level.ERROR ))
                _logger.error(msg.toString());
            throw new MetadataException(msg);
        }

        String filterText = (String) getCachedObject(session, dataSourceTable, _contextsToTableFilters);

        TableInfoServiceResponse infoResponse;

        // might not have cached it yet, cache if the case this method is called twice.
        // Applying filter text might belong elsewhere, but service caller may not expect empty-string.
        if (null == filterText) {
        	infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_FILTER, session);
            filterText = infoResponse.getFilter();
            // A null filter is stored as "" so that the cache can tell "no filter" apart from "not
            // fetched yet".
            if (null == filterText) {
                filterText = "";
            }
            // Cache it.
            putCachedObject(session, dataSourceTable, _contextsToTableFilters, filterText);
        }

        return filterText;
    }

    /**
     * @return the Object cached in contextTableObjectstMap for the session's entity key and the table name
     * 
     * Note: This method relies on the entity-key of the session-context to identify the context.
     */
	private Object getCachedObject(SessionContextInterface session, DataSourceTable dataSourceTable,
			Map<String, Map<String, Object>> contextTableObjectstMap) {
		String contextKey = null;
		try {
			// A RemoteException counts as a cache miss, so the caller asks the service again. A
			// table without a qualified name is never cached.
			contextKey = session.getEntityKey();
		} catch (RemoteException e) {
			return null;
		}
		String tableName;
		try {
			tableName = getFullyQualifiedTableName(dataSourceTable);
		} catch (MetadataException e) {
			tableName = null;
		}
		String tableKey = tableName;
		if (null == tableKey) {
			return null;
		}
		Object object = null;

		// The outer map is a synchronizedMap, but the inner maps are plain HashMaps. Every read
		// and write of an inner map must hold this same lock on the outer map.
		synchronized (contextTableObjectstMap) {
			Map<String, Object> tableObjects = contextTableObjectstMap.get(contextKey);
			if ( tableObjects != null ) {
				object = tableObjects.get(tableKey);
			}
		}
		return object;
	}

	/**
	 * Cache an Object and associated table name with the session/user context
	 */
	private void putCachedObject(SessionContextInterface session, DataSourceTable dataSourceTable,
			Map<String, Map<String, Object>> contextTableObjectstMap, Object object) {
		String contextKey = null;
		try {
			contextKey = session.getEntityKey();
		} catch (RemoteException e) {
			return;
		}
		String tableName;
		try {
			tableName = getFullyQualifiedTableName(dataSourceTable);
		} catch (MetadataException e) {
			tableName = null;
		}
		String tableKey = tableName;
		if (null == tableKey) {
			return;
		}
		// The lookup and the creation of the inner map happen under one lock, so two threads
		// cannot each install their own inner map and lose entries.
		synchronized (contextTableObjectstMap) {
			Map<String, Object> tableObjects = contextTableObjectstMap.get(contextKey);
			if (null == tableObjects) {
				// create and store it
				tableObjects = new HashMap<>();
				contextTableObjectstMap.put(contextKey, tableObjects);
			}
			tableObjects.put(tableKey, object);
		}
	}


    /**
     * Calls security service and retrieves the response
     *
     * @param action The table action constants - takes one or more of
     * <code>TABLEINFO_ACTION_GET_IS_AUTHORIZED</code>,
     * <code>TABLEINFO_ACTION_GET_FILTER</code>, or
     * <code>TABLEINFO_ACTION_GET_COLUMNS</code> or
     * <code>TABLEINFO_ACTION_UNLOCK_SESSION</code> request action(s).
     *
     * @return The table information response of the given an list of action requests.
     *
     * @exception MetadataException If an error occurred getting any of the
     *                              information
     */
    public TableInfoServiceResponse getTableInfo(DataSourceTable dsTable, int action, SessionContextInterface session) throws MetadataException {
        // Entity-key mode sends a remote session key and lock ID. Otherwise the userid, password
        // and domain are sent directly.
        boolean useEntityKey =  useEntityKeyForEvent();
        LocalDiscoveryServiceInterface ldsi = DiscoveryService.defaultInstance();

        String tableQualifiedName = getFullyQualifiedTableName(dsTable);
        String tableRepositoryName = "";

        // Only OMAWrapper tables supply a repository name; for any other table it stays "". Any
        // failure here, including Errors, becomes a MetadataException.
        try {
            Table table = dsTable.getTable();
            if ( table instanceof OMAWrapper ) {
                OMAWrapper omaTableResource = (OMAWrapper) table;
                CMetadata omaTableObj = omaTableResource.getOMAObject();
                tableRepositoryName = getRepositoryName(omaTableObj);
            }
        }
        catch ( Throwable error ) {
            MessageFormatter repositoryMsg = IQMetadataResourceBundle.getMessageFormatter("AbstractSecurityImpl.ErrorGettingRepositoryName.fmt.txt",
                                                                                          dsTable.getLabel(),
                                                                                          dsTable.getIntraModelID());
            if ( _logger.isEnabled(Level.ERROR ))
                _logger.error(repositoryMsg.toString(), error);
            throw new MetadataException(repositoryMsg, error);
        }

        EventBrokerCredentials credentials  = getEventBrokerCredentials(session);

        // Map the table action bits to the request action codes.
        List<Integer> actions = new ArrayList<Integer>();

        // The request codes are added in a fixed order: unlock first, then authorization, filter
        // and columns. An action value of 0 produces an empty action list.
        if ( (action & TABLEINFO_ACTION_UNLOCK_SESSION) > 0 )
            actions.add(Integer.valueOf(99));

        if ( (action & TABLEINFO_ACTION_GET_IS_AUTHORIZED) > 0 ) {
            actions.add(Integer.valueOf(0));
        }
        if ( (action & TABLEINFO_ACTION_GET_FILTER) > 0 ) {
            actions.add(Integer.valueOf(1));
        }
        if ( (action & TABLEINFO_ACTION_GET_COLUMNS) > 0 ) {
            actions.add(Integer.valueOf(2));
        }

        TableInfoServiceRequest request = new TableInfoServiceRequest();
        request.setRepository(tableRepositoryName);
        request.setTableName(tableQualifiedName);
        request.setActions(actions);

        TableInfoServiceResponse infoResponse = null;

        try {
            if ( useEntityKey ) {
                String remoteSessionEntityKey = null;
                String remoteSessionLockID = null;

                try {
                    // gets SolutionsRemoteContext from cache if available, otherwise creates the cache
                    String remoteEntityKey = getRemoteEntityKey(credentials, session, (DiscoveryServiceInterface)ldsi);

                    if ( _logger.isDebugEnabled() )
                        _logger.debug("remote entityKey: " + remoteEntityKey );

                    remoteSessionEntityKey = remoteEntityKey;
                    // The lock ID ties the remote session to one userid@domain pair.
                    remoteSessionLockID = "SolutionsSecurityImpl - " + credentials.getUserid() + "@" + credentials.getDomain();
                }
                catch ( Throwable error ) {
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorGettingRemoteEntityKey.fmt.txt",
                                                                                credentials.getUserid(), credentials.getDomain());
                    if ( _logger.isEnabled(Level.ERROR ))
                        _logger.error(msg.toString(), error);
                    throw new MetadataException(msg, error);
                }

                if ( _logger.isDebugEnabled() )
                    _logger.debug("entity=" + remoteSessionEntityKey + ", lockid=" + remoteSessionLockID );

                // DO NOT SET UserID/Password/Domain on request
                request.setSessionContext(remoteSessionEntityKey);
                request.setSessionLockID(remoteSessionLockID);
            }
            else {
                request.setUserid(credentials.getUserid());
                request.setPassword(credentials.getPassword());
                request.setDomain(credentials.getDomain());
            }

            if ( _logger.isDebugEnabled() ) {
                _logger.debug("request=" + request.toString());
            }

            infoResponse = getTableInfo(credentials, request, (DiscoveryServiceInterface)ldsi, dsTable);
        }
        finally {
            _logger.debug("getTableInfo() finally block - Removing remote session from cache, destroy user and session context and cleanup session entity key.");
            // This runs after every request, successful or not. It closes the remote context and
            // clears the three static caches for every session context, because the maps are
            // shared by all instances. A value the caller caches after this returns stays only
            // until the next service call.
            cleanup(session);
        }

        if ( _logger.isDebugEnabled() ) {
            _logger.debug("response=" + infoResponse);
        }

        return infoResponse;
    }

    /**
     * Create and cache the Credentials object for use with Event Broker Service calls.
     * @return a EventBrokerCredentials to use for authenticating to Event Broker Service.
     */
    private EventBrokerCredentials getEventBrokerCredentials(SessionContextInterface session) throws MetadataException {
        // Credentials are built once per instance from the first session passed in. Later sessions
        // reuse them.
        if ( _credentials == null ) {
            _credentials    = new EventBrokerCredentials(session);
        }
        return _credentials;
    }
    
    /**
     * Get remote entity key from the cached remote session.
     * When not available, create the new remote session,
     * cache the remote session and add a listener to the
     * session to remove the cached remote session no longer needed.
     */
    private synchronized String getRemoteEntityKey(EventBrokerCredentials credentials,
                                                   SessionContextInterface session,
                                                   DiscoveryServiceInterface ldsi) throws ServiceException, RemoteException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("1.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
        }
        
        // The context is looked up first in this instance's field, then in the shared session
        // cache, and created only when both miss. For domain D and user U the key is
        // "<SolutionsRemoteContext class name>-D/U".
        if ( _remoteSessionAndUserContext == null ) {
            // Attempt to get it from the cache.
        	String remoteSessionAndUserContextCacheKey = SolutionsRemoteContext.class.getName() + "-" + credentials.getDomain() + "/" + credentials.getUserid();
        	// The cache key is recorded whether the context is cached or created, and cleanup uses
        	// it to remove that entry.
        	_remoteSessionAndUserContextCacheKey = remoteSessionAndUserContextCacheKey;
            _remoteSessionAndUserContext = getCachedSessionAndUserContext(session, remoteSessionAndUserContextCacheKey);

            if (_logger.isDebugEnabled()) {
                _logger.debug("2.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
            }
            if ( _remoteSessionAndUserContext == null ) {
                _remoteSessionAndUserContext = new SolutionsRemoteContext(ldsi, credentials.getUserContext());
                
                if (_logger.isDebugEnabled()) {
                    _logger.debug("3.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
                }

                if ( _logger.isDebugEnabled() ) {
                    _logger.debug("using session key=" + session);
                    _logger.debug("    and cache key=" + _remoteSessionAndUserContextCacheKey);
                    _logger.debug("caching remote session=" + _remoteSessionAndUserContext);
                }

                try {
                    // Clean up when the session ends.
                    _cachedSessionListener = new SessionContextDependentCache.SessionContextEndListener() {
						@Override
						public void sessionEnd(SessionContextInterface session) {
							_logger.debug("In SessionContextEndListener sessionEnd ");
							try {
	                            AbstractEventBrokerImpl.this.cleanup(session);
                            } catch (Throwable e) {
	                            _logger.error(e.getMessage(), e);
                            }
						}
                    };
                    // If caching fails, the new context is still kept in the field and used for
                    // this call.
                    _cachedSessionObjects.put(session, _remoteSessionAndUserContextCacheKey, _remoteSessionAndUserContext, _cachedSessionListener);
                }
                catch (SessionContextDependentCacheException e) {
                    // We do not have a session so no caching possible.
                	_logger.debug("could not cache Remote Session and User Context", e);
                }
            }
        }

        String remoteEntityKey = _remoteSessionAndUserContext.getRemoteEntityKey();

        return remoteEntityKey;
    }

    protected synchronized void removeCachedValueAndObjects(SessionContextInterface session, String cacheKey) {
        _cachedSessionObjects.removeCachedValue(session, cacheKey);
        
        if (_logger.isDebugEnabled()) {
            // Re-reads the entry only to log whether the removal took effect; null is expected.
            Object verify = _cachedSessionObjects.get(session, cacheKey);
            _logger.debug("Remove CachedSecurityBroker - " + verify);
        }
    }

    /**
     * Returns null when nothing is cached for this session and key.
     */
    private synchronized SolutionsRemoteContext getCachedSessionAndUserContext(SessionContextInterface session,
                                                                               String  cacheKey) {
        if ( _logger.isDebugEnabled() ) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
        }

        SolutionsRemoteContext remoteSessionAndUserContext = (SolutionsRemoteContext)_cachedSessionObjects.get(session, cacheKey);

        if ( _logger.isDebugEnabled() ) {
            _logger.debug("cached remote session=" + remoteSessionAndUserContext);
        }

        return remoteSessionAndUserContext;
    }

    /**
     * Only the TableInfoServiceResponse element is kept from the raw reply. A reply without a
     * complete element raises a MetadataException that carries the reply text.
     */
    TableInfoServiceResponse newTableInfoServiceResponse(String eventReplyText) throws MetadataException {
        if ( _logger.isDebugEnabled() )
            _logger.debug("EventReply=[" + eventReplyText + "]");

        String bodyText = null;
        // A null reply text throws NullPointerException here rather than the MetadataException
        // below.
        int start = eventReplyText.indexOf("<TableInfoServiceResponse ");

        if ( start != -1 ) {
            int end = eventReplyText.indexOf("</TableInfoServiceResponse>", start);
            if ( end != -1 )
                bodyText = eventReplyText.substring(start, end+27);
        }

        if ( bodyText == null ) {
            MessageFormatter msg = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                                             new Object[] { IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorCannotParseResponse.txt"),
                                                                            eventReplyText} );

            if ( _logger.isEnabled(Level.ERROR))
                _logger.error(msg.toString() + '\n' + eventReplyText);
            throw new MetadataException(msg);
        }

        TableInfoServiceResponse infoResponse = new TableInfoServiceResponse(bodyText);
        return infoResponse;
    }

}
