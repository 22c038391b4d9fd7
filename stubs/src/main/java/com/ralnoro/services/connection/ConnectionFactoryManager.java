/* Stand-in for the vendor platform's connection factory manager: connections to the local compute and OLAP server stand-ins (com.ralnoro.iom.server) (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.server.MDXServer;
import com.ralnoro.iom.server.Workspace;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.security.AuthenticationService;

import org.omg.CORBA.StringHolder;

public final class ConnectionFactoryManager {
	private ConnectionFactoryManager() {
	}

	public static ConnectionFactoryInterface getConnectionFactory(ConnectionFactoryConfiguration config) throws ConnectionFactoryException {
		if (config == null || config.getServers().isEmpty()) {
			throw new ConnectionFactoryException("The connection factory configuration names no server");
		}
		final Server server = config.getServers().get(0);
		return new ConnectionFactoryInterface() {
			public ConnectionInterface getConnection(String userId, String password) throws ConnectionFactoryException {
				try {
					AuthenticationService.getDefault().authenticate(userId, password);
				} catch (ServiceException e) {
					throw new ConnectionFactoryException(e.getMessage(), e);
				}
				return connect(server, server.getHost() + ":" + server.getPort(), userId);
			}
		};
	}

	/**
	 * A connection of the user to the server: a new workspace of the compute server stand-in, or
	 * the OLAP server stand-in.
	 */
	public static ConnectionInterface connect(Server server, String name, String userId) {
		final org.omg.CORBA.Object object = server.isOLAP() ? new MDXServer(name) : new Workspace(name);
		final String user = userId;
		return new ConnectionInterface() {
			private boolean closed;

			public synchronized org.omg.CORBA.Object getObject() {
				if (closed) {
					throw new IllegalStateException("The connection to " + name + " is closed");
				}
				return object;
			}

			public void generatePassword(String domain, StringHolder userHolder, StringHolder passwordHolder) {
				userHolder.value = user;
				passwordHolder.value = AuthenticationService.getDefault().generateOneTimePassword(user);
			}

			public synchronized void close() {
				if (!closed) {
					closed = true;
					if (object instanceof Workspace) {
						try {
							((Workspace) object).Close();
						} catch (GenericError e) {
							// the workspace is gone either way
						}
					}
				}
			}

			@Override
			public String toString() {
				return "Connection[" + object + ", " + user + (closed ? ", closed" : "") + "]";
			}
		};
	}
}
