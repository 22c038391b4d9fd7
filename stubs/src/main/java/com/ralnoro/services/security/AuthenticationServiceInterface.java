/* Stand-in for the vendor platform's authentication service interface (see README, "Stand-ins"). */
package com.ralnoro.services.security;

import java.rmi.Remote;

/** The platform's sign-in service; see AuthenticationService. */
public interface AuthenticationServiceInterface extends Remote {
}
