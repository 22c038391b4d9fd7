/*
 * Holds one logged-in user's warranty analysis application for the life of an HTTP session. The
 * constructor authenticates with the user's credential and opens the application in the portal
 * locale. It then audits the logon and builds a graph factory; if any step fails, an application
 * already opened is closed again. When the container unbinds the manager from the session, it
 * audits the logoff, notifies the listener with a SessionExpiredEvent and closes everything.
 * Between those points, callers read session info, choose a theme, and pick a locale the
 * application supports from the portal locale, the user's stored preference or the application
 * default.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageListenerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.UserProxy;
import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemeInstanceException;
import com.ralnoro.webapp.themes.ThemesFactory;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public final  class UserManager implements HttpSessionBindingListener, Serializable {

  private static final long serialVersionUID = 1L;
  
  private UserInfoInterface user = null;
  private String pfs_sessionId = null;
  private WarrantyAnalysisApplication warrantyAnalysisAplication = null;
  private MessageListenerInterface listener;
  /**
   * Loaded once during construction; every locale decision below checks against this list, and
   * close sets it to null.
   */
  private LocaleList approvedLocales;
  private GraphFactory gFactory;
  
  public UserManager(UserInfoInterface user, String pfs_sessionId) throws  RemoteException, ConfigurationPropertiesException, WarrantyException{
    this.user = user;
    this.pfs_sessionId = pfs_sessionId;
    // Becomes true only after every setup step has succeeded, so the finally block can tell a
    // partial start from a complete one; the exception itself still propagates to the caller.
    boolean initialized = false;
    try {
      initializeWarrantyApplicationForUser();
      AnalysisManagerProxy proxy =  getWarrantyAnalysisAplication().getAnalysisManager();
      gFactory = GraphFactory.newInstance(proxy);
      initialized = true;
    } finally {
      // The application is closed only if it was created. If authentication fails, the field is
      // still null and there is nothing to close; if auditLogOn or GraphFactory.newInstance fails,
      // the open application is closed here.
      if (!initialized && warrantyAnalysisAplication != null) {
        try {
          warrantyAnalysisAplication.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        warrantyAnalysisAplication = null;
      }
    }
  }

  /**
   * No work on binding, because all setup already happened in the constructor.
   */
  public void valueBound(HttpSessionBindingEvent event) {
  }

  //the application initialization for a particular user happens here
  private  void initializeWarrantyApplicationForUser()  throws  RemoteException, ConfigurationPropertiesException, WarrantyException{
    String loginId = user.getUserCredential().getUserId();
    String password = user.getUserCredential().getUserPassword();

    SecurityContext securityContext = null;
    // Authentication must succeed before the application can be created, since its security
    // context is passed to newInstance.
    securityContext = WarrantyApplicationInitializer.authenticateUser(loginId, password);

    Locale locale = getPortalLocale();
    // Opens the application in the locale taken from the user's profile, so it starts in the same
    // language as the portal.
    warrantyAnalysisAplication = WarrantyAnalysisApplication.newInstance(AppCon.getApplicationContext(),
                                                                            securityContext,
                                                                            locale,
                                                                            1);
    
    approvedLocales = warrantyAnalysisAplication.getApprovedLocales();
    // Must run after the assignment above, because auditLogOn reaches the user proxy through
    // warrantyAnalysisAplication.
    auditLogOn();
    // Sets an exit method on the session info straight after logon.
    warrantyAnalysisAplication.getSessionInfo().setExitMethod("Exitmethod.timeout.txt");
  }
  
  private void auditLogOn() throws RemoteException, WarrantyException{
      SessionInfo sessionInfo = getSessionInfo();
      // Marks the session as a web client before the audit logon call is made.
      sessionInfo.setWebClient(true);
      UserProxy proxy = warrantyAnalysisAplication.getUserProxy();
      proxy.auditLogOn();
  }
  
  /**
   * The order matters. The logoff audit needs the application still open, and the event is built
   * before close, because close sets the application and pfs_sessionId to null and both ids would
   * then come back null.
   */
  public void valueUnbound(HttpSessionBindingEvent event) {
    auditLogOff();
    if(listener != null){
      listener.onMessage(new SessionExpiredEvent(getWarrantySessionId(), getPFSSessionId()));
    }
    close();
    
  }
  
  /**
   * Errors are printed and swallowed so that unbinding always goes on to notify the listener and
   * close.
   */
  private void auditLogOff(){
    try{ 
       SessionInfo sessInfo = getSessionInfo();
       if(sessInfo != null){
         UserProxy proxy = warrantyAnalysisAplication.getUserProxy();
         proxy. auditLogOff();
       }
    }
    catch(Exception e){
    	e.printStackTrace();
    }
  }
  
  public UserInfoInterface getUser() {
    return user;
  }
  
    public GraphFactory getGraphFactory() {
        return gFactory;
    } 


  public WarrantyAnalysisApplication getWarrantyAnalysisAplication() {
    return warrantyAnalysisAplication;
  }

  public void close() {
    try { 

      // A second call, or a call after a failed start, finds null and skips the close.
      if (warrantyAnalysisAplication != null) {
        warrantyAnalysisAplication.close();
      }
        
    }
    catch (Exception e) {
    	e.printStackTrace();
    }
    finally {
          // Fields are cleared in finally, so the manager reports invalid even when closing the
          // application throws.
          warrantyAnalysisAplication = null; 
    	  approvedLocales = null;
          user = null;
          listener = null;
          pfs_sessionId = null;
    }
    
    // Dispose graph factory.
    try {
        // The graph factory is disposed separately, so a failure while closing the application
        // does not stop disposal; any error is printed.
        gFactory.dispose();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * True only while an application is held; close, or an unbound session, makes it false.
   */
  public boolean isValid() {
    boolean isValid = false;
    if(warrantyAnalysisAplication != null){
      isValid = true;
    }
    return isValid;
  }

  public String getWarrantySessionId() {
    String warrantySessId = null;
    SessionInfo sessInfo = getSessionInfo();
    if(sessInfo != null){
      warrantySessId = sessInfo.getSessionId();
      // The regex "\\\\" matches a single backslash, so an id such as "a\b" becomes "a/b".
      warrantySessId = warrantySessId.replaceAll("\\\\", "/");
    }
    return warrantySessId;
  }

  public String getPFSSessionId() {
    return pfs_sessionId;
  }
  
  /**
   * Get the Theme for this particular user that is logged in. The User's theme is obtained from the associated user profile. 
   * @param request used to obtain the servlet context
   * @return the user's theme, or the default theme if the user has none
   */
  public Theme getTheme(HttpServletRequest request)
          throws ThemeInstanceException, ThemeException, RemoteException, ConfigurationPropertiesException {
      Theme result = null;
      //get the theme factory
      ThemesFactory factory = getThemeFactory(request);
      //get the user's preferred theme
      String themeName = getThemeName();
      // A profile without a theme name falls back to the factory's "default" theme.
      if (themeName != null) {
          result = factory.getTheme(themeName);
      } else {
          result = factory.getTheme("default");
      }
      return result;
  }
  
  public boolean hasLocaleChanged(Locale portalLocale){
    boolean hasChanged = false;
    SessionInfo sessInfo = getSessionInfo();
    // With no application, the locale is reported as unchanged.
    if(sessInfo != null){
      hasChanged = sessInfo.hasChanged(portalLocale);
    }
    return hasChanged;
  }
  
  public void changeWarrantyLocale(Locale newLocale) {
      SessionInfo sessInfo = getSessionInfo();
      if(sessInfo != null ){
          // Locks the session info so that the changed-check and the descriptor update cannot
          // interleave with another request for the same session.
          synchronized (sessInfo) {
              if(sessInfo.hasChanged(newLocale)){
                  // The descriptor comes from the approved list fetched at construction.
                  LocaleDescriptor localeDescriptor = approvedLocales.getDescriptor(newLocale);
                  sessInfo.setLocaleDescriptor(localeDescriptor);
              }
          }
          
      }
  }
  
   public SessionInfo getSessionInfo() {
    SessionInfo sessInfo = null; 
    WarrantyAnalysisApplication app = getWarrantyAnalysisAplication();
    if(app != null){
      sessInfo = app.getSessionInfo();
      
    }
   
    return sessInfo;
  }

     /**
     * Obtain any SAS application specific theme factory, application context attributes, etc.
     * @param request that will be used to obtain the servlet context
     * @return the themes factory. 
     * @throws IllegalStateException if the factory instance cannot be constructed for any reason. 
     */
    private ThemesFactory getThemeFactory(HttpServletRequest request)
            throws IllegalStateException, RemoteException, ThemeException {
        // After close the user is null, so this throws NullPointerException.
        SessionContextInterface sessionContext = getUser().getSessionContext();
        UserContextInterface userContext = sessionContext.getUserContext();
        ServletContext servletContext = request.getSession().getServletContext();
        ThemesFactory factory = ThemesFactory.getInstance(userContext, servletContext);
        return factory;
    }

    /**
     * Get the theme name specific to this user 
     * @return the theme name. 
     * @throws ConfigurationPropertiesException if there was a problem obtaining required configuration specific 
     * resources such as application specific locale and theme settings. 
     */
    private String getThemeName() throws RemoteException, ConfigurationPropertiesException {
        String theme = null;
        theme = getUser().getThemeName();
        return theme;
    }
    
  public Locale getPortalLocale() throws RemoteException, ConfigurationPropertiesException {
    return  getUser().getApplicationLocale();
  }
  
  public boolean isSupportedInSWA(Locale portalLocale) throws RemoteException, WarrantyException{
    boolean isSupported = false;
    // A null locale, a missing list and an empty list all count as unsupported.
    if(portalLocale != null && approvedLocales != null && approvedLocales.size() > 0){
       isSupported = approvedLocales.isSupported(portalLocale);
    }
    
    return isSupported;
  }
  
  private Locale getSWAUserLocalePreference() throws RemoteException, WarrantyException{
    Locale locale = null; 
    WarrantyAnalysisApplication app =  getWarrantyAnalysisAplication();
    if(app != null){
      Preferences prefs = app.getUserPreferences();
      if(prefs != null){
        // Reads the "userLocale" preference; a blank or whitespace-only value is treated as no
        // preference.
        String userPreferredLocaleCode = prefs.get("userLocale", null);
        if(userPreferredLocaleCode != null && userPreferredLocaleCode.trim().length() > 0){
            locale = LocaleDescriptor.createLocale(userPreferredLocaleCode);
        }
      }
    }
    return locale;
  }
  
  /**
   * Priority: portal locale if supported, else the user's stored preference, else the application
   * default. For example, with an unsupported fr portal and a stored "de" preference, the result
   * is de and the request flag is FALSE.
   */
  public Locale getSWACompatibleLocaleForThinClient(HttpServletRequest request) throws RemoteException, ConfigurationPropertiesException, WarrantyException{
    Locale locale = null;
    Locale portalLocale = getPortalLocale();
    Boolean portalLocaleSupportedInSWA = Boolean.FALSE;
    if(isSupportedInSWA(portalLocale)){
      locale = portalLocale;
      //set a flag that the portal locale is supported in SWA
      portalLocaleSupportedInSWA = Boolean.TRUE;
    }
    else{
      //try getting the locale preference set by the user in the warranty analysis application and use it by default. 
      locale = getSWAUserLocalePreference();
    }
    
    // The flag set below stays FALSE whenever the preference or the default was chosen.
    if(locale == null){
      //get the application default
      locale = approvedLocales.getDefault().getLocale();
    }
    //put the flag in request scope for use in the web app
    request.setAttribute("is.portal.locale.supported.in.swa", portalLocaleSupportedInSWA);
    return locale;
  }
  
  /**
   * The order is the reverse of the thin-client case: the stored preference comes first, then a
   * supported portal locale, then the default. For example, with a preference of de and a
   * supported fr portal, the result is de.
   */
  public Locale getSWACompatibleLocaleForRCPLaunch(HttpServletRequest request, Locale portalLocale) throws RemoteException, WarrantyException{
    Locale locale = getSWAUserLocalePreference();
    
    if(locale == null && isSupportedInSWA(portalLocale)){
      locale = portalLocale;
    }
    
    if(locale == null){
      // Reached when there is no preference and the portal locale is null or not on the approved
      // list.
      locale = approvedLocales.getDefault().getLocale();
    }
    
    return locale;
  }
}
