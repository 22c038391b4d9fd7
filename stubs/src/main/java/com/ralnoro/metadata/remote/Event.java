/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Event, an event. */
package com.ralnoro.metadata.remote;

public interface Event extends PrimaryType {}
