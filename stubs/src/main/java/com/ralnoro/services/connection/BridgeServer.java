/* Stand-in for the vendor platform's bridge-protocol server description (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

public class BridgeServer extends Server {
	public BridgeServer(String classFactoryId, String host, int port) {
		super(classFactoryId, host, port);
	}
}
