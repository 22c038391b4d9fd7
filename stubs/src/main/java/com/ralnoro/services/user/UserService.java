/* Stand-in for the vendor platform's user service implementation: sign-in against the users file (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.security.AuthenticationService;

public class UserService implements UserServiceInterface {
	private UserContextInterface user;

	public UserContextInterface newUser(String userId, String password, String domain) throws ServiceException {
		AuthenticationService.getDefault().authenticate(userId, password);
		String userDomain = AuthenticationService.getDefault().getUserSetting(userId, "domain");
		return new UserContext(userId, password,
			domain != null && !domain.isEmpty() ? domain : userDomain != null ? userDomain : AuthenticationService.DEFAULT_DOMAIN);
	}

	public synchronized void setUser(UserContextInterface user) throws ServiceException {
		if (user != null && !(user instanceof UserContext)) {
			throw new ServiceException("The user context was not made by this service: " + user);
		}
		this.user = user;
	}

	public synchronized UserContextInterface getUser() {
		return user;
	}
}
