package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.jct.JobGeneratorInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobLifecycleListenerInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.JobControlSubjectIdUpdateSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.report.PersistReportCopyCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generator of jobs that loads the batch job train.
 */
public class WarrantyJctLoaderJobGenerator implements JobGeneratorInterface, JobLifecycleListenerInterface
{

    /** Job feeder inter-task results names **/
    public static final String ITRNAME_REPORTS_TO_COPY_INFO = "listOfReportsToCopy";

    /**
     * Every report copy job is created under this one job name.
     */
    private static final String REPORT_COPY_JOB_NAME = "reportCopyJobName";

    /** Holds reports to copy. */
    private List<JobControlSubjectIdUpdateSpec> _reportsToCopy = null;

    /** The execution context of the feeder master job. */
    private ExecContext _execContext;

    /** Did prefix job? */
    private boolean _didPrefixJob = false;

    /** Did report copy jobs? */
    private boolean _didReportCopyJobs = false;

    /** Did postfix job? */
    private boolean _didPostfixJob = false;

    /** Copy idx. */
    private int _copyIdx = 0;

    /** Logger. */
    private static Logger _logger = Logger.getLogger(WarrantyJctLoaderJobGenerator.class.getName());

    /**
     * CTOR.
     *
     * @param execContext The execution context of the feeder master job
     */
    public WarrantyJctLoaderJobGenerator(ExecContext execContext) throws WarrantyException
    {
        try
        {
            _execContext = execContext;
        }
        catch (Exception e)
        {
            throw new WarrantyException("Failed to create " + getClass().getName(), e);
        }
    }

    /**
     * Application specific method that indicates that the job generator still
     * could provide more orphan/synchronous job creation request objects.
     *
     * Returning false from on this method tells the queue management APIs that
     * no more orphan jobs should be expected from this generator once all in
     * flight requests complete.
     *
     * The methods to this interface are only called when there are no active
     * jobs running in the master job.
     *
     * @return boolean A true return value indicates more synchronous/orphan
     *         jobs are expected, false indicates no more jobs are expected from
     *         this generator
     *
     * @throws QueuingException An exception that indicates the process of
     *            determining if subsequent jobs would be created failed in some
     *            unexpected manner
     */
    public boolean getHasMoreJobs() throws QueuingException
    {
        // More jobs are expected until the postfix job has been handed out. The postfix job is
        // only created after the prefix and copy stages, so it alone marks the end.
        boolean finished = true;

        if (!_didPostfixJob)
        {
            finished = false;
        }

        return !finished;
    }

    /**
     * Gets the next synchronous job.
     * <p>
     * The methods to this interface are only called when there are no active
     * synchronous jobs running in the master job.
     *
     * @return JobInterface Object that describes the job to create.
     *
     * @throws QueuingException An exception that indicates that creation of the
     *            object that describes the next job failed
     */
    public JobInterface getNextJob() throws QueuingException
    {
        JobInterface nextJob = null;

        // The prefix job is returned exactly once, on the first call.
        if (!_didPrefixJob)
        {
            _didPrefixJob = true;
            // prefix job
            nextJob = createNextJob("WarrantyBatchJobControlRowLoaderPrefix", _execContext);
        }

        // Auto update report copies.
        if (nextJob == null && _didPrefixJob && !_didReportCopyJobs)
        {
            // After the prefix job this call may block until the reports to copy list arrives. It
            // returns null when the list is empty, and then _didReportCopyJobs is already true, so
            // the postfix job below is created in this same call.
            nextJob = createReportCopyJob();
        }

        // post-fix.
        if (nextJob == null && _didReportCopyJobs && !_didPostfixJob)
        {
            // Reached only after the last copy job has been handed out.
            nextJob = createPostFixJob();
        }

        // Null once the postfix job has been handed out.
        return nextJob;
    }

