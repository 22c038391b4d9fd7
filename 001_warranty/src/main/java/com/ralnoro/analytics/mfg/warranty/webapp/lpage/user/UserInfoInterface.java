package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * A portal user of the warranty application: the portal session, the credential the user signed
 * in with, and the user's locale and theme preferences.
 */
public interface UserInfoInterface extends Serializable {

	SessionContextInterface getSessionContext();

	UserCredentialInterface getUserCredential();

	/**
	 * @return the locale the application shows to the user
	 */
	Locale getApplicationLocale() throws RemoteException, ConfigurationPropertiesException;

	/**
	 * @return the name of the user's preferred theme, or null
	 */
	String getThemeName() throws RemoteException, ConfigurationPropertiesException;
}
