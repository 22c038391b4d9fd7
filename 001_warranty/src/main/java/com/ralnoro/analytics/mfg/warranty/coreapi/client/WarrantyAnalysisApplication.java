/*
 * Holds one user's session with the warranty mid-tier and hands out service proxies bound to that
 * session. A session is built in one of two ways. newInstance and initialize start from an
 * authenticated SecurityContext, register the platform session under the new session id and then
 * run logon with retries. signOn takes a SessionInfo already made by the remote application
 * service. Each proxy getter looks up a Spring bean by type, wraps it together with the shared
 * SessionInfo and caches the proxy, while close ends the mid-tier session, drops the event queue
 * and unregisters the platform session.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.RemoteAnalysisManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIMyWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteMyEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteNewModelInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.RemoteFilterWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.RemoteMessageManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.RemotePreferenceStoreInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.RemoteQueueManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.RemoteReportWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.RemoteSecurityManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RemoteTableFactoryInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFactoryProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.RemoteUserInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.UserProxy;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.List;
import java.util.Locale;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * The client facade of the warranty mid-tier for one signed-on user. It builds the user's
 * SessionInfo at logon and hands out proxies that call the mid-tier services (the Remote*Interface
 * beans of the Spring context, looked up by type) on behalf of that session. The instance made by
 * initialize is the system user's and is returned by getInstance; in a client, signOn makes the
 * signed-on user's from a context of remote proxies of those services.
 */
public class WarrantyAnalysisApplication {

	private static Logger _logger = Logger.getLogger(WarrantyAnalysisApplication.class.getName());

	/**
	 * Written under the class lock by initialize and signOn and read by getInstance, so the most
	 * recent successful sign-on replaces any earlier session as the one returned.
	 */
	private static WarrantyAnalysisApplication _instance;

	/**
	 * The context every getService call looks services up in; a signOn instance holds the client's
	 * context of remote proxies.
	 */
	private final ApplicationContext _context;
	/**
	 * Passed to every proxy and service call; logon fills in its user attributes, privileges and
	 * locale descriptor in place.
	 */
	private final SessionInfo _sessionInfo;
	/**
	 * Set only by logon, and left null when the security service returns none; an instance made by
	 * signOn never sets it.
	 */
	private LocaleList _approvedLocales;

	/**
	 * These proxies are built on first request by their synchronized getters and then reused for
	 * the life of this instance.
	 */
	private EIWorkspaceProxy _eiWorkspace;
	private EIMyWorkspaceProxy _myEIWorkspace;
	private NewModelProxy _newModel;
	private MessageManagerProxy _messageManager;
	private UserProxy _userProxy;
	private QueueManagerProxy _queueManager;
	private ReportWorkspaceProxy _reportWorkspace;
	private FilterWorkspaceProxy _filterWorkspace;
	private AnalysisManagerProxy _analysisManager;
	private TableFactoryProxy _tableFactory;

	private WarrantyAnalysisApplication(ApplicationContext context, SecurityContext securityContext, Locale locale) {
		_context = context;
		String userId = securityContext.getUserId();
		// The user id serves as both parts of the identity, and the SessionInfo constructor
		// decides the session id that is registered just below.
		_sessionInfo = new SessionInfo(new UserIdentity(userId, userId), locale);
		// the user's platform session, under the session id the mid-tier's jobs look it up by
		AppCon.registerLoggedInUserSessionContext(_sessionInfo.getSessionId(), securityContext.getSessionContext());
	}

	/**
	 * Used by signOn: the mid-tier already made the session, so no platform session is registered
	 * here and no logon or event queue creation runs.
	 */
	private WarrantyAnalysisApplication(ApplicationContext context, SessionInfo sessionInfo) {
		_context = context;
		_sessionInfo = sessionInfo;
	}

