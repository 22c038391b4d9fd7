package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.jct.JobGeneratorInterface;
import com.ralnoro.analytics.mfg.queue.jct.TaskDoJobSynchLockOrUnlock;
import com.ralnoro.analytics.mfg.queue.jobmgmt.ApplicationJobHandlerInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.CreateExistingJobIdsInWorkDatasetTask;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.JCTActivationRequest;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalyticStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CacheAnalysisResultsToMidTierTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultPostProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultPrepTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FilterSubsetCleanupTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RunAnalysisNotifyFinishedExecutionTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RunAnalysisPrepTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RunAnalysisSetFinalStatusTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.StubOutAnalyticStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.ei.EmergingIssuesStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.ei.RemoteEIWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.filter.FetchDeletedFilterSubsetsAndNotifyTask;
import com.ralnoro.analytics.mfg.warranty.core.filter.InvokeFilterSubsetManagementSASCodeTask;
import com.ralnoro.analytics.mfg.warranty.core.filter.RefreshDataFilterTask;
import com.ralnoro.analytics.mfg.warranty.core.project.DeleteProjectTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.BatchFetchJobControlRequiredInfoTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.BatchJobControlTableLoaderTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.BatchRescuedAnalysesTableLoaderTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.CheckWarehouseRefreshHappenedTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.FetchAllSiblingJCTRecordsCommand;
import com.ralnoro.analytics.mfg.warranty.core.queue.FetchBatchReportsToCopyTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.HandleBatchReportCounterTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.TaskDefaultNamePropertyBundleChecker;
import com.ralnoro.analytics.mfg.warranty.core.queue.TaskUniqueUserAttributesCheck;
import com.ralnoro.analytics.mfg.warranty.core.report.FetchReportIdForAnalysisIdTask;
import com.ralnoro.analytics.mfg.warranty.core.report.InvokeDeleteOldReportsSASCodeTask;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchDirectoryNameForUserCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchUserIdForUserCommand;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * WarrantyJobHandler builds and processes the warranty application jobs for job management
 */
public class WarrantyJobHandler implements ApplicationJobHandlerInterface {
	public static final String WARRANTY_JOB_HANDLER_NAME = "warrantyAnalysis"; 
	
	public static final String ANALYSIS_LOG_FILENAME_PREFIX = "AnalysisLog_";
	
	/**
	 * {0} is the analysis id and {1} the creation time in millis.
	 */
	private static final String ANALYSIS_LOG_FILENAME_FORMAT		= ANALYSIS_LOG_FILENAME_PREFIX + "{0}_{1}";
	
	private static Logger _logger = Logger.getLogger(WarrantyJobHandler.class.getName());
	
    public static final String WJN_WARRANTY_BATCH_JOB_CONTROL_ROW_LOADER_PREFIX_JOB        = "WarrantyBatchJobControlRowLoaderPrefix"; 
    public static final String WJN_WARRANTY_BATCH_JOB_CONTROL_ROW_LOADER_POSTFIX_JOB       = "WarrantyBatchJobControlRowLoaderPostfix"; 
    public static final String WJN_BATCH_REPORT_REFRESH_JOB      							= "BatchReportRefreshJob"; 
    public static final String WJN_BATCH_ANALYTIC_RUN_JOB        							= "AnalyticRunJob"; 
    public static final String WJN_EMERGING_ISSUES_AUTOMATED_JOB							= "EmergingIssuesJob";
    public static final String WJN_ENVIRONMENT_CHECK_JOB  									= "EnvironmentalCheckJob"; 
    public static final String WJN_FILTER_SUBSET_CLEANUP_JOB								= "FilterSubsetCleanupJob";
    public static final String WJN_ANALYSIS_RESULT_COPY_JOB							 		= "AnalysisResultCopyJob";
    public static final String WJN_INVOKE_FILTER_SUBSET_MANAGEMENT          				= "InvokeFilterSubsetManagement"; 
    public static final String WJN_DELETE_PROJECT_JOB										= "DeleteProjectJob";
    
    
    
	/**
	 * Constructor
	 */
	public WarrantyJobHandler() {
	}
	
	
	/**
	 * @param t - the throwable that caused the fatal error
	 * called when all retries or sweeps fail for various fatal reasons.
	 * 
	 * Listeners to this event may check if jobs in a batch are resubmitted or if a batch kicker came in from server such
	 * as a batch cancel from server when resubmissions have exceeded. These should in turn ensure for example that 
	 * any reports that are in-processing are set back to online status. This is just one example. 
	 */
	public void registerFatalError(Throwable t) {
	}

	
	
	/**
	 * @return unique application name
	 */
	public String getName() {
		return WARRANTY_JOB_HANDLER_NAME;
	}
	
	/**
	 * @param key - the key for a job status attribute
	 * 
	 * @return the display label for the attribute
	 * 
	 * This is used so that when statuses return the attribute keys can be 
	 * turned into display labels if there are any matches in the resource file
	 */
	public String getLabelForApplicationPropertyKey(String key) {
		String label = null;
		try {
			// The lookup key is "jobStat." + key + ".txt", so key Progress is looked up as
			// jobStat.Progress.txt. When no entry exists the raw key is returned as the label.
			label = RB.getStringResource("jobStat." + key + ".txt");
		} catch (MissingResourceException mre) {
			label = key;
		}
		
		return label;
	}
	
	
	/**
	 * @param userUniqueName
	 * 
	 * @return the user's directory name 
	 * @throws QueuingException
	 */
	public String getLogDirectoryForUser(String userUniqueName) throws QueuingException {
		
		FetchDirectoryNameForUserCommand cmd = new FetchDirectoryNameForUserCommand(userUniqueName);
		// The command result is cast to String, so a result of any other type throws
		// ClassCastException.
		String logDirectory =  (String)cmd.execute();
		
		return logDirectory;
	}
	
	
	/**
	 * @param userUniqueName
	 * 
	 * @return the user's database ID as string
	 * @throws QueuingException
	 */
	public String getUserIdForUser(String userUniqueName) throws QueuingException {
		FetchUserIdForUserCommand cmd = new FetchUserIdForUserCommand(userUniqueName);
		String userId =  (String)cmd.execute();
		
		return userId;
	}
	
	
	/**
	 * @param job - the job that started
	 * 
	 * @throws QueuingException
	 */
	public void notifyJobStarted(JobInterface job) throws QueuingException {
			
		try {
			doBatchJobNotifications(job);
		} catch (Exception e) {
    		throw new QueuingException("Failed to notify of job starting", e);
		}
	}
	
	
	
