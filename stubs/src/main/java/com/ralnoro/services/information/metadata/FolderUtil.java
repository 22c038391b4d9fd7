/* Stand-in for the vendor platform's folder utilities (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.RepositoryInterface;

import java.rmi.RemoteException;

public final class FolderUtil {
	public static final String SHARED_DATA = "Shared Data";

	private FolderUtil() {
	}

	/** The top folder "Shared Data" of the object's repository, made when it is not there. */
	public static FolderInterface makeSharedDataFolder(MetadataInterface object) throws ServiceException, RemoteException {
		RepositoryInterface repository = object.getRepository();
		if (!(repository instanceof OMIServerRepository)) {
			throw new ServiceException("The object " + object.getName() + " is not in a repository");
		}
		PathUrl path = new PathUrl("SBIP://" + repository.getHost() + "/" + repository.getISName() + "/" + SHARED_DATA + "(Folder)");
		MetadataInterface existing = ((OMIServerRepository) repository).getObjectByPath(path);
		if (existing instanceof FolderInterface) {
			return (FolderInterface) existing;
		}
		Root tree = ((OMIRepositoryInterface) repository).createMetadata(SHARED_DATA, "Tree");
		tree.attribute("TreeType", "BIP Folder");
		FolderInterface folder = (FolderInterface) ((OMIRepositoryInterface) repository).factoryProcess(tree);
		folder.update();
		return folder;
	}
}
