/* Stand-in for the vendor platform's stored process smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;

public interface StoredProcessInterface extends MetadataInterface {
	/** Usage version of stored processes of the first generation (parameters). */
	UsageVersion NINETWO_VERSION = new UsageVersion(1, 0);
	/** Usage version of stored processes of the second generation (prompts). */
	UsageVersion NINETHREE_VERSION = new UsageVersion(2, 0);

	/** The prompt values of the stored process's parameters (their defaults). */
	PromptValuesInterface getPromptValues() throws ServiceException, RemoteException;

	/** The service object that runs the stored process in the session. */
	StoredProcess2Interface newServiceObject(SessionContextInterface session) throws ServiceException, RemoteException;
}
