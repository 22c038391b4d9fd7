/* Stand-in for the vendor platform's user identity: a login (principal, credential, domain) of a user (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import java.rmi.Remote;

public interface UserIdentityInterface extends Remote {
	Object getPrincipal();

	Object getCredential();

	String getDomain();
}