	/**
	 * @param job - the job that finished
	 * 
	 * @throws QueuingException
	 */
	public void notifyJobFinished(JobInterface job) throws QueuingException {
		

			doBatchJobNotifications(job);
		
	}
	
	
	/**
	 * @param job - the job that started or finished
	 * 
	 * @throws QueuingException
	 */
	private void doBatchJobNotifications(JobInterface job) throws QueuingException {
		
		// Every exception is logged and swallowed here, so a failed client notification never
		// fails the job start or finish.
		try {
		
			String jobType    = job.getJobType();
			String subjectType = job.getSubjectType();
			String subjectId   = job.getSubjectId();
			
			WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
			SessionInfo si = staticApp.getSessionInfo();
					
			if (jobType.equalsIgnoreCase("MARTREFRESH")) {
				
				// must tell the client so they can update any open object views such as the Reports tab in Project workspace
				List<ID> reportIds = new ArrayList<ID>();
				// The subject id is the only ID in the event list.
				reportIds.add(new ID(subjectId));
					
				// EI analysis subjects get an EI analysis event; all other subjects get a report
				// event.
				if (EIType.getSWASpecificEITypeFromMetaName(subjectType) != null) {
					// for batches, ignore type - it's always update
					RemoteEIWorkspaceImpl.fireEIAnalysisEvent(si, reportIds, EIAnalysisEvent.EVENT_TYPE_UPDATE);
				} else {
					// for batches, ignore type - it's always update
					RemoteReportWorkspaceImpl.fireReportEvent(si, reportIds, ReportEvent.EVENT_TYPE_UPDATE);
				}
			} else if (jobType.equalsIgnoreCase("OFFPEAK") || jobType.equalsIgnoreCase("NODEREFRESH")) {
				
				// must tell the client so they can update any open project workspace such as the Subscriptions, Analyses, etc. tabs
				GetProjectContextForAnalysisAndNodifyBatchCompleteCommand cmd = new GetProjectContextForAnalysisAndNodifyBatchCompleteCommand(si, subjectId);
				cmd.execute();
			}
			
		} catch (Exception e) {
		
			// we'll just log this for now
			Throwable t = QueueClientUtil.getRootCause(e);
			String message = t.getLocalizedMessage();
			// Some exceptions have no message, so the class name is logged instead.
			if (message == null) {
				message = t.getClass().getName();
			}
			
			_logger.error(message);
		}
	}
	
	
	
	/**
	 * @param completionTimeMillis - the time in millis when an entire synch cycle finished
	 * so all jobs submitted for this cycle should be in context
	 * 
	 * @throws QueuingException
	 */
	public void notifySynchCycleFinished(long completionTimeMillis) throws QueuingException {
		
		try {
			AppCon.getQueueManager().getBatchRunSimulationManager().notifySynchCycleFinished(completionTimeMillis);
		} catch (Exception e) {
			throw new QueuingException("Failed to run job factory notify synch cycle finished", e);
		}
	}
	
	
	/**
	 * @param execContext - the execution context assigned to the job
	 * 
	 * @return the job generator that will construct the job control 
	 * table rows for all Analytics jobs
	 * @throws QueuingException
	 */
	public JobGeneratorInterface getJobControlTableRowGeneratorJobs(ExecContext execContext, int priority) throws QueuingException {
			
		JobGeneratorInterface warrantyStandardJobs = null;
		
		try {
			// Construction failures are wrapped so callers only see QueuingException.
			warrantyStandardJobs = new WarrantyJctLoaderJobGenerator(execContext);
		} catch (Exception e) {
			throw new QueuingException("Failed to create job control row generator jobs", e);
		}
		
		return warrantyStandardJobs;
	}
	
    
	
