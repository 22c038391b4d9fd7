/* Stand-in for the vendor platform's session context: a user's session with attributes, a lock and a logger (see README, "Stand-ins"). */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SessionContextInterface extends Remote {
	UserContextInterface getUserContext() throws RemoteException;

	/** A key unique to this session. */
	String getEntityKey() throws RemoteException;

	/** @throws IllegalStateException when the session is destroyed */
	Object getAttribute(String name) throws RemoteException;

	/**
	 * Stores an attribute. A RemoteSessionContextStateChangedListener stored here is told when it is
	 * removed and when the session is destroyed.
	 *
	 * @throws IllegalStateException when the session is destroyed
	 */
	void setAttribute(String name, Object value) throws RemoteException;

	void removeAttribute(String name) throws RemoteException;

	/**
	 * Locks the session for the calling thread (waiting while another thread holds it).
	 *
	 * @return the lock to give to unlock
	 */
	Object lock(String ownerName) throws RemoteException;

	void unlock(Object lock) throws RemoteException;

	/** Whether destroy has been called. */
	boolean isDestroyPending() throws RemoteException;

	/** The session's logger. */
	LoggerInterface getLogger() throws RemoteException;

	/** Ends the session; listeners are told. */
	void destroy() throws ServiceException, RemoteException;
}
