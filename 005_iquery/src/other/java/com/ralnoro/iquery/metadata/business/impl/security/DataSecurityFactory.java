package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityFactoryInterface;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Event;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectBase;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class creates security impls. It will determine which one to create 
 * based on whether or not Solutions Security is installed. It will also 
 * cache the one so that the type does not need to be computed repeatedly.
 * 
 */
public class DataSecurityFactory extends IQModelImplUtilities
        implements DataSecurityFactoryInterface {

    /**
     * The single shared factory. Every caller of getInstance gets this object, so its synchronized
     * methods serialize broker creation across all sessions.
     */
    static DataSecurityFactoryInterface _instance = new DataSecurityFactory();
    /**
     * Broker type codes. findSecurityBrokerType only returns 0 or 1; -1 survives only as
     * newBroker's starting value when the lookup throws.
     */
    static int NO_SECURITY_BROKER = 0;
    static int ERROR_LOADING_BROKER_INFO = -1;
    static int SOLUTIONS_SECURITY_BROKER = 1;
    /**
     * Holds at most one broker per session. An entry is dropped by the listener registered in
     * putCachedSecurityBroker when its session ends.
     */
    private static final SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache.getNewInstance();
    private static final Logger _logger = Logger.getLogger(DataSecurityFactory.class);

    public static DataSecurityFactoryInterface getInstance() {
        return _instance;
    }

    // Method to get a security broker
    public synchronized DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException {
        // check in cache
        Object cachedBroker = getCachedSecurityBroker(session);
        // A session gets the same broker on every call while its cache entry lives. The cache read
        // and the later put both run under this object's lock, so two threads cannot mint brokers
        // at the same time.
        if (cachedBroker != null) {
            return (DataSecurityInterface) cachedBroker;
        }
        _logger.debug("Minting new broker");

        int type = ERROR_LOADING_BROKER_INFO;
        /**
         * If determining the type fails, the type stays ERROR_LOADING_BROKER_INFO
         * and a restrictive broker is used.
         */
        try {
            // Only RemoteException, ServiceException and MdException are caught below. A
            // MetadataException from the lookup propagates out of newBroker, and nothing is
            // cached.
            type = findSecurityBrokerType(session);
        } catch (RemoteException e) {
            if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
                _logger.error(
                        getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
        } catch (ServiceException e) {
            if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
                _logger.error(
                        getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
        } catch (MdException e) {
            if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
                _logger.error(
                        getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
        }

        DataSecurityInterface broker = null;

        // If we have found Solutions Security, then we need to use it.
        if (type == SOLUTIONS_SECURITY_BROKER) {
            if (_logger.isDebugEnabled())
                _logger.debug("About to get solutions security impl, session=" +
                        session + ", repository=" + _sesRepository);
            // _sesRepository was set by findSecurityBrokerType earlier in this same synchronized
            // call. Reading it outside that call could see a value left by another session's
            // lookup.
            broker = new SolutionsSecurityImpl(session, _sesRepository);
        }
        /**
         * If we have not found Solutions Security, then we honor
         * the table security attributes.
         */
        if (type == NO_SECURITY_BROKER) {
            broker = new HonorTableSecurityBrokerImpl(session);
        }
        /**
         * Some exceptions occurred while determining the type. In this case,
         * we use a restrictive broker that allows access to no data.
         */
        else if (type == ERROR_LOADING_BROKER_INFO) {
            broker = new RestrictedAccessBrokerImpl(session);
        }

        // cache the broker and then return it
        putCachedSecurityBroker(session, broker);
        // The broker is returned even if caching failed. The next call for this session then
        // builds a new one.
        return broker;
    }

    /**
     * Shared by all sessions and written for each OMI repository that findSecurityBrokerType
     * checks. It is meaningful only right after that method returns SOLUTIONS_SECURITY_BROKER.
     */
    private String _sesRepository = null;

    // determines which SecurityImpl (Solutions, user respecting table security, or nobody)
    private int findSecurityBrokerType(SessionContextInterface session) throws RemoteException, MetadataException, MdException, ServiceException {
        UserContextInterface userContext = session.getUserContext();
        List userRepositories = userContext.getRepositories();
        // go through all of the repositories looking for SES
        Iterator iterReps = userRepositories.iterator();
        // Only OMI repositories are searched, and the first one in which the Solutions event is
        // found decides the type. An empty repository list yields NO_SECURITY_BROKER.
        while (iterReps.hasNext()) {
            Object item = iterReps.next();
            if (_logger.isDebugEnabled())
                _logger.debug("user context Repository: " + item.toString());
            if (item instanceof OMIRepositoryInterface) {
                RepositoryInterface repository = (RepositoryInterface) item;
                _sesRepository = getSolutionsRepository(session, repository);
                if (_sesRepository != null) {
                    // we are using Solutions for security
                    _logger.debug("We are using Solutions for security, repository is not null");
                    return SOLUTIONS_SECURITY_BROKER;
                }
            }
        }
        // we are not using Solutions security
        return NO_SECURITY_BROKER;
    }

    /**
     * The event object name we are looking for
     */
    private static String SES_SERVICE_REQUESTED_EVENT_NAME = "SAS.Solutions.Service.Requested";

    /**
     * A search template that will be used getting an XMLSelect.
     * The XMLSelect will return an encoded search for Event
     * objects that are children of
     *   Remote Services > Event Broker Service > Event
     * 
     * This allows the filter of the Event search to be extended.
     * For example, another filter could be applied such that only
     * Events for the time dimension are searched. 
     */
    private static String SES_SERVICE_REQUESTED_EVENT_TEMPLATE
            = "<XMLSelect search=\"Event[@Name='"
            + SES_SERVICE_REQUESTED_EVENT_NAME +
            // start a search expression
            "']" +
            // find EventBroker objects
            "[EventBrokers/ServiceComponent[@Name='Event Broker Service']" +
            // search the Event tree of the Event Broker
            "/Trees/Tree[@Name='Event']" +
            // only look in the Remote Services tree
            "/SoftwareComponents/SoftwareComponent[@Name='Remote Services']" +
            // end the search expression
            "]" +
            // end the XMLSelect
            "\" />";

    /**
     * Locate the repository for the Event Broker Service.
     * 
     * Search for the "SAS.Solutions.Service.Requested" Event
     * that are children of:
     *   Remote Services > Event Broker Service > Event
     * 
     * @param session - the session associated with the connection
     * @param repository - the repository to search
     * 
     * @return the name of the Event Broker repository, or null if none is found
     * @throws RemoteException
     * @throws MetadataException
     * @throws MdException
     * @throws ServiceException
     */
    private String getSolutionsRepository(SessionContextInterface session,
            RepositoryInterface repository)
            throws RemoteException, MetadataException, MdException, ServiceException {
        // omrFlags is passed unchanged to the repository search. The template expands to
        // <XMLSelect
        // search="Event[@Name='SAS.Solutions.Service.Requested'][EventBrokers/ServiceComponent[@Name='Event
        // Broker
        // Service']/Trees/Tree[@Name='Event']/SoftwareComponents/SoftwareComponent[@Name='Remote
        // Services']]" />.
        int omrFlags = 8476;
        if (_logger.isDebugEnabled())
            _logger.debug("Looking for Solutions Repository with session=" +
                    session + ", start repository=" + repository);

        // return all Event objects that are named "SAS.Solutions.Service.Requested"
        List smartObjects = searchRepositoryForObjectsOfTypeWithTemplate(repository,
                // the type name of the object we are looking for
                "Event",
                // this template looks for "Remote Services"
                SES_SERVICE_REQUESTED_EVENT_TEMPLATE,
                omrFlags);

        if (_logger.isDebugEnabled() && smartObjects != null)
            _logger.debug("Found " + smartObjects.size() + " objects to inspect");

        String eventBrokerRepositoryName = null;

        // A null or empty search result skips the loop, and null is returned.
        if (smartObjects != null && smartObjects.size() > 0) {

            Iterator it = smartObjects.iterator();

            // The loop stops at the first matching event, so later matches are never inspected.
            while (it.hasNext()
                    && eventBrokerRepositoryName == null) {

                Object object = it.next();
                if (_logger.isDebugEnabled())
                    _logger.debug(" object=" + object +
                            (object != null ?
                                    ", class=" + object.getClass().getName() : ""));
                // Results that are not MetadataInterface, or whose repository entity is not an
                // Event, are skipped without error.
                if (object instanceof MetadataInterface) {
                    MetadataInterface smartObject =
                            (MetadataInterface) object;

                    Object repositoryEntity =
                            smartObject.getRepositoryEntity();

                    if (_logger.isDebugEnabled())
                        _logger.debug(" repositoryEntity=" +
                                repositoryEntity + (repositoryEntity != null ?
                                        ", class=" + repositoryEntity.getClass().getName() : ""));

                    if (repositoryEntity instanceof Event) {
                        _logger.debug(" Event object found");

                        // we have a metadata object that is an Event entity

                        Event eventObject = (Event) repositoryEntity;

                        // The search already filters on this name. The case-insensitive recheck
                        // below keeps only events whose name equals it ignoring case.
                        String name = eventObject.getName();
                        String id = eventObject.getId();
                        if (_logger.isDebugEnabled())
                            _logger.debug(" Event object name=" +
                                    name + ", id=" + id);

                        // search ignoring case
                        if (name.compareToIgnoreCase(SES_SERVICE_REQUESTED_EVENT_NAME) == 0) {

                            /**
                             * We must look at the object's location in the metadata to
                             * determine the broker's repository 
                             */
                            eventBrokerRepositoryName =
                                    getRepositoryName(smartObject);

                            /**
                             * If we do not have an event broker repository, then the
                             * default repository name is used.
                             */
                            if (eventBrokerRepositoryName == null) {
                                // A matching event whose repository cannot be determined still
                                // counts as found. Solutions security is then chosen with this
                                // fixed repository name.
                                eventBrokerRepositoryName = "Foundation";
                                if (_logger.isDebugEnabled())
                                    _logger.debug(" Using default Event repository name=" +
                                            eventBrokerRepositoryName);
                            }
                        }
                    }
                }
            }
        }

        if (_logger.isDebugEnabled() &&
                eventBrokerRepositoryName == null)
            _logger.debug("Returning null because we canot find a event broker's repository");
        // A null result makes findSecurityBrokerType move on to the next repository.
        return eventBrokerRepositoryName;

    }

    /**
     * Broker used when the type lookup threw. Every column and table is reported inaccessible, and
     * the row filter "1 eq 2" is never true, so generated queries return no rows.
     */
    private static final class RestrictedAccessBrokerImpl extends AbstractSecurityImpl
            implements DataSecurityInterface {

        public RestrictedAccessBrokerImpl(SessionContextInterface session)
                throws MetadataException {
            super(session);
        }

        // Regular relational check
        protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
            // not accessible, ever
            return false;
        }

        // Regular relational check
        protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException {
            // not accessible, ever
            return false;
        }

        // Regular relational code-gen check
        protected String getDataFilter(DataSourceTable dsTable) throws MetadataException {
            // nothing is accessible, ever
            return "1 eq 2";
        }

        // Finalize
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Broker used when no Solutions event was found. Null or unresolved items are allowed with no
     * row filter. Any table with honor table security enabled raises a MetadataException instead
     * of being allowed or denied.
     */
    private static final class HonorTableSecurityBrokerImpl extends AbstractSecurityImpl
            implements DataSecurityInterface {

        public HonorTableSecurityBrokerImpl(SessionContextInterface session)
                throws MetadataException {
            super(session);
        }

        /**
         * Attribute-Table Security support
         * 
         * A table marked to honor table security cannot be served by
         * this broker, so an exception is thrown for it.
         */
        protected boolean isDataAccessible(QualifiedColumn qualifiedColumn)
                throws MetadataException {

            // anything that has not been resolved, or is unresolved
            // is certainly accessible (such as text data items)
            if (qualifiedColumn == null ||
                    qualifiedColumn.isUnresolved())
                return true;

            // A column without a resolved data source table has no table security to check.
            DataSourceTable dataSourceTable =
                    qualifiedColumn.getDataSource();

            // table rows security is not applicable to this query item
            if (dataSourceTable == null ||
                    dataSourceTable.isUnresolved())
                return true;

            // a table marked to honor table security is rejected
            if (isHonorTableSecurityEnabled(dataSourceTable)) {
                // Throwing, rather than returning false, makes the request fail instead of
                // treating the table as merely inaccessible.
                throw new MetadataException(
                        getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
                                new Object[] { dataSourceTable, dataSourceTable.getIntraModelID() }));
            }

            return true;
        }

        /**
         * Table-only Security support
         * 
         * A table marked to honor table security cannot be served by
         * this broker, so an exception is thrown for it.
         */
        protected boolean isDataAccessible(DataSourceTable dataSourceTable)
                throws MetadataException {

            // table rows security is not applicable to this query item
            if (dataSourceTable == null ||
                    dataSourceTable.isUnresolved())
                return true;

            // a table marked to honor table security is rejected
            if (isHonorTableSecurityEnabled(dataSourceTable)) {
                throw new MetadataException(
                        getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
                                new Object[] { dataSourceTable, dataSourceTable.getIntraModelID() }));
            }

            return true;
        }

        /**
         * Returns an empty security filter, or throws an exception if
         * the table is marked to honor table security.
         */
        protected String getDataFilter(DataSourceTable dataSourceTable)
                throws MetadataException {

            if (dataSourceTable == null ||
                    dataSourceTable.isUnresolved())
                return "";

            // a table marked to honor table security is rejected
            if (isHonorTableSecurityEnabled(dataSourceTable)) {
                throw new MetadataException(
                        getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
                                new Object[] { dataSourceTable, dataSourceTable.getIntraModelID() }));
            }

            // An empty filter adds no row restriction.
            return "";
        }

        // Finalize
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * The key never varies, so each session holds at most one broker. This method is not
     * synchronized itself; it relies on being called from newBroker under the factory lock.
     */
    private DataSecurityInterface getCachedSecurityBroker(SessionContextInterface session) {
        // use the name of the interface and do not let it change
        String cacheKey = DataSecurityInterface.class.getName();
        // the session can change, use it as part of the key
        DataSecurityInterface cachedBroker =
                (DataSecurityInterface) _cachedSessionObjects.get(session, cacheKey);
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("cached broker=" + cachedBroker);
        }
        return cachedBroker;
    }

    private synchronized void putCachedSecurityBroker(SessionContextInterface session, DataSecurityInterface broker) {
        // use the name of the interface and do not let it change
        String cacheKey = DataSecurityInterface.class.getName();
        if (_logger.isDebugEnabled()) {
            _logger.debug("In putCachedSecurityBroker() ");
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("caching broker=" + broker);
        }
        // the session can change, use it as part of the key
        try {
            // On session end the listener unregisters itself. Per its log message, the true
            // argument also drops the cached broker. An IllegalStateException there is only
            // logged.
            SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener() {

                public void sessionEnd(SessionContextInterface session) {
                    _logger.debug("In SessionContextEndListener sessionEnd ");
                    try {
                        _logger.debug("Removed the CachedSessionEndListener and its CachedValueObject.");
                        _cachedSessionObjects.removeSessionContextEndListener(session, this, true);
                    } catch (IllegalStateException e) {
                        _logger.debug("Error while destroying session.getUserContext() ", e);
                    }
                }
            };
            // A cache failure is logged at debug level only, and the caller still returns the
            // uncached broker.
            _cachedSessionObjects.put(session, cacheKey, broker, listener);
        } catch (SessionContextDependentCacheException e) {
            _logger.debug("could not cache Security Broker", e);
        }
    }

    /**
     * Get the repository name for the provided meta data object.
     * 
     * @param smartObject
     * @return the repository name, or null if none is found
     * @throws RemoteException
     * @throws ServiceException 
     * @throws MdException 
     */
    protected static String getRepositoryName(MetadataInterface smartObject)
            throws RemoteException, ServiceException, MdException {

        // The object's path URL is tried first. Only if that gives no name does this fall back to
        // matching the entity's id against the repository definitions. If both fail, null is
        // returned.
        String repositoryName = null;

        String id = smartObject.getReposId();
        if (_logger.isDebugEnabled())
            _logger.debug("Find repository for object=" + smartObject +
                    " id=" + id);

        /**
         * First, locate the repository associated with the location
         * of the smart object, taken from its path.
         */
        PathUrl pathToObject =
                smartObject.getPathUrl();
        if (_logger.isDebugEnabled())
            _logger.debug("  Looking in smartObject.getPathUrl=" + pathToObject);
        if (pathToObject != null) {

            /**
             * Get the repository name of the smart object (which it
             * came out of).
             */
            repositoryName = pathToObject.getRepository();
            if (repositoryName != null &&
                    _logger.isDebugEnabled())
                _logger.debug("Returning smart object's repository, found=" +
                        repositoryName);
        }

        /**
         * The path did not provide a repository name
         */
        if (repositoryName == null) {

            /**
             * Get the repository location object to get at the
             * lower level meta data
             */
            Object repositoryEntity = 
                    smartObject.getRepositoryEntity();
            
            /**
             * Search all Metadata Repositories for the repository
             * associated with the meta data entity.
             */
            if (repositoryEntity instanceof CMetadata) {

                CMetadata cmObject = (CMetadata) repositoryEntity;
                repositoryName = getRepositoryName(cmObject);
            }
        }

        return repositoryName;
    }

    /**
     * Finds the repository definition whose id is "A0000001." followed by the part of the object's
     * id before its first '.'. For example, id "X1.Y2" looks for "A0000001.X1". The id must
     * contain '.', or substring(0, -1) throws StringIndexOutOfBoundsException. A null object
     * yields null.
     */
    protected static String getRepositoryName(MdObjectBase mdObject)
            throws RemoteException, ServiceException, MdException {

        String repositoryName = null;

        if (mdObject != null) {

            // get the equivalent repository
            String id = mdObject.getId();

            int index = id.indexOf('.');
            String suffix = id.substring(0, index);

            String lookforRepository = "A0000001." + suffix;

            if (_logger.isDebugEnabled())
                _logger.debug("   Looking in all repositories to find one with id=" + lookforRepository);

            MdStore mdStore = mdObject.getObjectStore();
            if (_logger.isDebugEnabled())
                _logger.debug("   smartObject MdStore object=" + mdStore +
                        (mdStore != null ? ", class=" + mdStore.getClass().getName() : ""));

            MdFactory mdFactory = mdStore.getFactory();
            if (_logger.isDebugEnabled())
                _logger.debug("   smartObject MdFactory object=" + mdFactory +
                        (mdFactory != null ? ", class=" + mdFactory.getClass().getName() : ""));

            MdOMIUtil mdOMIUtil = mdFactory.getOMIUtil();
            if (_logger.isDebugEnabled())
                _logger.debug("   smartObject MdOMIUtil object=" + mdOMIUtil +
                        (mdOMIUtil != null ? ", class=" + mdOMIUtil.getClass().getName() : ""));

            List listCMetadataRepositories = mdOMIUtil.getRepositories();

            if (_logger.isDebugEnabled())
                _logger.debug("   smartObject MdOMIUtil CMetadataRepositories=" +
                        listCMetadataRepositories + (listCMetadataRepositories !=
                                null ? ", class=" + listCMetadataRepositories.getClass().getName() : ""));

            if (listCMetadataRepositories != null) {

                if (_logger.isDebugEnabled())
                    _logger.debug("   searching " + listCMetadataRepositories.size() +
                            " repository defs");

                // The first definition whose id matches wins. Entries that are not MdObjectBase,
                // or that lack a name or id, are skipped. A null list yields null.
                for (Iterator iter = listCMetadataRepositories.iterator();
                        iter.hasNext() && repositoryName == null;) {

                    Object repObject = iter.next();
                    if (_logger.isDebugEnabled())
                        _logger.debug("     repository def object=" + repObject +
                                (repObject != null ? ", class=" + repObject.getClass().getName() : ""));

                    if (repObject instanceof MdObjectBase) {
                        MdObjectBase mdRepositoryObject =
                                (MdObjectBase) repObject;

                        String cmName = mdRepositoryObject.getName();

                        String cmID = mdRepositoryObject.getId();

                        if (_logger.isDebugEnabled())
                            _logger.debug("       CMetadata name=" + cmName + " id=" + cmID);

                        if (cmID != null && cmName != null &&
                                cmID.equals(lookforRepository)) {
                            // we are done, we have a match, use the name
                            repositoryName = cmName;
                            if (repositoryName != null &&
                                    _logger.isDebugEnabled())
                                _logger.debug("   MATCH found=" + repositoryName +
                                        " for id=" + lookforRepository);
                        }
                    }
                }
            }
        }

        return repositoryName;
    }
}