	/**
	 * @param jobs
	 * 
	 * Groups the jobs owned by this application by job type and processes each group.
	 * For node refresh jobs the parent data node IDs are also collected by project
	 * and passed along with the jobs of that type.
	 */
	public void processApplicationBatchJobs(List<JobInterface> jobs) throws QueuingException {
		
		Map<String, List<JobInterface>> jobsByType= new HashMap<String, List<JobInterface>>();
		
		// save parent data node IDs of node refresh jobs by project
		Map<String, List<String>> dataNodesByProject = new HashMap<String, List<String>>();
		
		// A null list is handled as an empty batch and nothing is processed.
		int cnt = jobs != null ? jobs.size() : 0;
		for (int jobIdx = 0; jobIdx < cnt; jobIdx++) {
			JobInterface job = jobs.get(jobIdx);
			
			
			String jobType = job.getJobType();
		
			List<JobInterface> jobsOfSingleType = jobsByType.get(jobType);
			if (jobsOfSingleType == null) {
				jobsOfSingleType = new ArrayList<JobInterface>();
				jobsByType.put(jobType, jobsOfSingleType);
			}
			
			jobsOfSingleType.add(job);
			
			// track node refresh job's parent ds id
			if (jobType.equalsIgnoreCase("NODEREFRESH")) {
				
				String projectId = job.getJobAttribute("ProjectId");
				if (QueueClientUtil.isEmpty(projectId)) {
					// These checks run in the first loop, so one NODEREFRESH job missing ProjectId
					// or TopDSID aborts the whole batch before any group is processed.
					// IllegalArgumentException is unchecked and leaves this method unwrapped.
					throw new IllegalArgumentException("Failed to find project ID in NODEREFRESH job");
				}
				
				String parentDataNodeId = job.getJobAttribute("TopDSID");
				if (QueueClientUtil.isEmpty(parentDataNodeId)) {
					throw new IllegalArgumentException("Failed to find parent data node ID in NODEREFRESH job");
				}
				
				List<String> dataNodesPerProject = dataNodesByProject.get(projectId);
				if (dataNodesPerProject == null) {
					dataNodesPerProject = new ArrayList<String>();
					dataNodesByProject.put(projectId, dataNodesPerProject);
				}
				
				// Duplicates are kept; two jobs with the same TopDSID in one project add it twice.
				dataNodesPerProject.add(parentDataNodeId);
			}
		}
		
		// Groups are visited in HashMap order; no ordering between job types is guaranteed.
		Iterator<String> iter = jobsByType.keySet().iterator();
		while(iter.hasNext()) {
			
			String jobType = iter.next();
			
			
			List<JobInterface> jobsOfSingleType = jobsByType.get(jobType);
			
			// send project data selection IDs
			// only if we're processing node refresh jobs
			processApplicationBatchJobsOfASingleType(jobsOfSingleType, 
					jobType.equalsIgnoreCase("NODEREFRESH") ? dataNodesByProject : null);
		}
		
	}
	
	
	/**
	 * @param jobs
	 * 
	 * Handle batch jobs of a single type by grouping them together before sending them along for processing
	 * as job trains
	 */
	private void processApplicationBatchJobsOfASingleType(List<JobInterface> jobs, Map<String, List<String>> dataNodesByProject) throws QueuingException {
		
		try {
			
			if (jobs != null && jobs.size() > 0) {
			
				JobInterface testJob    = jobs.get(0);
				String jobType = testJob.getJobType();
				
				boolean isMartRefresh = false;
				boolean isNodeRefresh = false;
				if (jobType.equalsIgnoreCase("MARTREFRESH")) {
					isMartRefresh = true;
				} else if (jobType.equalsIgnoreCase("NODEREFRESH")) {
					isNodeRefresh = true;
				}
				
				
				Map<String, List<JobInterface>> jobsForEachSortKey = new HashMap<String, List<JobInterface>>();
				
				// sort 1st by fsid then by exe type then by job id
				// need to treat all of the special characters sorting properly, thus its important that we use the locale comparator
				Collections.sort(jobs, new TypeAwareComparator(isMartRefresh, testJob.getJobLocale()));
				 
				
				int cnt = jobs.size();
				for (int jobIdx = 0; jobIdx < cnt; jobIdx++) {
					JobInterface job = jobs.get(jobIdx);
					
					// get all the jobs for each filter subset
					String sortKey = job.getJobAttribute("FilterSubsetId");
					if (sortKey == null) {
						// All jobs without a filter subset fall into a single train under this
						// fixed key.
						sortKey = "NoFilterSubsetIdPresentForJob";
					} else {
						
						// node and mart refresh jobs are grouped by filter subset id only
						if (!isMartRefresh && !isNodeRefresh) {
							String dataSelectionId = job.getJobAttribute("DataSelectionId");
							// For filter subset FS1 and data selection DS7 the key is "FS1-DS7". A
							// missing DataSelectionId yields "FS1-null" by string concatenation,
							// so all such jobs of that subset share one train.
							sortKey = sortKey + "-" + dataSelectionId;
						}
					} 
					
					List listOfJobsByPrimarySortKey = jobsForEachSortKey.get(sortKey);
					
					if (listOfJobsByPrimarySortKey == null) {
						listOfJobsByPrimarySortKey = new ArrayList<JobInterface>();
						jobsForEachSortKey.put(sortKey, listOfJobsByPrimarySortKey);
					}
					
					listOfJobsByPrimarySortKey.add(job);
				}
				
				

				
				// sort is done; return to normal processing
				
				WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
				SessionInfo si = staticApp.getSessionInfo();
				
				// HashMap iteration order is unspecified, so the order in which trains are run is
				// not tied to the sort order above.
				Iterator sortKeys = jobsForEachSortKey.keySet().iterator();
				while (sortKeys.hasNext()) {
					
					String sortKey = (String)sortKeys.next();
					List sortKeyJobs = (List)jobsForEachSortKey.get(sortKey);
					
					// The flags must be set on the contexts before the train is handed over to
					// run, because the tasks read them during execution.
					preProcessJobTrainForSASIntegrationAttributes(sortKeyJobs);

					MiscUtil.runBatchJobTrain(si, 
											  sortKeyJobs, 
											  dataNodesByProject);
					
				}
			}
			
		} catch (Exception e) {
			// Any failure while sorting, grouping or running a train is reported as a single
			// failure for the whole group.
			throw new QueuingException("Failed to process application batch jobs within [" + WARRANTY_JOB_HANDLER_NAME + "]", e);
		}
	}
	
	
	/**
	 * Simple utility to put the job on the proper priority tier for
	 * scheduling.  Job type is the only indicator of it's placement
	 * around other jobs.
	 * - mart refresh jobs get 300 added to their priority
	 * - node refresh jobs get 200 added
	 * - off peak jobs get 100 added
	 * - everything else is left unchanged
	 *  
	 * @param job
	 */
	private void setPriorityForJob(JobInterface job) {
		// Each call adds the bonus again, so calling this twice on one job raises its priority
		// twice. For example, a MARTREFRESH job at priority 5 becomes 305 after one call. Null or
		// other job types keep their priority.
		String jobType = job.getJobType();
		int priority = job.getPriority();
		
		if ( jobType != null ) {
			if ( jobType.equalsIgnoreCase("MARTREFRESH") ) {
				job.setPriority(priority + 300);
			} else if ( jobType.equalsIgnoreCase("NODEREFRESH") ) {
				job.setPriority(priority + 200);
			} else if ( jobType.equalsIgnoreCase("OFFPEAK") ) {
				job.setPriority(priority + 100);
			}
		}
	}
	
	
	/**
	 * This special class will compare 2 jobs by filter subset, data selection, auto update type, analysis type and by id if necessary
	 */
	class TypeAwareComparator implements Comparator {
		
		
		private boolean _isMartRefresh;
		
