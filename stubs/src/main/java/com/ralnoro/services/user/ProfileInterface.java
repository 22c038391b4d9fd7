/* Stand-in for the vendor platform's user profile: the user's preferences, by application (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ProfileInterface extends Remote {
	/** The profile of the user for one application, or null. */
	Object getProfile(String applicationName) throws ServiceException, RemoteException;
}