	/**
	 * Signs on the system user and keeps its application as the one getInstance returns.
	 */
	public static synchronized void initialize(ApplicationContext context, SecurityContext securityContext,
			Locale locale, int maxLogonAttempts) throws WarrantyException {
		// newInstance throws before this assignment when every attempt fails, so a failed
		// initialize leaves the previous instance in place.
		_instance = newInstance(context, securityContext, locale, maxLogonAttempts);
	}

	/**
	 * Signs a user on through the application service of a client's context (the mid-tier's
	 * services as remote proxies, looked up by type) and keeps the user's application as the one
	 * getInstance returns.
	 * @throws WarrantyException when the mid-tier refuses the user or password
	 */
	public static synchronized WarrantyAnalysisApplication signOn(ApplicationContext context, String userId, String password,
			Locale locale) throws WarrantyException {
		// The remote logon returns the complete SessionInfo, so a wrong user or password throws
		// here and _instance keeps its earlier value.
		SessionInfo sessionInfo = context.getBean(RemoteWarrantyAnalysisApplicationInterface.class).logon(userId, password, locale);
		_instance = new WarrantyAnalysisApplication(context, sessionInfo);
		return _instance;
	}

	/**
	 * The system user's application (a client's: its signed-on user's), or null before initialize
	 * (signOn) has run.
	 */
	public static WarrantyAnalysisApplication getInstance() {
		return _instance;
	}

	/**
	 * Signs on an authenticated user: reads the user's attributes, privileges and the approved
	 * locales, and opens the user's event queue. A failing logon is tried up to maxLogonAttempts
	 * times (at least once), one second apart.
	 */
	public static WarrantyAnalysisApplication newInstance(ApplicationContext context, SecurityContext securityContext,
			Locale locale, int maxLogonAttempts) throws WarrantyException {
		// The constructor has already registered the platform session, so every failing exit below
		// unregisters it by registering null under the same session id.
		WarrantyAnalysisApplication app = new WarrantyAnalysisApplication(context, securityContext, locale);
		// Example: maxLogonAttempts 3 gives attempts 1, 2 and 3 with two one-second pauses. A
		// value of 0 or less still gives one attempt, because the limit is checked only after a
		// failure.
		int attempt = 1;
		while (true) {
			try {
				app.logon();
				return app;
			} catch (WarrantyException e) {
				// On the last attempt the error from that attempt is rethrown; the earlier errors
				// are only logged as warnings.
				if (attempt >= maxLogonAttempts) {
					AppCon.registerLoggedInUserSessionContext(app._sessionInfo.getSessionId(), null);
					throw e;
				}
				_logger.warn("Logon attempt " + attempt + " of " + maxLogonAttempts + " failed for "
						+ app._sessionInfo.getUserUniqueName() + ", retrying", e);
				attempt++;
				try {
					// Fixed one-second pause between attempts, so N attempts take at least N-1
					// seconds when all fail.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag for the caller and gives up with the logon error
					// rather than the interruption.
					Thread.currentThread().interrupt();
					AppCon.registerLoggedInUserSessionContext(app._sessionInfo.getSessionId(), null);
					throw e;
				}
			}
		}
	}

	/**
	 * Steps run in order and any WarrantyException aborts the rest. Attributes are refreshed
	 * before privileges are read for the user's unique name. A later failure leaves the earlier
	 * values set on the session, and newInstance simply repeats all steps.
	 */
	private void logon() throws WarrantyException {
		RemoteSecurityManagerInterface security = getService(RemoteSecurityManagerInterface.class);
		_sessionInfo.setUserAttributes(security.refreshUserAttributes(_sessionInfo));
		_sessionInfo.setUserPrivs(security.getUserPrivileges(_sessionInfo, _sessionInfo.getUserUniqueName()));
		_approvedLocales = security.getApprovedLocales(_sessionInfo);
		if (_approvedLocales != null) {
			// Uses the session locale's descriptor when that locale is approved, otherwise the
			// list's default; with no list the session keeps whatever descriptor it already had.
			LocaleDescriptor descriptor = _approvedLocales.getDescriptor(_sessionInfo.getLocale());
			_sessionInfo.setLocaleDescriptor(descriptor != null ? descriptor : _approvedLocales.getDefault());
		}
		// The event queue is opened last, so a logon that fails at an earlier step never creates
		// it.
		getService(RemoteCallBackInterface.class).createClientQueue(_sessionInfo.getSessionId(),
				_sessionInfo.getUserUniqueName());
	}