		Comparator _comparator = null;
		

		public TypeAwareComparator(boolean isMartRefresh, String locale) {

			_isMartRefresh = isMartRefresh;
			_comparator = com.ralnoro.analytics.mfg.queueapi.client.MiscUtil.getComparator(locale, true);
		}
		
		
		/** 
		 * @param obj1
		 * @param obj2
		 * 
		 * @return negative, 0 or positive depending on sort order of
		 * 2 job objects
		 * 	Explanation of sort order:
		 *  
		 * 		First by fsid
		 * 		Second by the data selection id, except for mart refresh
		 * 		Third by auto update type
		 * 		Fourth by analysis exe type
		 *		Last by job id
		 */
		public int compare(Object obj1, Object obj2) {
			
			int compVal = 0;

			
			try {
			
				JobInterface j1 = (JobInterface)obj1;
				JobInterface j2 = (JobInterface)obj2;
				
				String filterSubsetId1 = j1.getJobAttribute("FilterSubsetId");
				String filterSubsetId2 = j2.getJobAttribute("FilterSubsetId");
				
				String dataSelectionId1 = j1.getJobAttribute("DataSelectionId");
				String dataSelectionId2 = j2.getJobAttribute("DataSelectionId");
				
				String autoUpdateType1  = j1.getJobAttribute("AutoUpdateType");
				String autoUpdateType2  = j2.getJobAttribute("AutoUpdateType");
				
				String exeType1  = j1.getJobAttribute("AnalysisExeType");
				String exeType2  = j2.getJobAttribute("AnalysisExeType");
				
				String jobId1 = j1.getJobId(); 
				String jobId2 = j2.getJobId(); 
				
				
				compVal = compareStringsSafely(filterSubsetId1, filterSubsetId2);
				
				if (compVal == 0) {
					
					// Mart refresh skips the data selection level. This matches the grouping,
					// where mart refresh jobs are keyed by filter subset only. Node refresh is
					// still ordered by data selection inside its filter subset group.
					if (!_isMartRefresh) {
						compVal = compareStringsSafely(dataSelectionId1, dataSelectionId2);
					}
					
					if (compVal == 0) {
						
						compVal = compareStringsSafely(autoUpdateType1, autoUpdateType2);
						
						if (compVal == 0) {
							compVal = compareStringsSafely(exeType1, exeType2);
							
							if (compVal == 0) {
								// The job id is the final tie breaker, so two distinct jobs
								// compare equal only when their ids are equal under the locale
								// comparator.
								compVal = _comparator.compare(jobId1, jobId2);
							}
						}
					}
				}
				
			} catch (Exception e) {
				
				// If reading an attribute throws, the error is only logged and the pair compares
				// as 0, so the sort itself does not fail.
				Throwable rootCause = QueueClientUtil.getRootCause(e);						
				String message = rootCause.getLocalizedMessage();
				if (message == null) {
					message = rootCause.getClass().getName();
				}
				
				_logger.error("Failed to sort jobs by fsid, exetype and jobid: " + message);
			}
			
			return compVal;
		}
		
