/* Stand-in for the vendor platform's description of a server to connect to (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

public abstract class Server {
	/** Class id of the workspace server's connection factory. */
	public static final String WORKSPACE_CLASS_ID = "440196d4-90f0-11d0-9f41-00a024bb830c";
	/** Class id of the pooled workspace server. */
	public static final String POOLED_WORKSPACE_CLASS_ID = "620963ee-32bf-4128-bf5f-4b0df8ff90eb";
	/** Class ids of the OLAP server. */
	public static final String OLAP_CLASS_ID = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
	public static final String OLAP_CLASS_ID_2 = "15931e31-667f-11d5-8804-00c04f35ac8c";

	private final String classFactoryId;
	private final String host;
	private final int port;

	protected Server(String classFactoryId, String host, int port) {
		this.classFactoryId = classFactoryId;
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** Whether the server is an OLAP server (else a workspace server). */
	public boolean isOLAP() {
		return OLAP_CLASS_ID.equalsIgnoreCase(classFactoryId) || OLAP_CLASS_ID_2.equalsIgnoreCase(classFactoryId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + classFactoryId + ", " + host + ":" + port + "]";
	}
}
