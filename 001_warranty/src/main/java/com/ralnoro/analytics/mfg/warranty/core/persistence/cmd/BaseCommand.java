package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningExceptionBaseSASCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.services.ServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class to turn a command into a SAS job.
 */
public abstract class BaseCommand {

    /*
     * Input task information service keys.
     */
    public static final String ITCPARAM_IGNORE = "itcParamIgnore";

    /*
     * The metadata about the table which results from running the FetchTableMetadataTask
     */
    public static final String ITCPARAM_TABLE_METADATA = "itcParamTableMetadata";
    public static final String ITCPARAM_TABLE_METADATA_WITH_BARS_IN_CELLS = "itcParamTableMetadataWithBarsInCells";
    
    /*
     * The full metadata including data about the table which results from running the FetchTableTask
     */
    public static final String ITCPARAM_TABLE_FULL_DATA = "itcParamTableFullData";

    /**
     * This is the same key string as ITCPARAM_TABLE_FULL_DATA, so both names read and write one
     * inter-task slot.
     */
    public static final String ITCPARAM_TABLE_SELECT_STAR_PASSTHROUGH_DATA = ITCPARAM_TABLE_FULL_DATA;
    
    /*
     * The output/OMR/metadata as a map of metadata
     */
    public static final String ITCPARAM_OMR_METADATA = "itcOmrMetadata";

    public static final String ITCPARAM_SAS_CATALOG = "itcSASCatalog";

    /*
     * Result of an SQL query.
     */
    public static final String ITCPARAM_SQL_RESULT = "itcSqlResult";

    /*
     * (String) containing XML that describes the data shown on the user interface.
     */
    public static final String ITCPARAM_INPUT_FIELD_VIEW_XML = "itcInputFieldViewXml";

    /*
     * (List) containing List of key: Long (ID) value: String (name)
     */
    public static final String ITCPARAM_PROJECT_IDS = "itcProjectDescriptor";

    /*
     * Descriptor of a data filter.
     */
    public static final String ITCPARAM_DATA_FILTER_DESCRIPTOR = "itcFilterDescriptor";

    /*
     * (String) id of the just-created DataFilter
     */
    public static final String ITCPARAM_DATA_FILTER_ID = "itcDataFilterId";

    /*
     * Descriptor of a report.
     */
    public static final String ITCPARAM_DATA_REPORT_DESCRIPTOR = "itcReportDescriptor";

    /**
     * Used when a JavaTask creates/retrieves a single object and needs to communicate that object to subsequent tasks or job caller.
     * 
     * The value is an instance of the queue API-compatible integer-key Map holding the id and the name of the object.
     */
    public static final String ITCPARAM_CREATED_METADATA = "itcCreatedMetadataObject";

    /**
     * Used when tasks retrieve/list multiple metadata objects
     * 
     * Type of value is List, list elements are instances of the queue API-compatible integer-key Map holding the id and the name of each object.
     */
    public static final String ITCPARAM_LISTED_METADATA = "itcListedMetadataObjects";

    /**
     * Used when tasks return a list of identities
     * 
     * Type of value is List, list elements are instances of the queue API-compatible integer-key Map with the following defined values:
     *   Constants.KEY_USERNAME           : username
     *   Constants.KEY_GROUP_NAME         : group name
     *   Constants.KEY_ROLE_NAME        : role name
     */
    public static final String ITCPARAM_LISTED_IDENTITIES = "itcListedIdentities";

    /**
     * Used when tasks return the user-group-role memberships graph as returned by queuing API's directory server.
     * 
     * This is useful if subsequent tasks to return the graph need to filter users/groups/roles as driven by spawning war server
     */
    public static final String ITCPARAM_RAW_USER_GROUP_ROLE_GRAPH = "itcRawUserGroupRoleGraph";

    /**
     * Used to communicate runtime column metadata
     */
    public static final String ITCPARAM_RUNTIME_COLUMN_METADATA = "itcRuntimeColumnMetadata";

    public static final String ITCPARAM_EI_ALERT_STATUS_TYPES = "itcAlertStatusTypes";
    public static final String ITCPARAM_EI_ALERT_NOTES = "itcAlertNotes";
    
