/* Stand-in for the vendor platform's logger interface (see README, "Stand-ins"). */
package com.ralnoro.services.logging;

import java.rmi.Remote;

/**
 * A logger of the logging service. Priorities: 10000 debug, 20000 info, 30000 warn, 40000 error,
 * 50000 fatal.
 */
public interface LoggerInterface extends Remote {
	void log(int priority, String message);

	void log(int priority, String message, Throwable throwable);

	/** Logs in the name of another context (e.g. the class the message is about). */
	void log(int priority, String message, String context);

	void log(int priority, String message, String context, Throwable throwable);

	/** The lowest priority this logger writes. */
	int getPriority();

	/** Whether a message of the priority would be written for the context. */
	boolean isLevelEnabled(int priority, String context);
}
