/* Stand-in for the vendor platform's listener of session context state changes (see README, "Stand-ins"). */
package com.ralnoro.services.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A listener stored as a session attribute: it is told when it is removed from the session
 * (OBJECT_REMOVED) and when the session is destroyed (SESSION_CONTEXT_DESTROYED).
 */
public interface RemoteSessionContextStateChangedListener extends Remote {
	void contextStateChanged(SessionContextStateChangedEvent event) throws RemoteException;
}
