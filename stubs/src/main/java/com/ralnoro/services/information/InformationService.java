/* Stand-in for the vendor platform's information service: connects users to the repositories of the in-memory metadata server (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The repositories are the RepositoryBase objects of the metadata server stand-in
 * (com.ralnoro.metadata.remote.impl.MdServer). The server's host and port are the system
 * properties {@value #HOST_PROPERTY} [localhost] and {@value #PORT_PROPERTY} [8561].
 */
public class InformationService implements InformationServiceInterface {
	public static final String HOST_PROPERTY = "com.ralnoro.services.metadata.host";
	public static final String PORT_PROPERTY = "com.ralnoro.services.metadata.port";

	private static final InformationService DEFAULT = new InformationService();

	public static InformationService getDefault() {
		return DEFAULT;
	}

	public static String host() {
		return System.getProperty(HOST_PROPERTY, "localhost");
	}

	public static int port() {
		return Integer.getInteger(PORT_PROPERTY, 8561);
	}

	/** The metadata server as the user sees it. */
	public MetadataServerInterface connectServer(UserContextInterface user) throws ServiceException {
		if (user == null) {
			throw new ServiceException("Connecting to the metadata server needs a signed-in user");
		}
		return new MetadataServer(this, user);
	}

	public List getReposDefs() throws RemoteException {
		List<RepositoryDef> defs = new ArrayList<RepositoryDef>();
		try {
			for (CMetadata repository : MdFactoryImpl.getDefault().getOMIUtil().getRepositories()) {
				defs.add(new RepositoryDef(repository.getName(), repository.getFQID(), host(), port()));
			}
		} catch (MdException e) {
			throw new RemoteException("Cannot read the repositories of the metadata server", e);
		}
		return defs;
	}

	public RepositoryInterface connect(UserContextInterface user, RepositoryDef def) throws ServiceException, RemoteException {
		return ((MetadataServer) user.getAuthServer()).repository(def);
	}

	public RepositoryInterface connectByName(UserContextInterface user, String name) throws ServiceException, RemoteException {
		for (Object def : getReposDefs()) {
			if (((RepositoryDef) def).getName().equals(name)) {
				return connect(user, (RepositoryDef) def);
			}
		}
		return null;
	}

	/**
	 * A path whose first part names no repository ("/Shared Data/Maps(Folder)") is a path in the
	 * default repository, the first one of the server. Nothing at the path gives null, except for a
	 * folder: a folder that is not there can't be read (ServiceException).
	 */
	public MetadataInterface getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException {
		OMIServerRepository repository = (OMIServerRepository) connectByName(user, path.getRepository());
		if (repository == null && !getReposDefs().isEmpty()) {
			RepositoryDef def = (RepositoryDef) getReposDefs().get(0);
			repository = (OMIServerRepository) connect(user, def);
			String url = path.toString();
			String absolute = path.getAbsolutePath();
			path = new PathUrl(url.substring(0, url.length() - absolute.length()) + "/" + def.getName() + absolute);
		}
		MetadataInterface object = repository == null ? null : repository.getObjectByPath(path);
		if (object == null && "Folder".equals(path.getType())) {
			throw new ServiceException("The folder " + path.getDisplayPath() + " does not exist.");
		}
		return object;
	}

	/** This service never uses a remote one: there is nothing to isolate. */
	public void setIsolated() {
	}
}
