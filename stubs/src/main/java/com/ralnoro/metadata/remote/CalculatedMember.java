/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMember, a calculated member. */
package com.ralnoro.metadata.remote;

public interface CalculatedMember extends PrimaryType {}
