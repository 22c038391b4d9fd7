/* Stand-in for the vendor platform's OMI server repository: a user's connection to one repository of the in-memory metadata server, with search, create, delete and authorization (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.PermissionCondition;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A repository as one user sees it. Authorization: the AccessControlEntry objects in an object's
 * AccessControls name identities (the user, the user's groups, PUBLIC) and Permission objects
 * (Name, Type Grant or Deny); the entries of the object decide, else those of its folder and the
 * folders above it; with no entry the permission is granted. On one object, the entries that name the
 * identity itself decide before those of its groups and PUBLIC; among entries of the same rank a Deny
 * wins over a Grant. The PermissionCondition of a granting entry is the grant's condition.
 */
public class OMIServerRepository extends OMIRepository {
	/** The name of the folder tree root that paths start below. */
	public static final String BIP_TREE = "BIP Tree";

	private final MetadataServer server;
	private final UserContextInterface user;
	private final RepositoryDef def;
	private final MdFactory factory = MdFactoryImpl.getDefault();
	private final Factory smartFactory = new Factory();
	private MdObjectStore store;
	private boolean destroyed;

	OMIServerRepository(MetadataServer server, UserContextInterface user, RepositoryDef def) {
		this.server = server;
		this.user = user;
		this.def = def;
		this.store = MdFactoryImpl.getDefault().createObjectStore();
	}

	/** The id of the repository as used in object ids ("A5000001"). */
	private String reposId() {
		return def.getBase().substring(def.getBase().indexOf('.') + 1);
	}

	public String getBase() {
		return def.getBase();
	}

	public String getISName() {
		return def.getName();
	}

	public String getHost() {
		return def.getHost();
	}

	public int getPort() {
		return def.getPort();
	}

	public ServerInterface getServer() {
		return server;
	}

	public UserContextInterface getUserContext() {
		return user;
	}

	public synchronized boolean isDestroyed() {
		return destroyed;
	}

	/** The access state of the repository (attribute Access of the repository object) [OMS_FULL]. */
	public String getRepositoryAccess() throws RemoteException {
		CMetadata base = repositoryObject();
		String access = base == null ? null : base.attribute("Access");
		return access == null ? "OMS_FULL" : access;
	}

	public String getDefaultRepositoryId() {
		return def.getBase();
	}

	public String getDefaultRepositoryName() {
		return def.getName();
	}

	/** True when the repository object lists the other repository in its DependencyUses association. */
	public boolean isParent(String otherBase) throws RemoteException {
		CMetadata base = repositoryObject();
		if (base != null) {
			for (Object o : base.association("DependencyUses")) {
				if (((CMetadata) o).getFQID().equalsIgnoreCase(otherBase)) {
					return true;
				}
			}
		}
		return false;
	}

	private CMetadata repositoryObject() throws RemoteException {
		try {
			for (CMetadata repository : factory.getOMIUtil().getRepositories()) {
				if (repository.getFQID().equals(def.getBase())) {
					return repository;
				}
			}
		} catch (MdException e) {
			throw new RemoteException(e.getMessage(), e);
		}
		return null;
	}

	private synchronized MdObjectStore store() {
		if (destroyed) {
			throw new IllegalStateException("The connection to repository " + def.getName() + " is closed");
		}
		return store;
	}

	/** The objects of the type (and its subtypes; any type when null) in this repository. */
	List<CMetadata> objects(String type) throws ServiceException, RemoteException {
		try {
			return factory.getOMIUtil().getMetadataObjectsSubset(store(), reposId(), type == null ? "Root" : type, 0, null);
		} catch (MdException e) {
			throw new ServiceException(e, "Search in repository " + def.getName() + " failed");
		}
	}

	public List search(FilterInterface filter) throws ServiceException, RemoteException {
		List<MetadataInterface> found = new ArrayList<MetadataInterface>();
		for (CMetadata object : objects(filter.getType())) {
			if (filter.matches(object)) {
				found.add(factoryProcess(object));
			}
		}
		return found;
	}

