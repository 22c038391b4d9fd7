/*
 * Runs the UTIL_COPYFILTERSUBSET module through the configured stored-process driver to copy a
 * filter subset from a source data selection to a target one. The two IDs arrive as an ID array
 * stored under this class's name. Just before execution, defineJustInTimeInterTaskResults turns
 * them into the four named process parameters, including a newly generated subset ID. After
 * execution, removeJustAfterTimeInterTaskResults clears those parameters again. The process
 * results are ignored.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

/**
 * Responsibilities:
 * <ul>
 * <li>Copy filter definitions
 * 
 *
 */

public class  CopyFilterSubsetTask
	extends BaseSynchronousStoredProcessTask
{

	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String MODULE_PARAM_VALUE = "UTIL_COPYFILTERSUBSET";
	private static final String SOURCE_DATASELECTION_ID_PARAM_NAME = "p_sourceDSID";
	private static final String TARGET_DATASELECTION_ID_PARAM_NAME = "p_targetDSID";
	private static final String NEW_FILTERSUBSET_ID_PARAM_NAME = "p_newFSID";

	/**
	 * These names match the keys inserted in defineJustInTimeInterTaskResults and removed in
	 * removeJustAfterTimeInterTaskResults.
	 */
	private static final String[] STP_PARAM_NAMES =
	{
		MODULE_PARAM_NAME,
		SOURCE_DATASELECTION_ID_PARAM_NAME,
		TARGET_DATASELECTION_ID_PARAM_NAME,
		NEW_FILTERSUBSET_ID_PARAM_NAME
	};

	public CopyFilterSubsetTask(SessionInfo si)
	{
		super(si, Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
	}

	/**
	 * Return the name of the stored process result.
	 * @return "itcParamIgnore"
	 */
	public String getResultName()
	{
		return "itcParamIgnore"; // don't care about stp result
	}

	/**
	 * Define inter-task results just prior to execution.
	 *
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#defineJustInTimeInterTaskResults()
	 */
	public void defineJustInTimeInterTaskResults() throws QueuingException
	{
		// Element 0 is the source data selection ID and element 1 the target; any further elements
		// are ignored.
		ID[] interTaskResult = (ID[])getInterTaskResult(CopyFilterSubsetTask.class.getName());
		// If the array is missing or too short, holds a null ID, or has a source of unknown filter
		// type, the method returns early and none of the four parameter keys is set for that run.
		if(null == interTaskResult || interTaskResult.length < 2)
		{
			return;
		}

		ID sourceDataSelectionId = interTaskResult[0];
		ID targetDataSelectionId = interTaskResult[1];
		if(null == sourceDataSelectionId || null == targetDataSelectionId)
		{
			return;
		}

		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(sourceDataSelectionId);
		if(null == ftype)
		{
			return;
		}

		// The new subset ID takes its type from the source selection's filter type, and its
		// internal form is passed as p_newFSID.
		ID newFilterSubsetId = IDHelper.newFilterSubsetId(ftype);
		final String NEW_FILTERSET_PLACEHOLDER = newFilterSubsetId.getInternalRep();

		// set values for all stp params, including the new filter subset id
		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		insertInterTaskResult(SOURCE_DATASELECTION_ID_PARAM_NAME, sourceDataSelectionId.getInternalRep());
		insertInterTaskResult(TARGET_DATASELECTION_ID_PARAM_NAME, targetDataSelectionId.getInternalRep());
		insertInterTaskResult(NEW_FILTERSUBSET_ID_PARAM_NAME, NEW_FILTERSET_PLACEHOLDER);
	}

	/**
	 * Remove the after-execution inter-task results.
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#removeJustAfterTimeInterTaskResults()
	 */
	public void removeJustAfterTimeInterTaskResults()
	{
		// All removals share one try block, so a failure skips the removals after it, and the
		// error is only logged, never rethrown.
		try
		{
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(SOURCE_DATASELECTION_ID_PARAM_NAME);
			removeInterTaskResult(TARGET_DATASELECTION_ID_PARAM_NAME);
			removeInterTaskResult(NEW_FILTERSUBSET_ID_PARAM_NAME);
		}
		catch (Exception e)
		{
			_logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Handle any results; the results are ignored.
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#doHandleResults(Result[])
	 */
	public void doHandleResults(Result[] results) throws RunningException {}
}
