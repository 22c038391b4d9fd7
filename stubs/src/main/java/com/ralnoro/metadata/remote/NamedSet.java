/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): NamedSet, a named set. */
package com.ralnoro.metadata.remote;

public interface NamedSet extends PrimaryType {}