		private int compareStringsSafely(String s1, String s2) {
			
			int compVal = 0;
			
			if (s1 == null || s2 == null) {
				// Nulls sort before any value, and two nulls compare equal. Jobs without a
				// FilterSubsetId therefore lead the sorted list.
				compVal = s1 == null && s2 == null ? 0 : (s1 == null ? -1 : 1); // null is less than, also null is equivalent to null
			} else {
				compVal = _comparator.compare(s1, s2);
			}
			
			return compVal;
		}
	}
	
	
	/**
	 * @param jobs
	 * 
	 * This will take the analyses that are part of a job train and pre-process
	 * the list to apply attributes to correctly handle scenarios such as ignore the
	 * etl refresh (the mart is already refreshed) and to delete the views at the appropriate
	 * time.
	 */
	private void preProcessJobTrainForSASIntegrationAttributes(List<JobInterface> jobs) throws QueuingException {
		
		int cnt = jobs.size();
		
		for (int i = 0; i < cnt; i++) {
			
			JobInterface job = jobs.get(i);
			
			// The context is read under the same key that buildAnalyticRunJobContents stores it
			// with. Jobs without it are left untouched.
			AnalysisRunContextInterface analysisContext = (AnalysisRunContextInterface)job.getInterTaskResult("AnalysisRunContext");
			if (analysisContext != null) {
			
				String jobType = job.getJobType();
				if (jobType.equalsIgnoreCase("OFFPEAK")) {
				
					analysisContext.setIgnoreETLRefresh(true);
					
					// Only the first job of an OFFPEAK train deletes the filter subset views;
					// every later job in the same train keeps them.
					if (i == 0) {
						analysisContext.setDeleteFilterSubsetViews(true);
					} else {					
						analysisContext.setDeleteFilterSubsetViews(false);
					}
					
				} else if (jobType.equalsIgnoreCase("NODEREFRESH")) {
					
					if (i == 0) {
						analysisContext.setDeleteFilterSubsetViews(true);
					} else {					
						analysisContext.setDeleteFilterSubsetViews(false);
					}
					
				} else if (jobType.equalsIgnoreCase("MARTREFRESH")) {
					
					// Unlike OFFPEAK and NODEREFRESH, every MARTREFRESH job in the train deletes
					// the views, whatever its position.
					analysisContext.setDeleteFilterSubsetViews(true);
				}
			}
		}
	}
	
    	
	/**
	 * 
	 * Allow jobs to adjust attributes before they are scheduled for execution or
	 * are persisted into job management including making sure each job has
	 * attributes for SAS stored process names and program names
	 *   
	 * @param job - the warranty job in scope
	 * @param jobAttrs - the list of key value pairs from the job management
	 * message for the current job being processed
	 * 
	 * @throws QueuingException
	 */
	public void manageJobContent(JobInterface job, Map<String, Object> jobAttrs) throws QueuingException {
		
		try {
			
			// make sure all jobs have appropriate priority set
			setPriorityForJob(job);
			
			
			String jobName = job.getJobName();
			
			// The name must be "application.shortName", and everything after the first dot is the
			// short name. For example, "warrantyAnalysis.AnalyticRunJob" gives "AnalyticRunJob". A
			// short name matching none of the constants below gets no tasks and no error.
			int dotIdx = jobName.indexOf('.');
			if (dotIdx == -1) {
				throw new IllegalArgumentException("Job name must have dot separating application and short job name: [" + jobName + "]");
			}
			
			String shortJobName = jobName.substring(dotIdx+1);
			
			if (shortJobName.equalsIgnoreCase(WJN_WARRANTY_BATCH_JOB_CONTROL_ROW_LOADER_PREFIX_JOB)) {
				
				List<TaskInterface> tasks = provideTasksForPrefixJobControlFeederProcess(job.getIsInteractive(), job.getExecContext().getUserUniqueName(), job);	
				job.addTasks(tasks);
				
			} else if (shortJobName.equalsIgnoreCase(WJN_BATCH_REPORT_REFRESH_JOB)) {
				
				buildAnalyticRunJobContents(job, jobAttrs);
				
				//always increment at start, decrement at end
				HandleBatchReportCounterTask decrementAnalysisCounterTask1 = new HandleBatchReportCounterTask(job, true);
				job.addTask(decrementAnalysisCounterTask1);
				
				HandleBatchReportCounterTask decrementAnalysisCounterTask2 = new HandleBatchReportCounterTask(job, false);
				job.addTask(decrementAnalysisCounterTask2);
			
			} else if (shortJobName.equalsIgnoreCase(WJN_BATCH_ANALYTIC_RUN_JOB)) {
				
				buildAnalyticRunJobContents(job, jobAttrs);
				
			} else if (shortJobName.equalsIgnoreCase(WJN_EMERGING_ISSUES_AUTOMATED_JOB)) {

				// emerging issues jobs run under a fixed user directory
				job.getExecContext().overrideUserDirectoryName("11111111");
				
				EmergingIssuesStoredProcessTask eiTask = new EmergingIssuesStoredProcessTask(job);
				job.addTask(eiTask);
				
			} else if (shortJobName.equalsIgnoreCase(WJN_ENVIRONMENT_CHECK_JOB)) {

				buildTasksForEnvironmentCheck(job);
			
			} else if (shortJobName.equalsIgnoreCase(WJN_FILTER_SUBSET_CLEANUP_JOB)) {

				buildFilterSubsetCleanupJobContents(job, jobAttrs);
			
			} else if (shortJobName.equalsIgnoreCase(WJN_ANALYSIS_RESULT_COPY_JOB)) {

				buildAnalysisResultCopyJobContents(job, jobAttrs);
					
			} else if (shortJobName.equalsIgnoreCase(WJN_INVOKE_FILTER_SUBSET_MANAGEMENT)) {
				buildFilterSubsetManagementContents(job, jobAttrs);
			} else if (shortJobName.equalsIgnoreCase(WJN_DELETE_PROJECT_JOB)) {
				buildTasksForDeleteProjectJob(job, jobAttrs);
			}
			
		} catch (Exception e) {
			// Every failure while building contents, including the IllegalArgumentExceptions
			// thrown by the build methods, surfaces as this QueuingException.
			throw new QueuingException("Unknown Warranty job name [" + job.getJobName() + "]");
		}
	}

    
    /**
     * @param isJobInteractive
     * @param userId
     * @param jobIfc - the current job that the tasks are associated with
     *   
     * @return return the tasks for the prefix jct loader to run and use to do it's processing such as
     * housekeeping and staging empty jct rows before they can be populated by midtier 
     * objects such as report and ei services
     */
    private List<TaskInterface> provideTasksForPrefixJobControlFeederProcess(boolean isJobInteractive, String userId, JobInterface jobIfc) throws QueuingException {
    	
    	List<TaskInterface> tasks = new ArrayList<TaskInterface>();

    	CheckWarehouseRefreshHappenedTask checkWarehouseRefresh = new CheckWarehouseRefreshHappenedTask(jobIfc);
    	tasks.add(checkWarehouseRefresh);
    	
    	InvokeDeleteOldReportsSASCodeTask deleteReportSASTask = new InvokeDeleteOldReportsSASCodeTask(jobIfc);
    	// This task runs only under the condition named here. That is why the warehouse refresh
    	// check is added before it.
    	deleteReportSASTask.setTaskRunConditionName("itrName_WarehouseRefreshHappened");
    	tasks.add(deleteReportSASTask);
    	
    	FetchBatchReportsToCopyTask batchReportsToCopyTask = new FetchBatchReportsToCopyTask(jobIfc);
    	tasks.add(batchReportsToCopyTask);
    	
    	return tasks;
    }
    
    
    /**
     * @param internalUserSessionInfo
     * @param isJobInteractive
     * @param userId
     * @param jobIfc 
     * 
     * @return list of tasks to run for the postfix jct loader
     * @throws QueuingException
     */
    public static List<TaskInterface> provideTasksForPostfixJobControlFeederProcess(SessionInfo internalUserSessionInfo,
    		boolean isJobInteractive, String userId, JobInterface jobIfc) throws QueuingException {
    	
    	List<TaskInterface> tasks = new ArrayList<TaskInterface>();

    	
    	// Existing job ids are gathered first, with the configured rescue window in minutes,
    	// before the required info is fetched and the tables are loaded.
    	CreateExistingJobIdsInWorkDatasetTask createExistingJobIdsTask = new CreateExistingJobIdsInWorkDatasetTask(jobIfc, 
																												   internalUserSessionInfo.getUserUniqueName(),
																												   Configuration.JOB_CONTROL_SYNCH_ANALYSIS_RESCUE_AFTER_MINUTES.getNumericValue());
    	tasks.add(createExistingJobIdsTask);
    	
    	
    	BatchFetchJobControlRequiredInfoTask fetchRequiredJobInfoTask = new BatchFetchJobControlRequiredInfoTask(jobIfc);
    	tasks.add(fetchRequiredJobInfoTask);
    	
    	
    	BatchJobControlTableLoaderTask batchReportLoaderTask = new BatchJobControlTableLoaderTask(jobIfc);
    	tasks.add(batchReportLoaderTask);
    	
    	
    	BatchRescuedAnalysesTableLoaderTask rescuedAnalysesTask = new BatchRescuedAnalysesTableLoaderTask(jobIfc, internalUserSessionInfo);
    	tasks.add(rescuedAnalysesTask);
    	
    	return tasks;
    }
    
   
    
