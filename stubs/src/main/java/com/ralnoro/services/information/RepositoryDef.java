/* Stand-in for the vendor platform's repository definition: a repository a user can connect to (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import java.io.Serializable;

public class RepositoryDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String base;
	private final String host;
	private final int port;

	/** @param base the repository's id on the server, e.g. "A0000001.A5000001" */
	public RepositoryDef(String name, String base, String host, int port) {
		this.name = name;
		this.base = base;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public String getBase() {
		return base;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "RepositoryDef[" + name + ", " + base + ", " + host + ":" + port + "]";
	}
}
