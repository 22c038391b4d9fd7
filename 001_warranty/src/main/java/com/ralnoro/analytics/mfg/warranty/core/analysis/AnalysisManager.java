package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.dview.DynamicViewFactory;
import com.ralnoro.analytics.mfg.warranty.core.project.PreProcessAnalysesToPrepareForExecutionCommand;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.ValidatedInputFields;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Facilitates the analysis execution by interacting with the appropriate queue manager APIs
 */
public final class AnalysisManager
{
	private static final Logger LOGGER = Logger.getLogger(AnalysisManager.class.getName());
	
	/**
	 * Job attribute and inter-task result names.
	 */
    public static final String JOBATTRNAME_ANALYSIS_NAME = "AnalysisName";
    public static final String JOBATTRNAME_ANALYSIS_EXE_TYPE = "AnalysisExeType";
    public static final String JOBATTRNAME_ANALYSIS_COUNTER = "AnalysisCounter";
    public static final String JOBATTRNAME_ANALYSIS_RESULTS_STATUS = "AnalysisResultsStatus";
    public static final String JOBATTRNAME_AUTO_UPDATE_TYPE = "AutoUpdateType";
    public static final String JOBATTRNAME_INTERACTIVE_SESSION_INFO = "BatchNowSessionInfoToUse";
    public static final String JOBATTRNAME_ANALYSIS_RUN_LISTENER = "AnalysisListener";
    public static final String JOBATTRNAME_INTERACTIVE_RUN_CONTEXT = "InteractiveRunContext";
    public static final String JOBATTRNAME_INTERACTIVE_COPYRESULT_LISTENER = "InteractiveCopyResultListener";
    public static final String JOBATTRNAME_INTERACTIVE_COPYRESULT_CONTEXT = "InteractiveCopyResultContext";
    public static final String JOBATTRNAME_DATA_SELECTION_ID = "DataSelectionId";
    public static final String JOBATTRNAME_FILTER_SUBSET_ID = "FilterSubsetId";
    public static final String JOBATTRNAME_DATA_SOURCE_ID = "DataSourceId";
    public static final String JOBATTRNAME_DATA_SOURCE_GROUP_ID = "DataSourceGroupId";
    public static final String JOBATTRNAME_WORKSPACE_FLAG = "WorkspaceFlag";
    public static final String JOBATTRNAME_WORKSPACE_LINK = "WorkspaceLink";
    public static final String JOBITRNAME_ANALYSIS_RUN_CONTEXT = "AnalysisRunContext";
    public static final String JOBATTRNAME_PROJECT_ID = "ProjectId";
    public static final String JOBATTRNAME_TOP_DS_ID = "TopDSID";

    /**
     * Private constructor prevents instantiation.
     */
    private AnalysisManager()
    {
    }

