/*
 * Models an OLAP schema in physical metadata that is either resolved, backed by a repository
 * OLAPSchema object, or unresolved, rebuilt from an external reference. Resolved schemas get their
 * cubes from the repository and their servers and parent from the superclass. Unresolved ones use
 * the cube list and accessing server noted while the reference was read or while children and
 * parents were attached. getConnection and getMetadata lazily run init, which picks a Connection
 * from the software servers, opens a per-user connection and a separate acquire/release
 * connection, and builds an MDX ISession and an OLAP metadata interface on it. On success the
 * connection and metadata are cached, and the session is handed to the OLAP connection resource;
 * finalize releases the cached metadata.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The unresolved state lives in _unresolvedCubesWhenUnresolved and _serverWhenV2Unresolved, and
 * the lazily built connection state lives in _initDone, _connection and _metadata.
 */
public class OMAOlapSchema extends OMASchema implements SASOlapSchema{

    private static final long serialVersionUID = 1L;

    /**
     * Repository object behind a resolved schema; it stays null after the no-argument constructor
     * and is read only on the resolved branch of getCubes.
     */
    private OLAPSchema _omrOLAPSchema = null;
    
    /**
     * When unresolved, the schema still knows which cubes it references (whether or not those
     * cubes are resolved).
     */
    private List _unresolvedCubesWhenUnresolved = new ArrayList();
    
    /**
     * In the case of a non-resolved, V2, remote resource, we still need to identify which
     * software server (in the case where it is accessed over more than one software server)
     * was identified as the one we wish to use.  If it has not been set, this would be an
     * indication that we have no way of accessing the remote resource.
     */
    private OMASASOlapServer _serverWhenV2Unresolved;
    
    /**
     * Set only as the last step of a fully successful init(Connection, ...), so a skipped or
     * failed attempt is retried on the next getConnection or getMetadata call.
     */
    private boolean _initDone = false;
    /**
     * The Connection that init picked from the software servers; it is cached only after the OLAP
     * session and metadata were built successfully.
     */
    private Connection _connection;
    /**
     * OLAP metadata built on the ISession opened in init; finalize releases it through
     * BusinessQueryOLAPUtil.
     */
    private MetadataInterface _metadata = null;
    
    /** Classwide logger from log4j. */
    private static final Logger _logger = LogManager.getLogger(OMAOlapSchema.class);

    /**
     * Do Nothing.  Used only for serialization.  
     */
    public OMAOlapSchema() {

        super();

    }

    public OMAOlapSchema(OLAPSchema omrOLAPSchema, SessionContextInterface session, MetadataServerInterface metadataServer) throws MetadataException{

        // The superclass receives the session and metadata server, and the repository object is
        // also kept locally for getCubes.
        super (omrOLAPSchema, session, metadataServer);

        _omrOLAPSchema = omrOLAPSchema;

    }
    
    protected String getDefinitionElementName() {

        return "ReposOlapSchema";

    }
    
