/* Stand-in for the vendor platform's server connection interface: a connection to a compute (workspace) or OLAP server (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

import org.omg.CORBA.StringHolder;

public interface ConnectionInterface {
	/** The server object (e.g. an IWorkspace, narrowed with its helper). */
	org.omg.CORBA.Object getObject();

	/** An identity of the connected user with a password good for one sign-in. */
	void generatePassword(String domain, StringHolder userId, StringHolder password) throws ConnectionFactoryException;

	/** Ends the connection. */
	void close();
}
