/* Stand-in for the vendor platform's logging service interface (see README, "Stand-ins"). */
package com.ralnoro.services.logging;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LoggingServiceInterface extends Remote {
	/** The logger of the context name. */
	LoggerInterface getLogger(String context) throws RemoteException;
}