	/** The object of an entity key ("OMSOBJ:Type/Id"), of "Id/Type" or of an id; null if none. */
	CMetadata fetchEntity(String key) throws ServiceException, RemoteException {
		String text = key.startsWith("OMSOBJ:") ? key.substring("OMSOBJ:".length()) : key;
		String id = text;
		String type = null;
		int slash = text.indexOf('/');
		if (slash >= 0) {
			String first = text.substring(0, slash);
			String second = text.substring(slash + 1);
			boolean typeFirst = key.startsWith("OMSOBJ:") || first.indexOf('.') < 0;
			id = typeFirst ? second : first;
			type = typeFirst ? first : second;
		}
		if (!id.startsWith(reposId() + ".")) {
			return null;
		}
		for (CMetadata object : objects(type)) {
			if (object.getFQID().equals(id)) {
				return object;
			}
		}
		return null;
	}

	public BrowseMetadataInterface browseFetch(String key, FilterInterface filter) throws ServiceException, RemoteException {
		CMetadata object = fetchEntity(key);
		return object == null || filter != null && !filter.matches(object) ? null : browse(object);
	}

	BrowseMetadataInterface browse(CMetadata object) throws RemoteException {
		final String name = object.getName();
		final String description = object.attribute("Desc");
		final String id = object.getFQID();
		String updated = object.attribute("MetadataUpdated");
		final long modified = updated == null ? 0 : Instant.parse(updated).toEpochMilli();
		return new BrowseMetadataInterface() {
			public String getName() {
				return name;
			}

			public String getDescription() {
				return description;
			}

			public String getReposId() {
				return id;
			}

			public long getModifyDate() {
				return modified;
			}

			@Override
			public String toString() {
				return name + " (" + id + ")";
			}
		};
	}

	public MetadataInterface factoryProcess(Object repositoryEntity) throws ServiceException, RemoteException {
		MetadataInterface smart = smartFactory.process(repositoryEntity);
		smart.setRepository(this);
		return smart;
	}

	public Root createMetadata(String name, String type) throws ServiceException, RemoteException {
		try {
			return (Root) factory.createComplexMetadataObject(store(), name, type, reposId());
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot create a " + type + " in repository " + def.getName());
		}
	}

	public MetadataInterface newMetadata(String reposIdOrNull, String name, String type) throws ServiceException, RemoteException {
		if (reposIdOrNull != null && !reposIdOrNull.equals(reposId()) && !reposIdOrNull.equals(def.getBase())) {
			throw new ServiceException("Repository " + reposIdOrNull + " is not " + def.getName());
		}
		return factoryProcess(createMetadata(name, type));
	}

	public void deleteEntity(MetadataInterface object) throws ServiceException, RemoteException {
		object.delete();
	}

	public void deleteEntities(List objects) throws ServiceException, RemoteException {
		for (Object object : objects) {
			if (object instanceof MetadataInterface) {
				((MetadataInterface) object).delete();
			} else {
				try {
					((CMetadata) object).delete();
				} catch (MdException e) {
					throw new ServiceException(e, "Cannot delete " + object);
				}
			}
		}
	}

	/** The top folder of the tree: a Tree of the name with no parent folder. */
	public FolderInterface getRootFolder(String treeName) throws ServiceException, RemoteException {
		for (CMetadata tree : objects("Tree")) {
			if (treeName.equals(tree.getName()) && tree.association("ParentTree").isEmpty()) {
				return (FolderInterface) factoryProcess(tree);
			}
		}
		throw new ServiceException("Repository " + def.getName() + " has no folder tree " + treeName);
	}

	/** The folders a path starts from: the top folders, and the folders in the BIP Tree root. */
	List<Tree> topFolders() throws ServiceException, RemoteException {
		List<Tree> tops = new ArrayList<Tree>();
		for (CMetadata tree : objects("Tree")) {
			if (tree.association("ParentTree").isEmpty()) {
				if (BIP_TREE.equals(tree.getName())) {
					for (Object sub : tree.association("SubTrees")) {
						tops.add((Tree) sub);
					}
				} else {
					tops.add((Tree) tree);
				}
			}
		}
		return tops;
	}

	/** The object at the path (folders below the repository, then "name(Type)"), or null. */
	public MetadataInterface getObjectByPath(PathUrl path) throws ServiceException, RemoteException {
		String[] names = path.getFolderNames();
		List<? extends CMetadata> candidates = topFolders();
		CMetadata folder = null;
		for (String name : names) {
			folder = null;
			for (CMetadata c : candidates) {
				if (name.equals(c.getName())) {
					folder = c;
				}
			}
			if (folder == null) {
				return null;
			}
			List<CMetadata> subs = new ArrayList<CMetadata>();
			for (Object sub : folder.association("SubTrees")) {
				subs.add((CMetadata) sub);
			}
			candidates = subs;
		}
		if (path.getName() == null) {
			return folder == null ? null : factoryProcess(folder);
		}
		List<CMetadata> members = new ArrayList<CMetadata>();
		if (folder == null) {
			members.addAll(topFolders());
		} else {
			members.addAll(candidates);
			for (Object member : folder.association("Members")) {
				members.add((CMetadata) member);
			}
		}
		for (CMetadata member : members) {
			if (path.getName().equals(member.getName())) {
				String type = Factory.getSmartType(member);
				if (path.getType() == null || type.equals(path.getType()) || type.startsWith(path.getType() + ".")) {
					return factoryProcess(member);
				}
			}
		}
		return null;
	}

