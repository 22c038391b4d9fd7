package com.ralnoro.analytics.mfg.queue.infoserv;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.AccessControlEntryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helpers for tasks that work on the metadata server: the user's repository, folders,
 * identities and their groups, and the permissions of objects.
 */
public class QueueMetadataUtils {

	/** Group type of an identity group that is a role. */
	private static final String GROUP_TYPE_ROLE = "ROLE";

	protected QueueMetadataUtils() {
	}

	/**
	 * @return the first repository of the user's context
	 * @throws QueuingException when the user has no platform session or no repository
	 */
	public static RepositoryInterface getUserFoundationRepository(ExecContext userCredential) throws QueuingException {
		UserContextInterface uctx = userCredential == null ? null : userCredential.getContext();
		if (uctx == null) {
			throw new QueuingException("No platform session for user " + userCredential);
		}
		try {
			List repositories = uctx.getRepositories();
			for (int i = 0; repositories != null && i < repositories.size(); i++) {
				if (repositories.get(i) instanceof RepositoryInterface) {
					return (RepositoryInterface)repositories.get(i);
				}
			}
		} catch (Exception e) {
			throw new QueuingException("Failed to get the metadata repositories of user " + userCredential.getUserUniqueName(), e);
		}
		throw new QueuingException("No metadata repository for user " + userCredential.getUserUniqueName());
	}

	/**
	 * Walks a folder path ("/A/B/C") from the starting folder, or from the root of the folder
	 * tree when none is given.
	 *
	 * @return the folder at the end of the path
	 * @throws QueuingException when a folder of the path does not exist
	 */
	public static FolderInterface traverseFolderPath(ExecContext userCredential, String folderPath, FolderInterface startingFolder)
			throws ServiceException, RemoteException, QueuingException {
		FolderInterface folder = startingFolder;
		if (folder == null) {
			folder = getUserFoundationRepository(userCredential).getRootFolder("BIP Tree");
		}
		StringTokenizer tokens = new StringTokenizer(folderPath == null ? "" : folderPath, "/");
		while (tokens.hasMoreTokens() && folder != null) {
			String name = tokens.nextToken();
			FolderInterface next = (FolderInterface)folder.getItemByType(name, "Folder");
			if (next == null) {
				throw new QueuingException("Folder [" + name + "] of path [" + folderPath + "] not found");
			}
			folder = next;
		}
		return folder;
	}

	/**
	 * @return the documents (content objects) in the folder, in no particular order: its items
	 *         but the subfolders (a document's smart object type is its public type)
	 */
	public static List getUnorderedFolderBasedSmartObjectList(RepositoryInterface reposIfc, FolderInterface folder)
			throws ServiceException, RemoteException {
		List documents = new ArrayList();
		List members = folder.getItemsByType(null);
		for (int i = 0; members != null && i < members.size(); i++) {
			if (!(members.get(i) instanceof FolderInterface)) {
				documents.add(members.get(i));
			}
		}
		return documents;
	}

	/**
	 * @return the person of that name, or null
	 */
	public static PersonInterface getPerson(String name, RepositoryInterface reposIfc) throws ServiceException, RemoteException {
		return (PersonInterface)findIdentity(name, "Person", reposIfc);
	}

	/**
	 * @return the identity group (or role) of that name, or null
	 */
	public static IdentityGroupInterface getGroup(String name, RepositoryInterface reposIfc) throws ServiceException, RemoteException {
		return (IdentityGroupInterface)findIdentity(name, "IdentityGroup", reposIfc);
	}

