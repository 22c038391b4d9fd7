/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Machine, a host machine. */
package com.ralnoro.metadata.remote;

public interface Machine extends PrimaryType {}