	synchronized void clearPendingChanges(boolean reset) {
		if (reset && !destroyed) {
			try {
				store.dispose();
			} catch (RemoteException e) {
				// the working set is replaced below anyway
			}
			store = MdFactoryImpl.getDefault().createObjectStore();
		}
	}

	public boolean isAuthorized(String identity, String resourceURI, String permission) throws ServiceException, RemoteException {
		return isAuthorizedWithConditions(identity, resourceURI, permission).isAuthorized();
	}

	public AuthResult isAuthorizedWithConditions(String identity, String resourceURI, String permission)
		throws ServiceException, RemoteException {
		CMetadata object = fetchEntity(resourceURI);
		if (object == null) {
			throw new ServiceException("No object " + resourceURI + " in repository " + def.getName());
		}
		return authorize(object, identity, permission);
	}

	public boolean isUserAuthorizedInRepository(String permission) throws ServiceException, RemoteException {
		CMetadata base = repositoryObject();
		return base == null || authorize(base, "", permission).isAuthorized();
	}

	/** The names of the identity (the connected user, the user's groups and PUBLIC when empty). */
	private List<String> identityNames(String identity) throws RemoteException {
		List<String> names = new ArrayList<String>();
		if (identity != null && !identity.isEmpty()) {
			names.add(identity);
			names.add("PUBLIC");
		} else if (user instanceof UserContext) {
			names.add(user.getName());
			names.addAll(((UserContext) user).getGroups());
		} else {
			names.add(user.getName());
			names.add("PUBLIC");
		}
		return names;
	}

	/** See the class comment. */
	public AuthResult authorize(CMetadata object, String identity, String permission) throws RemoteException {
		List<String> names = identityNames(identity);
		try {
			CMetadata level = object;
			for (int depth = 0; level != null && depth < 1000; depth++) {
				// rank 0: entries naming the identity itself, rank 1: its groups and PUBLIC
				for (int rank = 0; rank < 2; rank++) {
					List<String> rankNames = rank == 0 ? names.subList(0, 1) : names.subList(1, names.size());
					boolean granted = false;
					String condition = null;
					for (Object o : level.association("AccessControls")) {
						if (!(o instanceof AccessControlEntry) || !namesAny((AccessControlEntry) o, rankNames)) {
							continue;
						}
						AccessControlEntry entry = (AccessControlEntry) o;
						for (Object p : entry.getPermissions()) {
							if (p instanceof Permission && permission.equals(((Permission) p).getName())) {
								if ("Deny".equals(((Permission) p).attribute("Type"))) {
									return new AuthResult(false, null);
								}
								granted = true;
								PermissionCondition c = (PermissionCondition) entry.getAssociatedConditions(true).first();
								if (c != null && c.getText() != null) {
									condition = c.getText();
								}
							}
						}
					}
					if (granted) {
						return new AuthResult(true, condition);
					}
				}
				level = level instanceof Tree ? ((Tree) level).getParentTree() : (CMetadata) level.association("Trees").first();
			}
		} catch (MdException e) {
			throw new RemoteException(e.getMessage(), e);
		}
		return new AuthResult(true, null);
	}

	private static boolean namesAny(AccessControlEntry entry, List<String> names) throws RemoteException, MdException {
		for (Object identity : entry.getIdentities()) {
			if (identity instanceof CMetadata && names.contains(((CMetadata) identity).getName())) {
				return true;
			}
		}
		return false;
	}

	/** Closes the connection; its working set is dropped. */
	public synchronized void destroy() throws RemoteException {
		if (!destroyed) {
			destroyed = true;
			store.dispose();
		}
	}

	@Override
	public String toString() {
		return "OMIServerRepository[" + def.getName() + ", " + def.getBase() + "]";
	}
}