    public static final String ITCPARAM_USER_PRIVS_RETRIEVAL = "itcUserPrivsRetrieval";
    public static final String ITCPARAM_ALL_CURRENCIES_RETRIEVAL = "itcAllCurrenciesRetrieval";
    
    /**
     * To log warranty errors to SAS log.
     */
    public static final String ITCPARAM_WARRANTY_LOG_ERRORS = "itcWarrantyLogErrors";
    
    public static final String ITCPARAM_MACRO_CALL_STATUS_CODE = "itcMacroCallStatusCode";
    
    /**
     * The Table object for the macro call allocations (MsgTabParmKey: result message/status table)
     */
    public static final String ITCPARAM_ANAL_RESULT_MSG_TABLE = "itcAnalResultMsgTable";
    
    public static final String ITCPARAM_FETCH_DRILLINFO_CATALOG_TASK_INPUT = "itcFetchDrillInfoCatalogTaskInput";
    public static final String ITCPARAM_FETCH_DRILLINFO_CATALOG_TASK_OUTPUT = "itcFetchDrillInfoCatalogTaskOutput";
    public static final String ITCPARAM_PERSIST_DRILLINFO_CATALOG_TASK = "itcPersistDrillInfoCatalogTask";

    /**
     * Inter-task result name indicating if auto-update
     *  a) should create new report ID for Analysis ID
     * or
     *  b) paste OMR over an existing report.
     */
    public static final String ITRNAME_REPORT_IS_AUTO_UPDATE_CREATE_NEWREPORTID_FOR_ANALYSISID = "itrIsAutoUpdateCreateNewReport";
    
    public static final String ITCPARAM_PING = "itcPing";
    
	public static final String ITCPARAM_FSU_SUMMARY_TABLE_NAME = "itcFilterSubsetUsageSummaryTableName";
	public static final String ITCPARAM_CREATE_FSU_SUMMARY_TABLE = "itcCreateFilterSubsetSummaryTable";
    
    public static final String ITCPARAM_FETCH_USER_DISK_USAGE_TASK_RESULT = "itcFetchUserDiskUsageTaskResult";
    public static final String ITCPARAM_FETCH_FILTER_SUBSET_USAGE_SUMMARY_TASK_RESULT = "itcFetchFilterSubsetUsageSummaryTableTask";  
    public static final String ITCPARAM_FETCH_MY_SUBSCRIBED_EI_ALERT_KEYS_TASK_RESULT = "itcFetchMySubscribedEIAlertKeysTask";
    
    public static final String ITCPARAM_DEFAULT_SAS_CATALOG_READER_OUT = "itcDefaultSasCatalogReaderOut";
    public static final String ITCPARAM_EXPORT_TABLE_SQL = "itcExportTableSql";
	
    /**
     * Applied only on the interactive path in execute; privileged and SASADM runs ignore it.
     */
    private boolean _disableSASLogging = false;
    /**
     * If both run-as flags are true, execute takes the system-job branch and never runs the SASADM
     * branch.
     */
    private boolean _runAsSystemJob = false;
	private boolean _runAsSASADMJob = false;
    /**
     * Passed only to privileged and SASADM runs, which return this inter-task result directly
     * instead of calling postprocess.
     */
    private String _interTaskResultNameToReturn = null;
    
    /**
     * Parameters for the interactive job, inserted as inter-task results. Subclasses fill these in as required.
     */
    protected Map _jobParams = new HashMap();

    // server session data
    private final SessionInfo _si;

    /**
     * Constructor for collecting params
     * 
     * @param si
     *            current session info
     * @throws IllegalArgumentException
     *             if si is null
     */
    protected BaseCommand(SessionInfo si) {
        // Every execution path reads the session, so a missing one is rejected when the command is
        // built, not when it runs.
        if (si == null) {
            throw new IllegalArgumentException("null session info");
        }
        _si = si;
    }
    