    /**
     * @param existingJobId - the job id used by analysis and job management
     * 
     * @return the job control table record ids that have been initialiazed 
     * and ready to be populated by analysis since they both have the same
     * job ids
     * 
     * @throws QueuingException
     */
    public List<JCTActivationRequest> getSiblingJCTRecords(String existingJobId) throws QueuingException {
    	
    	FetchAllSiblingJCTRecordsCommand cmd = new FetchAllSiblingJCTRecordsCommand(existingJobId);
    	// The command result is used as a list of activation requests, with no copy taken.
    	List<JCTActivationRequest> siblings = (List<JCTActivationRequest>)cmd.execute();
    	
    	return siblings;
    }
   


    private void buildTasksForEnvironmentCheck(JobInterface factoryJob) throws QueuingException {
    	
    	WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
    	SessionInfo si = staticApp.getSessionInfo();
    	
    	
    	// produce a task to unlock the job control synch cycle lock if it's supposed to be happening
    	// typically in timer based environments if it's specified at all
    	if (AppCon.getQueueConfig().getQueueJobControlTableSynchIntervalMinutes() > 0) {
						        		
	    	TaskDoJobSynchLockOrUnlock unlockSynchLock = new TaskDoJobSynchLockOrUnlock(factoryJob, "EnvironmentCheck", 
	    			 																	 false,
	    			 																	 WarrantyJobHandler.WARRANTY_JOB_HANDLER_NAME,
	    			 																	 AppCon.getQueueConfig().getJobControlTableSynchLockReleaseAfterMinutes(),
	    																			     Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue());
	    	factoryJob.addTask(unlockSynchLock);
    	}
    	
    	
    	// do invalid default name checks 
    	TaskDefaultNamePropertyBundleChecker invalidCharactersInDefaultNamesCheck = new TaskDefaultNamePropertyBundleChecker(factoryJob);
    	factoryJob.addTask(invalidCharactersInDefaultNamesCheck);
    	
    	
    	TaskUniqueUserAttributesCheck userAttrsCheck = new TaskUniqueUserAttributesCheck(si);
		userAttrsCheck.setOwningJob(factoryJob);
		factoryJob.addTask(userAttrsCheck);
    }
    
  
    /**
     * @param factoryJob
     * @param jobAttrs
     * 
     * @throws QueuingException
     */
    private void buildAnalyticRunJobContents(JobInterface factoryJob, Map<String, Object> jobAttrs) throws QueuingException {
    	
    	// boolean to say if we created the session info
    	boolean isBatchInvokedJob = false;
    	
    	// A supplied session marks an interactive call. Without one the application session is
    	// used and the job counts as batch invoked, which adds the prep task and the mart refresh
    	// tasks below.
    	SessionInfo si = (SessionInfo)jobAttrs.get("BatchNowSessionInfoToUse");
    	if (si != null) {
    		// The consumed entries are removed from the job attribute map, so later users of the
    		// map do not see these objects.
    		jobAttrs.remove("BatchNowSessionInfoToUse");
    	} else {
    	
			WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
			si = staticApp.getSessionInfo();
			
			isBatchInvokedJob = true;
    	}
    	
    	AnalysisRunListenerInterface listener = (AnalysisRunListenerInterface)jobAttrs.get("AnalysisListener");
    	if (listener != null) {
    		jobAttrs.remove("AnalysisListener");
    	}
    	
    	AnalysisRunContextInterface analysisContext = (AnalysisRunContextInterface)jobAttrs.get("InteractiveRunContext");
    	if (analysisContext != null) {
    		jobAttrs.remove("InteractiveRunContext");
    	}
    	
    	
    	String contextName = (String)jobAttrs.get("AnalysisName");
    	if (contextName == null) {
    		throw new IllegalArgumentException("Failed to find analysis name in job attributes");
    	}
    	
    	String dataSelectionIdStr = (String)jobAttrs.get("DataSelectionId");
    	if (dataSelectionIdStr == null) {
    		throw new IllegalArgumentException("Failed to find data selection ID in job attributes");
    	}
    	
    	ID dataSelectionId = new ID(dataSelectionIdStr);
    	
    	ID parentDataSelectionId = null;
    	String parentDataSelectionIdStr = (String)jobAttrs.get("TopDSID");
    	if (parentDataSelectionIdStr != null) {
    		parentDataSelectionId = new ID(parentDataSelectionIdStr);
    	}
    	
    	if (analysisContext == null) {
    		
    		
    		String localeToUse = factoryJob.getJobLocale();
    		// The job locale wins; the user locale is used only when the job locale is empty.
    		if (QueueClientUtil.isEmpty(localeToUse)) {
    			localeToUse = factoryJob.getUserLocale().toString();
    		}
    		Locale locale = QueueClientUtil.getLocaleFromLocaleStr(localeToUse);
			
			String runCode = factoryJob.getRunCode();
			// Mart and node refresh runs get a null batch type; every other run code gets NOW.
			boolean isRefreshTypeBatchJob = runCode.equalsIgnoreCase("MARTREFRESH") 
												|| runCode.equalsIgnoreCase("NODEREFRESH");

    		ID contextId = new ID(factoryJob.getSubjectId());
    		
    		analysisContext = new BatchAnalysisRunContext(contextId, contextName, factoryJob.getSubjectType(), dataSelectionId, parentDataSelectionId,
    				isRefreshTypeBatchJob ? null : AnalysisBatchType.NOW, factoryJob.getJobId(), locale);    	
    	}
    	
    	// Stored under "AnalysisRunContext", the key preProcessJobTrainForSASIntegrationAttributes
    	// reads when the train is assembled.
    	factoryJob.insertInterTaskResult("AnalysisRunContext", analysisContext);
    	
    	// override the log filename to make it a bit more effective for analyses
    	overrideAnalysisJobLogFileName(factoryJob, analysisContext);
    	
    	
    	if (isBatchInvokedJob) {
    		// setup runners since the warranty client api didn't invoke it
			
			
			TaskInterface task = new RunAnalysisPrepTask(si, analysisContext, listener);
			factoryJob.addTask(task);
    	}
    	
    	String subjectType = factoryJob.getSubjectType();
    	String jobType     = factoryJob.getJobType();
    	String analysisId  = factoryJob.getSubjectId();
    	
    	// The report ID fetch and data filter refresh are added only for batch-invoked MARTREFRESH
    	// jobs whose subject is not the AUTOMATED emerging issues type.
    	if (isBatchInvokedJob && jobType.equalsIgnoreCase("MARTREFRESH") 
    								&& !subjectType.equalsIgnoreCase(EIType.AUTOMATED.getMetadataName())) {
    		
    		
    		// update the report status
    		if (EIType.getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(subjectType) == null) {
    			// set up ID because we'll need to fetch the id for the reports anyway
    			factoryJob.addTask(new FetchReportIdForAnalysisIdTask(null, new ID(analysisId), subjectType));
    		}
    		
    		
    		// add a subtask to refresh the data filter
    		factoryJob.addTask(new RefreshDataFilterTask(si, dataSelectionId));
    	}
			
    	
    	// Task order matters: the run comes first, then the final status is written, then results
    	// are fetched and cached, then notifications are sent.
    	TaskInterface analRunTask = null;
    	// The stub task is not built with the job, so its owning job has to be set explicitly.
    	if (Configuration.isStubOutModeEnabled()) {    		
    		analRunTask = new StubOutAnalyticStoredProcessTask(si, analysisContext);
    		analRunTask.setOwningJob(factoryJob);
    	} else {
    		// normal non-stubout non-testing mode 
    		analRunTask = new AnalyticStoredProcessTask(factoryJob, analysisContext);
    	}
    	
    	factoryJob.addTask(analRunTask);
    	
    	
    	// write final status to database
		RunAnalysisSetFinalStatusTask updateAnalysisStatusTask = new RunAnalysisSetFinalStatusTask(si, analysisContext);
		factoryJob.addTask(updateAnalysisStatusTask);

		
		EIType eiType = EIType.getEITypeFromMetaName(subjectType);
		// Only subjects that are not emerging issues types get their results fetched and cached.
		if (eiType == null) {		
			
			factoryJob.addTask(new FetchAnalysisResultTask(si, false));
			
			// pick the results up and cache them
			factoryJob.addTask(new CacheAnalysisResultsToMidTierTask(si, analysisContext));
		}
		
		
		// do final notifications
		RunAnalysisNotifyFinishedExecutionTask doFinalNotificationsTask = new RunAnalysisNotifyFinishedExecutionTask(si, analysisContext, listener);
		factoryJob.addTask(doFinalNotificationsTask);
			
    }
    
