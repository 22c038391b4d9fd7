/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SASClientConnection, a connection to a server. */
package com.ralnoro.metadata.remote;

public interface SASClientConnection extends PrimaryType {}
