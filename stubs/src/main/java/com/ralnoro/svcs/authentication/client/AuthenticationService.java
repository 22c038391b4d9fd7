/* Stand-in for the vendor platform's authentication client service: signs users in against the users file and opens their platform sessions (see README, "Stand-ins"). Not a vendor class name; the web application's Spring context declares it as bean "authenticationService". */
package com.ralnoro.svcs.authentication.client;

import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;

public class AuthenticationService implements AuthenticationServiceInterface {
	private final UserService userService = new UserService();
	private final SessionService sessionService = new SessionService();

	public SecurityContext logon(String userId, String password) throws Exception {
		UserContextInterface user = userService.newUser(userId, password, null);
		return new SecurityContext(userId, sessionService.newSessionContext(user));
	}
}
