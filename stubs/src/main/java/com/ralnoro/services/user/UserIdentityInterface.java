/* Stand-in for the vendor platform's user identity: a login (principal, credential, domain) of a user (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserIdentityInterface extends Remote {
	Object getPrincipal() throws RemoteException;

	Object getCredential() throws RemoteException;

	String getDomain() throws RemoteException;
}
