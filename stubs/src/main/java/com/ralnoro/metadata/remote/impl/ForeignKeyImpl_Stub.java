/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ForeignKeyImpl_Stub (the client-side class of a ForeignKey). */
package com.ralnoro.metadata.remote.impl;

public class ForeignKeyImpl_Stub extends ForeignKeyImpl {
}