	/**
	 * Any failure of the lookup, such as no bean or several beans of the type, becomes a
	 * WarrantyException naming the requested type, with the cause kept.
	 */
	private <T> T getService(Class<T> type) throws WarrantyException {
		try {
			return _context.getBean(type);
		} catch (Exception e) {
			throw new WarrantyException("Mid-tier service not available: " + type.getName(), e);
		}
	}

	public SessionInfo getSessionInfo() {
		return _sessionInfo;
	}

	public LocaleList getApprovedLocales() {
		return _approvedLocales;
	}

	/**
	 * Synchronized so that concurrent first callers share one proxy instead of each building its
	 * own.
	 */
	public synchronized EIWorkspaceProxy getEIWorkspace() throws WarrantyException {
		if (_eiWorkspace == null) {
			_eiWorkspace = new EIWorkspaceProxy(_sessionInfo, getService(RemoteEIWorkspaceInterface.class));
		}
		return _eiWorkspace;
	}

	public synchronized EIMyWorkspaceProxy getMyEIWorkspace() throws WarrantyException {
		if (_myEIWorkspace == null) {
			// Needs two services; if either lookup fails nothing is cached and the next call tries
			// again.
			_myEIWorkspace = new EIMyWorkspaceProxy(_sessionInfo, getService(RemoteMyEIWorkspaceInterface.class),
					getService(RemoteConfigurationInterface.class));
		}
		return _myEIWorkspace;
	}

	public synchronized NewModelProxy getNewModel() throws WarrantyException {
		if (_newModel == null) {
			_newModel = new NewModelProxy(_sessionInfo, getService(RemoteNewModelInterface.class));
		}
		return _newModel;
	}

	public synchronized MessageManagerProxy getMessageManager() throws WarrantyException {
		if (_messageManager == null) {
			_messageManager = new MessageManagerProxy(_sessionInfo, getService(RemoteMessageManagerInterface.class));
		}
		return _messageManager;
	}

	public synchronized UserProxy getUserProxy() throws WarrantyException {
		if (_userProxy == null) {
			// Besides the user service, this proxy also gets the application service itself.
			_userProxy = new UserProxy(_sessionInfo, getService(RemoteUserInterface.class),
					getService(RemoteWarrantyAnalysisApplicationInterface.class));
		}
		return _userProxy;
	}

	public synchronized QueueManagerProxy getQueueManager() throws WarrantyException {
		if (_queueManager == null) {
			_queueManager = new QueueManagerProxy(_sessionInfo, getService(RemoteQueueManagerInterface.class));
		}
		return _queueManager;
	}

	public synchronized ReportWorkspaceProxy getReportWorkspace() throws WarrantyException {
		if (_reportWorkspace == null) {
			_reportWorkspace = new ReportWorkspaceProxy(_sessionInfo, getService(RemoteReportWorkspaceInterface.class));
		}
		return _reportWorkspace;
	}

	public synchronized FilterWorkspaceProxy getFilterWorkspace() throws WarrantyException {
		if (_filterWorkspace == null) {
			_filterWorkspace = new FilterWorkspaceProxy(_sessionInfo, getService(RemoteFilterWorkspaceInterface.class));
		}
		return _filterWorkspace;
	}

	public synchronized AnalysisManagerProxy getAnalysisManager() throws WarrantyException {
		if (_analysisManager == null) {
			_analysisManager = new AnalysisManagerProxy(_sessionInfo, getService(RemoteAnalysisManagerInterface.class));
		}
		return _analysisManager;
	}

