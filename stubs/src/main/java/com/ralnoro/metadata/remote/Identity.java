/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Identity, a person or group. */
package com.ralnoro.metadata.remote;

public interface Identity extends PrimaryType {}
