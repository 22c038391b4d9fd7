/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LoginImpl_Stub (the client-side class of a Login). */
package com.ralnoro.metadata.remote.impl;

public class LoginImpl_Stub extends LoginImpl {
}
