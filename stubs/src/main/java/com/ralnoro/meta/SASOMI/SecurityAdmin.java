/* Stand-in for the vendor platform's metadata server interfaces (CORBA, see README, "Stand-ins"): the server side of IOMI / ISecurityAdmin, on the access control entries of the in-memory store. */
package com.ralnoro.meta.SASOMI;

import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfAnyHolder;
import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.PermissionCondition;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.metadata.remote.impl.RootImpl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Authorizations are the AccessControlEntry objects in an object's AccessControls: an entry
 * holds one identity, its Permission objects (Name "Read", Type "Grant" or "Deny") and at most
 * one PermissionCondition (Text) that limits its grants.
 */
public class SecurityAdmin extends ObjectImpl implements IOMI, ISecurityAdmin {
	private static final String[] IDS = { "IDL:IOMI:1.0", "IDL:ISecurityAdmin:1.0" };

	public String[] _ids() {
		return IDS.clone();
	}

	/**
	 * Answers from the two ids alone, without a delegate, where ObjectImpl asks its delegate.
	 */
	@Override
	public boolean _is_a(String id) {
		return List.of(IDS).contains(id);
	}

	/**
	 * ObjectImpl would duplicate through its delegate and throw BAD_OPERATION when none is set;
	 * here the object itself is returned.
	 */
	@Override
	public org.omg.CORBA.Object _duplicate() {
		return this;
	}

	/**
	 * Releasing does nothing here, where ObjectImpl passes the call to its delegate.
	 */
	@Override
	public void _release() {
	}

	public synchronized void GetAuthorizationsOnObj(String context, String resourceURI, int flags, String[][] identities,
		String permissions, VariableArray2dOfAnyHolder authorizations) {
		try {
			Root object = resource(resourceURI);
			List<Any[]> rows = new ArrayList<>();
			for (String[] identity : identities) {
				for (String permission : permissions.split(",")) {
					permission = permission.trim();
					int authorization = 0;
					String condition = "";
					AccessControlEntry entry = entry(object, identity[0], identity[1], false);
					if (entry != null) {
						Permission p = permission(entry, permission);
						if (p != null) {
							authorization = "Deny".equals(p.attribute("Type")) ? 1 : 2;
							PermissionCondition c = (PermissionCondition) entry.getAssociatedConditions(true).first();
							if (authorization == 2 && c != null && c.getText() != null) {
								condition = c.getText();
							}
						}
					}
					rows.add(new Any[] { new AnyValue(identity[0]), new AnyValue(identity[1]), new AnyValue(authorization),
						new AnyValue(permission), new AnyValue(condition) });
				}
			}
			authorizations.value = rows.toArray(new Any[0][]);
		} catch (RemoteException | MdException e) {
			throw new BAD_PARAM(e.getMessage());
		}
	}

	public synchronized void SetAuthorizationsOnObj(String context, String resourceURI, int flags, String[][] authorizations) {
		try {
			Root object = resource(resourceURI);
			for (String[] row : authorizations) {
				AccessControlEntry entry = entry(object, row[0], row[1], !"R".equals(row[2]));
				if (entry == null) {
					continue;
				}
				Permission old = permission(entry, row[3]);
				if (old != null) {
					entry.getPermissions().remove(old);
				}
				if ("R".equals(row[2])) {
					if (entry.getPermissions().isEmpty()) {
						entry.delete();
					}
					continue;
				}
				entry.getPermissions().add(sharedPermission(row[3], "G".equals(row[2]) ? "Grant" : "Deny", object.getRepositoryID()));
				if (row.length > 4 && row[4] != null && !row[4].isEmpty()) {
					PermissionCondition c = (PermissionCondition) MdFactoryImpl.getDefault().createComplexMetadataObject(null,
						row[3] + " condition", "PermissionCondition", object.getRepositoryID());
					c.setText(row[4]);
					entry.setAssociatedCondition(c);
				}
			}
			object.updateMetadataAll();
		} catch (RemoteException | MdException e) {
			throw new BAD_PARAM(e.getMessage());
		}
	}

	private static Root resource(String uri) {
		int slash = uri == null ? -1 : uri.lastIndexOf('/');
		RootImpl object = slash < 0 ? null : MdServer.get().find(uri.substring(slash + 1));
		if (object == null) {
			throw new BAD_PARAM("no metadata object " + uri);
		}
		return object;
	}

	/** The entry of the object for exactly that identity; made (with the identity) when create is set. */
	private static AccessControlEntry entry(Root object, String identityType, String identityName, boolean create)
		throws RemoteException, MdException {
		CMetadata identity = null;
		for (RootImpl o : MdServer.get().objects()) {
			if (o.getCMetadataType().equals(identityType) && identityName.equals(o.getName())) {
				identity = o;
			}
		}
		if (identity == null) {
			throw new MdException("no identity " + identityType + " " + identityName);
		}
		for (Object o : object.getAccessControls(true).toArray()) {
			if (o instanceof AccessControlEntry && ((AccessControlEntry) o).getIdentities().size() == 1
				&& ((AccessControlEntry) o).getIdentities().contains(identity)) {
				return (AccessControlEntry) o;
			}
		}
		if (!create) {
			return null;
		}
		AccessControlEntry entry = (AccessControlEntry) MdFactoryImpl.getDefault().createComplexMetadataObject(null,
			identityName, "AccessControlEntry", object.getRepositoryID());
		entry.getIdentities().add(identity);
		object.getAccessControls(true).add(entry);
		return entry;
	}

	private static Permission permission(AccessControlEntry entry, String name) throws RemoteException, MdException {
		for (Object o : entry.getPermissions().toArray()) {
			if (o instanceof Permission && name.equalsIgnoreCase(((Permission) o).getName())) {
				return (Permission) o;
			}
		}
		return null;
	}

	/** The Permission object of that name and type, made in the repository if there is none. */
	private static Permission sharedPermission(String name, String type, String repository) throws RemoteException, MdException {
		for (RootImpl o : MdServer.get().objects()) {
			if (o instanceof Permission && name.equals(o.getName()) && type.equals(o.attribute("Type"))) {
				return (Permission) o;
			}
		}
		Permission p = (Permission) MdFactoryImpl.getDefault().createComplexMetadataObject(null, name, "Permission", repository);
		p.attribute("Type", type);
		p.updateMetadataAll();
		return p;
	}
}
