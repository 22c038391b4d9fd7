/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMeasure, a calculated measure. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface CalculatedMeasure extends Measure {
	default String getExpression() throws RemoteException {
		return attribute("Expression");
	}
}
