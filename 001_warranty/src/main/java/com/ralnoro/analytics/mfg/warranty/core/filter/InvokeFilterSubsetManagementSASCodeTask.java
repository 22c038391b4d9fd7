/*
 * Builds and clears the parameters for a stored-process run of the SAS driver program, which runs
 * the util_deletePendingDeleteTables module. The constructor registers the driver path and the
 * five parameter names. defineJustInTimeInterTaskResults puts a value for each of those names into
 * the intertask results before the run, and removeJustAfterTimeInterTaskResults removes the same
 * five keys afterwards, so the two methods must keep their key lists in step.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ibm.icu.util.StringTokenizer;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

public class InvokeFilterSubsetManagementSASCodeTask extends TaskStoredProcess {

	// CONSTANTS
	// ========================================================================
	private static final String PARAM_MODULE = "S_MODULE";
	private static final String PARAM_SYSTEMWIDE_DAYS_OLD = "p_numDays";
	private static final String PARAM_USER_DAYS_OLD_KEY_NAME = "p_userPrefKey";
	private static final String PARAM_RESULTS_LIB_NAME = "p_libname";
	private static final String PARAM_RESULTS_TABLE_NAME = "p_tablename";

	private static final String PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE = "util_deletePendingDeleteTables";

	// PUBLIC
	// ========================================================================

	public InvokeFilterSubsetManagementSASCodeTask(JobInterface owningJob) throws QueuingException {
		// STP_PARAM_NAMES is a static field, so it is already set when this constructor runs, even
		// though it is declared further down.
		super(owningJob, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES, true, true);
	}


	public void defineJustInTimeInterTaskResults() throws QueuingException {
		// Only the first comma-separated token of the configured value is used; for example,
		// "30,90" becomes "30".
		String daysOldForExpiration = Configuration.PERIOD_BEFORE_INACTIVE_FILTER_SUBSET_IS_DELETED.getValue();
		if (! QueueClientUtil.isEmpty(daysOldForExpiration)){
			StringTokenizer tokens = new StringTokenizer(daysOldForExpiration, ",");
			daysOldForExpiration = tokens.nextToken();
		}
		// A missing or empty setting falls back to "0" days.
		if (QueueClientUtil.isEmpty(daysOldForExpiration)){
			daysOldForExpiration = "0";
		}
		insertInterTaskResult(PARAM_MODULE, PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE);
		insertInterTaskResult(PARAM_SYSTEMWIDE_DAYS_OLD, daysOldForExpiration);
		// Unlike the system-wide day count, this parameter carries the name of a user preference
		// key, not a number of days.
		insertInterTaskResult(PARAM_USER_DAYS_OLD_KEY_NAME, "periodBeforeInactiveFilterSubsetIsDeleted");
		insertInterTaskResult(PARAM_RESULTS_LIB_NAME, "work");
		insertInterTaskResult(PARAM_RESULTS_TABLE_NAME, "filterSubsetDeletes");
	}

	/**
	 * Every exception is caught and only logged, so this cleanup never throws; if a removal fails
	 * part-way, the keys after it are left in place.
	 */
	public void removeJustAfterTimeInterTaskResults() {
		try {
			removeInterTaskResult(PARAM_MODULE);
			removeInterTaskResult(PARAM_SYSTEMWIDE_DAYS_OLD );
			removeInterTaskResult(PARAM_USER_DAYS_OLD_KEY_NAME);
			removeInterTaskResult(PARAM_RESULTS_LIB_NAME);
			removeInterTaskResult(PARAM_RESULTS_TABLE_NAME);
		} catch (Exception iue) {
			_logger.error("Failed to remove intertask results in " + this.getClass().getName());
		}
	}

	// PRIVATE
	// ========================================================================
	/** Names of the parameters passed to the stored process.
	 */
	private static final String[] STP_PARAM_NAMES = {
		PARAM_MODULE,
		PARAM_SYSTEMWIDE_DAYS_OLD,
		PARAM_USER_DAYS_OLD_KEY_NAME,
		PARAM_RESULTS_LIB_NAME,
		PARAM_RESULTS_TABLE_NAME
	};

}