    /**
     * Class of software server this schema is expected to be accessed through.
     */
    protected Class<?> getServerType() {

        return OMASASOlapServer.class;

    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public List<Cube> getCubes() throws MetadataException {
        
        // If this is a resolved resource, simply ask it for its cubes.  If it isn't
        // resolved, we need to go to the object that was noted on when unresolved.
        
        List<Cube> outCubes;

        if (!isUnresolved()) {

            try {

                // Asks the repository object for its cube association; repository failures below
                // are logged and rethrown as MetadataException, so callers see a single exception
                // type.
                AssociationList cubes = _omrOLAPSchema.getCubes(true);
                outCubes = getReposObjects(cubes, Cube.class);

            } catch (MdException e) {

                _logger.error("", e);
                throw new MetadataException(e);

            } catch (RemoteException e) {

                _logger.error("", e);
                throw new MetadataException(e);

            }

        } else {

            // A copy is returned, so callers that add to or remove from the result do not change
            // the noted list of unresolved cubes.
            outCubes = new ArrayList<Cube>(_unresolvedCubesWhenUnresolved);

        }

        return outCubes;

    }

    /**
     * {@inheritDoc}
     */
    @CheckForNull
    public Cube getCubeWithLabel(String cubeLabel) throws MetadataException {
        
        // Returns null when no cube matches, including when the schema has no cubes at all.
        Cube outCube = null;
        List<Cube> cubes = this.getCubes();
        Iterator<Cube> iter = cubes.iterator();
        Cube cube;
        String msgKey;
 
        // Every cube is checked, not just up to the first hit, so a second match can be detected.
        // For example, cubes "Sales" and "SALES" with the label "sales": the first becomes outCube
        // and the second throws.
        while (iter.hasNext()) {
        	
            cube = iter.next();
            if (IQModelImplUtilities.sameIgnoreCase(cube.getLabel(), cubeLabel)) {
                if (outCube == null) {
                    outCube = cube;
                } else {
               	    // Should never have two cubes by the same label (case-sensitive);
                    // this treats case insensitive match as a duplicate.
		    Object[] args = {cubeLabel, this};
		    msgKey = "OMAOlapSchema.DuplicateCubeFound.fmt.txt";
		    MessageFormatter errorMsg = IQModelImplUtilities.getMessageFormatter(msgKey, args);

		    // The Reason classifies the error as a failed physical query with a
		    // duplicate-metadata-item subreason, and carries the same message key and arguments as
		    // the formatted message.
		    Reason reason = new Reason(this, Reason.REASON_PHYSICAL_QUERY_FAILED, Reason.SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND,
					   msgKey, args);
		    MetadataException me = new MetadataException(errorMsg, Collections.singletonList(reason));
		    throw me;
                }
            }
        }
        
        return outCube;
    }
    
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        
        // Do normal related items, and then get our related items.
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        
        // Replaces any earlier list with the related objects stored under "Cubes", and then points
        // each of them back at this schema.
        _unresolvedCubesWhenUnresolved = rilsHolder.consumeObjects("Cubes", OMACube.class);
        
        setCubeToSchemaLinks();

    }
    
