/* Stand-in for the vendor platform's application profile: the user's locale and theme preferences (see README, "Stand-ins"). */
package com.ralnoro.preferences;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

public interface SASProfileInterface extends Remote {
	/** The user's preferred locale. */
	Locale getLocale() throws RemoteException, ConfigurationPropertiesException;

	/** The name of the user's preferred theme, or null. */
	String getTheme() throws RemoteException, ConfigurationPropertiesException;
}
