package com.ralnoro.analytics.mfg.queue.dcwebapp.service;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.jct.ReadJobControlTableTask;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The general part of the mid-tier's queue administration service: the batch jobs the job
 * control table holds, and releasing one of them to run. Applications extend it with their own
 * operations.
 */
public class RemoteQueueManagerImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Logger _logger = Logger.getLogger(RemoteQueueManagerImpl.class.getName());

	/**
	 * @return the rows of the job control table the application shows (all rows here;
	 *         applications leave out their own subject types)
	 */
	public List getUnifiedBatchQueueSnapshot() throws QueuingException {
		return getUnifiedBatchQueueSnapshot(null);
	}

	/**
	 * @param ignoreSubjectTypes subject types whose jobs are left out; may be null
	 * @return the rows of the job control table (JobStatus objects), in table order
	 */
	public List getUnifiedBatchQueueSnapshot(String[] ignoreSubjectTypes) throws QueuingException {
		final List<String> ignored = ignoreSubjectTypes == null ? new ArrayList<String>() : Arrays.asList(ignoreSubjectTypes);
		JobCommand cmd = new JobCommand(AppCon.getQueueManager(), null, "QueuingSubsystem") {
			protected List<TaskInterface> preProcess() {
				List<TaskInterface> tasks = new ArrayList<TaskInterface>();
				tasks.add(new ReadJobControlTableTask(null, null, null) {
					public void execute() throws QueuingException {
						try {
							AppCon.getQueueManager().getJobControlTableSynchManager().ensureTables(getJdbcConnection());
						} catch (SQLException e) {
							throw new QueuingException("Failed to reach the job control table", e);
						}
						super.execute();
					}
				});
				return tasks;
			}

			protected Object postProcess(JobInterface job) throws QueuingException {
				List rows = (List)job.getInterTaskResult(ReadJobControlTableTask.ITR_ALL_ROWS);
				List snapshot = new ArrayList();
				for (int i = 0; rows != null && i < rows.size(); i++) {
					JobSpec row = (JobSpec)rows.get(i);
					if (!ignored.contains(row.getSubjectType())) {
						snapshot.add(row);
					}
				}
				return snapshot;
			}
		};
		return (List)cmd.execute();
	}

	/**
	 * Makes the job control table rows of a subject and job ready to run and asks for a
	 * synchronization cycle, which submits them.
	 */
	public void releaseJobControlTableItem(String subjectId, String subjectType, String jobName, String jobType) throws QueuingException {
		int count = AppCon.getQueueManager().getJobControlTableSynchManager().updateRunCode(subjectId, jobName, jobType, "READY");
		_logger.info("Released " + count + " job control table row(s) of " + subjectType + " " + subjectId + " for job " + jobName + " (" + jobType + ")");
		AppCon.getQueueManager().requestJobControlTableSynchCycle();
	}
}