    private void setCubeToSchemaLinks() {
        
        // The cast holds because every writer of this list stores only OMACube instances:
        // consumeObjects with OMACube.class, the V1 reader, and addUnresolvedChildResource.
        Iterator it = _unresolvedCubesWhenUnresolved.iterator();
        OMACube unresolvedCube;
        
        while (it.hasNext()) {
            
            unresolvedCube = (OMACube)it.next();
            unresolvedCube.setOwningOlapSchema(this);
            
        }

    }
    
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        
        // Registers the noted cubes under the "Cubes" relationship in the identity mapping that
        // the caller passes in.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Cubes", _unresolvedCubesWhenUnresolved);
        
    }

    protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        
        super.readExternalReferenceV1(thisElement, readingContext);
        
        // The V1 format stores the cubes as ReposCube elements directly under this schema's
        // element; each one read is linked back to this schema just as setCubeToSchemaLinks does.
        _unresolvedCubesWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement, readingContext, "ReposCube", new Class[] { OMACube.class });
        OMACube unresolvedCube;
        Iterator it = _unresolvedCubesWhenUnresolved.iterator();
        while (it.hasNext()) {
            
            unresolvedCube = (OMACube)it.next();
            unresolvedCube.setOwningOlapSchema(this);
            
        }

    }

    public Connection getConnection() throws MetadataException {

        // If init returns early because there are no servers, or logs a failure, _connection is
        // still null and null is returned.
        if (!_initDone) {

            init();

        }
        return _connection;

    }

    public MetadataInterface getMetadata() throws MetadataException {

        if (!_initDone) {

            init();

        }
        return _metadata;

    }
    
    public String getType() {

        // Localized display name for the type, taken from the metadata message bundle.
        return IQModelImplUtilities.getMessage("Type.OLAPSchema.txt");

    }
    
    public ExternalResourceType getResourceType() {

        return ExternalResourceType.OLAPSchema;

    }
    
    // ExternalResource overrides
    
    /**
     * An OLAPschema takes its software servers from the superclass when it is
     * resolved, and from the noted accessing server when non-resolved.
     * 
     * {@inheritDoc}
     */
    @Nonnull
    public List<SoftwareServer> getSoftwareServers() throws MetadataException {
        
        List<SoftwareServer> out = null;
        // For an unresolved schema the noted server is used only when V2 resolution relationships
        // apply; otherwise the case is passed to unresolvedCheck.
        if (isUnresolved()) {
            
            // It is still permissible to get a software server when unresolved, if 
            // resolution relationships apply, and one has already been set.
            if (getV2ResourceResolutionRelationshipsApply()) {
            	
            	if (_serverWhenV2Unresolved == null) {
            		
            		// No server was noted, so an empty list is returned; init then returns without
            		// trying to connect.
            		out = Collections.emptyList();
            	
            	} else {
            		
            		out = Collections.singletonList((SoftwareServer)_serverWhenV2Unresolved);
	                
            	}
            } else {

                unresolvedCheck();
                
            }
            
        } else {
            
            // A resolved schema uses the servers found through the superclass's repository
            // relationships.
            out = super.getSoftwareServers();
            
        }

        assert out != null;
        return out;
        
    }
    
    public void setAccessingServerWhenUnresolved(OMASASOlapServer server) {

        // Null is accepted and clears the noted server, which makes getSoftwareServers return an
        // empty list in the V2 unresolved case.
        _serverWhenV2Unresolved = server;
        
    }
    
    public OMASASOlapServer getAccessingServerWhenUnresolved() {

        return _serverWhenV2Unresolved;
        
    }
    
    /**
     * Returns the same list as getCubes, whatever type is requested.
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        
        // Type is ignored.  Only cubes can be child resources.
        return getCubes();

    }
    
    public PhysicalResource getParentResource() throws MetadataException {
        
        PhysicalResource returnValue = null;
        
        // An unresolved schema never asks the superclass; its parent is the noted server, which
        // may be null.
        if (isUnresolved()) {
            
            // When unresolved, return the noted server.
            returnValue = getAccessingServerWhenUnresolved();
            
        } else {
            
            returnValue = super.getParentResource();
            if (returnValue == null) {
                
                // Fall back to the noted server if no parent relationship was set.
                returnValue = getAccessingServerWhenUnresolved();
                
            }
            
        }
        
        return returnValue;

    }

    public String getSearchString() throws MetadataException {
        
        // Something like:  *[@Name='SCF Accounting Balances']

        StringBuffer search = new StringBuffer("*");
        // The wildcard step matches any element type, and the name predicate narrows the match to
        // this schema's label.
        search.append(IQModelImplUtilities.namePredicate(getLabel()));
        
        return search.toString();

    }
    
    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
        
        // This String will look like:  BusinessPackages/*[@Name='SOURCEDATA']
        // In otherwords, it names the association from the using type to this
        // resource's type ( usingType.getAssociationToTypeName(getResourceType()) ),
        // and then searches it for this resource by name.

        ExternalResourceType type = getResourceType();
        // The association name from the using type to an OLAPSchema forms the first path step, and
        // the name search step that follows selects this schema by label.
        String associationName = usingType.getAssociationToTypeName(type);
        
        StringBuffer search = new StringBuffer(associationName);
        search.append(IQModelImplUtilities.nameSearchStep(getLabel()));
        
        return search.toString();

    }
    
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        
        // Null and non-cube resources are ignored silently, so only OMACube instances enter the
        // unresolved list.
        if (childResource != null && childResource instanceof OMACube) {
            
            OMACube cube = (OMACube)childResource;
            
            // The duplicate check uses the list's contains, so a cube that is already present is
            // neither added again nor relinked.
            if (!_unresolvedCubesWhenUnresolved.contains(cube)) {
                
                _unresolvedCubesWhenUnresolved.add(cube);
                ((OMACube)childResource).setOwningOlapSchema(this);
                
            }
            
        }

    }
    
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {

        // Only an OMASASOlapServer is recorded as the accessing server; any other parent type
        // leaves the current one unchanged.
        if (parentResource != null && parentResource instanceof OMASASOlapServer) {
            
            OMASASOlapServer server = (OMASASOlapServer)parentResource;
            setAccessingServerWhenUnresolved(server);
            
        }

    }

    private void init() throws MetadataException{

        // An empty server list ends init quietly, with no exception, and _initDone stays false.
        List<SoftwareServer> servers = getSoftwareServers();
        
        if (servers.isEmpty()) {
            
            return;

        }
        
        Connection connection = null;
        LogicalServerInterface logicalServer = null;
        
        Iterator<SoftwareServer> it = servers.iterator();
        // Both loops stop at the first Connection found. For example, if server A has no
        // Connection and server B has two, B's first is used, and the logical server comes from B.
        while(it.hasNext() && connection == null) {
            
            SoftwareServer server = it.next();
            List connections = server.getConnections();
            
            Iterator it2 = connections.iterator();
            while (it2.hasNext() && connection == null) {
                
                Object conn = it2.next();
                if (conn instanceof Connection) {
                    
                    connection = (Connection) conn;
                    // The logical server is taken from the same server that supplied the
                    // connection, so the two always belong together.
                    logicalServer = server.getLogicalServerInterface();
                    
                }
                
            }
            
        }
        
        // Reaching this check without both a connection and a logical server, for example when the
        // servers have no Connection, is reported as unable to connect.
        if(connection != null && logicalServer != null) {

            Locale connectionLocale = LocaleUtilities.getDefaultComputationalLocale(session);

            // A missing default computational locale is reported with the data-services bundle's
            // no-locale message before any connection is attempted.
            if (connectionLocale == null) {

                MessageFormatter msg = IQDataServicesResourceBundle.
                        getMessageFormatter("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
                throw new MetadataException(msg);

            }

            // Failures while connecting are logged at WARN and not rethrown; init then returns
            // with _initDone false, so the getters return null or stale values and a later call
            // tries again.
            try {
            	
                init(connection, logicalServer, connectionLocale);
                
            } catch (ExecutionException e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            } catch (RemoteException e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            } catch (ServiceException e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            } catch (GenericError e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            } catch (ConnectionFactoryException e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            } catch (OLAPException e) {
            	
                if (_logger.isEnabled(Level.WARN)) {
                	
                    _logger.warn(e.getLocalizedMessage(), e);
                    
                }
            }
            return;
        } else {

            // The message here carries no server description, unlike the failure message built in
            // init(Connection, ...).
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesUnableToConnect.txt"));

        }
    }

    private void init(Connection connection, LogicalServerInterface logicalServer, Locale connectionLocale) throws RemoteException, MetadataException,
            ConnectionFactoryException, ServiceException, ExecutionException, GenericError, OLAPException {

        // The description is read first, so the failure message can name the logical server.
        String logicaldesc = logicalServer.getDescription();

        IntelligentQueryMetadataServiceInterface iqService = IntelligentQueryMetadataServiceFactory.newService();
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(session, iqService);

        // Two policies with different connection lifetimes: one for the per-user connection found
        // first, one for the separate acquire/release connection that backs the MDX session.
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);

        RetrievalPolicy acquireReleasePolicy = new RetrievalPolicy();
        acquireReleasePolicy.getConnectionConfiguration().setConnectionLifetime(0);

        // The session's connection recycler is used to look up both connections.
        ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(session);

        try {

            UserContextInterface userContext = session.getUserContext();
            ConnectionInterface userConnection = ConnectionUtil.findConnection(recycler, dataSelection, logicalServer, userContext,
                    userSessionPolicy, connectionLocale);

            // DEBUG LOGGING
            ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPConnectionInfoUtil.class, userConnection);

            // The OLAP connection resource reached through the PFS connection is the object that
            // receives the new ISession and acquire/release connection at the end.
            ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(userConnection);

            OLAPConnectionResource olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);

            // isOk decides whether the finally block below closes the acquire/release connection
            // and the ISession, and whether a MetadataException is thrown afterwards.
            boolean isOk = false;

            ConnectionInterface acquireReleaseConnection = null;
            MetadataInterface olapMetadata = null;
            ISession iSession = null;

            try {

                // A short-lived DataSelection is used only to find the acquire/release connection,
                // and it is disposed right after that lookup whether or not the lookup succeeds.
                DataSelection tmpDataSelection = DataSelectionFactory.newDataSelection(session, iqService);

                try {

                    boolean isOK = false;

                    try {
                        acquireReleaseConnection = ConnectionUtil.findConnection(recycler, tmpDataSelection, logicalServer, userContext,
                                acquireReleasePolicy, connectionLocale);
                        isOK = true;
                    } finally {
                        if (!isOK && acquireReleaseConnection != null) {
                            ConnectionResources.close(acquireReleaseConnection);
                        }
                    }

                } finally {
                    if (tmpDataSelection != null) {
                        tmpDataSelection.dispose();
                    }
                }

                IMDXServer mdxServer = null;
                try {
                    // An MDX server is taken from the connection's CORBA object only when the
                    // logical server is an OLAP server; otherwise mdxServer stays null and the
                    // check below throws.
                    if (OLAPConnectionInfoUtil.isOLAPServer(logicalServer)) {
                        org.omg.CORBA.Object obj = acquireReleaseConnection.getObject();
                        mdxServer = IOMServerUtils.GetIMDXServer(obj);
                    }
                } catch (RemoteException e) {
                    // These errors go to OLAPConnectionInfoUtil's logger and are rethrown as
                    // ExecutionException, which the no-argument init catches and logs at WARN.
                    if (OLAPConnectionInfoUtil._logger.isEnabled(Level.ERROR)) {
                        OLAPConnectionInfoUtil._logger.error(e.getLocalizedMessage(), e);
                    }
                    throw new ExecutionException(e);
                } catch (ServiceException e) {
                    if (OLAPConnectionInfoUtil._logger.isEnabled(Level.ERROR)) {
                        OLAPConnectionInfoUtil._logger.error(e.getLocalizedMessage(), e);
                    }
                    throw new ExecutionException(e);
                }

                // No MDX server could be obtained for this logical server.
                if (mdxServer == null) {
                    if (OLAPConnectionInfoUtil._logger.isEnabled(Level.ERROR)) {
                        OLAPConnectionInfoUtil._logger.error(logicalServer.toString());
                    }
                    throw new ExecutionException(IQDataServicesResourceBundle
                            .getStringResource("OLAPConnectionInfoUtilBadServerObj.txt"));
                }

                IMDXServer imdxserver = mdxServer;

                try {

                    // The session is opened with the connection locale, and the metadata interface
                    // is then built on that session, so it depends on the session staying open.
                    iSession = ConnectionResources.newISession(imdxserver, connectionLocale);

                    olapMetadata = ConnectionResources.newIQMetadata(iSession, connectionLocale);
                    
                    // If we're here, all was successful.
                    isOk = (acquireReleaseConnection != null && iSession != null && olapMetadata != null);
                } finally {

                    // Regardless of result, release the imdxserver.
                    if (imdxserver != null) {

                        // The MDX server reference is released on both success and failure; the
                        // session created from it is kept and handed on when everything succeeded.
                        imdxserver._release();

                    }

                }

            } finally {
                // On failure the acquire/release connection is closed and the session is closed
                // and released. A GenericError while closing the session is only logged, so it
                // does not hide the original failure.
                if (!isOk) {

                    if (acquireReleaseConnection != null) {

                        ConnectionResources.close(acquireReleaseConnection);

                    }

                    if (iSession != null) {

                        try {
                            iSession.Close();
                            iSession._release();
                        } catch (GenericError e) {
                            _logger.warn("Could not close the iSession.", e);
                        }

                    }
                }
            }

            if (!isOk) {

                // The error lists the logical server description and the unable-to-connect text,
                // one per line.
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] {
                                logicaldesc,
                                IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")
                        });
                throw new MetadataException(msF);

            }

            // The caches are filled before the session is handed over, and _initDone is set last,
            // so an exception from setOLAPSchemaISession leaves init to be retried.
            _connection = connection;
            _metadata = olapMetadata;
            // From here the OLAP connection resource holds the ISession together with the
            // acquire/release connection it was opened on.
            olapConnection.setOLAPSchemaISession(iSession, acquireReleaseConnection);
            _initDone = true;

        } finally {

            // The first DataSelection is disposed on every path, including every exception thrown
            // above.
            if (dataSelection != null) {

                dataSelection.dispose();
                
            }
            
        }
    }

    protected boolean isRelational() {

        // An OLAP schema always reports itself as non-relational.
        return false;

    }

    @Override
    protected void finalize() throws Throwable {
        
        try {
            
            // Only metadata from a successful init is released; the field is cleared either way,
            // and the superclass finalize runs even if the release throws.
            if(_metadata != null) {
                
                BusinessQueryOLAPUtil.releaseMetadataInterface(_metadata);
                
            }
            
            _metadata = null;
            
        } finally {
            
            super.finalize();
            
        }
    }
}