    /**
     * Creates report copy job.
     *
     * @return JobInterface Object that describes the job to create
     *
     * @throws QueuingException An exception that indicates that creation of the
     *            object that describes the next job failed
     */
    private JobInterface createReportCopyJob() throws QueuingException
    {
        JobInterface nextJob = null;
        SessionInfo internalUserSessionInfo = WarrantyAnalysisApplication.getInstance().getSessionInfo();

        try
        {
            // notifyJobFinished stores the list and calls notify under this same monitor. Because
            // the null check and the wait share the monitor, a list stored before this point is
            // seen without waiting. There is a single wait, and a list still null afterwards is
            // rejected below.
            synchronized (this)
            {
                if (_reportsToCopy == null)
                {
                    wait();
                }
            }

            // A null list reaching this point becomes an IllegalStateException, which the catch
            // wraps in a QueuingException.
            if (_reportsToCopy == null)
            {
                throw new IllegalStateException(
                    "Failed to find expected reports to copy list. Should at least be an empty list");
            }

            int reportsToCopyCount = _reportsToCopy.size();
            // One copy job is made per call, and _copyIdx advances by one each time. For example,
            // with 3 specs, calls 1 to 3 each return a copy job, and call 3 also closes the copy
            // stage.
            if (reportsToCopyCount > 0 && _copyIdx < reportsToCopyCount)
            {
                JobControlSubjectIdUpdateSpec info = _reportsToCopy.get(_copyIdx++);
                String analysisType = info.getSubjectType();
                WorkspaceFlag wsFlag = WorkspaceFlag.REPORT_WORKSPACE;
                // Subject types that map to this EI type are copied into the EI workspace. All
                // others go to the report workspace.
                if (EIType.getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(analysisType) != null)
                {
                    // then mark as EI workspace
                    wsFlag = WorkspaceFlag.EI_WORKSPACE;
                }

                nextJob = createNextReportCopyJob();
                // The copy is built from the old subject id and is queued on behalf of the user
                // recorded in the spec.
                List<TaskInterface> tasks = PersistReportCopyCommand.createTasks(internalUserSessionInfo, new ID(info.getOldSubjectId()), info
                    .getSubjectType(), null, wsFlag, true, info.getQueuingOnBehalfOfUserId());
                nextJob.addTasks(tasks);
            }

            // This also holds for an empty list (0 >= 0), so the copy stage ends with a null job
            // and no copy job is created.
            if (_copyIdx >= reportsToCopyCount)
            {
                _didReportCopyJobs = true;
            }
            return nextJob;
        }
        catch (Exception e)
        {
            // Every failure, including an InterruptedException from wait, surfaces as a
            // QueuingException.
            throw new QueuingException("Failed to create auto update/create new report copy job", e);
        }
    }

    /**
     * Creates post fix job.
     *
     * @return JobInterface Object that describes the job to create
     *
     * @throws QueuingException An exception that indicates that creation of the
     *            object that describes the next job failed
     */
    private JobInterface createPostFixJob() throws QueuingException
    {
        JobInterface nextJob = null;
        SessionInfo internalUserSessionInfo = WarrantyAnalysisApplication.getInstance().getSessionInfo();

        // The flag is set before creation, so a failure below ends the train instead of retrying
        // the postfix job.
        _didPostfixJob = true;
        nextJob = createNextJob("WarrantyBatchJobControlRowLoaderPostfix", _execContext);
        // The tasks need the created job's interactive flag and user, so the job must exist before
        // they are built.
        List<TaskInterface> tasks = WarrantyJobHandler.provideTasksForPostfixJobControlFeederProcess(internalUserSessionInfo, nextJob
            .getIsInteractive(), nextJob.getExecContext().getUserUniqueName(), nextJob);
        nextJob.addTasks(tasks);

        return nextJob;
    }

    /**
     * Constructs the queue manager job object for job train processing.
     * <p>
     * The methods to this interface are only called when there are no active
     * synchronous jobs running in the master job.
     *
     * @param jobName The job name
     * @param execContext The execution context
     *
     * @return JobInterface Object that describes the job to create
     *
     * @throws QueuingException An exception that indicates that creation of the
     *            object that describes the next job failed
     */
    private JobInterface createNextJob(String jobName, ExecContext execContext) throws QueuingException
    {
        JobInterface nextJob = AppCon.getQueueManager().createInteractiveJob("warrantyAnalysis", jobName, execContext);
        // Each generated job reports back here, so notifyJobFinished sees the job whose inter-task
        // result carries the reports to copy list.
        nextJob.setLifecycleListener(this);
        return nextJob;
    }

