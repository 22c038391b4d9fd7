/* Stand-in for the vendor's compute and OLAP servers: ServerObject, the base of this package's local server objects (a client's release of its reference is accepted). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

/**
 * The base of the server objects this package hands out to clients (the workspace and OLAP servers and
 * the objects they give). They are local objects, whose {@code _release()} would otherwise throw.
 */
abstract class ServerObject extends org.omg.CORBA.LocalObject {
	/** A client may release its reference to the object: nothing to free here. */
	@Override
	public void _release() {
	}
}
