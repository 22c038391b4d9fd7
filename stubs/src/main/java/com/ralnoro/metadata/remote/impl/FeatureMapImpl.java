/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): FeatureMapImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.FeatureMap;

public class FeatureMapImpl extends RootImpl implements FeatureMap {
}