    /**
     * Constructs the queue manager job object for job train processing.
     * <p>
     * The methods to this interface are only called when there are no active
     * synchronous jobs running in the master job.
     *
     * @return JobInterface Object that describes the job to create
     *
     * @throws QueuingException An exception that indicates that creation of the
     *            object that describes the next job failed
     */
    private JobInterface createNextReportCopyJob() throws QueuingException
    {
        // Copy jobs are SASADM jobs with a null execution context, unlike the prefix and postfix
        // jobs, which use the feeder's context.
        JobInterface nextJob = AppCon.getQueueManager().createSASADMJob(REPORT_COPY_JOB_NAME, "warrantyAnalysis",
            null);
        nextJob.setLifecycleListener(this);
        return nextJob;
    }

    /**
     * Indicates that the specified task object in the parent job had started
     * processing in the queuing manager.
     *
     * @param taskIfc Task that can be communicated with
     *
     * TODO Much of the job execution status should be tracked.
     */
    public void notifyTaskStarted(TaskInterface taskIfc)
    {
    }

    /**
     * Indicates that the specified task object in the parent job had completed
     * processing in the queuing manager.
     *
     * @param taskIfc Task that can be communicated with
     *
     * TODO Much of the job execution status should be tracked.
     */
    public void notifyTaskFinished(TaskInterface taskIfc)
    {
    }

    /**
     * Indicates that the specified job object had started processing in the
     * queuing manager.
     *
     * @param jobIfc Job that can be communicated with
     *
     * TODO Much of the job execution status should be tracked.
     */
    public void notifyJobStarted(JobInterface jobIfc)
    {
    }

    /**
     * Indicates that the specified job object had completed processing in the
     * queuing manager. Hands over the list of reports to copy, if the finished
     * job provided one, and wakes up the waiting job creation.
     *
     * @param jobIfc Job that can be communicated with
     *
     * TODO Much of the job execution status should be tracked.
     */
    public void notifyJobFinished(JobInterface jobIfc)
    {
        try
        {
            // Only the first finished job that carries the list sets it. Later jobs leave it
            // unchanged.
            if (_reportsToCopy == null)
            {
                // The value stored under ITRNAME_REPORTS_TO_COPY_INFO is cast unchecked. A value
                // of another type fails where it is used, and any exception raised in this method
                // is caught and logged below.
                List<JobControlSubjectIdUpdateSpec> testIfReportsToCopyAvailable = (List<JobControlSubjectIdUpdateSpec>) jobIfc
                    .getInterTaskResult(ITRNAME_REPORTS_TO_COPY_INFO);
                if (testIfReportsToCopyAvailable != null)
                {
                    // The assignment and notify share the monitor used by the wait in
                    // createReportCopyJob.
                    synchronized (this)
                    {
                        _reportsToCopy = testIfReportsToCopyAvailable;
                        notify();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, so nothing propagates back into the queue manager from
            // this callback.
            String message = "Failed to notify job started in JCT synch job generator " + e.getLocalizedMessage();
            _logger.error(message);
        }
    }

    /**
     * Notifies the job generator that the specified job failed.
     * 
     * @param failedJob A job that failed execution in the queue manager
     * 
     * @throws QueuingException JobInterface.
     */
    public void notifyFailedJob(JobInterface failedJob) throws QueuingException
    {
        String failedJobName = failedJob.getJobName();
        // The match uses the short job name and ignores case.
        String jobName = QueueClientUtil.getJobShortName(failedJobName);

        // if had issues with the job control table loader prefix job then
        // simply and artificially set the reports to copy list to empty,
        // this will short-circuit the rest of the processing and allow the
        // overall job to end.
        if (jobName.equalsIgnoreCase("WarrantyBatchJobControlRowLoaderPrefix"))
        {
            // An empty list makes createReportCopyJob close the copy stage at once, so the postfix
            // job comes next.
            synchronized (this)
            {
                _reportsToCopy = new ArrayList<JobControlSubjectIdUpdateSpec>();
                notify();
            }
        }
    }


	/**
	 * Instructs the JCT job generator that it should release any resources
	 * associated with the object and perform any necessary clean up.
	 *
	 * @throws QueuingException An exception that indicates that the release of
	 *            held resources failed.
	 */
	@Override
	public void cleanUp() throws QueuingException {
	}

	/**
	 * Calls cleanUp() before the object is finalized.
	 * 
	 * @exception Throwable A finalization exception occurred that was not handled
	 *  by this method 
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			cleanUp();
		}
		finally
		{
			// Runs in finally, so the superclass finalizer is reached even if cleanUp throws.
			super.finalize();
		}
	}	
}
