package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adds up the sizes of filter subsets, counting each subset (ID and version) once.
 */
public class FilterSubsetDiskUsageCalculator {
	private final Map _sizes = new HashMap();

	public void add(ID fsId, String fsVersion, long sizeInBytes) {
		_sizes.put(fsId + "/" + fsVersion, Long.valueOf(sizeInBytes));
	}

	public long getTotalSizeInBytes() {
		long total = 0;
		for (Iterator it = _sizes.values().iterator(); it.hasNext();) {
			total += ((Long) it.next()).longValue();
		}
		return total;
	}
}
