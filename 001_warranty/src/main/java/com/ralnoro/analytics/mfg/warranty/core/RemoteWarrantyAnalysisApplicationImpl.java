/*
 * Server-side entry points for a client: a version handshake, logon, the list of approved locales,
 * a diagnostic ping and session close. Each constructor call records itself as the static instance
 * that getInstance returns, so the instance built most recently wins. logon authenticates, builds
 * a WarrantyAnalysisApplication for the resulting security context and returns that application's
 * SessionInfo. close drops the cached accessible variables for the session's user.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.ImplementationVersion;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteWarrantyAnalysisApplicationInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.Locale;

import org.apache.log4j.Logger;

public class RemoteWarrantyAnalysisApplicationImpl implements
		RemoteWarrantyAnalysisApplicationInterface {

	private static Logger _logger = Logger
			.getLogger(RemoteWarrantyAnalysisApplicationImpl.class.getName());
	private static final long serialVersionUID = 16448L;

	// Singleton instance, set by the constructor
	private static RemoteWarrantyAnalysisApplicationImpl _instance;
	/**
	 * This returns null until the constructor has run at least once.
	 */
	public static RemoteWarrantyAnalysisApplicationImpl getInstance() {
		return _instance;
	}

	public RemoteWarrantyAnalysisApplicationImpl() {
		_instance = this;
	}
	public String getMidTierImplementationVersion() throws WarrantyException {

		String implementationVersion = null;

		try {
			// this routine allows the JAR version number to not be asserted if
			// the following property is set to true ...
			String implVers = ImplementationVersion
					.getImplementationVersion();
			boolean skipJARVersionMatch = Configuration.ALLOW_SKIP_CLIENT_SERVER_JAR_VERSION_MATCH
					.getBooleanValue();
			// When the skip setting is on, the real version is replaced by "*". Any failure,
			// including a configuration read, is wrapped in WarrantyException.
			implementationVersion = skipJARVersionMatch ? "*" : implVers;
			return implementationVersion;
		} catch (Exception e) {
			throw new WarrantyException("Failed to get mid tier implemenation version", e);
		}
	}

	/**
	 * Authenticates the user with the password and opens the user's session on the mid-tier (user
	 * attributes, privileges, event queue), as the portal opens one for its users.
	 */
	public SessionInfo logon(String userId, String password, Locale locale) throws WarrantyException {
		// Authentication must succeed first; its security context, together with the application
		// context and the locale, seeds the new application's session.
		SecurityContext securityContext = WarrantyApplicationInitializer.authenticateUser(userId, password);
		return WarrantyAnalysisApplication.newInstance(AppCon.getApplicationContext(), securityContext, locale, 1)
				.getSessionInfo();
	}

	public LocaleList getSASApprovedLocales() throws WarrantyException {
		return WarrantyApplicationInitializer.getSASApprovedLocales();
	}

	public Object ping(SessionInfo sessionInfo, Object arg1, Object arg2) throws WarrantyException {
		// When ping is disabled it fails before anything is logged or run.
		if(!Configuration.isPingEnabled())
			throw new UnsupportedOperationException();
		
		_logger.info("SAS Warranty Analysis: Ping from " + sessionInfo.getUserIdentity());
		// The two free arguments are passed unchanged to PingCommand, and its result is returned
		// to the caller as is.
		PingCommand cmd = new PingCommand(sessionInfo, arg1, arg2);
		return cmd.execute();
	}
	
	public void close(SessionInfo sessionInfo) throws WarrantyException {
		// The cache entry is removed by the user's unique name, not by the session.
		SystemValueInMemoryCache.instance().removeAccessibleVariablesFor(sessionInfo.getUserUniqueName());
	}
}
