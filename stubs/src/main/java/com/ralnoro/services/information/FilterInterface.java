/* Stand-in for the vendor platform's search filter interface (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;

public interface FilterInterface {
	/** The metadata type searched for (subtypes included); null for any type. */
	String getType();

	void setType(String type);

	/** The template of associations read with each object (the store holds objects whole). */
	void setOMRTemplate(String template);

	void setOMRFlags(int flags);

	/** Whether the object meets the filter. */
	boolean matches(CMetadata object) throws RemoteException;
}
