/* Stand-in for the vendor platform's remote (RMI) stub of a stored process service object (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess;

import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/** The client side of a stored process service object living in another process. */
public abstract class StoredProcess2_Stub extends RemoteStub implements StoredProcess2Interface {
	private static final long serialVersionUID = 2L;

	protected StoredProcess2_Stub(RemoteRef ref) {
		super(ref);
	}
}