    private void buildFilterSubsetCleanupJobContents(JobInterface factoryJob, Map<String, Object> jobAttrs) throws QueuingException {
    	
    	FilterSubsetCleanupTask cleanupTask = new FilterSubsetCleanupTask(factoryJob);
    	factoryJob.addTask(cleanupTask);
    }
    
    private void buildFilterSubsetManagementContents(JobInterface factoryJob, Map<String, Object> jobAttrs) throws QueuingException {
    	
    	if (Configuration.OLD_REPORT_DELETE_AFTER_DAYS_IN_HOUSEKEEPING.getBooleanValue()) {
	    	// only when old report deletion is enabled in housekeeping
			InvokeDeleteOldReportsSASCodeTask deleteReportSASTask = new InvokeDeleteOldReportsSASCodeTask(factoryJob);
			factoryJob.addTask(deleteReportSASTask);
    	}
    	
    	InvokeFilterSubsetManagementSASCodeTask manageFilterSubsetsSASTask = new InvokeFilterSubsetManagementSASCodeTask(factoryJob);
    	factoryJob.addTask(manageFilterSubsetsSASTask);
    	
    	
    	FetchDeletedFilterSubsetsAndNotifyTask queryAndNotifyTask = new FetchDeletedFilterSubsetsAndNotifyTask(factoryJob);
    	factoryJob.addTask(queryAndNotifyTask);
    }
    
    
    
