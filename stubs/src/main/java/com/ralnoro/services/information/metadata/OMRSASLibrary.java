/* Stand-in for the vendor platform's library smart object on a SASLibrary of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.SASLibrary;

import java.rmi.RemoteException;

public class OMRSASLibrary extends Metadata implements SASLibraryInterface {
	private static final long serialVersionUID = 1L;

	public OMRSASLibrary(SASLibrary library) throws RemoteException {
		super(library);
	}

	public boolean isPreassigned() throws RemoteException {
		return ((SASLibrary) getRepositoryEntity()).getIsPreassigned() != 0;
	}
}
