/* Stand-in for the vendor platform's folder smart object on a Tree of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** A folder: its subfolders are the Tree's SubTrees, its other items the Tree's Members. */
public class OMRTree extends Metadata implements FolderInterface {
	private static final long serialVersionUID = 1L;

	public OMRTree(Tree tree) throws RemoteException {
		super(tree);
	}

	private Tree tree() {
		return (Tree) getRepositoryEntity();
	}

	public String getPath() throws RemoteException {
		try {
			return folderPath();
		} catch (ServiceException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void addItem(MetadataInterface item) throws ServiceException, RemoteException {
		Root entity = item.getRepositoryEntity();
		try {
			if (entity instanceof Tree) {
				tree().getSubTrees().add(entity);
			} else {
				tree().getMembers().add(entity);
			}
			tree().updateMetadataAll();
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot add " + item.getName() + " to folder " + getName());
		}
	}

	public void deleteItem(MetadataInterface item) throws ServiceException, RemoteException {
		Root entity = item.getRepositoryEntity();
		try {
			tree().getSubTrees().remove(entity);
			tree().getMembers().remove(entity);
			tree().updateMetadataAll();
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot take " + item.getName() + " out of folder " + getName());
		}
	}

	/** The subfolders, then the other items. */
	private List<MetadataInterface> items() throws ServiceException, RemoteException {
		List<Object> entities = new ArrayList<Object>();
		try {
			entities.addAll(tree().getSubTrees());
			entities.addAll(tree().getMembers());
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read folder " + getName());
		}
		List<MetadataInterface> items = new ArrayList<MetadataInterface>();
		for (Object o : processAll(entities)) {
			items.add((MetadataInterface) o);
		}
		return items;
	}

	/**
	 * The type names the smart object type or a subtype of it, or a class or interface the smart
	 * object is (by simple name, e.g. "BriefInformationMap" for a relational map).
	 */
	private static boolean isOfType(MetadataInterface item, String type) throws RemoteException {
		String itemType = item.getType();
		return type == null || itemType.equals(type) || itemType.startsWith(type + ".") || isNamed(item.getClass(), type);
	}

	private static boolean isNamed(Class<?> c, String name) {
		if (c == null) {
			return false;
		}
		if (c.getSimpleName().equals(name) || isNamed(c.getSuperclass(), name)) {
			return true;
		}
		for (Class<?> i : c.getInterfaces()) {
			if (isNamed(i, name)) {
				return true;
			}
		}
		return false;
	}

	public MetadataInterface getItemByType(String name, String type) throws ServiceException, RemoteException {
		for (MetadataInterface item : items()) {
			if (item.getName().equals(name) && isOfType(item, type)) {
				return item;
			}
		}
		return null;
	}

	public List getItemsByType(String type) throws ServiceException, RemoteException {
		List<MetadataInterface> found = new ArrayList<MetadataInterface>();
		for (MetadataInterface item : items()) {
			if (isOfType(item, type)) {
				found.add(item);
			}
		}
		return found;
	}

	public List getItemsByClass(Class type) throws ServiceException, RemoteException {
		List<MetadataInterface> found = new ArrayList<MetadataInterface>();
		for (MetadataInterface item : items()) {
			if (type.isInstance(item)) {
				found.add(item);
			}
		}
		return found;
	}

	public FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException {
		if (!(getRepository() instanceof OMIRepositoryInterface)) {
			throw new ServiceException("The folder " + getName() + " is not in a repository");
		}
		OMIRepositoryInterface repository = (OMIRepositoryInterface) getRepository();
		Root subTree = repository.createMetadata(name, "Tree");
		subTree.attribute("TreeType", tree().attribute("TreeType"));
		FolderInterface folder = (FolderInterface) repository.factoryProcess(subTree);
		addItem(folder);
		return folder;
	}
}
