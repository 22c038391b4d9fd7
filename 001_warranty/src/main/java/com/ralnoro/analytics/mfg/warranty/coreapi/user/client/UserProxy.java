package com.ralnoro.analytics.mfg.warranty.coreapi.user.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteWarrantyAnalysisApplicationInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * Calls the user service for one session.
 */
public class UserProxy {
	private final SessionInfo _si;
	private final RemoteUserInterface _remote;
	private final RemoteWarrantyAnalysisApplicationInterface _application;

	public UserProxy(SessionInfo si, RemoteUserInterface remote, RemoteWarrantyAnalysisApplicationInterface application) {
		_si = si;
		_remote = remote;
		_application = application;
	}

	/**
	 * The locales the application is approved for.
	 */
	public LocaleList getAvailableLocales() throws WarrantyException {
		return _application.getSASApprovedLocales();
	}

	/**
	 * The user's AuditLogon records.
	 */
	public List getLoginHistory() throws WarrantyException {
		return _remote.getLoginHistory(_si);
	}

	public void auditLogOn() throws WarrantyException {
		_remote.auditLogOn(_si);
	}

	public void auditLogOff() throws WarrantyException {
		_remote.auditLogOff(_si);
	}
}
