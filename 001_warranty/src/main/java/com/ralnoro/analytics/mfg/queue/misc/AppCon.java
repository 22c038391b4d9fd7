package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.analytics.mfg.queue.ConfigProviderInterface;
import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ContextLoader;

/**
 * Application context of the queue: where application code finds the Spring context, the
 * queue manager, the queue configuration and the credentials its jobs run under.
 * <p>
 * Declared as a Spring bean, it is handed the application context; otherwise the context of the
 * web application is used. The queue manager registers itself when it is created.
 */
public class AppCon implements ApplicationContextAware {

	private static ApplicationContext _applicationContext;
	private static QueueManager _queueManager;
	private static final Map<String, SessionContextInterface> _sessionContexts = new ConcurrentHashMap<String, SessionContextInterface>();

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		_applicationContext = applicationContext;
	}

	/**
	 * @return the Spring context of the application, or null when there is none
	 */
	public static ApplicationContext getApplicationContext() {
		if (_applicationContext != null) {
			return _applicationContext;
		}
		return ContextLoader.getCurrentWebApplicationContext();
	}

	/**
	 * Makes the queue manager known to the application; called by the queue manager itself.
	 */
	public static void setQueueManager(QueueManager queueManager) {
		_queueManager = queueManager;
	}

	/**
	 * @return the queue manager of the application
	 * @throws IllegalStateException when no queue manager has been created
	 */
	public static QueueManager getQueueManager() {
		if (_queueManager == null) {
			ApplicationContext ctx = getApplicationContext();
			if (ctx != null) {
				try {
					_queueManager = ctx.getBean(QueueManager.class);
				} catch (NoSuchBeanDefinitionException e) {
					// no queue manager bean yet; reported below
				}
			}
		}
		if (_queueManager == null) {
			throw new IllegalStateException("No queue manager has been created");
		}
		return _queueManager;
	}

	/**
	 * @return the configuration of the queue
	 */
	public static ConfigProviderInterface getQueueConfig() {
		return getQueueManager().getConfigurationPropertyProvider();
	}

	/**
	 * Records the platform session of a user who logged on, under its session id.
	 */
	public static void registerLoggedInUserSessionContext(String sessionId, SessionContextInterface sessionContext) {
		if (sessionContext == null) {
			_sessionContexts.remove(sessionId);
		} else {
			_sessionContexts.put(sessionId, sessionContext);
		}
	}

	/**
	 * @return the platform session recorded under the session id, or null
	 */
	public static SessionContextInterface getLoggedInUserSessionContext(String sessionId) {
		return sessionId == null ? null : _sessionContexts.get(sessionId);
	}

	/**
	 * @return the credentials of a logged-in user, with the user's platform session when it is known
	 */
	public static ExecContext getLoggedInUserExecContext(String userUniqueName, String sessionId, Locale locale, String userDirectoryName) {
		return new ExecContext(userUniqueName, sessionId, locale, userDirectoryName, getLoggedInUserSessionContext(sessionId));
	}

	/**
	 * @param userUniqueName user the job runs for
	 * @param locale locale of the job
	 * @param sessionParms extra session parameters; may hold "directoryName"
	 * @param appId application the job belongs to
	 * @return credentials for one job run on behalf of a user who is not logged on
	 */
	public static ExecContext getOneTimeUserExecContext(String userUniqueName, Locale locale, Map sessionParms, String appId) {
		String directoryName = sessionParms == null ? null : (String)sessionParms.get("directoryName");
		return new ExecContext(userUniqueName, null, locale, directoryName, null);
	}
}
