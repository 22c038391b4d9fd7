/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DimensionImpl_Stub (the client-side class of a Dimension). */
package com.ralnoro.metadata.remote.impl;

public class DimensionImpl_Stub extends DimensionImpl {
}
