/*
 * Runs a SAS stored process that updates metadata for a new model analysis, passing the analysis
 * ID and a requested operation. defineJustInTimeInterTaskResults places the parameter values as
 * inter-task results under the names given to the base constructor, and
 * removeJustAfterTimeInterTaskResults takes them out again. Any results from the program are
 * ignored.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * Invokes stored process to do setup related to new model analyses that are the
 * backend datastores for new model EI runs.
 * 
 */
public class NewModelMetadataStpTask extends BaseSynchronousStoredProcessTask {

	private final static String MODULE_PARAM_NAME = "s_module";

	private final static String MODULE_PARAM_VALUE = "EWS_UPDATEMETA";

	private final static String ANALYSISID_PARAM_NAME = "s_analysisid";

	private final static String OPERATION_PARAM_NAME = "s_action";

	final private static String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME,
			ANALYSISID_PARAM_NAME, OPERATION_PARAM_NAME };

	private ID _newModelAnalysisId;

	private NewModelMetadataStpTaskOperation _operation;

	public NewModelMetadataStpTask(SessionInfo si, ID newModelAnalysisId,
			NewModelMetadataStpTaskOperation operation) {

		super(
				si,
				Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH
						.getValue(), STP_PARAM_NAMES);

		// The arguments can only be checked after the base constructor has run, since super must
		// come first; both must be non-null.
		if (newModelAnalysisId == null) {
			throw new IllegalArgumentException("null newModelAnalysisId");
		}

		if (operation == null) {
			throw new IllegalArgumentException("null operation");
		}

		_newModelAnalysisId = newModelAnalysisId;
		_operation = operation;

	}

	public void defineJustInTimeInterTaskResults() throws QueuingException {

		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		// The ID goes out in its internal string form and the operation as its toString value.
		insertInterTaskResult(ANALYSISID_PARAM_NAME, _newModelAnalysisId
				.getInternalRep());
		insertInterTaskResult(OPERATION_PARAM_NAME, _operation.toString());
	}

	public void removeJustAfterTimeInterTaskResults() {
		// A failure while removing is only logged, so cleanup never fails the task.
		try {
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(ANALYSISID_PARAM_NAME);
			removeInterTaskResult(OPERATION_PARAM_NAME);
		} catch (Exception e) {
			_logger.error("Failed to remove after-execution inter-task results: "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Names the result itcParamIgnore, and doHandleResults below discards whatever comes back.
	 */
	public String getResultName() {
		return "itcParamIgnore";
	}

	@Override
	public void doHandleResults(Result[] results) throws RunningException {
		// we don't care about result
	}

}
