package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * A synchronous stored procedure task that calls the UTIL_COPYANALYSIS
 * utility program to copy analysis results.
 * 
 */
public class CopyAnalysisResultTask extends BaseSynchronousStoredProcessTask {
	/**
	 * Parameter name for the module name
	 */
	private static final String MODULE_PARAM_NAME = "s_module";
	
	/**
	 * Parameter value for the module name
	 */
	private static final String MODULE_PARAM_VALUE = "UTIL_COPYANALYSIS";
	
	/**
	 * Parameter name for the newly created analysis id
	 */
	private static final String NEW_ANALYSIS_ID_PARAM_NAME = "p_analysisID";
	
	/**
	 * Parameter name for the id of the data filter that is
	 * associated with the newly created analysis.
	 */
	private static final String NEW_FILTER_ID_PARAM_NAME = "p_newDSID";
	
	/**
	 * Parameter name for the reference to the "original" or the source
	 * of the copy operation
	 */
	private static final String ORIG_ANALYSIS_ID_PARAM_NAME = "p_basedOnANLID";
	
	/**
	 * Parameter name for the parameter that tells the code to exclude
	 * copying results that are filtered out.
	 */
	private static final String COPY_FILTER_SUBSET_PARAM_NAME = 
		"p_copyFilterSubset";
	
	/**
	 * Subset of parameter names that are used for construction of the
	 * underlying object
	 */
	private static final String[] STP_PARAM_NAMES = new String[] {
		MODULE_PARAM_NAME, NEW_ANALYSIS_ID_PARAM_NAME, NEW_FILTER_ID_PARAM_NAME,
		ORIG_ANALYSIS_ID_PARAM_NAME, COPY_FILTER_SUBSET_PARAM_NAME };
		
	/*
	 * Fields
	 */
	private ID _srcAnalId;
	private ID _newAnalId;
	private ID _newDataFilterId;
	private boolean _copyFilterSubset;
	
	/**
	 * Constructor that takes the parent job, session info
	 * and context, initializing it's instance fields
	 * accordingly.
	 * 
	 * @param factoryJob JobInterface object (was the factory job)
	 * 
	 * @param si Sessioninfo object
	 * 
	 * @param context CopyAnalysisResultContextInterface object
	 * 
	 */
	public CopyAnalysisResultTask(JobInterface factoryJob, SessionInfo si,
		CopyAnalysisResultContextInterface context) {
		// The stored process gets its parameters from inter-task results whose names are listed in
		// STP_PARAM_NAMES. They are published in defineJustInTimeInterTaskResults.
		super(si, Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
			STP_PARAM_NAMES);
		super.setOwningJob(factoryJob);
		_srcAnalId = context.getSourceAnalysisId();
		_newAnalId = context.getNewAnalysisId();
		_newDataFilterId = context.getNewDataFilterId();
		_copyFilterSubset = context.copyFilterSubset();
	}
		
	 /**
	  * Constructor that takes only the session info.  The copy values are
	  * then resolved from an inter-task result before execution.
	  * 
	  * @param si SessionInfo object
	  */
	public CopyAnalysisResultTask(SessionInfo si) {
		// With this constructor all ids are null, so the CopyAnalysisDefinitionTask array must
		// exist before execution.
		super(si, Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
			STP_PARAM_NAMES);
	}
	 
	public boolean getCreatesTemporaryWorkArtifactsForDownstreamUseTask() {
		return(false);
	}
		
	/**
	 * The result name returned is "itcParamIgnore".
	 */
	public String getResultName() {
		return("itcParamIgnore");
	}
	
	public void defineJustInTimeInterTaskResults()
		throws QueuingException {
		
		/*
		 * If any of the values that are key to the configuration of the object
		 * have not been assigned/defined, then those assignments/definitions
		 * must be retrieved from an inter-task result.  These inter-task
		 * results must exist under the key <code>CopyAnalysisDefinitionTask.class.getName(),</code>.
		 * Furthermore, the inter-task values must be provided as an object
		 * array of the form <code>{ srcAnalId, newAnal }</code> where the
		 * <code>newAnal</code> value is an Analysis object that has been
		 * initialized/populated/hydrated.
		 */
		if(_srcAnalId == null || _newAnalId == null || _newDataFilterId == null) {
			// If any of the three ids is missing, all three are replaced from the array, and the
			// subset flag is set to false. A subset copy is therefore only possible through the
			// context constructor.
			Object[] interTaskResult = (Object[])
				getInterTaskResult(CopyAnalysisDefinitionTask.class.getName());
			_copyFilterSubset = false;
			// The task fails before any parameter is published if the array is absent or shorter
			// than two, the source id is null, or the copy lacks an analysis id or data filter id.
			if(interTaskResult == null || interTaskResult.length < 2) {
				throw new IllegalArgumentException(
					"invalid interTaskResult array: " + interTaskResult);
			}
			_srcAnalId = (ID)interTaskResult[0];
			if(_srcAnalId == null) {
				throw new IllegalArgumentException(
					"null srcAnalId inter-task result");
			}
			Analysis analysis = (Analysis)interTaskResult[1];
			if(analysis == null || analysis.getAnalysisId() == null ||
				analysis.getDataFilterId() == null) {
				throw new IllegalArgumentException(
					"invalid analysis inter-task result: " + analysis);
			}
			_newAnalId = analysis.getAnalysisId();
			_newDataFilterId = analysis.getDataFilterId();			
		}
		// Each parameter is published under its own name; the subset flag is passed in SQLUtil's
		// boolean column form.
		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		insertInterTaskResult(NEW_ANALYSIS_ID_PARAM_NAME,
			_newAnalId.getInternalRep());
		insertInterTaskResult(NEW_FILTER_ID_PARAM_NAME,
			_newDataFilterId.getInternalRep());
		insertInterTaskResult(ORIG_ANALYSIS_ID_PARAM_NAME,
			_srcAnalId.getInternalRep());
		insertInterTaskResult(COPY_FILTER_SUBSET_PARAM_NAME,
			SQLUtil.createBooleanSQLColumnValue(_copyFilterSubset));
	}

	/**
	 * Removes the same five names after execution. A failure here is only logged, so it does not
	 * fail the task.
	 */
	public void removeJustAfterTimeInterTaskResults() {
		try {
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(NEW_ANALYSIS_ID_PARAM_NAME);
			removeInterTaskResult(NEW_FILTER_ID_PARAM_NAME);
			removeInterTaskResult(ORIG_ANALYSIS_ID_PARAM_NAME);
			removeInterTaskResult(COPY_FILTER_SUBSET_PARAM_NAME);
		}
		catch(Exception ex) {
			_logger.error("Failed to remove after-execution inter-task "
					+ "results: " + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * No post-processing of the results is performed.
	 */
	@Override
	public void doHandleResults(Result[] results) 
		throws RunningException {
		// no-op
	}
}
