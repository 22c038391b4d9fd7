/*
 * Declares the security calls made for a session: reload the user's stored attributes, read a
 * metadata user's privileges, and list the locales users may choose.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.security.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

/**
 * The mid-tier's security service.
 */
public interface RemoteSecurityManagerInterface {

	public UserAttributes refreshUserAttributes(SessionInfo sessionInfo) throws WarrantyException;

	/**
	 * Takes a metadata user name besides the session, so privileges are read for that named user.
	 */
	public UserPrivs getUserPrivileges(SessionInfo sessionInfo, String metadataUserName) throws WarrantyException;

	public LocaleList getApprovedLocales(SessionInfo sessionInfo) throws WarrantyException;
}