	public synchronized TableFactoryProxy getTableFactory() throws WarrantyException {
		if (_tableFactory == null) {
			_tableFactory = new TableFactoryProxy(_sessionInfo, getService(RemoteTableFactoryInterface.class));
		}
		return _tableFactory;
	}

	/**
	 * The user's preferences, read from the preference store node "/" + user unique name; null
	 * when the user has none stored.
	 */
	public Preferences getUserPreferences() throws WarrantyException {
		// Reads the store on every call; nothing is cached on this instance.
		RemotePreferenceStoreInterface store = getService(RemotePreferenceStoreInterface.class);
		PreferenceNode node = store.fetchNode(_sessionInfo, "/" + _sessionInfo.getUserUniqueName());
		// The node's properties become the root of a read-only preference tree, with no parent and
		// an empty name.
		return node == null ? null : new StoredPreferences(null, "", store.fetchNodeProperties(_sessionInfo, node));
	}

	/**
	 * Ends the session: closes the session on the mid-tier and drops the user's event queue.
	 */
	public void close() {
		// The nested finally makes sure the event queue is destroyed even when closing the
		// mid-tier session throws. A WarrantyException from either step is logged and not passed
		// on.
		try {
			try {
				getService(RemoteWarrantyAnalysisApplicationInterface.class).close(_sessionInfo);
			} finally {
				getService(RemoteCallBackInterface.class).destroyClientQueue(_sessionInfo.getSessionId());
			}
		} catch (WarrantyException e) {
			_logger.error("Failed to close session " + _sessionInfo, e);
		}
		// Unregisters the platform session once the mid-tier steps have finished or failed with a
		// WarrantyException.
		AppCon.registerLoggedInUserSessionContext(_sessionInfo.getSessionId(), null);
	}

	/**
	 * Read-only view of the properties of one stored preference node.
	 */
	private static class StoredPreferences extends AbstractPreferences {
		/**
		 * Raw list of PreferenceProperty; null for child nodes, which therefore have no keys.
		 */
		private final List _properties;

		StoredPreferences(AbstractPreferences parent, String name, List properties) {
			super(parent, name);
			_properties = properties;
		}

		/**
		 * Linear scan in list order: the first property with the key wins when names repeat. A
		 * null result makes the inherited get return the caller's default.
		 */
		protected String getSpi(String key) {
			if (_properties != null) {
				for (Object o : _properties) {
					PreferenceProperty p = (PreferenceProperty) o;
					if (key.equals(p.getName())) {
						return p.getValue();
					}
				}
			}
			return null;
		}

		protected String[] keysSpi() {
			// Keys come out in list order with duplicates kept; a node with no list has zero keys.
			int n = _properties == null ? 0 : _properties.size();
			String[] keys = new String[n];
			for (int i = 0; i < n; i++) {
				keys[i] = ((PreferenceProperty) _properties.get(i)).getName();
			}
			return keys;
		}

		/**
		 * put and remove on the tree reach these methods and always throw, so the tree cannot
		 * change.
		 */
		protected void putSpi(String key, String value) {
			throw new UnsupportedOperationException("User preferences are read-only here");
		}

		protected void removeSpi(String key) {
			throw new UnsupportedOperationException("User preferences are read-only here");
		}

		protected void removeNodeSpi() throws BackingStoreException {
			// removeNodeSpi may only throw BackingStoreException by its signature, so that
			// exception is used here.
			throw new BackingStoreException("User preferences are read-only here");
		}

		/**
		 * Reports no children, yet node(name) still builds an empty child through childSpi, whose
		 * null property list gives it no keys.
		 */
		protected String[] childrenNamesSpi() {
			return new String[0];
		}

		protected AbstractPreferences childSpi(String name) {
			return new StoredPreferences(this, name, null);
		}

		/**
		 * Nothing to write back, since every change is refused.
		 */
		protected void syncSpi() {
		}

		protected void flushSpi() {
		}
	}
}
