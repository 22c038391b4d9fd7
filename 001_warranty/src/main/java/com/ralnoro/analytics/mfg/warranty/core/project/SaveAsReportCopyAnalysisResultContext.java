package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultContextInterface;

/**
 * The context for copying the report analysis result.
 */
public class SaveAsReportCopyAnalysisResultContext implements CopyAnalysisResultContextInterface {
	/**
	 * This is a value holder; every field, null included, is stored as passed, and no method here
	 * changes it after construction.
	 */
	private ID _srcAnalId;
	private ID _newAnalId;
	private ID _newDataFilterId;
	private boolean _copyFilterSubset;
	private ID _reportId;

	/**
	 * Construct.
	 * 
	 * @param srcAnalId         the source analysis ID
	 * @param newAnalId         the new analysis ID
	 * @param newDataFilterId   the new filter ID
	 * @param copyFilterSubset   true to copy the filter subset
	 * @param reportId          the new report ID
	 */
	public SaveAsReportCopyAnalysisResultContext(ID srcAnalId, ID newAnalId, ID newDataFilterId, boolean copyFilterSubset, ID reportId) {
		_srcAnalId = srcAnalId;
		_newAnalId = newAnalId;
		_newDataFilterId = newDataFilterId;
		_copyFilterSubset = copyFilterSubset;
		_reportId = reportId;
	}

	// javadoc inherited
	public ID getNewAnalysisId() {
		return _newAnalId;
	}

	// javadoc inherited
	public ID getNewDataFilterId() {
		return _newDataFilterId;
	}

	// javadoc inherited
	public ID getSourceAnalysisId() {
		return _srcAnalId;
	}

	// javadoc inherited
	public boolean copyFilterSubset() {
		// This returns the flag given at construction, unchanged.
		return _copyFilterSubset;
	}
	
	/**
	 * Return the report ID
	 * 
	 * @return the report ID
	 */
	public ID getReportId() {
		return _reportId;
	}
}
