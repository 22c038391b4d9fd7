/* Stand-in for the vendor platform's connection factory interface (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

public interface ConnectionFactoryInterface {
	/** A connection as the user, after the password was checked. */
	ConnectionInterface getConnection(String userId, String password) throws ConnectionFactoryException;
}
