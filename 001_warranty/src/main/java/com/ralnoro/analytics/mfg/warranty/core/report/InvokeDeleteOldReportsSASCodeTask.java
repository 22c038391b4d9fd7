package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ibm.icu.util.StringTokenizer;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class InvokeDeleteOldReportsSASCodeTask extends TaskStoredProcess {
	private static final String PARAM_MODULE = "S_MODULE";
	private static final String PARAM_OLD_EI_REPORT_CUTOFF_DATE = "p_oldEIReportCutoff";
	private static final String PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE = "UTIL_GETEIANALYSISIDS";
	/**
	 * The parameter names double as the ITR keys inserted just before execution.
	 */
	private static final String[] STP_PARAM_NAMES =
										{PARAM_MODULE, PARAM_OLD_EI_REPORT_CUTOFF_DATE};
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long MILLIS_IN_A_DAY = 86400000L;	
	private static final DateFormat sasDateFormatter =
			new SimpleDateFormat("ddMMMyyyy", Locale.US); 
	

	public InvokeDeleteOldReportsSASCodeTask(JobInterface owningJob) {
		super(owningJob, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
				STP_PARAM_NAMES, true, true);
	}
	
	/**
   	   * This callback method enables the task to provide inter task results (ITRs)
   	   * at runtime that can't be predefined when the task is constructed or via
   	   * defineInterTaskResults. Called at runtime just before this task executes.
   	   */
    public void defineJustInTimeInterTaskResults() throws QueuingException {

    	String daysOldForExpiration =
    		Configuration.PERIOD_BEFORE_INACTIVE_FILTER_SUBSET_IS_DELETED.getValue();

    	// May be a comma-separated list; use the first value:
    	if (!(QueueClientUtil.isEmpty(daysOldForExpiration))) {
			StringTokenizer tokens = new StringTokenizer(daysOldForExpiration, ",");
			daysOldForExpiration = tokens.nextToken();
		}
    	
    	if (QueueClientUtil.isEmpty(daysOldForExpiration)) {
    		daysOldForExpiration = "0";
    	}

		long dateTimeNow = System.currentTimeMillis();
		
		// Cutoff is now minus the configured day count, for example 30 days gives 30 * 86400000 =
		// 2,592,000,000 ms earlier.
		long cutoffDateTime = dateTimeNow - 
			(Configuration.OLD_REPORT_DELETE_AFTER_DAYS.getNumericValue() *
			 MILLIS_IN_A_DAY);  
		
		// Day, English month abbreviation, four-digit year. The formatter is one
		// static instance shared by all tasks.
		String reportCutoffDate;
		synchronized (sasDateFormatter) {
			reportCutoffDate = sasDateFormatter.format(cutoffDateTime);
		}
		
		// Set just in time so the cutoff reflects the moment of execution, not task construction.
		insertInterTaskResult(PARAM_MODULE, PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE);
    	insertInterTaskResult(PARAM_OLD_EI_REPORT_CUTOFF_DATE, reportCutoffDate);
    }
    
    /**
     * This callback removes the inter task results immediately after they are used so
     * that they are not needlessly retained in memory.
     */
    public void removeJustAfterTimeInterTaskResults() {
    	// Removal failures are only logged, so they never change the task's outcome.
    	try {
			removeInterTaskResult(PARAM_MODULE); 
			removeInterTaskResult(PARAM_OLD_EI_REPORT_CUTOFF_DATE);
    	} catch (Exception e) {
    		// the failure is only logged
    		_logger.error("Failed to remove intertask results in " + this.getClass().getName());
    	}
    }

} // end InvokeDeleteOldReportsSASCodeTask
