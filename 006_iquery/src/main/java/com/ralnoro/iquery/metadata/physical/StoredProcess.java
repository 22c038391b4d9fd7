package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

/**
 * A stored process.
 */
public interface StoredProcess extends PhysicalResource
{
	/**
	 * @return the stored process object of the repository, or null if unresolved
	 */
	StoredProcessInterface getStoredProcessInterface();
}
