/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DimensionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Dimension;

public class DimensionImpl extends RootImpl implements Dimension {
}
