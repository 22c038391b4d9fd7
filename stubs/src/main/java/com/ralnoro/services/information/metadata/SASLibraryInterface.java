/* Stand-in for the vendor platform's library smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

public interface SASLibraryInterface extends RelationalSchemaInterface {
	/** Whether the library is assigned when the compute server starts. */
	boolean isPreassigned() throws RemoteException;
}
