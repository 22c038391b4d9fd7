/* Stand-in for the vendor platform's user context: a signed-in user, the identities, the metadata server and repositories the user works with (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

public interface UserContextInterface extends Remote {
	/** The user id. */
	String getName() throws RemoteException;

	/** An id unique to this user context. */
	String getUniqueId() throws RemoteException;

	Locale getLocale() throws RemoteException;

	/** The identities (UserIdentityInterface) of the user; the first is the one the user signed in with. */
	List getIdentities() throws RemoteException;

	/** The identity of the user in the authentication domain, or null. */
	UserIdentityInterface getIdentityByDomain(String domain) throws RemoteException;

	ProfileInterface getProfile() throws ServiceException, RemoteException;

	/** The metadata server the user signed in on. */
	ServerInterface getAuthServer() throws ServiceException, RemoteException;

	/** The metadata servers (ServerInterface) the user is connected to. */
	List getServers() throws ServiceException, RemoteException;

	/** The names (String) of the roles the user has. */
	List getRoles() throws ServiceException, RemoteException;

	/** The user's default repository on that server. */
	RepositoryInterface getAuthRepository() throws ServiceException, RemoteException;

	/** The repositories (RepositoryInterface) the user is connected to. */
	List getRepositories() throws RemoteException;

	/** The user id the user signed in with (the primary identity's principal). */
	String getResolvedUserId() throws ServiceException, RemoteException;

	/** The Person object of the user in the metadata, or null. */
	PersonInterface getPerson() throws ServiceException, RemoteException;

	SessionContextInterface getSessionContext() throws RemoteException;

	void setSessionContext(SessionContextInterface sessionContext) throws RemoteException;

	/** Signs the user out; the context can no longer be used. */
	void destroy() throws RemoteException;
}
