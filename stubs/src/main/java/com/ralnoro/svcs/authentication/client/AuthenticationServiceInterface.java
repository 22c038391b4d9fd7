/* Stand-in for the vendor platform's authentication client service (see README, "Stand-ins"). */
package com.ralnoro.svcs.authentication.client;

public interface AuthenticationServiceInterface {
	/**
	 * Signs the user in.
	 *
	 * @throws Exception when the user id or the password is not valid
	 */
	SecurityContext logon(String userId, String password) throws Exception;
}
