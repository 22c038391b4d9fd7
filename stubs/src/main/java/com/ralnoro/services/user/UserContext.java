/* Stand-in for the vendor platform's user context implementation: a user signed in against the users file (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.security.AuthenticationService;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A signed-in user. It is made by UserService.newUser after the password was checked.
 */
public class UserContext implements UserContextInterface {
	private final String userId;
	private final String uniqueId = UUID.randomUUID().toString();
	private final List<UserIdentityInterface> identities;
	private final UserProfile profile;
	private SessionContextInterface sessionContext;
	private MetadataServerInterface authServer;
	private boolean destroyed;

	UserContext(String userId, String password, String domain) {
		this.userId = userId;
		List<UserIdentityInterface> list = new ArrayList<UserIdentityInterface>();
		list.add(new SimpleUserIdentity(userId, password, domain, true));
		identities = Collections.unmodifiableList(list);
		profile = new UserProfile(userId);
	}

	private void checkAlive() {
		if (destroyed) {
			throw new IllegalStateException("The user context of " + userId + " is destroyed");
		}
	}

	public String getName() {
		return userId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/** The user's locale from the users file. */
	public Locale getLocale() {
		try {
			return profile.getLocale();
		} catch (com.ralnoro.preferences.ConfigurationPropertiesException e) {
			return Locale.getDefault();
		}
	}

	/** The groups the user is in (from the users file), PUBLIC last. */
	public List<String> getGroups() {
		return AuthenticationService.getDefault().getGroups(userId);
	}

	public List getIdentities() {
		return identities;
	}

	public UserIdentityInterface getIdentityByDomain(String domain) {
		for (UserIdentityInterface identity : identities) {
			if (domain == null || domain.equals(identity.getDomain())) {
				return identity;
			}
		}
		return null;
	}

	public ProfileInterface getProfile() {
		checkAlive();
		return profile;
	}

	public synchronized ServerInterface getAuthServer() throws ServiceException {
		checkAlive();
		if (authServer == null) {
			authServer = InformationService.getDefault().connectServer(this);
		}
		return authServer;
	}

	/** The metadata server the user signed in on (the only one of this stand-in). */
	public List getServers() throws ServiceException {
		List<ServerInterface> servers = new ArrayList<ServerInterface>();
		servers.add(getAuthServer());
		return servers;
	}

	/** The roles of the user from the users file. */
	public List getRoles() {
		List<String> roles = new ArrayList<String>();
		String list = AuthenticationService.getDefault().getUserSetting(userId, "roles");
		if (list != null) {
			for (String role : list.split(",")) {
				if (!role.trim().isEmpty()) {
					roles.add(role.trim());
				}
			}
		}
		return roles;
	}

	public RepositoryInterface getAuthRepository() throws ServiceException, RemoteException {
		List repositories = ((MetadataServerInterface) getAuthServer()).getRepositories();
		if (repositories.isEmpty()) {
			throw new ServiceException("No repository is available to " + userId);
		}
		return (RepositoryInterface) repositories.get(0);
	}

	public List getRepositories() throws RemoteException {
		try {
			return ((MetadataServerInterface) getAuthServer()).getRepositories();
		} catch (ServiceException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/** The user id the user signed in with. */
	public String getResolvedUserId() {
		return userId;
	}

	public PersonInterface getPerson() throws ServiceException, RemoteException {
		for (Object repository : getRepositories()) {
			Filter filter = new Filter("Name", 0, userId);
			filter.setType("Person");
			List found = ((RepositoryInterface) repository).search(filter);
			if (!found.isEmpty()) {
				return (PersonInterface) found.get(0);
			}
		}
		return null;
	}

	public synchronized SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	public synchronized void setSessionContext(SessionContextInterface sessionContext) {
		this.sessionContext = sessionContext;
	}

	public synchronized void destroy() {
		destroyed = true;
		authServer = null;
	}

	@Override
	public String toString() {
		return "UserContext[" + userId + "]";
	}
}