    /**
     * @param factoryJob
     * @param jobAttrs
     * @throws QueuingException
     */
    private void buildAnalysisResultCopyJobContents(JobInterface factoryJob, Map<String, Object> jobAttrs) throws QueuingException {
    	
    	SessionInfo si = (SessionInfo)jobAttrs.get("BatchNowSessionInfoToUse");
    	if (si == null) {
    	
			WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
			si = staticApp.getSessionInfo();
    	} 
    	
    	CopyAnalysisResultContextInterface context = (CopyAnalysisResultContextInterface)jobAttrs.get("InteractiveCopyResultContext");
    	
    	CopyAnalysisResultListenerInterface listener = (CopyAnalysisResultListenerInterface)jobAttrs.get("InteractiveCopyResultListener");
    	
    	// A copy job needs a context with source analysis, new analysis and new data filter ids,
    	// plus a listener. Only the session is optional.
    	if (context == null || context.getSourceAnalysisId() == null || context.getNewAnalysisId() == null || context.getNewDataFilterId() == null) {
    		throw new IllegalArgumentException("Invalid context in job attributes: " + context);
    	}
    	
    	if (listener == null) {
    		throw new IllegalArgumentException("Failed to find listener in job attributes");
    	}

    	// Entries are removed only after validation passes, so a rejected job leaves its
    	// attributes in place.
    	jobAttrs.remove("BatchNowSessionInfoToUse");
    	jobAttrs.remove("InteractiveCopyResultContext");
    	jobAttrs.remove("InteractiveCopyResultListener");
    	
    	CopyAnalysisResultPrepTask prepTask = new CopyAnalysisResultPrepTask(factoryJob, si, listener, context);
    	factoryJob.addTask(prepTask);
    	
    	CopyAnalysisResultTask copyTask = new CopyAnalysisResultTask(factoryJob, si, context);
    	factoryJob.addTask(copyTask);
    	
    	CopyAnalysisResultPostProcessTask postTask = new CopyAnalysisResultPostProcessTask(factoryJob, si, listener, context);
    	factoryJob.addTask(postTask);
    }
    
    
    /**
     * @param factoryJob
     * @param jobAttrs
     * @throws QueuingException
     */
    private void buildTasksForDeleteProjectJob(JobInterface factoryJob, Map<String, Object> jobAttrs) throws QueuingException {
    	SessionInfo si = (SessionInfo)jobAttrs.get("BatchNowSessionInfoToUse");
    	if (si == null) {
    	
			WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
			si = staticApp.getSessionInfo();
    	} 
    	
    	// Here ProjectId must be an ID object in the map, unlike the string job attribute read for
    	// NODEREFRESH jobs.
    	ID projectId = (ID)jobAttrs.get("ProjectId");
    	if(null == projectId) {
    		throw new IllegalArgumentException("Failed to get the project id in job attributes while building the tasks for delete project job");
    	}
    	
    	DeleteProjectTask task = new DeleteProjectTask(si, projectId);
    	factoryJob.addTask(task);
    }
    
    
    
    
    /**
	 * In an attempt to make to analysis log file names more useful 
	 * the log file name has been overridden to include the analysis id 
	 * and a timestamp. 
	 * 
	 * @param job
	 * @param contextIfc
	 */
	private void overrideAnalysisJobLogFileName(JobInterface job, AnalysisRunContextInterface contextIfc) {
		
		String analysisLogName = MessageFormat.format(ANALYSIS_LOG_FILENAME_FORMAT, 
				  									  contextIfc.getAnalysisId(),
				  									  "" + System.currentTimeMillis()); 
	
		
		job.setLogRootFileName(analysisLogName);
	}
	
	

	/**
	 * Analysis run context built for jobs that did not come with an
	 * interactive run context in their job attributes
	 */
	private static class BatchAnalysisRunContext implements AnalysisRunContextInterface {
		
		private ID _analysisId;
		private String _name;
		private String _analysisTypeName;
		private ID _dataSelectionId;
		private ID _parentDataSelectionId;
		private ID _filterSubsetId;
		private AnalysisBatchType _analysisBatchType;
		private String _preExistingJobId;
		private boolean _ignoreETLRefresh;
		private boolean _deleteFilterSubsetViews;
		private Locale _intendedResultsLocale;
		
		/**
		 * The filter subset id and both flags start as null or false until they are set later, for
		 * example during train preprocessing.
		 */
		public BatchAnalysisRunContext(ID analysisId, String name, String analysisTypeName, ID dataSelectionId, ID parentDataSelectionId, 
										                      AnalysisBatchType batchType, String preExistingJobId, 
										                      Locale analysisResultLocale) {
			
			_analysisId = analysisId;
			_name = name;
			_dataSelectionId = dataSelectionId;
			_parentDataSelectionId = parentDataSelectionId;
			_analysisTypeName = analysisTypeName;
			_analysisBatchType = batchType;
			_preExistingJobId = preExistingJobId;
			_intendedResultsLocale = analysisResultLocale;
			
		}
		
		public ID getAnalysisId() {
			return _analysisId;
		}
		
		public String getAnalysisName() {
			return _name;
		}
		
		public void setIgnoreETLRefresh(boolean set) {
			_ignoreETLRefresh = set;
		}
		public boolean getIgnoreETLRefresh() {
			return _ignoreETLRefresh;
		}
		
		
		public void setDeleteFilterSubsetViews(boolean set) {
			_deleteFilterSubsetViews = set;
		}
		
		
		public boolean getDeleteFilterSubsetViews() {
			return _deleteFilterSubsetViews;
		}
		
		
		public void setAnalysisType(String type) {
			_analysisTypeName = type;
		}
		
		public String getAnalysisType() {
			return _analysisTypeName;
		}
		
		
		public ID getDataSelectionId() {
			return _dataSelectionId;
		}
		
		public ID getParentDataSelectionId() {
			return _parentDataSelectionId;
		}
		
		
		public void setFilterSubsetId(ID id) {
			_filterSubsetId = id;
		}
		
		
		public ID getFilterSubsetId() {
			return _filterSubsetId;
		}
		
		
	    @Override
	    public int hashCode() {
	    	// The hash depends only on the analysis id, which must be non-null for hashing to
	    	// work.
	    	return _analysisId.hashCode();
	    }
		
	    public AnalysisBatchType getBatchTypeToSet() {
			return _analysisBatchType;
		}
		
		
	     
	    public String getPreExistingJobId() {
	    	return _preExistingJobId;
	    }
	    
	    
	    public void setIntendedLocaleForResults(Locale locale) {
	    	_intendedResultsLocale = locale;
	    }
	    
	    
	    public Locale getIntendedLocaleForResults() {
	    	return _intendedResultsLocale;
	    }
	}

}
