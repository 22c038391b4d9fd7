/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Property, a property. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Property extends PrimaryType {
	default String getDefaultValue() throws RemoteException {
		return attribute("DefaultValue");
	}

	default void setDefaultValue(String value) throws RemoteException {
		attribute("DefaultValue", value);
	}

	default String getDelimiter() throws RemoteException {
		return attribute("Delimiter");
	}

	default void setDelimiter(String value) throws RemoteException {
		attribute("Delimiter", value);
	}

	default void setIsExpert(String value) throws RemoteException {
		attribute("IsExpert", value);
	}

	default void setIsLinked(String value) throws RemoteException {
		attribute("IsLinked", value);
	}

	default void setIsUpdateable(String value) throws RemoteException {
		attribute("IsUpdateable", value);
	}

	default AssociationList getOwningTypes() throws RemoteException, MdException {
		return association("OwningTypes");
	}

	default String getPropertyName() throws RemoteException {
		return attribute("PropertyName");
	}

	default void setPropertyName(String value) throws RemoteException {
		attribute("PropertyName", value);
	}

	default String getPropertyRole() throws RemoteException {
		return attribute("PropertyRole");
	}

	default void setPropertyRole(String value) throws RemoteException {
		attribute("PropertyRole", value);
	}

	default void setSQLType(int value) throws RemoteException {
		attribute("SQLType", value);
	}

	default int getUseValueOnly() throws RemoteException {
		String value = attribute("UseValueOnly");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default void setUseValueOnly(String value) throws RemoteException {
		attribute("UseValueOnly", value);
	}
}
