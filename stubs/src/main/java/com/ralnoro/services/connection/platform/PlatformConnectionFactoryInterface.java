/* Stand-in for the vendor platform's connection factory of a metadata-described server (see README, "Stand-ins"). */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.user.UserContextInterface;

public interface PlatformConnectionFactoryInterface {
	/**
	 * A connection as the signed-in user.
	 *
	 * @param timeout milliseconds to wait for a connection (0: no limit)
	 */
	ConnectionInterface getConnection(UserContextInterface user, long timeout) throws ConnectionFactoryException;
}
