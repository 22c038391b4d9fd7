/* Stand-in for the vendor platform's session service interface (see README, "Stand-ins"). */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SessionServiceInterface extends Remote {
	/** A new session of the signed-in user; it becomes the user's session context. */
	SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException;
}
