/* Stand-in for the vendor platform's metadata server connection of a user (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.security.AuthenticationService;
import com.ralnoro.services.user.SimpleUserIdentity;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataServer implements MetadataServerInterface {
	private final InformationService service;
	private final UserContextInterface user;
	private final Map<String, OMIServerRepository> repositories = new LinkedHashMap<String, OMIServerRepository>();

	MetadataServer(InformationService service, UserContextInterface user) {
		this.service = service;
		this.user = user;
	}

	synchronized OMIServerRepository repository(RepositoryDef def) {
		OMIServerRepository repository = repositories.get(def.getBase());
		if (repository == null || repository.isDestroyed()) {
			repository = new OMIServerRepository(this, user, def);
			repositories.put(def.getBase(), repository);
		}
		return repository;
	}

	public List getRepositories() throws RemoteException {
		List<RepositoryInterface> list = new ArrayList<RepositoryInterface>();
		for (Object def : service.getReposDefs()) {
			list.add(repository((RepositoryDef) def));
		}
		return list;
	}

	public String getHost() {
		return InformationService.host();
	}

	public int getPort() {
		return InformationService.port();
	}

	public String getDomain() throws RemoteException {
		UserIdentityInterface identity = (UserIdentityInterface) user.getIdentities().get(0);

		return identity.getDomain();
	}

	public MetadataInterface fetch(String key, boolean browse) throws ServiceException, RemoteException {
		for (Object repository : getRepositories()) {
			CMetadata object = ((OMIServerRepository) repository).fetchEntity(key);
			if (object != null) {
				return ((OMIServerRepository) repository).factoryProcess(object);
			}
		}
		throw new ServiceException("No object " + key + " on the metadata server");
	}

	public List search(FilterInterface filter) throws ServiceException, RemoteException {
		List<Object> found = new ArrayList<Object>();
		for (Object repository : getRepositories()) {
			found.addAll(((RepositoryInterface) repository).search(filter));
		}
		return found;
	}

	public List browseSearch(FilterInterface filter) throws ServiceException, RemoteException {
		List<Object> found = new ArrayList<Object>();
		for (Object object : search(filter)) {
			MetadataInterface smart = (MetadataInterface) object;
			found.add(((OMIServerRepository) smart.getRepository()).browse((CMetadata) smart.getRepositoryEntity()));
		}
		return found;
	}

	public MetadataInterface factoryProcess(Object repositoryEntity) throws ServiceException, RemoteException {
		if (!(repositoryEntity instanceof CMetadata)) {
			throw new ServiceException("Not a metadata object: " + repositoryEntity);
		}
		String reposId = ((CMetadata) repositoryEntity).getRepositoryID();
		for (Object repository : getRepositories()) {
			if (((RepositoryInterface) repository).getBase().endsWith("." + reposId)) {
				return ((OMIServerRepository) repository).factoryProcess(repositoryEntity);
			}
		}
		throw new ServiceException("No repository " + reposId + " for " + repositoryEntity);
	}

	public synchronized void clearPendingChanges(boolean reset) {
		for (OMIServerRepository repository : repositories.values()) {
			repository.clearPendingChanges(reset);
		}
	}

	public UserIdentityInterface generatePassword(String domain) throws RemoteException {
		String password = AuthenticationService.getDefault().generateOneTimePassword(user.getName());
		return new SimpleUserIdentity(user.getName(), password, domain != null ? domain : getDomain(), false);
	}

	@Override
	public String toString() {
		return "MetadataServer[" + getHost() + ":" + getPort() + "]";
	}
}
