/*
 * Decides on each request whether it may go on down the filter chain. A request passes if it has a
 * portal session id parameter, or if it has a warranty session id already registered in an
 * in-memory map. A portal request gets a UserManager, created once per portal session id and
 * cached in a static map. It also gets a theme and locale record keyed by the manager's warranty
 * session id. Both paths expose the same three request attributes to later code. The static maps
 * are cleared on connection-down events and pruned on session expiry, and cached managers are
 * closed at shutdown through a JVM hook or destroy().
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.security;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ConnectionDownEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageListenerInterface;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.SessionExpiredEvent;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserFactory;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserInfoInterface;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.Log;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.framework.themes.client.Theme;
import com.ralnoro.framework.webapp.servlet.OncePerRequestFilter;
import com.ralnoro.portal.portlet.remote.RemotePortletToolkitUtil;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 1. Verifies HTTP Requests for PFS Session Ids.
 * 2. For every new unique user, creates the warranty user and stores the user manager in the warranty user session map.
 * 3. Allows SAS portal users to move from tab to tab without a need to redo the authentication process.
 */
public class SecurityFilter extends OncePerRequestFilter implements MessageListenerInterface
{
	/**
	 * Kept from init only to dispatch failed requests to the error page.
	 */
	private ServletContext servletContext;
	/**
	 * Hook registered in init; destroy() unregisters it so onShutdown runs once, either here or
	 * from the JVM.
	 */
	private Thread shutdownThread;