    /**
     * Constructor for collecting params
     * 
     * @param si
     *            current session info
     * @throws IllegalArgumentException
     *             if si is null
     */
    protected BaseCommand(SessionInfo si, boolean runAsSystemJob, boolean runAsSASADMJob, String interTaskResultNameToReturn) {
        if (si == null) {
            throw new IllegalArgumentException("null session info");
        }
        _si = si;
        _runAsSystemJob = runAsSystemJob;
        _runAsSASADMJob = runAsSASADMJob;
        _interTaskResultNameToReturn = interTaskResultNameToReturn;
    }

    /**
     * Retrieve the current session info.
     * 
     * @return the current session info
     */
    public SessionInfo getSessionInfo() {
        return _si;
    }

    public boolean isDisableSASLogging() {
        return _disableSASLogging;
    }
    
    /**
     * Whether or not to use the system exec context over the user exec context
     * (for when you are invoking something as a system user, e.g. building indexes or depositing SAS formats in the SAS Formats Library),
     * derived from global configuration.
     * 
     * @return true iff info map security is enabled AND derived class specifies that system exec context over user exec context should be used
     * 
     * @see QueueConfig#isInfoMapSecurityEnabled()
     * @see #useSystemExecContext()
     */
    protected final boolean overrideExecContext() {
        // useSystemExecContext is consulted only when info map security is enabled; otherwise the
        // logged-in user's context is always used.
        boolean override = false;
        if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
            override = useSystemExecContext();
        }
        return override;
    }
    
    /**
     * Whether or not to use the system exec context over the user exec context
     * (for when you are invoking something as a system user, e.g. building indexes or depositing SAS formats in the SAS Formats Library).
     * 
     * Override this method to set whether you want or don't want to use a system exec context for your specific derived task if info map security enabled.
     * 
     * @return <em>(default implementation)</em> <code>false</code>
     */
    protected boolean useSystemExecContext() {
        return false;
    }
    
    public void setDisableSASLogging(boolean disableSasLogging) {
        _disableSASLogging = disableSasLogging;
    }
    
    /**
     * If not null, this is used as the locale of the interactive job.
     * 
     * @return the locale to use for the job, or <code>null</code> for none
     */
    public Locale getOverrideLocale() {
        // The default of null leaves the job locale unset; execute then skips setJobLocale.
        return null;
    }

    /**
     * Executes the command and returns the result. If there is an error running the command, it will be rethrown here.
     * @throws WarrantyException
     *            if there is a problem running the command
     */
    public final Object execute() throws WarrantyException {
        try {
            // derive the job name from the command class name
            String jobName = QueueClientUtil.getJobShortName(getClass().getName());

            // Called before preprocess. On the privileged and SASADM paths these are the only
            // inter-task results passed; _jobParams is not sent.
            Map initialInterTaskResults = getPreRunInterTaskResults();
            
            // run the job and get the result
            List tasks = preprocess();
            // Stays null when a privileged run returns null or when postprocess returns null.
            Object objToReturn = null;
            
            Throwable problem = null;
            // The privileged and SASADM branches skip the empty-task check, the exec context
            // choice, the locale and the SAS logging flag.
            if (_runAsSystemJob) {
                Object results = AppCon.getQueueManager().createAndRunPrivilegedJob(jobName, "warrantyAnalysis", initialInterTaskResults, tasks, _interTaskResultNameToReturn);
                
                // A List whose first element is a Throwable is treated as a failure. Any other
                // non-null result, including an empty List, is returned unchanged.
                if (results != null) {
                    Object firstResult = null;
                    if (results instanceof List) {
                        List listResults = (List)results;
                        if (listResults.size() > 0) {
                            firstResult = listResults.get(0);
                        }
                    }
                    if (firstResult != null && firstResult instanceof Throwable) {
                        problem = (Throwable)firstResult;
                    } else {
                        objToReturn = results;
                    }
                }
            } else if (_runAsSASADMJob) {
				// Same result handling as the privileged branch above.
				Object results = AppCon.getQueueManager().createAndRunSASADMJob(jobName, "warrantyAnalysis", initialInterTaskResults, tasks, _interTaskResultNameToReturn);
				
                if (results != null) {
                    Object firstResult = null;
                    if (results instanceof List) {
                        List listResults = (List)results;
                        if (listResults.size() > 0) {
                            firstResult = listResults.get(0);
                        }
                    }
                    if (firstResult != null && firstResult instanceof Throwable) {
                        problem = (Throwable)firstResult;
                    } else {
                        objToReturn = results;
                    }
                }
			} else {    		
                SessionInfo si = getSessionInfo();
                // generate credential for queue interactions
                ExecContext execContext = null;
                // The system context is used only when overrideExecContext agrees; otherwise
                // credentials come from the session user, ID, locale and directory.
                if (overrideExecContext()) {
                    execContext = AppCon.getQueueManager().getSystemExecContext();
                } else {
                    execContext = 
                        AppCon.getLoggedInUserExecContext(si.getUserUniqueName(), si.getSessionId(), si.getLocale(), si.getUserDirectoryName());
                }
                JobInterface job = AppCon.getQueueManager().createInteractiveJob("warrantyAnalysis", jobName, execContext);
                
                // Configure the job
                Locale overrideLocale = getOverrideLocale();
                // When no locale is set here, the job keeps whatever locale createInteractiveJob
                // gave it.
                if (overrideLocale != null) {
					job.setJobLocale(overrideLocale.toString());
				}
                job.setDisableSASLogging(_disableSASLogging);
                
                // Add inter-task results
                job.insertInterTaskResults(_jobParams);
                // _jobParams are inserted first and the pre-run results second; a null pre-run map
                // is skipped.
                if (initialInterTaskResults != null) {
					job.insertInterTaskResults(initialInterTaskResults);
				}
    
                // validate and add job tasks
                if ((tasks == null) || tasks.isEmpty()) {
                    // The job has already been created at this point, but it is not run when there
                    // are no tasks.
                    throw new IllegalStateException("Task list is null or empty: " + getClass());
                }
                job.addTasks(tasks);
    	        
    	        // run the job
                AppCon.getQueueManager().runInteractiveJob(job);
    
                // check for termination exception
                problem = job.getFirstJobTerminationError();
                // postprocess runs only when the job reports no termination error, so it can rely
                // on a completed job.
                if (problem == null) {
                    // postprocess results
                    objToReturn = postprocess(job);
                }
        	}
        	
        	// A WarrantyException with an error code is rethrown unchanged, either at top level or
        	// as root cause. ServiceException and RunningExceptionBaseSASCode root causes get
        	// their own error codes. Other problems are wrapped, and a WarrantyException without a
        	// code is rethrown as is.
        	if (problem != null) {
        	    // manage details of exception wrapping - ideally the generated exception should only provide the application-specific details and actionable information useful to the calling code and nothing needless for exception chaining issues 
                if ((problem instanceof WarrantyException) && (((WarrantyException)problem).getErrorCode() != null)) {
                    throw (WarrantyException)problem;
                }

                Throwable rootCause = QueueClientUtil.getRootCause(problem);
                if ((rootCause instanceof WarrantyException) && (((WarrantyException)rootCause).getErrorCode() != null)) {
                    throw (WarrantyException)rootCause;
                } else if (rootCause instanceof ServiceException) {
                    throw new WarrantyException(ErrorCode.UNABLE_TO_CONNECT_TO_FOUNDATION_SERVICES, problem);
                } else if ((Object)rootCause instanceof RunningExceptionBaseSASCode) {
                    throw new WarrantyException(ErrorCode.RECEIVED_RUNNING_EXCEPTION_FROM_QUEUING, problem);
                } else if (!(problem instanceof WarrantyException)) {
                    throw new WarrantyException(problem);
                } else {
                    throw (WarrantyException)problem;
                }
        	}
    
            return objToReturn;
        } catch (QueuingException e) {
            // Queue failures from any branch are wrapped without an error code.
            throw new WarrantyException(e);
        }
    }

    /**
     * Returning null means no extra inter-task results are inserted.
     */
    protected Map getPreRunInterTaskResults() throws WarrantyException {
		return null;
	}

	/**
	 * A null or empty list fails the interactive path with IllegalStateException.
	 */
	protected abstract List<TaskInterface> preprocess() throws WarrantyException;

    /**
     * Called only on the interactive path, and only after a job that had no termination error.
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        return null;
    }
}
