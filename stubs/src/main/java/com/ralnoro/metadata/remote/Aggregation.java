/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Aggregation, a cube aggregation. */
package com.ralnoro.metadata.remote;

public interface Aggregation extends PrimaryType {}
