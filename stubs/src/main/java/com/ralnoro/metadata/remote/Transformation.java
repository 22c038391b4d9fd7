/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Transformation, a transformation (an information map is stored as one). */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Transformation extends PrimaryType {
	default AssociationList getSourceCodes() throws RemoteException, MdException {
		return association("SourceCodes");
	}

	default AssociationList getSourceCodes(boolean load) throws RemoteException, MdException {
		return association("SourceCodes");
	}

	default Text getSourceCode() throws RemoteException, MdException {
		return (Text) association("SourceCode").first();
	}

	default void setSourceCode(TextStore object) throws RemoteException {
		association("SourceCode").set(object == null ? java.util.List.of() : java.util.List.of(object));
	}

	default String getTransformRole() throws RemoteException {
		return attribute("TransformRole");
	}

	default void setTransformRole(String value) throws RemoteException {
		attribute("TransformRole", value);
	}

	default AssociationList getTransformationSources() throws RemoteException, MdException {
		return association("TransformationSources");
	}

	default AssociationList getTransformationSources(boolean load) throws RemoteException, MdException {
		return association("TransformationSources");
	}

	default void setTransformationSources(AssociationList objects) throws RemoteException {
		association("TransformationSources").set(objects);
	}
}
