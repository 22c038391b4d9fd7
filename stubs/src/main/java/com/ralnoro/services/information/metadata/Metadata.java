/* Stand-in for the vendor platform's smart object base class: a metadata object of the in-memory store together with the repository connection it was read through (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.util.UsageVersion;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Metadata implements MetadataInterface, Serializable {
	private static final long serialVersionUID = 1L;

	/** Attributes a copy takes over from its original. */
	private static final String[] COPIED_ATTRIBUTES = { "Desc", "PublicType", "UsageVersion", "TransformRole", "TextRole",
		"IsHidden", "IsUserDefined", "TreeType" };

	protected transient RepositoryInterface _repository;
	private transient Root _entity;
	private UsageVersion _oldestCompatible;
	private UsageVersion _newestCompatible;
	private boolean _deleted;

	public Metadata() throws RemoteException {
	}

	public Metadata(Root entity) throws RemoteException {
		_entity = entity;
	}

	/**
	 * Checks that the object can be worked with.
	 *
	 * @param mustBeAlive whether the object must still be in its repository
	 * @throws IllegalStateException when the object has no metadata object, is deleted or (with
	 *             mustBeAlive) is no longer in its repository
	 */
	protected void checkPulse(boolean mustBeAlive) throws RemoteException {
		if (_entity == null) {
			throw new IllegalStateException("The smart object has no metadata object");
		}
		if (_deleted || mustBeAlive && !isObjectAlive()) {
			throw new IllegalStateException("The object " + _entity.getFQID() + " is deleted");
		}
	}

	/** The usage versions this software accepts for the object (null: any). */
	protected void setCompatibility(UsageVersion oldest, UsageVersion newest) {
		_oldestCompatible = oldest;
		_newestCompatible = newest;
	}

	public boolean isCompatible() throws RemoteException {
		UsageVersion version = getUsageVersion();
		return (_oldestCompatible == null || version.compareTo(_oldestCompatible) >= 0)
			&& (_newestCompatible == null || version.compareTo(_newestCompatible) <= 0);
	}

	public UsageVersion getUsageVersion() throws RemoteException {
		return UsageVersion.decode(_entity.getUsageVersion());
	}

	public String getName() throws RemoteException {
		return _entity.getName();
	}

	public String getDescription() throws RemoteException {
		return _entity.getDesc();
	}

	public String getType() throws RemoteException {
		return Factory.getSmartType(_entity);
	}

	public String getEntityKey() throws RemoteException {
		return "OMSOBJ:" + _entity.getCMetadataType() + "/" + _entity.getFQID();
	}

	public String getReposId() throws RemoteException {
		return _entity.getFQID();
	}

	public Root getRepositoryEntity() {
		return _entity;
	}

	public RepositoryInterface getRepository() {
		return _repository;
	}

	public String getRepositoryName() {
		try {
			return _repository == null ? null : _repository.getISName();
		} catch (RemoteException e) {
			return null;
		}
	}

	public void setRepository(RepositoryInterface repository) {
		_repository = repository;
	}

	/** The folders holding the object (FolderInterface). */
	public List getParents() throws ServiceException, RemoteException {
		List<Object> parents = new ArrayList<Object>();
		try {
			if (_entity instanceof Tree) {
				Tree parent = ((Tree) _entity).getParentTree();
				if (parent != null && !OMIServerRepository.BIP_TREE.equals(parent.getName())) {
					parents.add(process(parent));
				}
			} else {
				for (Object tree : _entity.getTrees(true)) {
					parents.add(process((Root) tree));
				}
			}
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read the folders of " + _entity.getFQID());
		}
		return parents;
	}

	/** The folder holding the object, or null. */
	protected FolderInterface getContainer() throws ServiceException, RemoteException {
		List parents = getParents();
		return parents.isEmpty() ? null : (FolderInterface) parents.get(0);
	}

	public FolderInterface getParent() throws ServiceException, RemoteException {
		return getContainer();
	}

	private MetadataInterface process(Root object) throws ServiceException, RemoteException {
		if (_repository instanceof OMIRepositoryInterface) {
			return ((OMIRepositoryInterface) _repository).factoryProcess(object);
		}
		MetadataInterface smart = new Factory().process(object);
		smart.setRepository(_repository);
		return smart;
	}

	/**
	 * Checks that the folder can take this object under its name: no other object of the same
	 * type and name is in it.
	 */
	protected void validateNameAndFolder(FolderInterface folder) throws ServiceException, RemoteException {
		if (folder == null) {
			throw new ServiceException("No folder for " + getName());
		}
		MetadataInterface other = folder.getItemByType(getName(), getType());
		if (other != null && !other.getReposId().equals(getReposId())) {
			throw new ServiceException("The folder " + folder.getName() + " already holds a " + getType() + " named " + getName());
		}
	}

	public PathUrl getPathUrl() throws ServiceException, RemoteException {
		FolderInterface folder = getContainer();
		if (folder == null && !(_entity instanceof Tree)) {
			return null;
		}
		String folderPath = folder == null ? "" : ((Metadata) folder).folderPath();
		// the path names the public type, without its subtype ("InformationMap.Relational" -> "InformationMap")
		String type = getType();
		return new PathUrl("SBIP://" + _repository.getHost() + "/" + _repository.getISName() + folderPath + "/" + getName()
			+ "(" + (type.indexOf('.') < 0 ? type : type.substring(0, type.indexOf('.'))) + ")");
	}

	/** The path of this folder below its repository, e.g. "/Shared Data/Maps". */
	String folderPath() throws ServiceException, RemoteException {
		StringBuilder path = new StringBuilder();
		MetadataInterface level = this;
		for (int depth = 0; level != null && depth < 1000; depth++) {
			path.insert(0, "/" + level.getName());
			level = level.getParent();
		}
		return path.toString();
	}

	public boolean isReadCompatible() throws RemoteException {
		return _newestCompatible == null || getUsageVersion().getMajorVersion() <= _newestCompatible.getMajorVersion();
	}

	public Date getModifyDate() throws RemoteException {
		String updated = _entity.getMetadataUpdated();
		return new Date(updated == null ? 0 : Instant.parse(updated).toEpochMilli());
	}

	/** Kept in the attribute Keywords, one a line. */
	public List getKeywords() throws RemoteException {
		String keywords = _entity.attribute("Keywords");
		List<String> list = new ArrayList<String>();
		if (keywords != null && !keywords.isEmpty()) {
			list.addAll(Arrays.asList(keywords.split("\n")));
		}
		return list;
	}

	public void setKeywords(List keywords) throws RemoteException {
		StringBuilder text = new StringBuilder();
		for (Object keyword : keywords == null ? new ArrayList<Object>() : keywords) {
			text.append(text.length() == 0 ? "" : "\n").append(String.valueOf(keyword).replace('\n', ' '));
		}
		_entity.attribute("Keywords", text.length() == 0 ? null : text.toString());
	}

	/** The object's access control entry of the identity, or null. */
	private AccessControlEntry entryOf(IdentityInterface identity) throws RemoteException, MdException {
		for (Object o : _entity.association("AccessControls")) {
			if (o instanceof AccessControlEntry && ((AccessControlEntry) o).getIdentities().contains(identity.getRepositoryEntity())) {
				return (AccessControlEntry) o;
			}
		}
		return null;
	}

	public Boolean getPermission(IdentityInterface identity, String permission) throws ServiceException, RemoteException {
		try {
			AccessControlEntry entry = entryOf(identity);
			if (entry != null) {
				for (Object p : entry.getPermissions()) {
					if (p instanceof Permission && permission.equals(((Permission) p).getName())) {
						return Boolean.valueOf(!"Deny".equals(((Permission) p).attribute("Type")));
					}
				}
			}
			return null;
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read the permissions of " + _entity.getFQID());
		}
	}

	public void setPermission(IdentityInterface identity, String permission, Boolean grant) throws ServiceException, RemoteException {
		if (!(_repository instanceof OMIRepositoryInterface)) {
			throw new ServiceException("The object " + _entity.getFQID() + " is not connected to a repository");
		}
		OMIRepositoryInterface repository = (OMIRepositoryInterface) _repository;
		try {
			AccessControlEntry entry = entryOf(identity);
			if (entry == null) {
				if (grant == null) {
					return;
				}
				entry = (AccessControlEntry) repository.createMetadata("", "AccessControlEntry");
				entry.getIdentities().add(identity.getRepositoryEntity());
				_entity.association("AccessControls").add(entry);
			}
			for (Object p : entry.getPermissions().toArray()) {
				if (p instanceof Permission && permission.equals(((Permission) p).getName())) {
					entry.getPermissions().remove(p);
				}
			}
			if (grant != null) {
				Root p = repository.createMetadata(permission, "Permission");
				p.attribute("Type", grant.booleanValue() ? "Grant" : "Deny");
				entry.getPermissions().add(p);
			}
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot set the permissions of " + _entity.getFQID());
		}
	}

	public boolean isAuthorized(String permission) throws ServiceException, RemoteException {
		if (!(_repository instanceof OMIServerRepository)) {
			throw new ServiceException("The object " + _entity.getFQID() + " is not connected to a repository");
		}
		return ((OMIServerRepository) _repository).authorize(_entity, "", permission).isAuthorized();
	}

	public List getAccessControls() throws ServiceException, RemoteException {
		return processAll(_entity.association("AccessControls"));
	}

	public List getPrompts() throws ServiceException, RemoteException {
		return processAll(_entity.association("Prompts"));
	}

	/** Replaces the objects of the association Prompts by the repository objects of the given prompts. */
	public void setPrompts(List prompts) throws ServiceException, RemoteException {
		List<Object> entities = new ArrayList<Object>();
		for (Object prompt : prompts == null ? new ArrayList<Object>() : prompts) {
			entities.add(prompt instanceof MetadataInterface ? ((MetadataInterface) prompt).getRepositoryEntity() : prompt);
		}
		_entity.association("Prompts").clear();
		_entity.association("Prompts").addAll(entities);
	}

	/** The smart objects of the metadata objects. */
	protected List processAll(List objects) throws ServiceException, RemoteException {
		List<Object> out = new ArrayList<Object>();
		for (Object o : objects) {
			out.add(process((Root) o));
		}
		return out;
	}

	public void update() throws ServiceException, RemoteException {
		checkPulse(false);
		try {
			_entity.updateMetadataAll();
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot write " + _entity.getFQID());
		}
	}

	public void delete() throws ServiceException, RemoteException {
		checkPulse(false);
		try {
			_entity.delete();
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot delete " + _entity.getFQID());
		}
		_deleted = true;
	}

	/** A new object of the same type with the name and the original's main attributes, in the folder. */
	public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException {
		checkPulse(true);
		RepositoryInterface target = folder.getRepository();
		if (!(target instanceof OMIRepositoryInterface)) {
			throw new ServiceException("The folder " + folder.getName() + " is not in a repository");
		}
		Root copy = ((OMIRepositoryInterface) target).createMetadata(name, _entity.getCMetadataType());
		for (String attribute : COPIED_ATTRIBUTES) {
			copy.attribute(attribute, _entity.attribute(attribute));
		}
		MetadataInterface smart = ((OMIRepositoryInterface) target).factoryProcess(copy);
		folder.addItem(smart);
		return smart;
	}

	public boolean isDeleted() {
		return _deleted;
	}

	public boolean isDestroyed() throws RemoteException {
		return _deleted || !isObjectAlive();
	}

	public boolean isObjectAlive() throws RemoteException {
		return _entity != null && MdServer.get().find(_entity.getFQID()) != null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Metadata && _entity != null && _entity.equals(((Metadata) o)._entity);
	}

	@Override
	public int hashCode() {
		return _entity == null ? 0 : _entity.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _entity + "]";
	}

	/** The metadata objects of an association of the entity, for the subclasses. */
	protected List<CMetadata> associated(String association) throws RemoteException {
		List<CMetadata> out = new ArrayList<CMetadata>();
		for (Object o : _entity.association(association)) {
			out.add((CMetadata) o);
		}
		return out;
	}
}
