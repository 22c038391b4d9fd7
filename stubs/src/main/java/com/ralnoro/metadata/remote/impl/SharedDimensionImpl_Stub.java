/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SharedDimensionImpl_Stub. */
package com.ralnoro.metadata.remote.impl;

public class SharedDimensionImpl_Stub extends SharedDimensionImpl {
}
