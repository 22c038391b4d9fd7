/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AggregationImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Aggregation;

public class AggregationImpl extends RootImpl implements Aggregation {
}
