/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): UniqueKeyImpl_Stub (the client-side class of a UniqueKey). */
package com.ralnoro.metadata.remote.impl;

public class UniqueKeyImpl_Stub extends UniqueKeyImpl {
}
