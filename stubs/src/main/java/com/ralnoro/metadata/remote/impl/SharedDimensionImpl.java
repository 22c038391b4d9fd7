/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SharedDimensionImpl (a dimension shared between cubes). */
package com.ralnoro.metadata.remote.impl;

public class SharedDimensionImpl extends DimensionImpl {
}
