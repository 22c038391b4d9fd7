/* Stand-in for the vendor platform's user service: signs users in and makes their user contexts (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserServiceInterface extends Remote {
	/**
	 * Signs the user in with the password on the authentication domain.
	 *
	 * @throws ServiceException when the user id or the password is not valid
	 */
	UserContextInterface newUser(String userId, String password, String domain) throws ServiceException, RemoteException;

	/** Makes the user the current user of this service (the one getUser returns). */
	void setUser(UserContextInterface user) throws ServiceException, RemoteException;

	/** The current user, or null. */
	UserContextInterface getUser() throws RemoteException;
}