	/**
	 * Portal session id to UserManager. It is static, so it is shared by every filter instance and
	 * replaced by each init call.
	 */
	private static Map apSessionMap;
	/**
	 * Warranty session id to UserPreferenceInformation. A key here is what lets a later request
	 * pass using only that id.
	 */
	private static Map swaSessionMap;
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		super.init(filterConfig);
		servletContext = filterConfig.getServletContext();
        // The synchronized wrappers make single get, put and remove calls atomic. Check-then-put
        // sequences still take the SecurityFilter.class lock.
        apSessionMap = Collections.synchronizedMap(new HashMap());
        swaSessionMap = Collections.synchronizedMap(new HashMap());
		// Lets cached managers be closed even if the container never calls destroy().
		addShutdownHook();
	}

	private void addShutdownHook()
	{
		Runnable hook = createShutdownHook();
		shutdownThread = new Thread(hook);
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}
	private Runnable createShutdownHook()
	{
		Runnable hook = new Runnable()
		{
			public void run()
			{
				onShutdown();
			}
		};
		return hook;
	}

	/**
	 * This method verifies the sas pfs session id, falling back to a known swa session id.
	 * Logoff requests invalidate the http session; rejected requests are redirected to the logoff URL.
	 */
    public void onDoFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException,
		ServletException {

		if(!(request instanceof HttpServletRequest)){
			throw new ServletException(WebUtil.getStringResource("SecurityFilter.invalid.request.txt", Locale.getDefault()));
		}
		try{

			// Logoff is handled before any credential check. After the session is invalidated,
			// neither the chain nor a redirect runs.
			if(RemotePortletToolkitUtil.isLogoffRequest((HttpServletRequest)request)){
				handleLogoff((HttpServletRequest)request);

			} else {
				// Exceptions in applyFilter are rethrown and reach the catch below. A false result
				// means neither session id was accepted, or a non-Exception Throwable was
				// swallowed.
				boolean allow = applyFilter((HttpServletRequest)request, (HttpServletResponse)response);

				if(allow){
					chain.doFilter(request,response);
				} else {
					String logoffURL = getLogOffURL(request);
					((HttpServletResponse)response).sendRedirect(logoffURL);
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();//TODO: Log
			// The error page reads the failure from the "standardException" attribute.
			request.setAttribute("standardException", exp);
			RequestDispatcher dispatcher = servletContext.getRequestDispatcher("/error.jsp");
			dispatcher.forward(request, response);
		}

	}

	/**
	 * Portlet requests go back to the portal root; other requests go to the application's full
	 * root URL.
	 */
	private String getLogOffURL(ServletRequest request) {
		if(RemotePortletToolkitUtil.isPortletRequest((HttpServletRequest)request)){
			return WebUtil.computePortalURL((HttpServletRequest)request, "");
		}
		return WebUtil.computeFullURL((HttpServletRequest)request, "");

	}

	private boolean applyFilter(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			WarrantyException, ServletException {
		boolean allow = false;
		try {

			System.out.println("Incoming URL: "+request.getRequestURI());

			// Any non-null value, even an empty one, passes isValid. The manager lookup or
			// creation that follows is what actually fails for a bad id.
			String pfs_sessionId = request.getParameter("saspfs_sessionid");
			if(isValid(pfs_sessionId)){
					allow = true;
					processPortalRequest(request, pfs_sessionId);
			} else {//fall back scenario: allows web swa sessions to connect without a sas pfs session id, after the user is authenticated by the app once.
				String swa_sessionId = request.getParameter("swa_sessionid");
				// Passes only for an id that an earlier portal request stored in swaSessionMap.
				if(hasValidSWASession(swa_sessionId)){
					allow = true;
					processWebRequest(request, swa_sessionId);
				}
			}

		} catch (Exception exp) {
			exp.printStackTrace();//TODO: Log
			handleExceptionMessage(exp, request);

		}catch(Throwable t){
			// Errors and other non-Exception throwables are swallowed, so allow stays false and
			// the caller redirects.
			t.printStackTrace();//TODO: Log
		}
		return allow;
	}

	private void handleLogoff(HttpServletRequest request) throws Exception {
		WarrantyAnalysisApplication application = BaseAction.getApplication(request);
		if(application != null){
			// Marks the application session as ended by logout before the HTTP session is dropped.
			application.getSessionInfo().setExitMethod("Exitmethod.logout.txt");
		}
		// getSession() creates a session if none exists, so invalidate always has a target.
		request.getSession().invalidate();
	}

	private void processWebRequest(HttpServletRequest request,
			String swa_sessionId) {
		// The caller has already confirmed this key exists, so mapping is a registered record.
		UserPreferenceInformation mapping = (UserPreferenceInformation) swaSessionMap.get(swa_sessionId);
		request.setAttribute("swa_sessionid", swa_sessionId);
		request.setAttribute("user.theme", mapping.getUserTheme());
		request.setAttribute("user.locale", mapping.getUserLocale());
	}

	private void processPortalRequest(HttpServletRequest request, String pfs_sessionId) throws Exception {
		// Created if absent because the user manager is stored on it below.
		HttpSession session = request.getSession(true);
		// Read before getUserManager, because that call replaces an invalid cached manager. When
		// this is false, a new manager was just cached, so the session attribute must be
		// overwritten.
		boolean isValid = hasValidUserManager(pfs_sessionId);
		UserManager userManager = getUserManager(request, pfs_sessionId);
		
		// A valid manager is also stored when this HTTP session is new and lacks the attribute.
		if(!isValid || session.getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager")==null){
			session.setAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager", userManager);
		}
		// Theme set on the request by earlier framework code; it may be null.
		Theme theme = (Theme)request.getAttribute("sas.framework.themeobject");
	    Locale locale = userManager.getSWACompatibleLocaleForThinClient(request);
	  //If there is a change in locale always change the user's locale for the warranty session as well.
        if(userManager.hasLocaleChanged(locale))			
        	userManager.changeWarrantyLocale(locale);

        String swaSessionId = getSWASessionId(userManager);
		UserPreferenceInformation mapping = null;
        // On a user's first portal request the record is created; later requests with the same
        // warranty session id update that same object.
        if (!hasValidSWASession(swaSessionId)){//if there is no existing swa session mapping, create a new one and store the theme and locale.
			mapping = new UserPreferenceInformation(theme, locale);
	    	swaSessionMap.put(swaSessionId, mapping);
	    }else{//else a session for the swa exists; update its theme and locale.
	        mapping = (UserPreferenceInformation) swaSessionMap.get(swaSessionId);
	    	mapping.setUserTheme(theme);
	    	mapping.setUserLocale(locale);
	    }
        // These are the same attributes processWebRequest sets, so downstream code reads both
        // paths alike.
        request.setAttribute("swa_sessionid", swaSessionId);
        request.setAttribute("user.theme", mapping.getUserTheme());
        request.setAttribute("user.locale", mapping.getUserLocale());
	}

	/**
	 * Method to determine if a pfs session id is present.
	 */
	private boolean isValid(String pfs_sessionId) throws InvalidCredentialException {
		// Only a null check; the content of the id is not examined.
		boolean isValid = false;
		if (pfs_sessionId != null){
			isValid = true;
		}
		return isValid;
	}
	private boolean hasValidSWASession(String swa_sessionId) {
		boolean isValid = false;
			// True only when a preference record is registered under this id.
			if(swa_sessionId != null){
			isValid = (swaSessionMap.get(swa_sessionId) != null);
		}
		return isValid;
	}
	private String getSWASessionId(UserManager userManager) {
		String swa_sessionId = userManager.getWarrantySessionId();
		return swa_sessionId;
	}
	private void handleExceptionMessage(Exception exp, HttpServletRequest request)
			throws WarrantyException, ServletException {

		// Always throws. A WarrantyException is rewrapped, with its error code text as the message
		// when there is a code. InvalidCredentialException and all other exceptions become
		// ServletExceptions with localized messages.
		if(exp instanceof WarrantyException) {
			WarrantyException we = (WarrantyException) exp;
			ErrorCode code = we.getErrorCode();
			String errorMessage = we.getLocalizedMessage();
			if(code != null){
				errorMessage = code.toString();
			}
			throw new WarrantyException(errorMessage, we);
		}else if(exp instanceof InvalidCredentialException){
			throw new ServletException(WebUtil.getStringResource("SecurityFilter.invalid.session.context.txt", request), exp);
		} else {
			throw new ServletException(WebUtil.getStringResource("SecurityFilter.unexpected.error.txt", request), exp);
		}
	}

	private UserManager createUserManager(HttpServletRequest request, String pfs_sessionId) throws Exception {

		// Throws when no logged-in session context exists for this id.
		SessionContextInterface sessionContext =
			getSessionContext(pfs_sessionId);

		UserInfoInterface user = UserFactory.getInstance().createWarrantyAnalysisUser(sessionContext);

		// The manager keeps the portal session id alongside the created warranty user.
		UserManager userManager = new UserManager(user, pfs_sessionId);
		return userManager;
	}
	
	private UserManager getUserManager(HttpServletRequest request, String pfs_sessionId) throws Exception {
		UserManager userManager = null;
		// Double-checked lock: the outer check skips locking on the common path. The inner recheck
		// stops two concurrent first requests from both creating managers, and a cached manager
		// that reports invalid is replaced.
		if(!hasValidUserManager(pfs_sessionId)){
        	synchronized(SecurityFilter.class){//If this is the first request for the user. Create a warranty user manager and store it. 
            	if(!hasValidUserManager(pfs_sessionId)){
            		userManager = createUserManager(request, pfs_sessionId);
    				apSessionMap.put(pfs_sessionId, userManager);
        		}
        	}
        }
		// Read back from the map, so a manager stored by another thread is returned too.
		userManager = (UserManager)apSessionMap.get(pfs_sessionId);
        return userManager;

	}

   
    /**
     * A null context is turned into an exception. Any failure is logged at debug level and
     * rethrown unchanged.
     */
    private static SessionContextInterface getSessionContext(String pfs_sessionId) throws Exception {
    	SessionContextInterface sessionContext = null;
        try{
        	sessionContext = AppCon.getLoggedInUserSessionContext(pfs_sessionId);

            if (sessionContext == null)
            	throw new Exception("The session context is not available for the user. Please relogin and try again.");

        }catch(Exception e){
        	Log logger = Log.getInstance(SecurityFilter.class);
          logger.debug("Unable to get session context");
          throw e;
        }

        return sessionContext;
    }
	
	@Override
	public void destroy() {
		if(shutdownThread != null){
			boolean removed = false;
			try{
				// Returns true only if the hook was still registered; only then is onShutdown run
				// directly.
				removed = Runtime.getRuntime().removeShutdownHook(shutdownThread);
			}catch(IllegalStateException e){
				// the JVM is already shutting down; the hook will run onShutdown
			}
			// Nulled so a second destroy() call does nothing.
			shutdownThread = null;
			if(removed){
				onShutdown();
			}
		}
	}
	/**
	 * Handles connection-down events and session-expiry events.
	 */
	public void onMessage(MessageInterface msg) {
		if(msg instanceof ConnectionDownEvent) {

			ConnectionDownEvent event = (ConnectionDownEvent)msg;
			// Both maps are cleared under the same lock getUserManager uses, so a manager is not
			// inserted mid-clear. swaSessionMap is cleared here only when apSessionMap holds
			// entries.
			if(event.isConnectionDown() && !(apSessionMap.isEmpty())){
				synchronized(SecurityFilter.class){
					if(!(apSessionMap.isEmpty()))
						apSessionMap.clear();
					if(!(swaSessionMap.isEmpty()))
						swaSessionMap.clear();
				}
			}

		} else if(msg instanceof SessionExpiredEvent) {
			
			// On expiry, both the portal mapping and the warranty mapping of that user are
			// dropped.
			String pfs_sessionId = ((SessionExpiredEvent)msg).getPFSSessionId();
		        apSessionMap.remove(pfs_sessionId);
			String swa_sessionId = ((SessionExpiredEvent)msg).getSWASessionId();
				swaSessionMap.remove(swa_sessionId);
		}

	}

	/**
	 * False when no manager is cached for the id, or when the cached one reports itself invalid.
	 */
	protected boolean hasValidUserManager(String pfs_sessionId){
		boolean isValid = false;
        UserManager result = (UserManager)apSessionMap.get(pfs_sessionId);
        if(result != null){
        	isValid = result.isValid();
        }
        return isValid;

	}

   protected void onShutdown()
	{
        // Iterating a synchronizedMap's key set requires holding the map's own lock, per the
        // Collections contract.
        synchronized(apSessionMap){
        	if(!(apSessionMap.isEmpty())){
        		Set keys = apSessionMap.keySet();
                for(Iterator iterator = keys.iterator(); iterator.hasNext();){
                    Object value = apSessionMap.get(iterator.next());
                    // Managers are closed but stay in the map.
                    if(value instanceof UserManager){
                    	((UserManager)value).close();
                    }
                 }
        	}
        }
        // Preference records need no closing, so they are just dropped.
        swaSessionMap.clear();
	}
       
	
	/**
	 * Mutable theme and locale holder, one per warranty session id. Its private accessors are
	 * reachable from the enclosing filter.
	 */
	class UserPreferenceInformation{
		private Theme userTheme;
		private Locale userLocale;
		UserPreferenceInformation(Theme theme, Locale locale){
			setUserTheme(theme);
			setUserLocale(locale);
		}
		private void setUserTheme(Theme userTheme) {
			this.userTheme = null;
			this.userTheme = userTheme;
		}
		private Theme getUserTheme() {
			return userTheme;
		}
		private void setUserLocale(Locale userLocale) {
			this.userLocale = null;
			this.userLocale = userLocale;
		}
		private Locale getUserLocale() {
			return userLocale;
		}
		
	}

}
