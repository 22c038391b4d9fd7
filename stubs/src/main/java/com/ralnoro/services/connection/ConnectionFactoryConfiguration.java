/* Stand-in for the vendor platform's connection factory configuration (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

import java.util.List;

/** The servers a connection factory connects to. */
public abstract class ConnectionFactoryConfiguration {
	/** The servers, the first one tried first. */
	public abstract List<Server> getServers();
}
