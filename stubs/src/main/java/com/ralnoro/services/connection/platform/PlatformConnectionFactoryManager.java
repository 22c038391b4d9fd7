/* Stand-in for the vendor platform's manager of connection factories of metadata-described servers (see README, "Stand-ins"). */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public final class PlatformConnectionFactoryManager {
	private PlatformConnectionFactoryManager() {
	}

	public static PlatformConnectionFactoryInterface getPlatformConnectionFactory(final PlatformConnectionFactoryConfiguration config)
		throws ConnectionFactoryException {
		if (config == null || config.getServers().isEmpty()) {
			throw new ConnectionFactoryException("The connection factory configuration names no server");
		}
		final Server server = config.getServers().get(0);
		return new PlatformConnectionFactoryInterface() {
			public ConnectionInterface getConnection(UserContextInterface user, long timeout) throws ConnectionFactoryException {
				if (user == null) {
					throw new ConnectionFactoryException("A connection needs a signed-in user");
				}
				try {
					String name = config.getLogicalServer() == null ? server.getHost() : config.getLogicalServer().getName();
					return ConnectionFactoryManager.connect(server, name, user.getName());
				} catch (RemoteException e) {
					throw new ConnectionFactoryException(e);
				}
			}
		};
	}
}
