package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityFactoryInterface;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.Event;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;

public class DataSecurityFactory extends IQModelImplUtilities
  implements DataSecurityFactoryInterface
{
  // Root for resource bundle keys
  public static final String RB_KEY = "SecurityBrokerFactory.";

  /**
   * This is created eagerly at class initialization and shared by every session. Per-session state
   * lives in _cachedSessionObjects.
   */
  static DataSecurityFactoryInterface _instance = new DataSecurityFactory();

  /**
   * These are broker type codes. -1 marks a failed lookup and leads to the restricted broker.
   */
  static int NO_SECURITY_BROKER = 0;
  
  
  static int ERROR_LOADING_BROKER_INFO = -1;
  static int SOLUTIONS_SECURITY_BROKER = 1;

  // Class instance used to make sure our Security Broker is a singleton
  // within the current session.
  private static final SessionContextDependentCache _cachedSessionObjects = new SessionContextDependentCache();

  //SES Event:
  //  <Events>
  //    <Event  Name="SAS.Solutions.Service.Requested">

  private String _sesRepository = null;
         
  
  private static String SES_SERVICE_REQUESTED_EVENT_NAME = "SAS.Solutions.Service.Requested";
  /**
   * This selects Events by name that are tied to the 'Event Broker Service' component under the
   * 'Remote Services' software component.
   */
  private static String SES_SERVICE_REQUESTED_EVENT_TEMPLATE = 
    new StringBuffer()
    .append("<XMLSelect search=\"Event[@Name='")
    .append(SES_SERVICE_REQUESTED_EVENT_NAME)
    .append("']")
    .append("[EventBrokers/ServiceComponent[@Name='Event Broker Service']")
    .append("/Trees/Tree[@Name='Event']")
    .append("/SoftwareComponents/SoftwareComponent[@Name='Remote Services']]\" />")
    .toString();

  /**
   * Return the one and only instance of this class.
   */
  public static DataSecurityFactoryInterface getInstance()
  {
    return _instance;
  }

  //
  // Logger method
  //
  private static boolean debugEnabled()
  {
    // The Class is resolved lazily and cached. A race only repeats Class.forName for the same
    // name, which yields the same Class.
    return Logger.isDebugEnabled(factoryClass == null ? (factoryClass = classForName("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")) : factoryClass);
  }

  private static void debug(String info)
  {
    Logger.debug(info, factoryClass == null ? (factoryClass = classForName("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")) : factoryClass);
  }

  private static void debug(String info, Throwable t)
  {
    Logger.debug(info, factoryClass == null ? (factoryClass = classForName("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")) : factoryClass, t);
  }

  /**
   * Mint a new broker for this session. If the active session
   * already has a security broker, it will reused (i.e., one broker
   * per session, period).
   * <p>
   * @see DataSecurityFactoryInterface#newBroker(SessionContextInterface)
   */
  public synchronized DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException
  {
    // Before we do anything, take a look to see if this Session context already
    // has a security broker in progress.
    {
      // This check runs under the factory lock, so two calls for one session cannot both mint a
      // broker. Whatever broker is cached, including a restricted one, is reused for the rest of
      // the session.
      Object cachedBroker = getCachedSecurityBroker(session);
      if (cachedBroker != null)
        return (DataSecurityInterface) cachedBroker;
    }

    if (debugEnabled())
      debug("Minting new broker");
    // Starting at ERROR_LOADING_BROKER_INFO means that a RemoteException or ServiceException
    // thrown by the lookup leaves type at -1, so the session gets the deny-all
    // RestrictedAccessBrokerImpl instead of full access.
    int type = ERROR_LOADING_BROKER_INFO;

    // Determine whether to use a broker, and if so, which one.
    try
    {
      type = findSecurityBrokerType(session);
    }
    catch (RemoteException e)
    {
      String msg = IQMetadataResourceBundle.getStringResource(new StringBuffer().append(RB_KEY).append("WarnCouldDetermineSecurityBrokerType.txt").toString());//$NON-NLS-1$

      Logger.warn(msg, this, e);//$NON-NLS-1$
    }
    catch (ServiceException e)
    {
      String msg = IQMetadataResourceBundle.getStringResource(new StringBuffer().append(RB_KEY).append("WarnCouldDetermineSecurityBrokerType.txt").toString());//$NON-NLS-1$

      Logger.warn(msg, this, e);//$NON-NLS-1$
    }

    DataSecurityInterface broker = null;
    if (type == SOLUTIONS_SECURITY_BROKER)
    {
      if (debugEnabled())
        debug(new StringBuffer().append("About to get solutions security impl, session=").append(session).append(", repository=").append(_sesRepository).toString());
      // _sesRepository is an instance field on the shared factory, set by findSecurityBrokerType
      // during this same call. newBroker is synchronized, so no other session can overwrite it
      // between the lookup and this read.
      broker = SolutionsSecurityImpl.getInstance(session, _sesRepository);
      // If no Solutions implementation comes back, this falls back to ERROR_LOADING_BROKER_INFO,
      // which grants restricted access, not full access.
      if (broker == null)
        type = ERROR_LOADING_BROKER_INFO;
    }    

    // A SOLUTIONS_SECURITY_BROKER type with a non-null broker matches neither branch, so the
    // Solutions broker is kept.
    if (type == NO_SECURITY_BROKER)
      broker = new FullAccessBrokerImpl(this, session);
    else if (type == ERROR_LOADING_BROKER_INFO)
      broker = new RestrictedAccessBrokerImpl(this, session);

    // Cache the security broker, so if we run into other SecurityContextInterface's
    // that we need to filter against, we may get reference to our SecurityBroker
    // that we just minted.
    putCachedSecurityBroker(session, broker);

    return broker;
  }

  /**
   * Determine which security broker we are using.
   */
  private int findSecurityBrokerType(SessionContextInterface session)
    throws RemoteException, ServiceException
  {
    // Look through the repositories from the user context for an
    // OMIRepositoryInterface that leads to a Solutions repository.
    UserContextInterface userContext = session.getUserContext();
    List userRepositories = userContext.getRepositories();
    Iterator iterReps = userRepositories.iterator();
    // Non-OMI repositories are skipped. An empty list, or no match, yields NO_SECURITY_BROKER.
    while (iterReps.hasNext())
    {
      Object item = iterReps.next();
      if (debugEnabled())
        debug(new StringBuffer().append("user context Repository: ").append(item.toString()).toString());
      if (item instanceof OMIRepositoryInterface)
      {
        RepositoryInterface repository = (RepositoryInterface) item;
        // The field is reassigned for every OMI repository, and the loop stops at the first
        // non-null result.
        _sesRepository =
           getSolutionsRepository(session,repository);
        if (_sesRepository != null){
          if (debugEnabled())
            debug("We are using Solutions for security, repository is not null");
           return SOLUTIONS_SECURITY_BROKER;
        } 
      }
    }
    
    return NO_SECURITY_BROKER;
  }
  
  /**
   * Using this repository as a starting point, navigate the repository hierarchy looking
   * for the METAREPO where Solutions is installed.
   */
  private String getSolutionsRepository(SessionContextInterface session, RepositoryInterface repository)
     throws  RemoteException, ServiceException
  {
    
    int omrFlags = 8476;
   
    if (debugEnabled())
      debug(new StringBuffer().append("Looking for Solutions Repository with session=").append(session).append(", start repository=").append(repository).toString());
    

    List smartObjects = searchRepositoryForObjectsOfTypeWithTemplate(repository,
      
                                                                     "Event",
                                                                     SES_SERVICE_REQUESTED_EVENT_TEMPLATE,
                                                                     omrFlags);    
    List jomaObjects = unwrapOMRSmartObjects(smartObjects);
    
    // A null or empty result means no Solutions event exists, and the method returns null.
    if (jomaObjects != null && jomaObjects.size() > 0)
    {
      for (int i = 0; i < jomaObjects.size(); i++)
      {
        Object sesItem = jomaObjects.get(i);
        if (debugEnabled())
          debug(new StringBuffer().append("Inspecting joma object=").append(sesItem).append(", class=").append(sesItem.getClass().getName()).toString());
        if (sesItem instanceof Event)
        {
          Event sesEvent  = (Event) sesItem;
          
          String name = sesEvent.getName();
          if (debugEnabled())
              debug(new StringBuffer().append("SES Event found name=").append(name).toString());
          
          // The name comparison ignores case.
          if (name.compareToIgnoreCase(SES_SERVICE_REQUESTED_EVENT_NAME) == 0)
          {
             String  id         = sesEvent.getId();             
             RepositoryInterface rep = getRepositoryFromObject(sesEvent, session);
            
             //From ID extract initial string and suspect foundation repository name
             int index = id.indexOf('.');
             // The part of the event id before its first '.' is kept and prefixed. For example, id
             // "ABC.123" gives suffix "ABC" and lookforRepository "A0000001.ABC". The id must
             // contain a '.'.
             String suffix = id.substring(0, index);
             String lookforRepository = new StringBuffer().append("A0000001.").append(suffix).toString();  
             
             if (debugEnabled())
             {
               debug(new StringBuffer().append("Event Name=").append(name).append(" id=").append(id).toString());
               debug(new StringBuffer().append("Repository found=").append(rep).toString());
               debug(new StringBuffer().append("Suspected foundation=").append(lookforRepository).toString());
             }
             
             //locate foundation repository, could be OMIRepository or joma RepositoryInterface
             if (repository instanceof OMIRepositoryInterface)
             {
               // The starting repository, not the one the event came from, decides how the
               // foundation name is found.
               IOMI cnxn = ((OMIRepositoryInterface)repository).getIOMI();     
                  
               String repositoryName = getFoundationNameFromID(cnxn, lookforRepository);

               if (debugEnabled())
               {
                 debug("Looking in OMIRepositoryInterface");
                 debug(new StringBuffer().append("Returning IOMI repository found=").append(repositoryName).toString());
               }
               // Turning a missing name into a RemoteException sends newBroker down its catch
               // path, so the session gets a restricted broker rather than a Solutions one.
               if (repositoryName == null)
                 throw new RemoteException(new StringBuffer().append("Unable to determine foundation repository name for ").append(lookforRepository).toString());
               return repositoryName;
             }       
             else
             {
               if (debugEnabled())
                  debug("Returning 'Foundation' because we cannot find anything else");
               // This is the fixed fallback name used when the starting repository is not an
               // OMIRepositoryInterface.
               return "Foundation";
             }                     
          } 
        }    
      }
    }
    
    // We didn't find an SES event, no sense looking for a foundation repository.
    if (debugEnabled())
        debug("Returning null because we canot find a foundation repository");
    return null;
  }
  /**
   * From a string id, Foundation will return the repository name.
   */
  protected String getFoundationNameFromID(IOMI cnxn, String repositoryID)
  {
    final String xml =
      new StringBuffer()
      .append("<GetMetadata>\n  <Metadata>\n    <RepositoryBase Id=\"")
      .append(repositoryID)
      .append("\">\n")
      .append("    </RepositoryBase>\n")
      .append("  </Metadata>\n")
      .append("  <ns>REPOS</ns>\n")
      .append("  <Flags>8</Flags>\n")
      .append("  <options/>\n")
      .append("</GetMetadata>")
      .toString();
    if (debugEnabled())
      debug(new StringBuffer().append(" XML used for CORBA search of repository=[\n").append(xml).append("\n]").toString());
    StringHolder outXml = new StringHolder();
    boolean isOk = false;
    try
    {
      // Any Throwable from the request is swallowed. isOk stays false and null is returned.
      cnxn.DoRequest(xml, outXml);
      isOk = true;
    }
    catch (Throwable ex)
    {
      if (debugEnabled())
        debug("GetMetadata request for repository failed", ex);
    }
    String repositoryName = null;
    if (isOk)
    {
      String repositoryType = null;
      String xmlOut = outXml.value;
      try {
      // This assumes the reply holds a <Metadata>...</Metadata> block whose first element is the
      // RepositoryBase start tag.
      int index = xmlOut.indexOf("<Metadata>");
      index += "<Metadata>".length();
      // Skip line breaks and blanks after the opening tag
      while (xmlOut.charAt(index) == '\n' || xmlOut.charAt(index) == '\r' || xmlOut.charAt(index) == ' ')
        index++;
      int index2 = xmlOut.indexOf("</Metadata>");
      String metadata = xmlOut.substring(index, index2);
    
      index = metadata.indexOf("<RepositoryBase");
      // This is the first '>' in the block, so myData runs from "<RepositoryBase" through the end
      // of that start tag.
      index2 = metadata.indexOf(">");
      String myData = metadata.substring(index, index2 + 1);
      // The value between the first pair of quotes after "Name" is taken. For example,
      // Name="Repo1" gives "Repo1". The first "Name" in the tag must be that attribute.
      index2 = myData.indexOf("Name");
      index = myData.indexOf("\"", index2);
      index2 = myData.indexOf("\"", index + 1);
      repositoryName = myData.substring(index + 1, index2);
      index2 = myData.indexOf("RepositoryType");
      index = myData.indexOf("\"", index2);
      index2 = myData.indexOf("\"", index + 1);
      repositoryType = myData.substring(index + 1, index2);
      } catch (IndexOutOfBoundsException e) {
        // the reply did not have the expected form: no name, so the caller refuses the repository
        repositoryName = null;
      }
    }  
    if (debugEnabled())
      debug(new StringBuffer().append(" repository name found =[").append(repositoryName).append("]").toString());
    return repositoryName;        
  }  
    
  /**
   * Look in the given session context to see if we've already minted a security
   * broker that we can use. Return null if we have not yet minted one.
   */
  private DataSecurityInterface getCachedSecurityBroker(SessionContextInterface session)
  {
    // The key is the interface name, not the implementation's, so each session holds at most one
    // broker of any kind.
    String cacheKey = (brokerInterfaceClass == null ? (brokerInterfaceClass = classForName("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface")) : brokerInterfaceClass).getName();
    DataSecurityInterface cachedBroker = (DataSecurityInterface) _cachedSessionObjects.get(session, cacheKey);
    if (debugEnabled())
    {
      debug(new StringBuffer().append("using session key=").append(session).toString());
      debug(new StringBuffer().append("    and cache key=").append(cacheKey).toString());
      debug(new StringBuffer().append("cached broker=").append(cachedBroker).toString());
    }
    return cachedBroker;
  }

  /**
   * Cache our security broker on the given session context.
   */
  private synchronized void putCachedSecurityBroker(SessionContextInterface session,
                                                    DataSecurityInterface broker)
  {
    String cacheKey = (brokerInterfaceClass == null ? (brokerInterfaceClass = classForName("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface")) : brokerInterfaceClass).getName();
    if (debugEnabled())
    {
      debug(new StringBuffer().append("using session key=").append(session).toString());
      debug(new StringBuffer().append("    and cache key=").append(cacheKey).toString());
      debug(new StringBuffer().append("caching broker=").append(broker).toString());
    }
    try
    {
      // A failed put is only logged. The broker is still returned uncached, so the next call for
      // this session mints again.
      _cachedSessionObjects.put(session, cacheKey, broker);
    }
    catch (SessionContextDependentCacheException e)
    {
      if (debugEnabled())
        debug("could not cache Security Broker", e);
    }
  }

  /**
   * Remove our cached security broker from the given session context.
   */
  private synchronized void removeCachedSecurityBroker(SessionContextInterface session)
  {
    String cacheKey = (brokerInterfaceClass == null ? (brokerInterfaceClass = classForName("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface")) : brokerInterfaceClass).getName();
    _cachedSessionObjects.removeCachedValue(session, cacheKey);
  }

  
  /**
   * Define Classes statically that will be used often within this class.
   */
  
  
  static Class factoryClass;//                 com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory
  static Class brokerInterfaceClass;//         com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface

  /**
   * Quick utility to return a class based on the class name.
   */
  static Class classForName (String className)
  {
    // Quick utility transforms excpetions:
    // ClassNotFoundException -> NoClassDefFoundError
    Class classResult = null;
    try
    {
      classResult = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The checked exception becomes an Error so the lazy lookups in expressions need no try
      // block.
      throw new NoClassDefFoundError(e.getMessage());
    }
    return classResult;
  }

  

  /**
   * Implementation of DataSecurityInterface when there is no security defined.
   * So, all access is granted.
   */
  private static final class FullAccessBrokerImpl
    extends AbstractSecurityImpl
    implements DataSecurityInterface
  {
    private final DataSecurityFactory factory;

    public FullAccessBrokerImpl(DataSecurityFactory factory, SessionContextInterface session)
      throws MetadataException
    {
      super(session);
      this.factory = factory;
    }

    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException
    {
      // Every column and table is reported accessible.
      return true;
    }

    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException
    {
      return true;
    }

    protected String getDataFilter(DataSourceTable dsTable) throws MetadataException
    {
      return "";
    }

    public void finalize()
    {
      super.finalize();
    
    }

  }

  /**
   * Implementation of DataSecurityInterface that NEVER gets permission. So, no access
   * is granted.
   */
  private static final class RestrictedAccessBrokerImpl
    extends AbstractSecurityImpl
    implements DataSecurityInterface
  {
    private final DataSecurityFactory factory;

    public RestrictedAccessBrokerImpl(DataSecurityFactory factory, SessionContextInterface session)
      throws MetadataException
    {
      super(session);
      this.factory = factory;
    }

    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException
    {
      return false;
    }

    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException
    {
      return false;
    }

    protected String getDataFilter(DataSourceTable dsTable) throws MetadataException
    {
      // "1 eq 2" is never true, so no row passes this filter.
      return "1 eq 2";
    }

    public void finalize()
    {
      if (debugEnabled())
        debug(new StringBuffer().append(this.getClass().getName()).append(" finalize called").toString());
      super.finalize();
    
    }

  }

}
