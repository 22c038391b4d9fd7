/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AccessControlTemplate, an access control template. */
package com.ralnoro.metadata.remote;

public interface AccessControlTemplate extends PrimaryType {}
