package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.rmi.RemoteException;

/**
 * This class manages the user context and session context for a remote
 * foundation services user, found through the "Remote Services"
 * software component.
 *
 */

public class SolutionsRemoteContext {

  // name of SES value that we look for in finding remote services
  private static final String SOLUTIONS_REMOTE_SERVICE_NAME = "Remote Services";

  // holds the context of the remote foundation user
  private UserContextInterface _remoteUserContext = null;

  // holds the session context of the remote foundation user
  private SessionContextInterface _remoteSessionContext = null;

  /**
   * Create a new solutions remote context.
   *
   * @param dsi
   * @param userid
   * @param password
   * @param serverName
   * @throws ServiceException
   * @throws RemoteException
   */
  public SolutionsRemoteContext(
      DiscoveryServiceInterface dsi, 
      String userid, 
      String password, 
      String serverName)
    throws ServiceException, RemoteException 
  {
    // find the session and user services from foundation services
    SessionServiceInterface ssi = findRemoteSessionService(dsi);
    // Both services are found before anything is created, so a failed lookup throws with no
    // contexts to destroy. The order below matters: the session context is made from the user
    // context and then linked back to it.
    UserServiceInterface usi = this.findRemoteUserService(dsi);

    // create a user context
    _remoteUserContext = usi.newUser(userid, password, serverName);
    boolean created = false;
    try {
      // set the user on the user service
      usi.setUser(_remoteUserContext);
      // now get remote session context
      _remoteSessionContext = ssi.newSessionContext(_remoteUserContext);
      // link the session context back to the user context
      _remoteUserContext.setSessionContext(_remoteSessionContext);
      created = true;
    } finally {
      if (!created) {
        close();
      }
    }
  }

  /**
   * Create a new solutions remote context for a user who is already signed in: the remote
   * session is opened for that user context. The user context stays the caller's: it is not
   * destroyed with this remote context.
   *
   * @param dsi
   * @param userContext the signed-in user
   * @throws ServiceException
   * @throws RemoteException
   */
  public SolutionsRemoteContext(DiscoveryServiceInterface dsi, UserContextInterface userContext)
    throws ServiceException, RemoteException
  {
    SessionServiceInterface ssi = findRemoteSessionService(dsi);
    _remoteSessionContext = ssi.newSessionContext(userContext);
    _remoteUserContext = userContext;
    _ownsUserContext = false;
  }

  // whether finalize destroys the user context (true when this object signed the user in)
  private boolean _ownsUserContext = true;

  /**
   * Get the user entity key from remote session context.
   * @throws RemoteException
   */
  public String getRemoteEntityKey() throws RemoteException {
    // Throws NullPointerException once finalize has cleared the session context.
    return _remoteSessionContext.getEntityKey();
  }

  /**
   * Get remote user context.
   *
   * @return
   */
  public UserContextInterface getRemoteUserContext() {
    return _remoteUserContext;
  }

  /**
   * Get remote session context.
   *
   * @return
   */
  public SessionContextInterface getRemoteSessionContext() {
    return _remoteSessionContext;
  }

  /**
   * Ends the remote session (and the remote user, when this object signed it in); see finalize.
   */
  public void close() {
    finalize();
  }

  /**
   * Clean up...
   */
  public void finalize() {
    // The session context is destroyed before the user context it was made from. Each field is
    // nulled even when destroy fails, so a second call does nothing.
    if (_remoteSessionContext != null) {
      try {
        _remoteSessionContext.destroy();
      } catch (ServiceException ex) {
        if (Logger.isDebugEnabled(this)) {
          Logger.debug(
              "ServiceException while cleaning up _remoteSessionContext=" + _remoteSessionContext,
              this,ex);
        }
      } catch (RemoteException ex) {
        if (Logger.isDebugEnabled(this)) {
          Logger.debug(
              "RemoteException while cleaning up _remoteSessionContext=" + _remoteSessionContext,
              this,
              ex);
        }
      }
      _remoteSessionContext = null;
    }
    if (_remoteUserContext != null && !_ownsUserContext) {
      _remoteUserContext = null;
    }
    if (_remoteUserContext != null) {
      try {
        _remoteUserContext.destroy();
      } catch (RemoteException ex) {
        if (Logger.isDebugEnabled(this)) {
          Logger.debug(
              "RemoteException while cleaning up _remoteUserContext=" + _remoteUserContext,
              this,ex);
        }
      }
      _remoteUserContext = null;
    }
  }

  /**
   * Find the remote session service.
   * 
   * @param dsi
   * @return
   * @throws InitializationException
   * @throws RemoteException
   * @throws ServiceException
   * @throws ServiceNotAvailableException
   */
  private SessionServiceInterface findRemoteSessionService(
      DiscoveryServiceInterface dsi) 
    throws InitializationException, RemoteException, 
    ServiceException, ServiceNotAvailableException
  {
    SessionServiceInterface ssi = null;
    // create the search object
    ServiceTemplate serviceTemplate = null;
    // Matches only services registered under the "Remote Services" software component that
    // implement the interface class below.
    ServiceAttributeInterface[] attributeArray =
    {new MetadataAttribute(null, SOLUTIONS_REMOTE_SERVICE_NAME, "SoftwareComponent",null)};

    // The Class is looked up once and kept in a static field for later calls.
    Class[] cs = {sessionServiceInterfaceClass == null ? 
      sessionServiceInterfaceClass = loadClass(
          "com.ralnoro.services.session.SessionServiceInterface"): sessionServiceInterfaceClass};
    serviceTemplate = new ServiceTemplate(cs,attributeArray);

    // find the remote service matching the template
    ssi = (SessionServiceInterface) dsi.findService(serviceTemplate);

    return ssi;
  }

  /**
   * Find the remote user service.
   *
   * @param dsi
   * @return
   * @throws InitializationException
   * @throws RemoteException
   * @throws ServiceException
   * @throws ServiceNotAvailableException
   */
  private UserServiceInterface findRemoteUserService(
      DiscoveryServiceInterface dsi) 
    throws InitializationException, RemoteException, 
    ServiceException, ServiceNotAvailableException 
  {
    UserServiceInterface usi = null;
    // create the search object
    ServiceTemplate serviceTemplate = null;
    ServiceAttributeInterface[] attributeArray =
    {new MetadataAttribute(null, SOLUTIONS_REMOTE_SERVICE_NAME, "SoftwareComponent",null)};

    // Same lookup as for the session service, with the user service interface.
    Class[] cs = {userServiceInterfaceClass == null ? 
      userServiceInterfaceClass = loadClass(
          "com.ralnoro.services.user.UserServiceInterface"): userServiceInterfaceClass};

    serviceTemplate = new ServiceTemplate(cs,attributeArray);

    // find the remote service matching the template
    usi = (UserServiceInterface) dsi.findService(serviceTemplate);

    return usi;
  }
  
  static Class sessionServiceInterfaceClass; 
  static Class userServiceInterfaceClass;
  
  /**
   * A missing class becomes NoClassDefFoundError, an Error, so the finders need not declare
   * ClassNotFoundException.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
