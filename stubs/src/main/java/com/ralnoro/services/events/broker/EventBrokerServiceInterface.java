/* Stand-in for the vendor platform's event broker service interface (see README, "Stand-ins"). */
package com.ralnoro.services.events.broker;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EventBrokerServiceInterface extends Remote {
	/** Sends the serialized event and waits for the reply. */
	String sendSyncEvent(String event) throws RemoteException;
}
