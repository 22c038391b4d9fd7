/* Stand-in for the vendor platform's connection factory configuration from the metadata (a logical server or a server context) (see README, "Stand-ins"). */
package com.ralnoro.services.connection.platform;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server of a logical server: its class id, and the host of the machine of its server
 * context (attribute Port of the logical server, default 8591).
 */
public class PlatformConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
	private final LogicalServerInterface logicalServer;
	private final Server server;

	private PlatformConnectionFactoryConfiguration(LogicalServerInterface logicalServer, Server server) {
		this.logicalServer = logicalServer;
		this.server = server;
	}

	public static PlatformConnectionFactoryConfiguration createFactoryConfiguration(LogicalServerInterface logicalServer,
		SessionContextInterface session) throws ServiceException, RemoteException, ConnectionFactoryException {
		if (logicalServer == null || session == null) {
			throw new ConnectionFactoryException("A connection needs a logical server and a session");
		}
		String host = "localhost";
		List served = logicalServer.getServed();
		if (!served.isEmpty()) {
			CMetadata machine = (CMetadata) ((ServerContextInterface) served.get(0)).getRepositoryEntity().association("AssociatedMachine").first();
			if (machine != null && machine.getName() != null) {
				host = machine.getName();
			}
		}
		CMetadata entity = logicalServer.getRepositoryEntity();
		String port = entity.attribute("Port");
		String classId = logicalServer.getClassIdentifier();
		return new PlatformConnectionFactoryConfiguration(logicalServer,
			new BridgeServer(classId == null ? Server.WORKSPACE_CLASS_ID : classId, host, port == null ? 8591 : Integer.parseInt(port.trim())));
	}

	/** The configuration of the (non-pooled, else first) workspace server of the server context. */
	public static PlatformConnectionFactoryConfiguration createWorkspaceServerFactoryConfiguration(ServerContextInterface serverContext,
		SessionContextInterface session) throws ServiceException, RemoteException, ConnectionFactoryException {
		LogicalServerInterface chosen = null;
		for (Object o : serverContext.getServers()) {
			LogicalServerInterface logical = (LogicalServerInterface) o;
			if (Server.WORKSPACE_CLASS_ID.equalsIgnoreCase(logical.getClassIdentifier())
				|| chosen == null && Server.POOLED_WORKSPACE_CLASS_ID.equalsIgnoreCase(logical.getClassIdentifier())) {
				chosen = logical;
			}
		}
		if (chosen == null) {
			throw new ConnectionFactoryException("The server context " + serverContext.getName() + " has no workspace server");
		}
		return createFactoryConfiguration(chosen, session);
	}

	public LogicalServerInterface getLogicalServer() {
		return logicalServer;
	}

	public List<Server> getServers() {
		List<Server> servers = new ArrayList<Server>();
		servers.add(server);
		return servers;
	}
}
