package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityFactoryInterface;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.iquery.metadata.impl.OMRUtilities;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.Event;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.util.List;

import org.omg.CORBA.StringHolder;

/**
 * Singleton factory that picks one data security broker per session and caches it in the session.
 * It uses the solutions broker when SES metadata is found, full access when it is absent, and
 * restricted access when the lookup fails.
 */
public class DataSecurityFactory implements DataSecurityFactoryInterface
{

  public static final String RB_KEY = "SecurityBrokerFactory.";
  
  // singleton instance
  static DataSecurityFactoryInterface _instance = new DataSecurityFactory();

  /**
   * Broker type codes returned by findSecurityBrokerType and compared in newBroker. Any value
   * other than these three leaves a solutions broker, or null, in place.
   */
  static int NO_SECURITY_BROKER = 0;
  static int ERROR_LOADING_BROKER_INFO = -1;
  static int SOLUTIONS_SECURITY_BROKER = 1;

  // name of the SES repository that we discover during initialization
  private String _sesRepository = null;

  private static String SES_SERVICE_REQUESTED_EVENT_NAME = "SAS.Solutions.Service.Requested";
  
  // this is the event search template for this event in the metadata
  private static String SES_SERVICE_REQUESTED_EVENT_TEMPLATE =
    "<XMLSelect search=\"" +
      "Event" +
      "[@Name=\'" + SES_SERVICE_REQUESTED_EVENT_NAME + "\']" +
      "[EventBrokers/ServiceComponent[@Name=\'Event Broker Service\']" +
      "/Trees/Tree[@Name=\'Event\']" +
      "/SoftwareComponents/SoftwareComponent[@Name=\'Remote Services\']" +
    "]\" />";
  
  /**
   * Returns the shared instance created at class load. newBroker is synchronized on this one
   * object, so brokers for all sessions are built one at a time.
   */
  public static DataSecurityFactoryInterface getInstance() {
    return _instance;
  }
  /**
   * @return the DataSecurityInterface that is the appropriate broker for this access
   */
  public synchronized DataSecurityInterface newBroker(
      SessionContextInterface sci)
    throws MetadataException
  {
    // get the broker that is cached for this session...
    DataSecurityInterface dsi = getCachedSecurityBroker(sci);
    if (dsi != null) {
    // we found one, return it
      return dsi;
    }

    // need to create a new broker, look to see if we can load a broker, and
    // set the type of broker we can load...
    int brokerType = ERROR_LOADING_BROKER_INFO;
    
    // brokerType stays ERROR_LOADING_BROKER_INFO if this throws. A remote or service failure
    // therefore ends in the restricted broker, not full access.
    try {
      brokerType = findSecurityBrokerType(sci);
    } catch (RemoteException re) {
      // log a warning here
      Logger.warn(
          IQMetadataResourceBundle.getMessageString(
              RB_KEY + "WarnCouldDetermineSecurityBrokerType.txt",
              new String[] {}),
          this,
          re);
    } catch (ServiceException se) {
      // log a warning here
      Logger.warn(
          IQMetadataResourceBundle.getMessageString(
              RB_KEY + "WarnCouldDetermineSecurityBrokerType.txt",
              new String[] {}),
          this,
          se);
    } 
    
    // If the solutions broker cannot be built, the type is downgraded. The checks below then
    // supply the restricted broker instead of caching null.
    if (brokerType == SOLUTIONS_SECURITY_BROKER) {

      // if we found the SES event service, then use that
      // service to get security information
      dsi = SolutionsSecurityImpl.getInstance(sci, _sesRepository);
      if (dsi == null) {
        // could not create a solutions security broker; restrict access
        brokerType = ERROR_LOADING_BROKER_INFO;
      }
    }
    // This must run after the solutions branch so that a downgraded type still gets a broker. A
    // solutions type with a non-null broker matches neither branch and keeps it.
    if (brokerType == NO_SECURITY_BROKER) {
      // could not find SES event, use the full access broker.
      dsi = new FullAccessBrokerImpl(this, sci);
    } else if (brokerType == ERROR_LOADING_BROKER_INFO) {
      // had some problems, restrict all access to data
      dsi = new RestrictedAccessBrokerImpl(this, sci);
    }

    // cache the broker for future calls in this session
    setCachedSecurityBroker(sci, dsi);

    return dsi;
  }
  
