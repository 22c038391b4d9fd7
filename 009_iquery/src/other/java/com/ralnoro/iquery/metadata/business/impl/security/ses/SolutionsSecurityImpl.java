package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.AbstractSecurityImpl;
import com.ralnoro.iquery.metadata.business.impl.security.SolutionsRemoteContext;
import com.ralnoro.iquery.metadata.business.impl.security.TableInfoServiceRequest;
import com.ralnoro.iquery.metadata.business.impl.security.TableInfoServiceResponse;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.ServiceLoader;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.LocalDiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.events.EventFactory;
import com.ralnoro.services.events.EventInterface;
import com.ralnoro.services.events.broker.EventBrokerServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.SasPasswordEncodingException;

import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class wraps the table to be secured, sends a message to the SAS 
 * Stored Process Server with the table's SAS Package ID/SAS Library/SAS 
 * Table to the SAS Stored Process Server, which contacts metadata server 
 * and queries the item being secured and sends back a list of columns the current
 * user can see. It in turn returns the filters which the current user can only
 * see a subset
 */
public final class SolutionsSecurityImpl
    extends AbstractSecurityImpl
    implements DataSecurityInterface {

    /** resource bundle key */
    public static final String RB_KEY = "SolutionsSecurityImpl.";

    /** check whether the user is authorized to see the table */
    public static final int TABLEINFO_ACTION_GET_IS_AUTHORIZED = 1;

    /** get a filter action */
    public static final int TABLEINFO_ACTION_GET_FILTER = 2;

    /** get all the columns the user is allowed to see */
    public static final int TABLEINFO_ACTION_GET_COLUMNS = 4;

    /** unlock the session used to get the info */
    public static final int TABLEINFO_ACTION_UNLOCK_SESSION = 8;

    /** do all possible actions, except unlocking the session */
    public static final int TABLEINFO_ACTION_GET_ALL =
        TABLEINFO_ACTION_GET_IS_AUTHORIZED |
        TABLEINFO_ACTION_GET_FILTER        |
        TABLEINFO_ACTION_GET_COLUMNS;

    /** defaulted so Solutions will always lookup the entity key */
    private boolean _useSessionContextEntityKey = true;

    /** event broker used to send requests to the solutions server */
    private EventBrokerServiceInterface _eventBroker;

    /** entity key returned from solutions that will be used to query the table
      * info, never leaks out of this class */
    private String _sessionEntityKey;

    /** session lock, lock token, just an informative string about why the
      * session is locked */
    private String _sessionLockID;

    /** the userid credential */
    private String _userid;

    /** the password credential */
    private String _password;

    /** the domain credential */
    private String _domain;

    /** metadata server host */
    private String _host;

    /** metadata server port */
    private String _port;

    /** metadata repository to connect with */
    private String _foundationRepository;

    /* remote context that supplies the session entity key */
    private SolutionsRemoteContext _remoteSessionAndUserContext = null;

    /**
     * Shared by every instance and keyed first by the session context's entity key, then by the
     * table's DBMS name. Only this class touches it, and it only adds or replaces entries.
     */
    private static Map _contextsToAuthorizedColumns =
        Collections.synchronizedMap(new HashMap());

    private static Map _contextsToTableFilters =
        Collections.synchronizedMap(new HashMap());

    private static Map _contextsToTableAuthorizations =
        Collections.synchronizedMap(new HashMap());

    /** lazily loaded class of the event broker service interface */
    static Class eventBrokerServiceInterfaceClass;

    /** lazily loaded class of the solutions remote context */
    static Class solutionsRemoteContextClass;

    /*
     * Makes a security provider for solutions
     * @param sci the session context to secure the data for
     * @param foundationRepository the foundation repository, required
     */
    SolutionsSecurityImpl(SessionContextInterface sci, String foundationRepository)
        throws MetadataException {

        super(sci);

        _foundationRepository = foundationRepository;

        // The repository is required because it is later passed to the metadata source properties,
        // which reject null.
        if(foundationRepository == null) {

            String msg =
                IQMetadataResourceBundle
                    .getMessageString(
                            "SolutionsSecurityImpl" +
                                ".ErrorCannotGetEventBrokerServiceNoFoundation.txt",
                            new String[0]);

            throw new MetadataException(msg);
        }
    }

    /**
     * Releases the remote session.
     */
    public void finalize() {

        // Drops the remote context reference when the instance is collected.
        cleanupRemoteSession();
    }

   /* #############################################
    * Begin business methods
    * ############################################# */


    /** initializes the credentials, the event broker and the session entity
      * key; called by {@link #getTableInfo(DataSourceTable, int, SessionContextInterface)} */
    synchronized void doInit(SessionContextInterface sci)
        throws MetadataException {

        // Read once at the start so the entity key step below uses the same setting for this whole
        // call.
        boolean isSessionContextEntityKeyAccessEnabled =
            isSessionContextEntityKeyAccessEnabled();

        LocalDiscoveryServiceInterface disco = DiscoveryService.defaultInstance();

        UserContextInterface userContext = null;
        try {

            userContext = sci.getUserContext();
        }
        catch(RemoteException e) {

            String key =
                RB_KEY + "ErrorGettingSessionContextLogin.txt";

            String msg =
                IQMetadataResourceBundle.getMessageString(key, new String[0]);

            Logger.error(msg, this, e);

            throw new MetadataException(e, msg);
        }

        // A null userid marks the credentials as not loaded. They are read from the user context
        // once per instance and reused after that.
        if(_userid == null) {
            //initialize the credential info

            String[] creds = null;
            try {

                creds = getLoginInformation(userContext);
            }
            catch(RemoteException e) {

                String key =
                    RB_KEY + "ErrorGettingSessionContextLogin.txt";

                String msg =
                    IQMetadataResourceBundle.getMessageString(key, new String[0]);
    
                Logger.error(msg, this, e);
    
                throw new MetadataException(e, msg);
            }
            catch(SasPasswordEncodingException e) {

                String key =
                    RB_KEY + "ErrorGettingSessionContextLogin.txt";

                String msg =
                    IQMetadataResourceBundle.getMessageString(key, new String[0]);
    
                Logger.error(msg, this, e);
    
                throw new MetadataException(e, msg);
            }

            // The login array is indexed as userid, password, domain, host, port.
            _userid   = creds[0];
            _password = creds[1];
            _domain   = creds[2];

            _host = creds[3];
            _port = creds[4];

            // All five values are required. Host, port, userid and password are later passed to
            // Properties.setProperty, which throws on null.
            if(_host == null || _port == null || _userid == null ||
                _password == null || _domain == null) {
                //don't have enough connection information
                _userid = null;

                String key =
                    RB_KEY + "ErrorGettingSessionContextLogin.txt";

                String msg =
                    IQMetadataResourceBundle.getMessageString(key, new String[0]);

                throw new MetadataException(msg);
            }
        }

        // The broker is looked up in three places in order: this instance's field, then the
        // session attribute, then a new one from the discovery service. Only a newly built broker
        // is written back to the session.
        if(_eventBroker == null) {
            //check to see if there is a cached instance out there to reuse

            _eventBroker = getCachedEventBroker(sci);

            if(_eventBroker == null) {
                //nothing was found, time make a new one

                try {

                    _eventBroker  =  newEventBroker(disco,
                                                    _userid,
                                                    _password,
                                                    _domain,
                                                    _host,
                                                    _port,
                                                    _foundationRepository);
                }catch(MetadataException mde) {

                    // Rethrown as is so its message is not wrapped a second time by the Throwable
                    // branch below.
                    throw mde;
                }
                catch(Throwable t) {

                    String args[] =  {
                                         _host,
                                         _port,
                                         _userid,
                                         _foundationRepository
                                     };

                    String key = RB_KEY +
                                 "ErrorCannotGetEventBrokerServiceLoginFailed.txt";

                    String msg = IQMetadataResourceBundle.getMessageString(key, args);

                    Logger.error(msg, this, t);

                    throw new MetadataException(t, msg);
                }

                if(_eventBroker != null) {
                    //set the cache

                    setCachedEventBroker(sci, _eventBroker);
                }
            }

            // newEventBroker can return null when discovery finds no broker. That case is reported
            // with the same login-failure message.
            if(_eventBroker == null) {

                String args[] = {
                                    _host,
                                    _port,
                                    _userid,
                                    _foundationRepository
                                };

                String key =
                    RB_KEY + "ErrorCannotGetEventBrokerServiceLoginFailed.txt";

                String msg = IQMetadataResourceBundle.getMessageString(key, args);

                throw new MetadataException(msg);
            }
        }

        // The entity key is fetched at most once per instance, and only while entity key access is
        // enabled.
        if(isSessionContextEntityKeyAccessEnabled &&
            _sessionEntityKey == null) {
            //check to see if the resource is there

            _sessionEntityKey = null;

            try {

                _sessionEntityKey  =  newRemoteEntityKey(disco,
                                                         _userid,
                                                         _password,
                                                         _domain);

                // Builds an informative lock ID such as "SolutionsSecurityImpl - u1@d1". It is
                // sent with requests that authenticate by entity key.
                StringBuffer enteredBy = new StringBuffer();
                enteredBy.append("SolutionsSecurityImpl - ");
                enteredBy.append(_userid);
                enteredBy.append("@");
                enteredBy.append(_domain);
                _sessionLockID = enteredBy.toString();
            }
            catch(MetadataException mde) {

                // The remote context reference is dropped on failure so the next call builds or
                // looks up a new one. _sessionEntityKey stays null and is retried on that call.
                cleanupRemoteSession();

                throw mde;
            }
            catch(Exception e) {

                cleanupRemoteSession();

                String key =
                    RB_KEY + "ErrorGettingSessionContextLogin.txt";

                String msg =
                    IQMetadataResourceBundle.getMessageString(key, new String[0]);

                Logger.error(msg, this, e);

                throw new MetadataException(e, msg);
            }
        }
    }

    /** @see DataSecurityInterface#isDataAccessible()
      *
      * @see #TABLEINFO_ACTION_GET_IS_AUTHORIZED
      */
    protected boolean isDataAccessible(DataSourceTable table)
        throws MetadataException {

        SessionContextInterface sessionContext = getSessionContext();

        Boolean result = getCachedTableAuthorization(sessionContext,
                                                     table);
        // Cache miss: only the authorization action is requested, so filter and columns are
        // fetched by separate round trips when needed.
        if(result == null) {

            TableInfoServiceResponse response =
                getTableInfo(table, TABLEINFO_ACTION_GET_IS_AUTHORIZED, sessionContext);

            if(response == null) {

                String key =  RB_KEY + "ErrorGettingTableInfo.txt";

                String[] args = { table.getLabel(), table.getIntraModelID() };

                String msg = IQMetadataResourceBundle.getMessageString(key, args);

                throw new MetadataException(msg);
            }

            if(response.isInError()) {

                throw new MetadataException(response.getError());
            }

            // A denial is cached as well as a grant. Once false is stored for this session and
            // table, it is returned without asking the server again.
            boolean cachable = response.isAuthorized();
            result = new Boolean(cachable);
            putCachedTableAuthorization(sessionContext,
                                        table,
                                        result);
        }

        return result.booleanValue();
    }

    /** @see DataSecurityInterface#isDataAccessible()
      *
      * @see #TABLEINFO_ACTION_GET_COLUMNS
      */
    protected boolean isDataAccessible(QualifiedColumn column)
        throws MetadataException {

        SessionContextInterface sessionContext = getSessionContext();

        String rvalce = column.getDbmsName();

        // A column without a DBMS name is denied before any remote call is made.
        if(rvalce == null) {

            return false;
        }

        // The table check runs first and may itself make a remote call. A denied table denies
        // every column in it.
        DataSourceTable tbl = column.getDataSource();

        //reuse tables data accessibility method
        if(!isDataAccessible(tbl)) {

            return false;
        }

        // Cache miss: only the column action is requested.
        List allowedColumnNames  = getCachedAuthorizedColumns(sessionContext, tbl);

        if(allowedColumnNames == null) {

            TableInfoServiceResponse response =
                getTableInfo(tbl, TABLEINFO_ACTION_GET_COLUMNS, sessionContext);

            if(response == null) {

                String key =  RB_KEY + "ErrorGettingTableInfo.txt";

                String[] args = { tbl.getLabel(), tbl.getIntraModelID() };

                String msg = IQMetadataResourceBundle.getMessageString(key, args);

                throw new MetadataException(msg);
            }

            if(response.isInError()) {

                throw new MetadataException(response.getError());
            }

            //set column names
            allowedColumnNames = ListFactory.newList();
            List dtos = response.getColumns();
            for(int i = 0; i < dtos.size(); i++) {

                // Every element of the response's column list must be a ColumnTO, or this cast
                // throws ClassCastException.
                allowedColumnNames.add( ( (ColumnTO)dtos.get(i)).getName());
            }

            putCachedAuthorizedColumns(sessionContext, tbl, allowedColumnNames);
        }

        // An empty allowed list counts as no access. The match below is exact String equality on
        // the DBMS name, so it is case-sensitive.
        if( (allowedColumnNames == null) ||
            (allowedColumnNames.size() == 0)) {

            return false;
        }

        return allowedColumnNames.contains(rvalce);
    }

    /** @see DataSecurityInterface#getDataFilter() */
    protected String getDataFilter(DataSourceTable table)
        throws MetadataException {

        SessionContextInterface sessionContext = getSessionContext();

        // A cached empty string means the server sent no filter. Only null triggers a request.
        String rvalce = getCachedTableFilter(sessionContext, table);

        //the table info's filter may be null if no filter is set, so a
        //missing filter is cached as an empty string
        if(rvalce == null) {

            TableInfoServiceResponse response =
                getTableInfo(table, TABLEINFO_ACTION_GET_FILTER, sessionContext);

            if(response == null) {

                String key =  RB_KEY + "ErrorGettingTableInfo.txt";

                String[] args = { table.getLabel(), table.getIntraModelID() };

                String msg = IQMetadataResourceBundle.getMessageString(key, args);

                throw new MetadataException(msg);
            }

            if(response.isInError()) {

                throw new MetadataException(response.getError());
            }

            rvalce = response.getFilter();

            if(rvalce == null) {

                rvalce = "";
            }

            putCachedTableFilter(sessionContext, table, rvalce);
        }

        return rvalce;
    }

    /**
     * Sends off a message to solutions to be processed. The first query into
     * this will reserve the end point from solutions and lock the user's
     * session while the data is being fed from SAS
     *
     * @param table the table info to request, mini model object
     * @param aDirective the actions directives
     * @param sci the session context
     * @exception MetadataException if the request cannot be sent or the
     * response cannot be parsed
     * @return the parsed response
     */
    public
    TableInfoServiceResponse
    getTableInfo(DataSourceTable table,
                 int aDirective,
                 SessionContextInterface sci)
        throws MetadataException {


        // A null session context is rejected before doInit. The table must be non-null, because
        // its label is used in the message.
        if(sci ==  null) {

            String key =
                RB_KEY + "ErrorSessionContextInvalid.txt";

            String[] args =
                { table.getLabel(), table.getIntraModelID() };

            String msg =
                IQMetadataResourceBundle.getMessageString(key, args);

            throw new MetadataException(msg);
        }

        // Runs on every request but does remote work only for state that is still missing:
        // credentials, broker or entity key.
        doInit(sci);

        TableInfoServiceRequest req =
            newTableInfoServiceRequest(sci,
                                       table,
                                       aDirective);

        EventInterface ei = newSASSolutionsServiceRequestedEvent();

        String rvalce = null;

        ei.setBody(req.toString());

        try {

            // This call waits for the reply. Only RemoteException is translated here; other
            // exceptions from the broker propagate unchanged.
            rvalce = _eventBroker.sendSyncEvent((String)ei.serialize(0));
        }
        catch(RemoteException e) {

            String key =
                RB_KEY + "ErrorTalkingToHostTable.txt";

            String[] args =
                { table.getLabel(), table.getIntraModelID() };

            String msg =
                IQMetadataResourceBundle.getMessageString(key, args);

            Logger.error(msg, this, e);

            throw new MetadataException(e, msg);
        }

        // Throws MetadataException when the reply holds no complete TableInfoServiceResponse
        // element.
        return newTableInfoServiceResponse(rvalce);
    }

    /**
     * Creates a new TableInfoServiceRequest with session defaults filled in and
     * directive actions filled in with the correct ID's
     *
     * @param sci the session context interface
     * @param table the table to query for
     * @param anActions the actions directives to attach to the request
     * @return the request
     */
    TableInfoServiceRequest
    newTableInfoServiceRequest(SessionContextInterface sci,
                               DataSourceTable table,
                               int anActions)
        throws MetadataException {


        //need to make a new TableInfoRequest
        boolean useEntityKey = isSessionContextEntityKeyAccessEnabled();

        //set the actions from the action flags
        List actions = ListFactory.newList();

        // Each flag bit becomes a numeric action code: UNLOCK_SESSION (8) becomes 99,
        // GET_IS_AUTHORIZED (1) becomes 0, GET_FILTER (2) becomes 1 and GET_COLUMNS (4) becomes 2.
        // Codes are appended in this order, so a directive of 15 yields [99, 0, 1, 2] and GET_ALL
        // (7) yields [0, 1, 2]. A directive of 0 sends an empty action list.
        if((anActions & TABLEINFO_ACTION_UNLOCK_SESSION) > 0) {

            actions.add(new Integer(99));
        }

        if((anActions & TABLEINFO_ACTION_GET_IS_AUTHORIZED) > 0) {

            actions.add(new Integer(0));
        }

        if((anActions & TABLEINFO_ACTION_GET_FILTER) > 0) {

            actions.add(new Integer(1));
        }

        if((anActions & TABLEINFO_ACTION_GET_COLUMNS) > 0) {

            actions.add(new Integer(2));
        }

        String tableName = getFullyQualifiedTableName(table);

        TableInfoServiceRequest rvalce =
            newTableInfoServiceRequest(getRepositoryName(sci, table),
                                       tableName,
                                       actions);

        // Exactly one authentication style goes on the request: the entity key with the lock ID,
        // or userid, password and domain. The flag is read again here rather than taken from
        // doInit.
        if(useEntityKey) {
            //authenticate with the session entity key

            rvalce.setSessionContext(_sessionEntityKey);

            rvalce.setSessionLockID(_sessionLockID);
        }
        else {
            //authenticate with the user credentials

            rvalce.setUserid(_userid);

            rvalce.setPassword(_password);

            rvalce.setDomain(_domain);
        }

        return rvalce;
    }

    /**
     * Creates a request for the given repository, table and actions
     *
     * @param repository the repository context
     * @param table the table name (library.table)
     * @param actions the actions directives to attach to the request (List of 
     *	Integer objects)
     * @return the request
     */
    TableInfoServiceRequest
    newTableInfoServiceRequest(String repository,
                               String table,
                               List actions) {

        TableInfoServiceRequest rvalce = new TableInfoServiceRequest();

        rvalce.setRepository(repository);

        rvalce.setTableName(table);

        rvalce.setActions(actions);

        return rvalce;
    }

    /**
     * Creates the event that carries a request to the solutions service
     *
     * @return the event
     */
    EventInterface newSASSolutionsServiceRequestedEvent() {

        EventFactory eFactory = new EventFactory();
        // The event type string decides which service receives the request, so it must match what
        // the server listens for.
        EventInterface ei = eFactory.newEvent("SAS.Solutions.Service.Requested");

        // A new VMID gives each event its own identity string.
        VMID vmid = new VMID();
        ei.setIdentity(vmid.toString());

        ei.setCredentials("name", "password", "domain");

        //set the priority Vip
        ei.setPriority(10);

        ei.setFrom(getClass().getName());

        //set the header events mode to request response
        ei.setResponseType("result");
        return  ei;
    }

    private MetadataSourceInterface
    getMetadataSource_v913sp1(String host, String port, String user, String password, String repository)
            throws InitializationException {
        
        // Properties.setProperty rejects null values, so every argument must be non-null. The
        // constructor guarantees this for the repository and doInit guarantees it for the rest.
        Properties props = new Properties();
        props.setProperty("software_component", "Remote Services");
        props.setProperty("deployment_group_1", "BIP Remote Services OMR");
        props.setProperty("deployment_group_2", "BIP Stored Process Service");
        props.setProperty("deployment_group_3", "Event"); 
        props.setProperty("omr_host", host);
        props.setProperty("omr_port", port);
        props.setProperty("omr_user", user);
        props.setProperty("omr_password", password);
        props.setProperty("omr_repository", repository);

        return ServiceLoader.newMetadataSource(props);
    }

    /**
     * Decodes the solutions response from the side dish server into an object
     *
     * @param response the xml from the event server from SAS solutions
     * @return the parsed response
     */
    TableInfoServiceResponse
    newTableInfoServiceResponse(String response)
        throws MetadataException {

        String responseXML = null;

        //pull the response element out of the event text
        final String sTOKEN = "<TableInfoServiceResponse ";

        // The start token ends in a space, so it only matches a start tag that carries attributes.
        // A bare "<TableInfoServiceResponse>" is not found, and the response is rejected as
        // unparseable.
        int beginIndex = response.indexOf(sTOKEN);
        if(beginIndex != -1) {

            final String eTOKEN = "</TableInfoServiceResponse>";

            // The search for the end tag starts at the start tag, so a closing tag that appears
            // earlier in the event text is never matched.
            int endIndex  = response.indexOf(eTOKEN, beginIndex);
            if(endIndex  != -1) {

                // Adding 27, the length of "</TableInfoServiceResponse>", keeps the closing tag in
                // the extracted XML. With beginIndex 10 and endIndex 200, the substring runs from
                // 10 to 227.
                responseXML = response.substring(beginIndex, endIndex + 27);
            }
        }

        if(responseXML == null) {

            String msg =
                IQMetadataResourceBundle.getMessageString(RB_KEY + "ErrorCannotParseReponse.txt",
                                                          new String[0]);

            // The raw event text is appended to the message so the unparseable reply can be
            // inspected.
            msg += "\n" + response;
            throw new MetadataException(msg);
        }

        return new TableInfoServiceResponse(responseXML);
    }

    /**
     * This flag allows the connection when querying the solutions side dish 
     * server to use the session context as it's auth.
     *
     * @param newVal flag to indicate whether to or not to use the session
     * context while connecting.
     */
    public void enableSessionContextEntityKeyAccess(boolean newVal) {

        // Turning access off drops the remote context but keeps _sessionEntityKey. If access is
        // turned on again, the earlier key is reused.
        _useSessionContextEntityKey = newVal;

        if(newVal == false) {

            cleanupRemoteSession();
        }
    }

    /**
     * Checks wether or not to use the session context
     *
     * @return enabled flag, true to use the session or context
     */
    public boolean isSessionContextEntityKeyAccessEnabled() {

        return _useSessionContextEntityKey;
    }

    /**
     * Creates and returns an event broker to set up connection to SAS 
     * Solutions side dish server
     *
     * @param disco the discovery service to register the remote services with
     * @return the event broker service
     */
     EventBrokerServiceInterface
     newEventBroker(DiscoveryServiceInterface disco,
                    String userid, 
                    String password, 
                    String domain, 
                    String host, 
                    String port, 
                    String repository)
         throws InitializationException,
                ServiceNotAvailableException,
                RemoteException,
                ServiceException {

        MetadataSourceInterface msi =
            getMetadataSource_v913sp1(host, port, userid, password, repository);

        // Remote discovery services are registered from the metadata source first. The broker
        // lookup below only sees services registered by this step.
        ServiceLoader.lookupRemoteDiscoveryServices(msi, disco);

        EventBrokerServiceInterface rvalce = findEventBrokerService(disco);

        return rvalce;
    }

     private
     void putCachedAuthorizedColumns(SessionContextInterface sci,
                                     DataSourceTable table,
                                     List columnNames)  {

         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {
         }
         catch(java.rmi.RemoteException re) {
         }

         Map cache = null;
         synchronized(_contextsToAuthorizedColumns) {

             cache = (Map)_contextsToAuthorizedColumns.get(ekey);

             if(cache == null) {

                 cache = new HashMap();

                 _contextsToAuthorizedColumns.put(ekey,
                                                  cache);
             }

             cache.put(tname,
                       columnNames);
        }
     }

     private
     List getCachedAuthorizedColumns(SessionContextInterface sci,
                                     DataSourceTable table)  {

         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {

             return null;
         }
         catch(java.rmi.RemoteException re) {

             return null;
         }

         List rvalce = null;
         synchronized(_contextsToAuthorizedColumns) {

             Map cache = (Map)_contextsToAuthorizedColumns.get(ekey);

             if(cache != null) {

                 rvalce = (List)cache.get(tname);
             }
         }

         if(rvalce != null) {

             //copies the return
             rvalce = ListFactory.newList(rvalce);
         }

         return rvalce;
     }

     private
     String getCachedTableFilter(SessionContextInterface sci,
                                 DataSourceTable table) {

         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {

             return null;
         }
         catch(java.rmi.RemoteException re) {

             return null;
         }

         String rvalce = null;

         synchronized(_contextsToTableFilters) {

             Map sub = (Map)_contextsToTableFilters.get(ekey);

             if(sub != null) {

                 rvalce = (String)sub.get(tname);
             }
         }

        return rvalce;
     }

     private synchronized void
     putCachedTableFilter(SessionContextInterface sci,
                          DataSourceTable table,
                          String filter) {

         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {
         }
         catch(java.rmi.RemoteException re) {
         }

         // Same null-key behaviour as the column cache when the entity key or DBMS name lookup
         // failed.
         synchronized(_contextsToTableFilters) {

             Map sub = (Map)_contextsToTableFilters.get(ekey);

             if(sub == null) {

                 sub = new HashMap();

                 _contextsToTableFilters.put(ekey, sub);
             }

             sub.put(tname, filter);
         }
     }

     private Boolean
     getCachedTableAuthorization(SessionContextInterface sci,
                                 DataSourceTable table) {
         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {

             return null;
         }
         catch(java.rmi.RemoteException re) {

             return null;
         }

         Boolean rvalce = null;

         synchronized(_contextsToTableAuthorizations) {

             Map sub = (Map)_contextsToTableAuthorizations.get(ekey);

             if(sub != null) {

                 rvalce = (Boolean)sub.get(tname);
             }
         }

        return rvalce;
     }

     private synchronized void
     putCachedTableAuthorization(SessionContextInterface sci,
                                 DataSourceTable table,
                                 Boolean authorized) {

         String ekey = null;
         String tname = null;


         try {

             ekey = sci.getEntityKey();
             tname = table.getDbmsName();
         }
         catch(MetadataException mde) {
         }
         catch(java.rmi.RemoteException re) {
         }

         // Same null-key behaviour as the column cache when the entity key or DBMS name lookup
         // failed.
         synchronized(_contextsToTableAuthorizations) {

             Map sub = (Map)_contextsToTableAuthorizations.get(ekey);

             if(sub == null) {

                 sub = new HashMap();

                 _contextsToTableAuthorizations.put(ekey, sub);
             }

             sub.put(tname, authorized);
         }
     }

    /**
     * Retrieves an entity key, 'a handle', from SAS solutions.
     *
     * @param disco the discovery service
     * @param userid - the userid to authenticate with
     * @param password - the password for the authentication
     * @param domain - which domain to authenticate to
     * @return the remote entity key
     * @exception ServiceException if something is wrong when initializing 
     * the solutions side dish server
     * @exception RemoteException talking to the solutions side dish server
     */
    String
    newRemoteEntityKey(DiscoveryServiceInterface disco,
                       String userid, 
                       String password, 
                       String domain)
        throws ServiceException, RemoteException {

         SessionContextInterface sessionContext =  getSessionContext();

         // The remote context is shared through the session under an attribute named
         // "<SolutionsRemoteContext class name>-<domain>/<userid>". Two instances for the same
         // user and domain in one session therefore reuse one context. The password is not part of
         // the name.
         if(_remoteSessionAndUserContext == null) {

             //reuse a remote context cached on the session
             _remoteSessionAndUserContext =
                 getCachedSessionAndUserContext(sessionContext,
                                                domain,
                                                userid);

             if(_remoteSessionAndUserContext == null) {

                 _remoteSessionAndUserContext =
                     new SolutionsRemoteContext(disco,
                                                userid,
                                                password,
                                                domain);

                 //set the cache
                setCachedSessionAndUserContext(sessionContext,
                                               domain,
                                               userid,
                                               _remoteSessionAndUserContext);
             }
         }

         return _remoteSessionAndUserContext.getRemoteEntityKey();
    }

    /**
     * drops the reference to the remote context
     */
    private
    void cleanupRemoteSession() {

        // Only the reference is cleared. No remote call is made here.
        _remoteSessionAndUserContext = null;
    }

    /* #############################################
     * Begin static methods
     * ############################################# */

     /** looks up the event broker service through the discovery service */
     private
     static
     EventBrokerServiceInterface findEventBrokerService(DiscoveryServiceInterface disco)
         throws InitializationException,
                RemoteException,
                ServiceException,
                ServiceNotAvailableException {


        // The interface class is loaded on first use and kept in a static field. The same value
        // names the session attribute in the broker cache methods.
        Class[] classes =
            {
                (eventBrokerServiceInterfaceClass == null) ?
                    (eventBrokerServiceInterfaceClass =
                     loadClass("com.ralnoro.services.events.broker.EventBrokerServiceInterface")) :
                     eventBrokerServiceInterfaceClass
            };

        ServiceTemplate template = new ServiceTemplate(classes);

        return (EventBrokerServiceInterface)disco.findService(template);
    }

    /** 
     * Simple static method just reduces boiler plat code
     *
     * @param sci the session context to secure the data for
     * @param foundationRepository the foundation repository
     * @exception MetadataException if the foundation repository is missing
     */
    public static DataSecurityInterface
    getInstance(SessionContextInterface sci, String foundationRepository)
        throws MetadataException {

        // Each call creates a new instance, so instance state is not shared. Brokers and remote
        // contexts are shared only through session attributes and the static caches.
        return  new SolutionsSecurityImpl(sci, foundationRepository);
    }

    private synchronized
    EventBrokerServiceInterface getCachedEventBroker(SessionContextInterface sci) {

        EventBrokerServiceInterface rvalce = null;

        try {

            // The broker is stored under the interface's fully qualified class name, so one broker
            // is shared per session whatever the user.
            rvalce =
                (EventBrokerServiceInterface)sci.
                    getAttribute(((eventBrokerServiceInterfaceClass == null) ?
                                     (eventBrokerServiceInterfaceClass =
                                     loadClass("com.ralnoro.services.events.broker.EventBrokerServiceInterface")) :
                                     eventBrokerServiceInterfaceClass).getName());
        }
        catch(MarshalException e) {

            //ignored
        }
        catch(RemoteException e) {

            if(Logger.isDebugEnabled(this)) {

                Logger.debug("Could not retrieve a cached event broker service, "+
							 "minting a new one", this, e);
            }
        }

        return rvalce;
    }

    private synchronized
    void setCachedEventBroker(SessionContextInterface sci, EventBrokerServiceInterface eventBroker) {

        try {

            // A failure to cache is only logged at debug level. The next instance in this session
            // will create its own broker.
            sci.setAttribute(((eventBrokerServiceInterfaceClass == null) ?
                                 (eventBrokerServiceInterfaceClass =
                                 loadClass("com.ralnoro.services.events.broker.EventBrokerServiceInterface")) :
                                 eventBrokerServiceInterfaceClass).getName(),
                            eventBroker);
        }
        catch(MarshalException e) {

            //ignored
        }
        catch(RemoteException e) {

            if(Logger.isDebugEnabled(this)) {

                Logger.debug("Could not cache the event broker service", this, e);
            }
        }
    }

    private synchronized
    SolutionsRemoteContext
    getCachedSessionAndUserContext(SessionContextInterface sci,
                                   String domain,
                                   String userid) {

        String attributeName =
            new StringBuffer().
                                            append(((solutionsRemoteContextClass == null) ?
                                                            (solutionsRemoteContextClass =
                                                            loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsRemoteContext")) :
                                                            solutionsRemoteContextClass).getName()).
                                            append("-").append(domain).append("/").append(userid).toString();

        SolutionsRemoteContext rvalce = null;

        try {

            // On any RemoteException the result stays null and the caller creates and caches a new
            // remote context.
            rvalce = (SolutionsRemoteContext)sci.getAttribute(attributeName);
        }
        catch(MarshalException e) {

        //ignored
        }
        catch(RemoteException e) {

            if(Logger.isDebugEnabled(this)) {

                Logger.debug("Could not retrieve a cached remote context, "+
							 "minting a new one", this, e);
            }
        }

        return rvalce;
    }

    private synchronized
    void setCachedSessionAndUserContext(SessionContextInterface sci,
                                        String domain,
                                        String userid,
                                        SolutionsRemoteContext context) {

        String attributeName = new StringBuffer().
                                                append(((solutionsRemoteContextClass == null) ?
                                                                (solutionsRemoteContextClass =
                                                                loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsRemoteContext")) :
                                                                solutionsRemoteContextClass).getName()).
                                                append("-").append(domain).append("/").append(userid).toString();

        try {

            // A failure to cache is only logged at debug level. The context still works for this
            // instance but will not be reused by others.
            sci.setAttribute(attributeName, context);
        }
        catch(MarshalException e) {

        
        }
        catch(RemoteException e) {

            if(Logger.isDebugEnabled(this)) {

                Logger.debug("Could not cache the remote context", this, e);
            }
        }
    }

    /** loads a class by name, failing with a NoClassDefFoundError if it is
      * missing */
    static
    Class loadClass(String className) {

        try {

            // Turns a checked ClassNotFoundException into an Error so the lazy-load expressions
            // can be used inline.
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe) {

            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
