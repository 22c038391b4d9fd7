package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerIdentification;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SASScope
public class IntelligentQueryMetadataService
    implements IntelligentQueryMetadataServiceInterface
{

  private final List<ServerProperties> _serverProperties;
  /**
   * Maps each Server to the properties entry that matched it. Weak keys let an entry drop once
   * nothing else holds the Server. Only matches are cached, so a server with no matching entry is
   * rescanned on every call.
   */
  private Map<Server, ServerProperties> _cachedServersWithProperties =
      Collections.synchronizedMap(new WeakHashMap<Server, ServerProperties>());
  private static final Logger _logger = LogManager.getLogger(IntelligentQueryMetadataService.class);
  private static final Logger _mdLogger = LogManager.getLogger("com.ralnoro.iquery.metadata");

  IntelligentQueryMetadataService() throws MetadataException
  {
    // The information service check runs first. If it is unavailable, construction fails before
    // the properties file is read.
    initService();
    if (_mdLogger.isDebugEnabled())
      _logger.debug("Reading the default server properties file");
    _serverProperties = ServerProperties.readServerProperties();
  }

  // Reads the server properties from the given file instead of the default one
  IntelligentQueryMetadataService(File serverPropertiesFile) throws MetadataException {
    // A null file is rejected before any service lookup is made.
    if (serverPropertiesFile == null) {
      throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
          .getMessageFormatter("IntelligentQueryMetadataService.NullServerPropFile.txt"));
    }
    try {
      initService();
      if (_mdLogger.isDebugEnabled())
        _logger.debug("Reading user specified server properties file");
      // Only a missing file is mapped to a MetadataException here. Other failures come from
      // readServerProperties itself.
      _serverProperties = ServerProperties.readServerProperties(new FileInputStream(serverPropertiesFile));
    } catch (java.io.FileNotFoundException e) {
      MessageFormatter msg = IQMetadataResourceBundle
          .getMessageFormatter("IntelligentQueryMetadataService.ServerPropFileNotFound.txt");
      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(msg, e);
      throw new MetadataException(msg, e);
    }
  }

  /**
   * Fails fast when the information service cannot be found. Every discovery failure is rethrown
   * as a MetadataException.
   */
  private void initService() throws MetadataException {
    try {
      /* Require the information service */
      if (_mdLogger.isDebugEnabled())
        _logger.debug("Getting the information service");
      // The returned service is not kept. The call is made only to learn whether the service can
      // be found.
      findService(com.ralnoro.services.information.InformationServiceInterface.class);
    }

    catch (com.ralnoro.services.discovery.ServiceNotAvailableException e) {
      /* The information service is unavailable and is required */
      if (_mdLogger.isDebugEnabled())
        _logger.debug("Information Service unavailable ... and is required");

      throw new MetadataException(
          IQMetadataResourceBundle
              .getMessageFormatter("IntelligentQueryMetadataService.FailedToLoadInfoService.txt"),
          e);

    } catch (InitializationException e) {
      throw new MetadataException(e);
    } catch (RemoteException e) {
      throw new MetadataException(e);
    } catch (ServiceException e) {
      throw new MetadataException(e);
    }
  }

  @Override
  public FolderInterface getBIPTreeRootFolder(SessionContextInterface session, String reposName)
      throws MetadataException {

    if ((session == null) || (reposName == null)) {
      String errorMsg =
          IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }

    try {
      if (_mdLogger.isDebugEnabled())
        _logger.debug(">> getBIPTreeRootFolder(session, reposName): " + Utils.toString(session) +
            "," + reposName);
      _logger.info("API: getBIPTreeRootFolder");
      RepositoryInterface repository = IQModelImplUtilities.connectToRepos(session, reposName);

      FolderInterface outFolder = repository.getRootFolder("BIP Tree");

      if (_mdLogger.isDebugEnabled())
        _logger.debug("<< getBIPTreeRootFolder: " + Utils.toString(outFolder));
      return outFolder;
    } catch (com.ralnoro.services.ServiceException | RemoteException e) {
      MessageFormatter msg = IQMetadataResourceBundle
          .getMessageFormatter("IntelligentQueryMetadataService.FailedToGetBIPTree.txt");
      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(msg, e);
      throw new MetadataException(msg, e);
    }

  } // getBIPTreeRootFolder

  @Override
  public InformationMap newInformationMap(SessionContextInterface session)
      throws MetadataException {
    // Without an explicit locale, the map uses the session's default computational locale.
    Locale dataLocale = LocaleUtilities.getDefaultComputationalLocale(session);
    return newInformationMap(session, dataLocale);
  }

  @Override
  public InformationMap newInformationMap(SessionContextInterface session, Locale locale)
      throws MetadataException {
    // Both arguments are checked here, before any logging or map creation.
    if (session == null) {
      String errorMsg =
          IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSession.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }
    if (locale == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("InformationMap.NullLocale.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }

    if (_logger.isDebugEnabled())
      _logger.debug(">> newInformationMap(session): " + IQModelImplUtilities.toString(session));
    _logger.info("API: newInformationMap(session)");

    InformationMap outMap = InformationMapImpl2.newInformationMap(this, session, locale);

    if (_logger.isDebugEnabled())
      _logger.debug("<< newInformationMap: " + IQModelImplUtilities.toString(outMap));

    return outMap;

  } // newInformationMap

  @Override
  public InformationMap getInformationMap(SessionContextInterface session,
      BriefInformationMap briefMap) throws MetadataException {
    // Null checks, if any, are left to the factory. This method adds no checks of its own.
    return InformationMapFactory.getInstance().newInformationMap(session, this, briefMap);
  }

  @Override
  public MetadataInterface getMetadataInterface(SessionContextInterface session,
      PathUrl pathToMap) throws MetadataException {
    return IQModelImplUtilities.pathUrlToMetadataInterface(session, pathToMap);
  }

  @Override
  public InformationMap getInformationMap(SessionContextInterface session, PathUrl pathToMap)
      throws MetadataException {
    return InformationMapFactory.getInstance().newInformationMap(session, this, pathToMap);

  }

  /**
   * Retrieves the list of metadata objects that represent software servers. The list is filtered by
   * server type. The types of servers returned in this version include only instances of
   * <code>RelationalServer</code> and <code>OlapServer</code>.
   * 
   * @param session The session associated with this user.
   * @param reposName Not used.
   * @param serverTypes The types of software servers to return. If this list is empty, then
   *          no software servers are returned.
   * @return The list of software servers that matched the filter or an empty list if there is a
   *         problem with the parameters in the filter. No checking to ensure that the appropriate
   *         data servers exist is done.
   * @throws MetadataException Error retrieving the list of providers.
   * @deprecated Replaced by {@link #getSoftwareServers(SessionContextInterface, List)}.
   */
  @Override
  @Deprecated
  public List getSoftwareServers(SessionContextInterface session, String reposName,
      List serverTypes) throws MetadataException {
    // reposName is ignored, and the call is the same as the overload without it.
    return getSoftwareServers(session, serverTypes);
  }

  /**
   * Inner class WhichServer. Holds which kinds of servers are requested: workspace (relational)
   * servers and/or OLAP servers.
   */
  private static final class WhichServer<T> {
    public final T workspaceServer;
    public final T olapServer;

    /* Constructors */
    public WhichServer(final T workspaceServer, final T olapServer) {
      this.workspaceServer = workspaceServer;
      this.olapServer = olapServer;
    }

    public T returnWorkspaceServer() {
      return workspaceServer;
    }

    public T returnOlapServer() {
      return olapServer;
    }

  } // end inner class

  /**
   * Method getIQSoftwareServers. Collects the software server objects for the given server
   * contexts, for the server kinds chosen by determineServerTypesToReturn(serverTypes). How the
   * objects are pulled from metadata depends on the private getIQServerObject method.
   * 
   * An empty list may be returned if none of the requested servers can be found in metadata.
   * 
   */
  private List getIQSoftwareServers(List serverContextInterfaces, List serverTypes,
      SessionContextInterface session) throws MetadataException, ServiceException, MdException,
      RemoteException {

    List outServers = new ArrayList();

    WhichServer<Boolean> ws = determineServerTypesToReturn(serverTypes);

    // For every ServerContext from query
    Iterator itServers = serverContextInterfaces.iterator();
    while (itServers.hasNext()) {
      // Elements of the raw list must be ServerContextInterface, or a ClassCastException is
      // thrown.
      ServerContextInterface sci = (ServerContextInterface) itServers.next();

      // Add software server for appropriate types by scanning repos object
      // only if ought to add it
      if (ws.returnWorkspaceServer() == true) {
        // Add a relational server
        SoftwareServer server = getIQServerObject(sci, true, session); // true means
                                                                       // relationalType.
        if (server != null) {
          outServers.add(server);
        }
      }

      if (ws.returnOlapServer() == true) {
        // Add OLAP server
        SoftwareServer server = getIQServerObject(sci, false, session); // false means OLAPType.
        if (server != null) {
          outServers.add(server);
        }
      }
    }

    return outServers;

  } // end getIQSoftwareServers

  /**
   * Method determineServerTypesToReturn. This method sets what server is to return based on what is
   * passed to getIQSoftwareServers.
   */
  private WhichServer<Boolean> determineServerTypesToReturn(List serverTypes) {

    Boolean returnWorkspaceServers = Boolean.FALSE;
    Boolean returnOLAPServers = Boolean.FALSE;

    // Scan through the server types to determine which
    // kind of iquery software servers are wanted
    for (Iterator i = serverTypes.iterator(); i.hasNext();) {
      Class serverClass = (Class) i.next();
      // The checks run in this order: relational, then OLAP, then the supertype. A class that is a
      // subtype of both RelationalServer and OlapServer only sets the relational flag. Classes
      // that are not SoftwareServer subtypes are skipped silently, and a non-Class element throws
      // ClassCastException.
      if (RelationalServer.class.isAssignableFrom(serverClass)) {
        returnWorkspaceServers = Boolean.TRUE;
        continue;
      } else if (OlapServer.class.isAssignableFrom(serverClass)) {
        returnOLAPServers = Boolean.TRUE;
        continue;
      }

      /*
       * If the supertype is used, then affirm its equivalent.
       */
      else if (SoftwareServer.class.isAssignableFrom(serverClass)) {
        returnWorkspaceServers = Boolean.TRUE;
        returnOLAPServers = Boolean.TRUE;
        // SoftwareServer itself already turns on both kinds, so later elements cannot change the
        // result.
        break; // no need to keep checking the list
      }
    }
    // With an empty list both flags stay false, and no server is built for any context.
    return new WhichServer<Boolean>(returnWorkspaceServers, returnOLAPServers);
  } // end determineServerTypesToReturn

  /**
   * Method getIQServerObject. Builds the server object for a server context; 'relationalType'
   * true asks for a relational (workspace) server, false for an OLAP server. Returns null if the
   * context does not hold a ServerContext.
   */
  private SoftwareServer getIQServerObject(ServerContextInterface sci, boolean relationalType,
      SessionContextInterface session) throws MetadataException, ServiceException, MdException,
      RemoteException {

    SoftwareServer out = null;

    // relationalType true means a relational server, false means an OLAP server.
    Object obj = sci.getRepositoryEntity();
    // Contexts whose repository entity is not a ServerContext yield null and are left out of the
    // result.
    if (obj instanceof ServerContext) {
      ServerContext serverContext = (ServerContext) obj;

      MetadataServerInterface msi =
          (MetadataServerInterface) sci.getRepository().getServer();

      // Return the providers with the appropriate type set.
      out = OMAResourceFactory.getOMAServerObject(serverContext, session, msi, relationalType);
    }

    return out;
  }

  /**
   * Retrieves the list of available software servers of the given type.
   * 
   * @param session The session associated with this user.
   * @param type A class object for the type of software server desired, either RelationalServer,
   *          OlapServer or SoftwareServer. Specifying SoftwareServer.class returns both the
   *          WorkspaceServers and the OlapServers.
   * @return The list of software servers that matched the filter or an empty list if there is a
   *         problem with the parameters in the filter. No checking to ensure that the appropriate
   *         data servers exist is done.
   * @throws MetadataException Error retrieving the list of providers.
   */
  public <T extends SoftwareServer> List<T> getSoftwareServers(
      final SessionContextInterface session, final Class<T> type) throws MetadataException {

    final List<T> outServers;

    Preconditions.ensureNonNull(session, "session");
    Preconditions.ensureNonNull(type, "type");

    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSoftwareServers(SessionContextInterface, List of serverTypes): " +
          session.toString() + "," + type.toString());

    // The single class is wrapped in a one-element list, so the rules of
    // determineServerTypesToReturn apply to it unchanged.
    outServers = _getSoftwareServers(session, null, Collections.<Class<T>>singletonList(type));

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSoftwareServers: " + outServers.toString());

    return outServers;
  }

  public <T extends SoftwareServer> List<T> getSoftwareServers(
      final SessionContextInterface session, final Class<T> type,
      final MetadataServerInterface metadataServer) throws MetadataException {

    final List<T> outServers;

    Preconditions.ensureNonNull(session, "session");
    Preconditions.ensureNonNull(type, "serverTypes");
    Preconditions.ensureNonNull(metadataServer, "metadataServer");

    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSoftwareServers(SessionContextInterface, List of serverTypes): " +
          session.toString() + "," + type.toString());

    // Unlike the overload above, the search uses the given metadata server instead of the one the
    // session is authenticated with.
    outServers = _getSoftwareServers(session, metadataServer,
        Collections.<Class<T>>singletonList(type));

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSoftwareServers: " + outServers.toString());

    return outServers;
  }

  /**
   * Retrieves the list of available software servers.
   * 
   * @param session The session associated with this user.
   * @param serverTypes List of the types of software servers desired. If the serverTypes class or
   *          sub-class searched for is RelationalServer.class or any direct ancestor
   *          (SoftwareServer) then the IRelationalServerInterface(s) objects are returned. If the
   *          class or sub-class is OlapServer.class or any direct ancestor (SoftwareServer) than
   *          the IOLAPServerInterface(s) objects are returned. It is mandatory to use at least one
   *          of the ancestor classes RelationalServer.class, OlapServer.class, and SoftwareServer.
   * @return The list of software servers that matched the filter or an empty list if there is a
   *         problem with the parameters in the filter. No checking to ensure that the appropriate
   *         data servers exist is done.
   * @throws MetadataException Error retrieving the list of providers.
   */
  @Override
  public List getSoftwareServers(final SessionContextInterface session, final List serverTypes)
      throws MetadataException {

    final List outServers;

    Preconditions.ensureNonNull(session, "session");
    Preconditions.ensureNonNull(serverTypes, "serverTypes");

    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSoftwareServers(SessionContextInterface, List of serverTypes): " +
          session.toString() + "," + serverTypes.toString());

    // When metadataServer is null then use the metadataServer from the session.
    outServers = _getSoftwareServers(session, null, serverTypes);

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSoftwareServers: " + outServers.toString());

    return outServers;
  }

  public List getSoftwareServers(final SessionContextInterface session, final List serverTypes,
      final MetadataServerInterface metadataServer) throws MetadataException {

    final List outServers;

    Preconditions.ensureNonNull(session, "session");
    Preconditions.ensureNonNull(serverTypes, "serverTypes");
    Preconditions.ensureNonNull(metadataServer, "metadataServer");

    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSoftwareServers(SessionContextInterface, MetadataServerInterface," +
          " List of serverTypes): " + session.toString() + "," + metadataServer.toString() + "," +
          serverTypes.toString());

    outServers = _getSoftwareServers(session, metadataServer, serverTypes);

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSoftwareServers: " + outServers.toString());

    return outServers;
  }

  @Nonnull
  private <T extends SoftwareServer> List<T> _getSoftwareServers(
      final SessionContextInterface session, MetadataServerInterface metadataServer,
      final List<Class<T>> serverTypes) throws MetadataException {

    List<T> outServers = null;

    try {
      // A null metadataServer means the one the session is authenticated with. The public
      // overloads that take a server reject null, so only the overloads without one reach this
      // branch with null.
      if (metadataServer == null) {
        metadataServer = IQModelImplUtilities.getMetadataServerAuthenticatedWith(session);
      }

      // An empty type list skips the metadata search and returns a new empty list. A non-empty
      // list whose classes match no server kind still runs the search, but it yields an empty
      // list.
      if (serverTypes.size() > 0) {

        String getServersTemplate = OMRTemplates.getGetServersTemplate();
        List serverContextSmartObjects = IQModelImplUtilities.generalSearch(metadataServer,
            0, getServersTemplate,
            "ServerContext", null);

        // Return only providers that have the specified type.
        outServers = getIQSoftwareServers(serverContextSmartObjects, serverTypes, session);
      } else {
        // No result expected so avoid the search and initialize the list.
        outServers = new ArrayList<T>();
      }
      return outServers;
    }

    catch (com.ralnoro.services.ServiceException e) {
      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
          "ServerContext");

      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(formatter.toString(), e);
      throw new MetadataException(formatter, e);
    } catch (com.ralnoro.metadata.remote.MdException e) {
      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
          "ServerContext");

      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(formatter.toString(), e);
      throw new MetadataException(formatter, e);
    } catch (java.rmi.RemoteException e) {
      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
          "ServerContext");

      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(formatter.toString(), e);
      throw new MetadataException(formatter, e);
    }
  }

  @Override
  @Nonnull
  public List<Schema> getSchemas(SessionContextInterface session, String reposName, Class<?> type)
      throws MetadataException
  {
    List<Schema> outSchemas;
    
    // Only the session must be non-null. reposName is used only in logging, and type may be null,
    // which selects all schemas.
    Preconditions.ensureNonNull(session, "session");
    
    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSchemas(session, reposName, type): " + Utils.toString(session) + "," +
          Utils.toString(reposName) + "," + Utils.toString(type));

    if (_mdLogger.isInfoEnabled())
      _logger.info("API: getSchemas(session, reposName, type)");

    // Passing null makes _getSchemas use the metadata server the session is authenticated with.
    outSchemas = _getSchemas(session, type, null);

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSchemas: " + outSchemas.toString());

    return outSchemas;
  }

  @Nonnull
  private List<Schema> _getSchemas(SessionContextInterface session, Class<?> type,
      MetadataServerInterface metadataServer) throws MetadataException
  {
    String omrTypeToQueryFor;

    // Null and unknown types both fall back to querying DeployedDataPackage as Schema.class. The
    // test is ==, so a subclass of a listed type also gets the fallback.
    if (type == null)
    {
      omrTypeToQueryFor = "DeployedDataPackage";
      type = Schema.class;
    }

    else if (type == Schema.class)
      omrTypeToQueryFor = "DeployedDataPackage";
    else if (type == RelationalSchema.class)
      omrTypeToQueryFor = "RelationalSchema";
    else if (type == DatabaseSchema.class)
      omrTypeToQueryFor = "DatabaseSchema";
    else if (type == SASLibrary.class)
      omrTypeToQueryFor = "SASLibrary";
    else if (type == SASOlapSchema.class)
      omrTypeToQueryFor = "OLAPSchema";
    else if (type == OlapSchema.class)
      omrTypeToQueryFor = "OLAPSchema";
    else
    {
      // An unknown type was specified.
      // Although we might want to throw an exception in this case, we do not.
      omrTypeToQueryFor = "DeployedDataPackage";
      type = Schema.class;
    }

    try
    {
      List<Schema> outSchemas;
      
      if (metadataServer == null) {
        metadataServer = IQModelImplUtilities.getMetadataServerAuthenticatedWith(session);
      }

      List packages = IQModelImplUtilities.generalSearch(metadataServer,
          0, null, omrTypeToQueryFor, null);

      // The search returns wrapped objects, and getReposObjects is given the unwrapped ones.
      List omrSchemas = IQModelImplUtilities.unwrapOMRSmartObjects(packages);
      outSchemas = OMAResourceFactory.getReposObjects(omrSchemas,
          type, session, metadataServer);
      return outSchemas;
    }
    catch (com.ralnoro.services.ServiceException e)
    {
      MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", omrTypeToQueryFor);

      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(errorMsg, e);
      throw new MetadataException(errorMsg, e);
    }
    catch (RemoteException e)
    {
      MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", omrTypeToQueryFor);

      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(errorMsg, e);
      throw new MetadataException(errorMsg, e);
    }
  }

  @Nonnull
  public List<Schema> getSchemas(SessionContextInterface session, Class<?> type,
      MetadataServerInterface metadataServer) throws MetadataException
  {
    List<Schema> outSchemas;

    Preconditions.ensureNonNull(session, "session");
    
    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getSchemas(session, type, metadataServer): " + session.toString() + "," +
          String.valueOf(type) + "," + String.valueOf(metadataServer));

    if (_mdLogger.isInfoEnabled())
      _logger.info("API: getSchemas(session, type, metadataServer)");

    // Unlike getSchemas(session, reposName, type), a null metadataServer is allowed here and means
    // the session's authenticated server.
    outSchemas = _getSchemas(session, type, metadataServer);

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getSchemas: " + outSchemas.toString());

    return outSchemas;
  }

  @Override
  @CheckForNull
  public Schema getSchemaWithLabel(SessionContextInterface session, String reposName, Class<?> type,
      String schemaLabel) throws MetadataException
  {
    Schema outSchema = null;

    List<Schema> schemas = getSchemas(session, reposName, type);
    Iterator<Schema> iter = schemas.iterator();
    while (iter.hasNext())
    {
      Schema schema = iter.next();
      // Labels are compared case-insensitively. The loop goes on after the first match so that a
      // second match can be reported.
      if (IQModelImplUtilities.sameIgnoreCase(schema.getLabel(), schemaLabel))
      {
        if (outSchema != null)
        {
          // We have a problem ... should only be one schema with given name in one library
          MessageFormatter errorMsg =
              IQMetadataResourceBundle
                  .getMessageFormatter("IntelligentQueryMetadataService.DuplicateSchemaFound.fmt.txt",
                  schemaLabel, reposName);

          // Two schemas with the same label end the lookup with an exception rather than returning
          // either one.
          Reason reason = new Reason(this, Reason.REASON_PHYSICAL_QUERY_FAILED,
              Reason.SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND, errorMsg);
          throw new MetadataException(errorMsg, Collections.singletonList(reason));
        }
        else
        {
          // found our schema ... keep looking to catch error with duplicates
          outSchema = schema;
        }
      }
    }

    // Null when no schema carries the label.
    return outSchema;
  }

  @Override
  public ServerProperties getPropertiesForServer(SessionContextInterface session, Server server)
      throws MetadataException {
    if ((session == null) || (server == null)) {
      String errorMsg =
          IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrServer.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }
    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getPropertiesForServer(session, server): " + Utils.toString(session) +
          "," + Utils.toString(server));
    if (_mdLogger.isInfoEnabled())
      _logger.info("API: getPropertiesForServer");

    // Null arguments are rejected before the cached lookup. A server with no matching properties
    // returns null.
    ServerProperties outProperties = getPropertiesForServer(server);

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getPropertiesForServer: " + Utils.toString(outProperties));

    return outProperties;
  }

  @Override
  public ServerProperties getPropertiesForServer(SessionContextInterface session, String id)
      throws MetadataException {
    if ((session == null) || (id == null)) {
      String errorMsg =
          IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrID.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }
    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> getPropertiesForServer(session, id): " + Utils.toString(session) + "," +
          id);
    if (_mdLogger.isInfoEnabled())
      _logger.info("API: getPropertiesForServer");

    ServerProperties outProperties = null;
    // Iterate the server properties looking for the identifier
    Iterator itKeys = _serverProperties.iterator();
    // The loop stops at the first entry with an equal id. Later entries with the same id are never
    // returned.
    while (itKeys.hasNext() && outProperties == null) {
      ServerProperties sp = (ServerProperties) itKeys.next();
      if (sp.getID().equals(id)) {
        outProperties = sp;
      }

    }
    // An unknown id is not an error. It returns null and is only noted at debug level.
    if (outProperties == null) {
      if (_mdLogger.isDebugEnabled())
        _logger.debug(" ServerProperties for id " + id + "does not exist");
    }

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< getPropertiesForServer: " + Utils.toString(outProperties));

    return outProperties;
  }

  private ServerProperties getPropertiesForServer(Server server) throws MetadataException {

    // The lookup, the scan and the put run as one step under the map's own lock, so two threads
    // asking for the same server cannot both scan and both insert.
    synchronized (_cachedServersWithProperties) {

      ServerProperties outProperties = _cachedServersWithProperties.get(server);
      // Not found in the cache so scan through them directly
      if (outProperties == null) {
        Iterator itKeys = _serverProperties.iterator();
        // The first entry whose identification accepts the server wins, so the order of
        // _serverProperties decides which properties a server gets when several would match.
        while (itKeys.hasNext() && outProperties == null) {
          ServerProperties sp = (ServerProperties) itKeys.next();
          ServerIdentification serverIdent = sp.getServerIdentification();
          if (serverIdent.isPropertiesFor(server)) {
            outProperties = sp;
            _cachedServersWithProperties.put(server, outProperties);
          }
        }
      }
      return outProperties;
    }

  }

  /*
   * Looks up a service through the SAS Discovery Service.
   */
  private Object findService(final Class theClass)
      throws com.ralnoro.services.discovery.ServiceNotAvailableException, InitializationException,
      RemoteException, ServiceException {

    // Each call asks the default discovery service for a service implementing exactly this one
    // interface.
    return DiscoveryService.defaultInstance().findService(
        new ServiceTemplate(new Class[] { theClass }));
  }

  /*
   * isRepositoryWritable tests whether a repository can be written to by creating and updating a
   * temporary object. It returns false if the update fails with a ServiceException.
   * 
   * @see com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface#isRepositoryWritable(com
   * .sas.services.session.SessionContextInterface, java.lang.String)
   */
  @Override
  public boolean isRepositoryWritable(SessionContextInterface session, String reposName)
      throws MetadataException {
    boolean isWritable = false;

    MetadataInterface smartObject = null; // temporary object
    RepositoryInterface repository = null;

    // check for required inputs
    if ((session == null) || (reposName == null)) {
      String errorMsg =
          IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");
      throw new IQueryServicesIllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled())
      _logger.debug(">> isRepositoryWritable(session, reposName): " + Utils.toString(session) +
          "," + reposName);
    if (_mdLogger.isInfoEnabled())
      _logger.info("API: isRepositoryWritable");

    // Locate the repository and create a temporary object in it

    try {
      repository = IQModelImplUtilities.connectToRepos(session, reposName);

      // The repository id is the part after the first dot of the base id, for example "abc.def"
      // becomes "def". A base id with no dot is used whole.
      String baseReposID = repository.getBase(); // get repository internal ID
      String reposID = baseReposID;
      int idot = baseReposID.indexOf('.');
      if (idot != -1) {
        reposID = baseReposID.substring(idot + 1);
      }

      // The temporary object is a TextStore named after this class plus " isRW", so it can be told
      // apart if it is left behind.
      String name = getClass().getName() + " isRW";
      String objectType = "TextStore";

      smartObject = repository.newMetadata(reposID, name, objectType);
    } catch (com.ralnoro.services.ServiceException e) {
      MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", reposName);
      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(msg, e);
      throw new MetadataException(msg, e);// some error in getting the repository for the
    // reposName
    } catch (java.rmi.RemoteException e) {
      MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", reposName);
      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(msg, e);
      throw new MetadataException(msg, e);// some error in getting the repository connection for the
    // reposName
    }

    // A null from newMetadata is treated as an error, not as a read-only repository.
    if (smartObject == null) {
      MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", reposName);
      throw new MetadataException(msg);

    }

    try {
      // Update permission is decided by this call. Success means writable, and a ServiceException
      // means not writable. A RemoteException is still an error and is thrown.
      smartObject.update();
      // if we get to this point then the userid has update permission if not an exception is thrown.
      isWritable = true; // repository is writable
    } catch (com.ralnoro.services.ServiceException e) {
      isWritable = false; // repository is not writable
    } catch (java.rmi.RemoteException e) {
      MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
          "IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", reposName);
      if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        _logger.error(msg, e);
      throw new MetadataException(msg, e);
    }

    // delete the temporary object, otherwise it would stay in the repository
    try {
      // Delete failures are ignored, so the writable result is returned even if the temporary
      // object stays in the repository.
      repository.deleteEntity(smartObject);
    } catch (com.ralnoro.services.ServiceException e) {
    } catch (java.rmi.RemoteException e) {
    }
    smartObject = null;

    if (_mdLogger.isDebugEnabled())
      _logger.debug("<< isRepositoryWritable: " + isWritable);

    return isWritable;
  }
}
