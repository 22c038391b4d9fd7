/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Measure, an OLAP measure. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Measure extends PrimaryType {
	default String getColumnName() throws RemoteException {
		return attribute("ColumnName");
	}

	default AssociationList getCubes() throws RemoteException, MdException {
		return association("Cubes");
	}

	default AssociationList getCubes(boolean load) throws RemoteException, MdException {
		return association("Cubes");
	}

	default Dimension getOwningDimension() throws RemoteException, MdException {
		return (Dimension) association("OwningDimension").first();
	}

	default String getSASFormat() throws RemoteException {
		return attribute("SASFormat");
	}

	default String getStatistic() throws RemoteException {
		return attribute("Statistic");
	}

	default AssociationList getTargetFeatureMaps(boolean load) throws RemoteException, MdException {
		return association("TargetFeatureMaps");
	}

	default AssociationList getTargetTransformations(boolean load) throws RemoteException, MdException {
		return association("TargetTransformations");
	}

	default String getUniqueName() throws RemoteException {
		return attribute("UniqueName");
	}
}