    /**
     * This method runs one or more analyses asynchronously, meaning this method will return immediately after the analyses
     * have been set to run while the analyses run in the background on the queue manager.  The analyses contexts are
     * pre-processed first, then one batch job per non-null context is created and the resulting job train is run.
     * Changes to the state of an executing analysis (e.g. success/failure) will be provided
     * by the optionally provided listener.
     *
     * @param si Non-null, non Java-NULL session info provided by the mid-tier initialization module (e.g. WarrantyAnalysisApplication)
     * @param contexts Non-null, non-empty required list that corresponds to the specification for the analyses to be executed.
     *        Each element of the context list is of type AnalysisRunContextInterface.
     * @param listener The optional inner-tier analysis run lister for lifecycle changes of the running analyses
     * @param jobType The job type
     *
     * @exception WarrantyException
     */
    public static void runAsynchronously(final SessionInfo si, final List contexts, final AnalysisRunListenerInterface listener, final String jobType) throws WarrantyException
    {
        // These checks sit outside the try, so callers get IllegalArgumentException rather than a
        // WarrantyException.
        if(si==null)
        {
            throw new IllegalArgumentException("null session information");
        }

        if(contexts==null||contexts.isEmpty())
        {
            throw new IllegalArgumentException("null or empty analysis run contexts");
        }

        try
        {
            // pre-process the analyses contexts in the requested run
            PreProcessAnalysesToPrepareForExecutionCommand cmd = new PreProcessAnalysesToPrepareForExecutionCommand(si, contexts, listener);
            // Pre-processing runs before any job is created, so a failure here means no job runs.
            cmd.execute();

            List jobTrain = new ArrayList();
            for(Iterator ctxItr=contexts.iterator(); ctxItr.hasNext(); )
            {
                AnalysisRunContextInterface context = (AnalysisRunContextInterface)ctxItr.next();

                // Null contexts are skipped. If every context is null, an empty train is passed
                // on.
                if(context!=null)
                {
                    Map<String, Object> jobAttrs = new HashMap<String, Object>();
                    // The data selection id and filter subset id must be non-null, or the
                    // resulting exception is reported as RUN_ANALYSIS_ERROR.
                    jobAttrs.put(JOBATTRNAME_DATA_SELECTION_ID, context.getDataSelectionId().getInternalRep());
                    jobAttrs.put(JOBATTRNAME_ANALYSIS_NAME, context.getAnalysisName());
                    jobAttrs.put(JOBATTRNAME_ANALYSIS_RUN_LISTENER, listener);
                    jobAttrs.put(JOBATTRNAME_INTERACTIVE_SESSION_INFO, si);
                    jobAttrs.put(JOBATTRNAME_INTERACTIVE_RUN_CONTEXT, context);
                    jobAttrs.put(JOBATTRNAME_FILTER_SUBSET_ID, context.getFilterSubsetId().getInternalRep());

                    // A null locale aborts the whole train, including contexts already turned into
                    // jobs, because nothing runs until after the loop.
                    if(context.getIntendedLocaleForResults()==null)
                    {
                        throw new IllegalStateException("Analysis context contains null locale.  This is most likely due to an incomplete mid-tier initialization prior to the user logging in.");
                    }

                    ExecContext execContext = AppCon.getLoggedInUserExecContext(si.getUserUniqueName(), si.getSessionId(), si.getLocale(), si.getUserDirectoryName());

                    // The result locale becomes the job locale, and the analysis id becomes the
                    // job subject id.
                    JobInterface job = AppCon.getQueueManager().createBatchJob(context.getPreExistingJobId(),
                         "warrantyAnalysis", "AnalyticRunJob", jobType, context.getIntendedLocaleForResults().toString(), context.getAnalysisId().getInternalRep(),
                         context.getAnalysisType(), jobAttrs, execContext, null);
                    jobTrain.add(job);
                 }
            }

            // All jobs are run together only after every context has been turned into a job.
            MiscUtil.runBatchJobTrain(si, jobTrain, null);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            throw new WarrantyException(ErrorCode.RUN_ANALYSIS_ERROR, e);
        }
    }

    /**
     * Asserts that the the provided analysis is valid.  It is a convenience method that may be called with an
     * instance of any of the concrete subclasses of Analysis.  It relies on the dynamic view rendering service
     * to run the object state through validators for correctness.
     *
     * @param sessionInfo Required JAVA non-null Mid-tier/into SessionInfo object, the contents of this object are provided by the
     *   mid-tier/UI initialization routine.
     *
     * @param analysis Required JAVA non-null specification of an analysis.
     *
     * @exception WarrantyException Throws the exception if any analysis validation rules fail
     */
    public static void assertValidAnalysis(final SessionInfo sessionInfo, final Analysis analysis) throws WarrantyException
    {
    	// Analyses without input fields are not validated and always pass.
    	List options = analysis.getInputFields();

    	if(options!=null)
    	{
	    	ValidatedInputFields validatedOptions = DynamicViewFactory.getInstance(sessionInfo).validateInputFieldValues(options);
	    	// Any single invalid field fails the analysis. The field details are not carried in
	    	// the exception.
	    	if(validatedOptions.hasInvalidFields())
	    	{
	    		throw new WarrantyException(ErrorCode.INVALID_ANALYSIS_OPTION_VALUES);
	    	}
    	}
    }

    /**
     * Puts a request to run a task that deletes filter subset views to the queue within the context of the provided session
     * 
     * @param si Java non-null provided by the mid-tier initialization processing logic.
     * 
     * @exception WarrantyException Throws if the mid-tier could not launch the filter subset view cleanup task
     */
    public static void runFilterSubsetCleanupTask(final SessionInfo si) throws WarrantyException
    {
        // A null session makes this method a no-op.
        if(si!=null)
        {
            try
            {
		        ExecContext execContext = AppCon.getLoggedInUserExecContext(si.getUserUniqueName(), si.getSessionId(), si.getLocale(), si.getUserDirectoryName());
		
		        // The cleanup job has no job attributes and no subject id.
		        JobInterface job = AppCon.getQueueManager().createBatchJob(null, "warrantyAnalysis",
		            "FilterSubsetCleanupJob", "IMMEDIATE", si.getLocale().toString(), null,
		            "CLEANUP", null, execContext, null);
		        AppCon.getQueueManager().submitJob(job);
            }
	    	catch(Exception e)
	    	{
	    	   // Failures are logged and not rethrown, so the caller returns normally.
	    	   LOGGER.warn("Problem running filter subset cleanup task.  One or more filter subsets may have been orphaned; however, they should be collected the next time the task runs.", e);
	    	}
        }
    }

