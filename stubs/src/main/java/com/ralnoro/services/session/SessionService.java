/* Stand-in for the vendor platform's session service: makes the sessions of signed-in users (see README, "Stand-ins"). */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public class SessionService implements SessionServiceInterface {
	public SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException {
		if (user == null) {
			throw new ServiceException("A session needs a signed-in user");
		}
		SessionContext session = new SessionContext(user);
		user.setSessionContext(session);
		return session;
	}
}