  // inspects the user's repositories to see if the
  // SES metadata is present
  private int findSecurityBrokerType(
      SessionContextInterface sci)
    throws RemoteException, ServiceException{
    // Stays NO_SECURITY_BROKER when the user has no repositories or none holds the SES event. The
    // loop stops at the first repository that does, leaving _sesRepository set to its name.
    int brokerType = NO_SECURITY_BROKER;
    
    // is the user affiliated with the SES repository?
    // if so, then we always use the solutions broker...
    // otherwise, we just used the full access broker
    UserContextInterface uci = sci.getUserContext();
    // iterate through the repos in search of SES
    for (Object repository : uci.getRepositories()) {
      // Only OMI repositories are searched; all other kinds are skipped.
      if (repository instanceof OMIRepositoryInterface) {
        _sesRepository =
          getSolutionsRepository(sci, (RepositoryInterface) repository);
        if (_sesRepository != null) {
          // found SES Metadata, stop
          brokerType = SOLUTIONS_SECURITY_BROKER;
          break;
        }
      }
    }
    return brokerType;
  }
  
  // finds the name of the SES repository by searching for the SES
  // service requested event; returns null if it is not found
  private String getSolutionsRepository(
      SessionContextInterface sci,
      RepositoryInterface repository)
    throws RemoteException, ServiceException {
    // Stays null when the search returns nothing or no Event whose name matches, ignoring case.
    String sesRepository = null;
    // search for the SES event as a proxy for SES metadata
    List solutionsObjects =
      OMRUtilities.unwrapOMRSmartObjects(
        OMRUtilities.searchRepositoryForObjectsOfTypeWithTemplate(
            repository,
            "Event",
            SES_SERVICE_REQUESTED_EVENT_TEMPLATE,
            8476));
    
    // if we found some metadata associated with SES event
    // then we know enough to proceed
    
    if (solutionsObjects != null && solutionsObjects.size() > 0) {
      Object object = null;
      for (int k = 0; k < solutionsObjects.size(); k++) {
        object = solutionsObjects.get(k);
        if (object instanceof Event) {
          Event event = (Event) object;
          
          if (event.getName().compareToIgnoreCase(
              SES_SERVICE_REQUESTED_EVENT_NAME) == 0) {
            
            String eventId = event.getId();

            OMRUtilities.getRepositoryFromObject(event, sci);

            // The repository ID is the part of the event ID before the first '.', after the fixed
            // prefix. For example, event ID "X1.Y2" gives "A0000001.X1". An ID with no '.' makes
            // indexOf return -1, and substring then throws.
            eventId = eventId.substring(0,eventId.indexOf('.'));
            String repositoryId = "A0000001." + eventId;

            // The only caller passes OMI repositories, so it always takes this branch.
            if (repository instanceof OMIRepositoryInterface) {
              sesRepository = getFoundationNameFromID(
                  ((OMIRepositoryInterface) repository).getIOMI(), 
                  repositoryId);
              if (sesRepository == null) {
                // the SES event exists but its repository name could not be read
                throw new RemoteException(
                    "Could not read the name of repository " + repositoryId);
              }
            } else {
              // this should never happen, but if it did,
              // then "Foundation" is a good default
              sesRepository = "Foundation";
            }
            break;
          }
        }
      }
    }
    return sesRepository;
  }
  
  /**
   * Requests the RepositoryBase with this ID and returns its Name attribute. Returns null if the
   * request throws anything.
   */
  protected String getFoundationNameFromID(
      IOMI repositoryIOMI, String id){
    String name = null;
    
    String getMetadataString = 
      "<GetMetadata>\n" +
      "  <Metadata>\n" +
      "    <RepositoryBase Id=\"" + id + "\">\n" +
      "    </RepositoryBase>\n" +
      "  </Metadata>\n" +
      "  <ns>REPOS</ns>\n" +
      "  <Flags>8</Flags>\n" +
      "  <options/>\n" +
      "</GetMetadata>";
    
        StringHolder outxml = new StringHolder( );
        boolean success = false;
        
        try {
          repositoryIOMI.DoRequest(getMetadataString, outxml);
          success = true;
        } catch (Throwable t) {
          // eat the exception, failure will result in null being returned.
        }
        if (success) {
          try {
          String metadata = outxml.value;
          
          // The parse expects <Metadata>, a RepositoryBase start tag and a quoted Name in the
          // reply. If one is missing, indexOf gives -1 and charAt or substring throws, and the
          // catch below then leaves name null.
          int beginLoc = metadata.indexOf("<Metadata>");
          beginLoc += "<Metadata>".length();
          while (metadata.charAt(beginLoc) == '\n' || 
              metadata.charAt(beginLoc) == '\r' ||
              metadata.charAt(beginLoc) == ' ') {
            beginLoc++;
          }
          int endingLoc = metadata.indexOf("</Metadata>");
          
          metadata = metadata.substring(beginLoc, endingLoc);
          
          int repositoryNameStart = metadata.indexOf("<RepositoryBase");
          // The first '>' closes the RepositoryBase tag only when that tag is the first thing
          // after the skipped whitespace.
          int repositoryNameEnd = metadata.indexOf(">");
          String module = 
            metadata.substring(repositoryNameStart, repositoryNameEnd+1);
          
          // The name is the text between the first two quotes after the first "Name". For example,
          // <RepositoryBase Id="..." Name="Foundation"> gives Foundation.
          int nameStart = module.indexOf("Name");
          nameStart = module.indexOf("\"", nameStart);
          int nameEnd = module.indexOf("\"", nameStart+1);
          
          name = module.substring(nameStart+1, nameEnd);
          
          int typeStart = module.indexOf("RepositoryType");
          typeStart = module.indexOf("\"", typeStart);
          int typeEnd = module.indexOf("\"", typeStart+1);
          
          module.substring(typeStart+1, typeEnd);
          } catch (IndexOutOfBoundsException e) {
            // the reply did not have the expected form
            name = null;
          }
        }
        return name;
  }
  
