/* Stand-in for the vendor platform's stored process execution (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.TransportException;
import com.ralnoro.services.connection.ConnectionFactoryException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A run of a stored process. Status: 1 running, 2 failed, 3 completed, 4 completed with errors, 5 canceled. */
public interface Execution2Interface extends Remote {
	int getStatus() throws RemoteException;

	/** The condition code of the run: 0, 4 after warnings, 8 after errors. */
	int getSASConditionCode() throws RemoteException;

	/** The exceptions of a failed run. */
	ExecutionException[] getExceptions() throws RemoteException;

	/** The id of the server session the stored process ran in. */
	String getSessionID() throws RemoteException;

	/**
	 * The next lines of the log (format 1: text lines, 2: HTML), at most numLines (all when
	 * negative); "" when all were read.
	 */
	String readSASLog(int format, int numLines) throws TransportException, RemoteException;

	/** Frees the run's server resources. */
	void destroy() throws TransportException, ConnectionFactoryException, RemoteException;
}
