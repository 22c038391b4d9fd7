package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * Declares a standard set of context values that, together, provide all
 * context values that will be needed to support copy polling and copy
 * completion listener operations.
 * 
 */
public interface CopyAnalysisResultContextInterface {
	/**
	 * Returns the source analysis id for the copy
	 * operation - the analysis whose results are being
	 * copied.
	 * 
	 * @return ID
	 */
	public ID getSourceAnalysisId();
	
	/**
	 * Returns the new analysis id.
	 * 
	 * @return ID
	 */
	public ID getNewAnalysisId();
	
	/**
	 * Returns the new data filter id, which will be referenced
	 * by the newly created analysis.
	 * 
	 * @return ID
	 */
	public ID getNewDataFilterId();
	
	/**
	 * Returns an indication of whether or not the target of the copy
	 * contains a data filter that should be copied from the source data
	 * filter.  The default will be that all results are copied, but this
	 * boolean value, if set to true, will result in only those results
	 * contained in the data filter being copied.
	 * 
	 * @return boolean
	 */
	public boolean copyFilterSubset();
}
