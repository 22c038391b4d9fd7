/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ColumnImpl_Stub (the client-side class of a Column). */
package com.ralnoro.metadata.remote.impl;

public class ColumnImpl_Stub extends ColumnImpl {
}