    /**
     * Purpose of this method is to delete all the artifacts stored on the database which are related to the provided project if any.
     * The mid-tier control returns immediately after processing this request
     * 
     * @param si Java non-null provided by the mid-tier initialization processing logic.
     * @param projectId Java non-null that represents the database ID of the project to delete
     * 
     * @exception WarrantyException Throws if the mid-tier could not launch an appropriate requests to delete the project id and 
     * any/all artifacts that might be related to it
     */
    public static void deleteProjectArtifactsAsynchronously(final SessionInfo si, final ID projectId) throws WarrantyException
    {
        // A null session makes this method a no-op. A null projectId fails at getInternalRep, and
        // that failure is caught, logged and rethrown below.
        if(si!=null)
        {
	    	try
	    	{
	    		Map jobAttrs = new HashMap();
	    		jobAttrs.put(JOBATTRNAME_INTERACTIVE_SESSION_INFO, si);
	    		jobAttrs.put(JOBATTRNAME_PROJECT_ID, projectId);
	    		
		        ExecContext execContext = AppCon.getLoggedInUserExecContext(si.getUserUniqueName(), si.getSessionId(), si.getLocale(), si.getUserDirectoryName());
		        // The project id is passed both as a job attribute and as the job subject id.
		        JobInterface job = AppCon.getQueueManager().createBatchJob(
		        		null, "warrantyAnalysis", "DeleteProjectJob",
		        		"IMMEDIATE", si.getLocale().toString(), projectId.getInternalRep(), 
		        		"CLEANUP", jobAttrs, execContext, null);
		        AppCon.getQueueManager().submitJob(job);	    		
	    	}	    		    	
	    	catch(Exception e)
	    	{
	    	   LOGGER.warn("Problem running filter subset cleanup task.  One or more filter subsets may have been orphaned; however, they should be collected the next time the task runs.", e);
	    	   throw new WarrantyException(e);
	    	}
        }
    }

    /**
     * This method runs an analysis result direct copy to an existing workspace asynchronously, meaning this method will return immediately after the problem has been set in motion.
     *
     * @param si Non-null, non Java-NULL session info provided by the mid-tier initialization module (e.g. WarrantyAnalysisApplication)
     * @param context Required context that contains information describing the new and old analysis ids.
     * @param listener The optional copy result listener for lifecycle changes of the running task
     *
     * @exception WarrantyException
     */
    public static void runCopyAnalysisResultTask(final SessionInfo si, final CopyAnalysisResultContextInterface context, final CopyAnalysisResultListenerInterface listener) throws WarrantyException
    {
        // A null session makes this method a no-op. A null context fails at getNewDataFilterId and
        // is logged and rethrown below.
        if(si!=null)
        {
	    	try
	    	{
	    		Map jobAttrs = new HashMap();
	    		jobAttrs.put(JOBATTRNAME_INTERACTIVE_SESSION_INFO, si);
	    		jobAttrs.put(JOBATTRNAME_INTERACTIVE_COPYRESULT_CONTEXT, context);
	    		jobAttrs.put(JOBATTRNAME_INTERACTIVE_COPYRESULT_LISTENER, listener);
		        ExecContext execContext = AppCon.getLoggedInUserExecContext(si.getUserUniqueName(), si.getSessionId(), 
		        		si.getLocale(), si.getUserDirectoryName());
		        // The new data filter id is used as the job subject id.
		        JobInterface job = AppCon.getQueueManager().createBatchJob(null, "warrantyAnalysis",
		        		"AnalysisResultCopyJob", "IMMEDIATE", si.getLocale().toString(), 
		        		context.getNewDataFilterId().getInternalRep(), "RESULTSCOPY", 
		        		jobAttrs, execContext, null);
		        AppCon.getQueueManager().submitJob(job);
	    	}	    		    	
	    	catch(Exception e)
	    	{
	    	   // Guards against a null context when building the log message.
	    	   LOGGER.error("Problem running analysis result copy task.  The result for the analysis may be incomplete: " +
	    			   (context!=null?context.getNewAnalysisId():null), e);
	    	   throw new WarrantyException(ErrorCode.RUN_ANALYSIS_ERROR, e);
	    	}
        }
    }    
}