	private static Object findIdentity(String name, String type, RepositoryInterface reposIfc) throws ServiceException, RemoteException {
		Filter filter = new Filter("Name", 0, name);
		filter.setType(type);
		List found = reposIfc.search(filter);
		return found == null || found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @param groupName name of a group or role
	 * @param recursive whether members of member groups are listed too
	 * @return the members of the group as linked identities
	 */
	public static List getMemberIdentitiesFromGroup(String groupName, RepositoryInterface reposIfc, boolean recursive)
			throws ServiceException, RemoteException, QueuingException {
		IdentityGroupInterface group = getGroup(groupName, reposIfc);
		if (group == null) {
			throw new QueuingException("Identity group [" + groupName + "] not found");
		}
		LinkedIdentityInfo linked = toLinked(group, new HashMap<String, LinkedIdentityInfo>(), recursive);
		return new ArrayList(linked.getChildren());
	}

	/**
	 * @return a root identity whose members are all groups and roles, each linked to its own
	 *         members, followed by the persons that belong to no group
	 */
	public static LinkedIdentityInfo getRawGroupRolePersonListing(RepositoryInterface reposIfc) throws ServiceException, RemoteException {
		LinkedIdentityInfo root = new LinkedIdentityInfo(null, "ROOT", "ROOT", true, false);
		Map<String, LinkedIdentityInfo> seen = new HashMap<String, LinkedIdentityInfo>();
		Filter groupFilter = new Filter();
		groupFilter.setType("IdentityGroup");
		List groups = reposIfc.search(groupFilter);
		for (int i = 0; groups != null && i < groups.size(); i++) {
			root.addChild(toLinked((IdentityInterface)groups.get(i), seen, true));
		}
		Filter personFilter = new Filter();
		personFilter.setType("Person");
		List persons = reposIfc.search(personFilter);
		for (int i = 0; persons != null && i < persons.size(); i++) {
			IdentityInterface person = (IdentityInterface)persons.get(i);
			if (!seen.containsKey(person.getName())) {
				root.addChild(toLinked(person, seen, false));
			}
		}
		return root;
	}

	/**
	 * Converts an identity; a group gets its members (the members' members too when recursive).
	 * An identity already converted is reused, so cycles of groups end.
	 */
	private static LinkedIdentityInfo toLinked(IdentityInterface identity, Map<String, LinkedIdentityInfo> seen, boolean recursive)
			throws ServiceException, RemoteException {
		LinkedIdentityInfo linked = seen.get(identity.getName());
		if (linked != null) {
			return linked;
		}
		boolean isGroup = identity instanceof IdentityGroupInterface;
		boolean isRole = isGroup && GROUP_TYPE_ROLE.equalsIgnoreCase(((IdentityGroupInterface)identity).getGroupType());
		linked = new LinkedIdentityInfo(identity.getReposId(), identity.getName(), null, isGroup, isRole);
		seen.put(identity.getName(), linked);
		if (isGroup) {
			List members = ((IdentityGroupInterface)identity).getMembers();
			for (int i = 0; members != null && i < members.size(); i++) {
				IdentityInterface member = (IdentityInterface)members.get(i);
				if (recursive || !(member instanceof IdentityGroupInterface)) {
					linked.addChild(toLinked(member, seen, recursive));
				} else {
					linked.addChild(new LinkedIdentityInfo(member.getReposId(), member.getName(), null, true,
						GROUP_TYPE_ROLE.equalsIgnoreCase(((IdentityGroupInterface)member).getGroupType())));
				}
			}
		}
		return linked;
	}

	/**
	 * @return whether an identity of the same name and kind is in the list
	 */
	public static boolean identityAlreadyInList(LinkedIdentityInfo identity, List identities) {
		for (int i = 0; i < identities.size(); i++) {
			LinkedIdentityInfo other = (LinkedIdentityInfo)identities.get(i);
			if (other.getName().equals(identity.getName()) && other.getIsGroup() == identity.getIsGroup()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds to the list every group of the graph below the root that has the given name.
	 */
	public static void findIdentityGroupsMatchingName(List found, LinkedIdentityInfo root, String groupName) {
		collectGroups(found, root, groupName, new ArrayList<LinkedIdentityInfo>());
	}

	private static void collectGroups(List found, LinkedIdentityInfo parent, String groupName, List<LinkedIdentityInfo> visited) {
		if (visited.contains(parent)) {
			return;
		}
		visited.add(parent);
		List children = parent.getChildren();
		for (int i = 0; i < children.size(); i++) {
			LinkedIdentityInfo child = (LinkedIdentityInfo)children.get(i);
			if (child.getIsGroup()) {
				if (child.getName().equalsIgnoreCase(groupName) && !found.contains(child)) {
					found.add(child);
				}
				collectGroups(found, child, groupName, visited);
			}
		}
	}

	/**
	 * @return the group itself when the named identity is a direct member of it, else the first
	 *         group below it that has the identity as a member; null when none has
	 */
	public static LinkedIdentityInfo findIdentityGroupWithTargetAsMember(LinkedIdentityInfo group, String identityName) {
		return findGroupWithMember(group, identityName, new ArrayList<LinkedIdentityInfo>());
	}

	private static LinkedIdentityInfo findGroupWithMember(LinkedIdentityInfo group, String identityName, List<LinkedIdentityInfo> visited) {
		if (visited.contains(group)) {
			return null;
		}
		visited.add(group);
		List children = group.getChildren();
		for (int i = 0; i < children.size(); i++) {
			if (((LinkedIdentityInfo)children.get(i)).getName().equalsIgnoreCase(identityName)) {
				return group;
			}
		}
		for (int i = 0; i < children.size(); i++) {
			LinkedIdentityInfo child = (LinkedIdentityInfo)children.get(i);
			if (child.getIsGroup()) {
				LinkedIdentityInfo found = findGroupWithMember(child, identityName, visited);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Adds to the map (by identity name) every identity named in the object's access controls,
	 * with its read, write and delete states on the object (1 granted, 0 denied, -1 not set).
	 */
	public static void getIdentityAccessPrivsFromObject(RepositoryInterface reposIfc, MetadataInterface object, Map identities)
			throws ServiceException, RemoteException {
		List accessControls = object.getAccessControls();
		for (int i = 0; accessControls != null && i < accessControls.size(); i++) {
			AccessControlEntryInterface ace = (AccessControlEntryInterface)accessControls.get(i);
			List aceIdentities = ace.getIdentities();
			for (int j = 0; aceIdentities != null && j < aceIdentities.size(); j++) {
				IdentityInterface identity = (IdentityInterface)aceIdentities.get(j);
				if (identities.containsKey(identity.getName())) {
					continue;
				}
				boolean isGroup = identity instanceof IdentityGroupInterface;
				LinkedIdentityInfo info = new LinkedIdentityInfo(identity.getReposId(), identity.getName(), null, isGroup,
					isGroup && GROUP_TYPE_ROLE.equalsIgnoreCase(((IdentityGroupInterface)identity).getGroupType()));
				info.setReadState(toState(object.getPermission(identity, "Read")));
				info.setWriteState(toState(object.getPermission(identity, "Write")));
				info.setDeleteState(toState(object.getPermission(identity, "Delete")));
				info.clearChangedFlags();
				identities.put(identity.getName(), info);
			}
		}
	}

	private static int toState(Boolean grant) {
		return grant == null ? -1 : (grant.booleanValue() ? 1 : 0);
	}

	/** Grants the identity reading the object and its data. */
	public static void grantReadDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.TRUE, "ReadMetadata", "Read");
	}

	/** Grants the identity changing the object and its data. */
	public static void grantWriteDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.TRUE, "WriteMetadata", "Write");
	}

	/** Grants the identity deleting the object. */
	public static void grantDeleteDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.TRUE, "Delete");
	}

	/** Denies the identity reading the object and its data. */
	public static void denyReadDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.FALSE, "ReadMetadata", "Read");
	}

	/** Denies the identity changing the object and its data. */
	public static void denyWriteDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.FALSE, "WriteMetadata", "Write");
	}

	/** Denies the identity deleting the object. */
	public static void denyDeleteDataPrivs(MetadataInterface object, IdentityInterface identity) throws ServiceException, RemoteException {
		setPermissions(object, identity, Boolean.FALSE, "Delete");
	}

	/** Removes the identity's explicit grant or denial of the permissions. */
	public static void removeDataPrivs(MetadataInterface object, IdentityInterface identity, String metadataPermission, String dataPermission)
			throws ServiceException, RemoteException {
		setPermissions(object, identity, null, metadataPermission, dataPermission);
	}

	/**
	 * Sets the permissions on the object for the identity: granted (TRUE), denied (FALSE) or no
	 * longer set explicitly (null). The caller saves the object.
	 */
	private static void setPermissions(MetadataInterface object, IdentityInterface identity, Boolean grant, String... permissions)
			throws ServiceException, RemoteException {
		for (int i = 0; i < permissions.length; i++) {
			object.setPermission(identity, permissions[i], grant);
		}
	}
}
