/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): NamedSetImpl_Stub (the client-side class of a NamedSet). */
package com.ralnoro.metadata.remote.impl;

public class NamedSetImpl_Stub extends NamedSetImpl {
}
