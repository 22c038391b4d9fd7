package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * Summary of a filter subset for disk usage views: the subset, a data filter that produces it and
 * how many reports, projects and emerging issues analyses use it.
 */
public class FilterSubsetInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private FilterSubset _filterSubset;
	private boolean _shared;
	private String _dataFilterName;
	private ID _representativeDataFilterId;
	private int _reportCount;
	private int _projectCount;
	private int _eiAnalysisCount;

	public void setFilterSubset(FilterSubset fs) {
		_filterSubset = fs;
	}

	public boolean isShared() {
		return _shared;
	}

	public void setShared(boolean b) {
		_shared = b;
	}

	public String getDataFilterName() {
		return _dataFilterName;
	}

	public void setDataFilterName(String n) {
		_dataFilterName = n;
	}

	public void setRepresentativeDataFilterId(ID id) {
		_representativeDataFilterId = id;
	}

	public void setReportCount(int n) {
		_reportCount = n;
	}

	public void setProjectCount(int n) {
		_projectCount = n;
	}

	public void setEiAnalysisCount(int n) {
		_eiAnalysisCount = n;
	}
}
