package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

import java.util.Locale;

/**
 * Application-level mid-tier service.
 */
public interface RemoteWarrantyAnalysisApplicationInterface {

	/**
	 * Signs a client's user on and answers the user's session, which goes with every later call.
	 * @throws WarrantyException when the user or password is refused
	 */
	public SessionInfo logon(String userId, String password, Locale locale) throws WarrantyException;

	public LocaleList getSASApprovedLocales() throws WarrantyException;

	public void close(SessionInfo sessionInfo) throws WarrantyException;
}
