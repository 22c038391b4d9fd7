/*
 * Wraps one DataSelectionTypeInfo for the report model; a missing info counts as accessible, so
 * only an info that reports itself inaccessible makes isAccessible false.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

/**
 * A class which encapsulate DataSelectionType Info object*
 */
public class DataSelectionDetails {
	private DataSelectionTypeInfo dataSelectionTypeInfo;

	public DataSelectionDetails(DataSelectionTypeInfo dataSelectionTypeInfo) {
		super();
		this.dataSelectionTypeInfo = dataSelectionTypeInfo;
	}
	
	public DataSelectionTypeInfo getDataSelectionTypeInfo() {
		return dataSelectionTypeInfo;
	}

	public boolean isAccessible() {
		boolean result = true;
		if (dataSelectionTypeInfo != null)
			result = dataSelectionTypeInfo.isAccessible();
		return result;
	}
	
}
