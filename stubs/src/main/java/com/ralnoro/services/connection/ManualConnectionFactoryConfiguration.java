/* Stand-in for the vendor platform's connection factory configuration given by hand (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManualConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
	private final List<Server> servers;

	public ManualConnectionFactoryConfiguration(Server... servers) {
		this.servers = new ArrayList<Server>(Arrays.asList(servers));
	}

	public List<Server> getServers() {
		return new ArrayList<Server>(servers);
	}
}
