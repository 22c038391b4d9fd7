/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MeasureImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Measure;

public class MeasureImpl extends RootImpl implements Measure {
}
