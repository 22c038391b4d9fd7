/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PrimaryType, the metadata type most objects derive from. */
package com.ralnoro.metadata.remote;

public interface PrimaryType extends Root {}
