/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Root, the common supertype of the metadata types. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Root extends CMetadata {
	/** The association of the given name, e.g. "Columns". */
	default AssociationList getMdObjectAssociation(String name) throws RemoteException, MdException {
		return association(name);
	}

	default AssociationList getAccessControls(boolean load) throws RemoteException, MdException {
		return association("AccessControls");
	}

	default AssociationList getExtensions() throws RemoteException, MdException {
		return association("Extensions");
	}

	default AssociationList getExtensions(boolean load) throws RemoteException, MdException {
		return association("Extensions");
	}

	default AssociationList getProperties() throws RemoteException, MdException {
		return association("Properties");
	}

	default AssociationList getProperties(boolean load) throws RemoteException, MdException {
		return association("Properties");
	}

	default AssociationList getPropertySets() throws RemoteException, MdException {
		return association("PropertySets");
	}

	default AssociationList getPropertySets(boolean load) throws RemoteException, MdException {
		return association("PropertySets");
	}

	default AssociationList getNotes() throws RemoteException, MdException {
		return association("Notes");
	}

	default AssociationList getNotes(boolean load) throws RemoteException, MdException {
		return association("Notes");
	}

	/** Replaces the notes; the state is that of the new list (0 unchanged, 1 modified). */
	default void setNotes(AssociationList notes, int state) throws RemoteException {
		AssociationList list = association("Notes");
		list.set(notes);
		list.setState(state);
	}

	default AssociationList getTrees(boolean load) throws RemoteException, MdException {
		return association("Trees");
	}

	default String getPublicType() throws RemoteException {
		return attribute("PublicType");
	}

	default void setPublicType(String value) throws RemoteException {
		attribute("PublicType", value);
	}

	default double getUsageVersion() throws RemoteException {
		String value = attribute("UsageVersion");
		return value == null || value.isEmpty() ? 0 : Double.parseDouble(value.trim());
	}

	default void setUsageVersion(double value) throws RemoteException {
		attribute("UsageVersion", value);
	}

	default int getIsHidden() throws RemoteException {
		String value = attribute("IsHidden");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getIsUserDefined() throws RemoteException {
		String value = attribute("IsUserDefined");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default void setIsUserDefined(int value) throws RemoteException {
		attribute("IsUserDefined", value);
	}

	/** Set by the repository when the object is first written. */
	default String getMetadataCreated() throws RemoteException {
		return attribute("MetadataCreated");
	}

	/** Set by the repository each time the object is written. */
	default String getMetadataUpdated() throws RemoteException {
		return attribute("MetadataUpdated");
	}
}
