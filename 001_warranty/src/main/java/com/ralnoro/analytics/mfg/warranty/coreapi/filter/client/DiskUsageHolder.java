package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import java.io.Serializable;
import java.util.List;

/**
 * Disk usage per user (UserDiskUsage) together with the filter subset summaries (FilterSubsetInfo)
 * of the requested user, whose entry is at the given index (-1 when there is none).
 */
public class DiskUsageHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final List _userDiskUsage;
	private final List _filterSubsetInfo;
	private final int _filterSubsetInfoDiskUsageIndex;

	public DiskUsageHolder(List userDiskUsage, List filterSubsetInfo, int filterSubsetInfoDiskUsageIndex) {
		_userDiskUsage = userDiskUsage;
		_filterSubsetInfo = filterSubsetInfo;
		_filterSubsetInfoDiskUsageIndex = filterSubsetInfoDiskUsageIndex;
	}
}
