/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AuthenticationDomain, an authentication domain. */
package com.ralnoro.metadata.remote;

public interface AuthenticationDomain extends PrimaryType {}