  /**
   * Get a cached broker, will be used if already minted for a session
   *
   * @param sci SessionContextInterface used to retrieve the broker
   * @return DataSecurityInterface a cached security broker, null if none cached
   */
  private synchronized DataSecurityInterface getCachedSecurityBroker(
      SessionContextInterface sci)
  {
    // the data security interface is cached in the session so that it can
    // be used as necessary.
    // the user would typically use this object most often
      
    DataSecurityInterface dsi = null; 
    // The key is the full name of DataSecurityInterface, loaded once into
    // dataSecurityInterfaceClass. Get and set must use the same key. Any remote failure returns
    // null, so newBroker builds a fresh broker.
    try {
      // the session attribute key is the full class name of
      // DataSecurityInterface
      dsi = (DataSecurityInterface)sci.getAttribute(
          (dataSecurityInterfaceClass == null ? 
          dataSecurityInterfaceClass = loadClass(
          "com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface"):
          dataSecurityInterfaceClass).getName());
    } catch (MarshalException e) {
      // this attribute may not be serializable, ignore
    } catch (RemoteException re) {
      if (Logger.isDebugEnabled(this)) {
        Logger.debug("Could not retrieve a cached security broker, minting a new one", this, re);
      }                        		
    }
    return dsi;
  }
  
  /**
   * Set a cached broker (for future calls during this session).
   *
   * @param sci
   * @param dsi
   */
  private synchronized void setCachedSecurityBroker(
      SessionContextInterface sci,
      DataSecurityInterface dsi)
  {
    // A failure to store is only logged. The broker is still returned, but the next call in this
    // session builds another one.
    try {
      // store this object in the session for future callers
      sci.setAttribute(
          (dataSecurityInterfaceClass == null ? 
              dataSecurityInterfaceClass = loadClass(
                  "com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface"):
                    dataSecurityInterfaceClass).getName(), 
          dsi);
    } catch (MarshalException e) {
      // this attribute may not be serializable, ignore
    } catch (RemoteException re) {
      if (Logger.isDebugEnabled(this)) {
        Logger.debug("Could cache the security broker", this, re);
      }
    }
  }


  /**
   * This class is a full access broker.  It allows access to all data.
   */
  private static final class FullAccessBrokerImpl extends AbstractSecurityImpl 
    implements DataSecurityInterface 
  {
    private final DataSecurityFactory factory;

    public FullAccessBrokerImpl(
        DataSecurityFactory factory,
        SessionContextInterface sci) 
      throws MetadataException
    {
      super(sci);
      this.factory = factory;
    }

    protected boolean isDataAccessible(QualifiedColumn qc) 
      throws MetadataException
    {
      // Every column and table is accessible.
      return true;
    }

    protected boolean isDataAccessible(DataSourceTable dst)
      throws MetadataException
    {
      return true;
    }

    protected String getDataFilter(DataSourceTable dst) 
      throws MetadataException
    {
      // An empty filter adds no row condition.
      return "";
    }

    public void finalize() {
    }
  }
  
  /**
   * This class is a restricted access broker.  It disallows access to all data.
   */
  private static final class RestrictedAccessBrokerImpl extends AbstractSecurityImpl
    implements DataSecurityInterface 
  {
    private final DataSecurityFactory factory;

    public RestrictedAccessBrokerImpl(
        DataSecurityFactory factory,
        SessionContextInterface sci)
      throws MetadataException
    {
      super(sci);
      this.factory = factory;
    }

    protected boolean isDataAccessible(QualifiedColumn qc)
      throws MetadataException
    {
      // No column or table is accessible.
      return false;
    }

    protected boolean isDataAccessible(DataSourceTable dst)
      throws MetadataException
    {
      return false;
    }

    protected String getDataFilter(DataSourceTable dst)
      throws MetadataException
    {
      // This condition is never true, so any query filtered by it returns no rows.
      return "1 eq 2";
    }

    public void finalize() {
      
    }
  }  

  // lazily loaded class of DataSecurityInterface
  static Class dataSecurityInterfaceClass; 
  /**
   * A missing class becomes NoClassDefFoundError, an Error, so callers declare no checked
   * exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  
  
}
