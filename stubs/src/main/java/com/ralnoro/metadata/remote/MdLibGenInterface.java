/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdLibGenInterface, writes the statements that assign a library. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdLibGenInterface {
	/** The LIBNAME statement of the library, or "" for a preassigned one that is not to be assigned again. */
	String genLibname(SASLibrary library) throws RemoteException, MdException;

	/** The connection options of a database library, e.g. "user=scott path=orcl schema=SALES". */
	String genConnectionOptions(SASLibrary library) throws RemoteException, MdException;
}
