/*
 * Runs a job of three tasks: a SAS stored process that reports global currency settings, a
 * warehouse-refresh check, and a report-deletion task gated on the run condition named
 * itrName_WarehouseRefreshHappened. The stored-process task gets its module name through the
 * S_MODULE inter-task result. It inserts that result before running and removes it afterward. It
 * then reads the SAS log's application user messages as keyword=value pairs and stores the two
 * recognized currency values in SystemValueInMemoryCache. The command returns no result, so its
 * visible effect is the cache update.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.CheckWarehouseRefreshHappenedTask;
import com.ralnoro.analytics.mfg.warranty.core.report.InvokeDeleteOldReportsSASCodeTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FetchAndHandleGlobalConditionsCommand 
	extends BaseCommand {
	
	// static members
	private static final String PARAM_MODULE = "S_MODULE";

	public FetchAndHandleGlobalConditionsCommand(SessionInfo si) {
		super(si);
	}

	/**
	 * Tasks are queued in list order, and each gets a null owning job. Only the deletion task
	 * carries a run condition; the other two are added without one.
	 */
	protected List<TaskInterface> preprocess() 
			throws	WarrantyException {
		ArrayList<TaskInterface> tasks	= new ArrayList<TaskInterface>();
		
		tasks.add(new CallSASModuleForGlobalSettings());
		tasks.add(new CheckWarehouseRefreshHappenedTask(null));
		
		// invoke the SAS code for deleting old reports only if a warehouse refresh happened
		TaskInterface task = new InvokeDeleteOldReportsSASCodeTask(null ); 
		task.setTaskRunConditionName("itrName_WarehouseRefreshHappened");
		tasks.add(task);		

		return tasks;
	}

	protected Object postprocess(JobInterface job) 
		throws WarrantyException {
		// this command retrieves no values
		return null;
	}	

	/**
	 * Task that executes the SAS module for getting initial SAS-internal information.
	 */
	private static final String[] STP_PARAM_NAMES 
			= new String[] {PARAM_MODULE};
	/**
	 * An inner class, so it can use the outer PARAM_MODULE and STP_PARAM_NAMES. It runs the stored
	 * process at Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH, with S_MODULE declared as
	 * its only parameter name.
	 */
	class CallSASModuleForGlobalSettings 
			extends TaskStoredProcess {
		
		/**
		 * The value S_MODULE carries, and also the first argument of every error message handleLog
		 * logs.
		 */
		private static final String PARAMVALUE_GETINITSASINFO_MODULE = "GETINITSASINFO";
		/**
		 * Keywords are matched against message text ignoring case, but the keyword is not trimmed,
		 * so a space before the "=" prevents a match.
		 */
		private static final String MSGNAME_MULTICURRENCYSUPPORT = "multiCurrencySupportOn";
		private static final String MSGNAME_REFERENCEBASECURRENCYCODE = "referenceBaseCurrencyCode";
		
		public CallSASModuleForGlobalSettings() {
			super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), 
					STP_PARAM_NAMES, true, true);
		}

		public void defineJustInTimeInterTaskResults() 
			throws QueuingException {			
			// Supplies S_MODULE=GETINITSASINFO just before the stored process runs. The matching
			// removal happens in removeJustAfterTimeInterTaskResults.
			insertInterTaskResult(PARAM_MODULE, PARAMVALUE_GETINITSASINFO_MODULE);
		}

		/**
		 * Each application user message is split on "=". For example "multiCurrencySupportOn=Y "
		 * gives keyword "multiCurrencySupportOn" and value "Y" after trimming, and "Y" is handed
		 * to the cache. Messages with any other keyword are ignored. Each valid value is passed to
		 * the cache setter as it is read, in message order.
		 */
		public void handleLog() {
			String multipleCurrencySupportOn = null;
			String referenceBaseCurrencyCode = null;
			String message = null;

			List<SASLogLineItem> messages = getSASLog().getApplicationUserMessages();
			for (int msgIdx = 0; msgIdx < messages.size(); msgIdx++) {
				SASLogLineItem item = messages.get(msgIdx);
				String msg = item.getMessage();
				// StringTokenizer skips runs of "=" and only the second token is read. So
				// "referenceBaseCurrencyCode==EUR" yields "EUR", and "a=b=c" yields "b".
				StringTokenizer tokens = new StringTokenizer(msg, "=");
				String keyword = tokens.nextToken();
				if (keyword.equalsIgnoreCase(MSGNAME_MULTICURRENCYSUPPORT)) {
					// A keyword with nothing after it logs the "failedToFindSASDefinedValue"
					// message and leaves the cache untouched.
					if (!tokens.hasMoreTokens()) {
						message = MessageFormat.format(RB.getStringResource("currencyCode.failedToFindSASDefinedValue.fmt.txt"),
								new Object[] {
									PARAMVALUE_GETINITSASINFO_MODULE,
									MSGNAME_MULTICURRENCYSUPPORT
								});
						_logger.error(message);
					} else {
						multipleCurrencySupportOn = tokens.nextToken().trim();
						// A value that is only whitespace trims to empty and logs the
						// non-empty-value message instead of updating the cache.
						if (multipleCurrencySupportOn.length() == 0) {
							message = MessageFormat.format(RB.getStringResource("currencyCode.failedToFindSASDefinedNonEmptyValue.fmt.txt"),
									new Object[] {
										PARAMVALUE_GETINITSASINFO_MODULE,
										MSGNAME_MULTICURRENCYSUPPORT
									});
							_logger.error(message);
						} else {
							SystemValueInMemoryCache.instance().setMultipleCurrencySupportFlag(multipleCurrencySupportOn);
						}
					}
				} else if (keyword.equalsIgnoreCase(MSGNAME_REFERENCEBASECURRENCYCODE)) {
					if (!tokens.hasMoreTokens()) {
						message = MessageFormat.format(RB.getStringResource("currencyCode.failedToFindSASDefinedValue.fmt.txt"),
									new Object[] {
									PARAMVALUE_GETINITSASINFO_MODULE,
									MSGNAME_REFERENCEBASECURRENCYCODE
								});
						_logger.error(message);
					} else {
						referenceBaseCurrencyCode = tokens.nextToken().trim();
						if (referenceBaseCurrencyCode.length() == 0) {
							message = MessageFormat.format(RB.getStringResource("currencyCode.failedToFindSASDefinedNonEmptyValue.fmt.txt"),
																new Object[] {
																		PARAMVALUE_GETINITSASINFO_MODULE,
																		MSGNAME_REFERENCEBASECURRENCYCODE
									});
							_logger.error(message);
						} else {
							SystemValueInMemoryCache.instance().setMultipleReferenceBaseCurrencyCode(referenceBaseCurrencyCode);
						}
					}				
				}
			}
			// The base log handling runs only after the messages have been parsed.
			super.handleLog();
		}
		
		/**
		 * A failure to remove S_MODULE is only logged, so cleanup errors never propagate out of
		 * this method.
		 */
		public void removeJustAfterTimeInterTaskResults() {
			try {
				removeInterTaskResult(PARAM_MODULE);
			} catch (Exception e) {
				_logger.error("Failed to remove intertask results in " + this.getClass().getName());
			}
		}
	}

}
