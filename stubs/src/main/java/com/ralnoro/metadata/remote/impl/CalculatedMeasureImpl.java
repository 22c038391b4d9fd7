/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMeasureImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CalculatedMeasure;

public class CalculatedMeasureImpl extends RootImpl implements CalculatedMeasure {
}
