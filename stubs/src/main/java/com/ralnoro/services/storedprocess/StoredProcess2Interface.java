/* Stand-in for the vendor platform's stored process service object (version 2) interface (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;

import java.rmi.RemoteException;
import java.util.Map;

public interface StoredProcess2Interface extends StoredProcessInterface {
	/** The values the parameters run with. */
	PromptValuesInterface getPromptValues() throws ServiceException, RemoteException;

	void setParameterValues(PromptValuesInterface values) throws ServiceException, RemoteException;

	/**
	 * Runs the stored process (on the connection's server, or on a server of its own when the
	 * connection is null) and waits for it to end.
	 *
	 * @param outputs where output streams go (unused), may be null
	 * @param properties run properties (unused), may be null
	 */
	Execution2Interface execute(boolean wait, Map outputs, boolean async, ConnectionInterface connection)
		throws ExecutionException, RemoteException;
}
