/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CredentialResolver, who asks for generated code (the stand-in's libraries carry their options themselves, so nothing is asked of it). */
package com.ralnoro.metadata.remote;

public interface CredentialResolver {
}
