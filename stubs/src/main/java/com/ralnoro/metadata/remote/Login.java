/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Login, a login (user id and password of an identity). */
package com.ralnoro.metadata.remote;

public interface Login extends PrimaryType {}
