/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Cube, an OLAP cube. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Cube extends PrimaryType {
	default AssociationList getAggregations(boolean load) throws RemoteException, MdException {
		return association("Aggregations");
	}

	default OLAPSchema getAssociatedOLAPSchema() throws RemoteException, MdException {
		return (OLAPSchema) association("AssociatedOLAPSchema").first();
	}

	default String getCubeName() throws RemoteException {
		return attribute("CubeName");
	}

	default String getCubeType() throws RemoteException {
		return attribute("CubeType");
	}

	default AssociationList getDimensions() throws RemoteException, MdException {
		return association("Dimensions");
	}

	default AssociationList getDimensions(boolean load) throws RemoteException, MdException {
		return association("Dimensions");
	}

	default AssociationList getMeasures() throws RemoteException, MdException {
		return association("Measures");
	}

	default AssociationList getMeasures(boolean load) throws RemoteException, MdException {
		return association("Measures");
	}

	default AssociationList getReachThruTables(boolean load) throws RemoteException, MdException {
		return association("ReachThruTables");
	}

	default AssociationList getTargetClassifierMaps(boolean load) throws RemoteException, MdException {
		return association("TargetClassifierMaps");
	}
}
