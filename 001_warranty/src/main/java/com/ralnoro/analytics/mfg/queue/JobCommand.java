package com.ralnoro.analytics.mfg.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.List;

/**
 * A command run as one interactive job: {@link #preProcess()} gives the tasks, the job runs
 * them and {@link #postProcess(JobInterface)} turns the job's inter-task results into the
 * command's result. The job is named after the command class.
 */
public abstract class JobCommand {

	private final QueueManager _queueManager;
	private final ExecContext _execContext;
	private final String _appName;

	/**
	 * @param queueManager the queue manager that runs the job
	 * @param execContext the credentials of the job; null runs it as the system user
	 * @param appName the application the job belongs to
	 */
	protected JobCommand(QueueManager queueManager, ExecContext execContext, String appName) {
		_queueManager = queueManager;
		_execContext = execContext;
		_appName = appName;
	}

	public QueueManager getQueueManager() {
		return _queueManager;
	}

	/**
	 * @return the credentials the job runs with (the system user's when none were given)
	 */
	public ExecContext getUserSession() {
		return _execContext != null ? _execContext : _queueManager.getSystemExecContext();
	}

	/**
	 * Runs the command.
	 *
	 * @return what {@link #postProcess(JobInterface)} returns
	 * @throws QueuingException when the job could not run or one of its tasks failed
	 */
	public Object execute() throws QueuingException {
		List<TaskInterface> tasks = preProcess();
		if (tasks == null || tasks.isEmpty()) {
			throw new IllegalStateException("Task list is null or empty: " + getClass());
		}
		ExecContext ctx = getUserSession();
		JobInterface job = _queueManager.createInteractiveJob(_appName, QueueClientUtil.getJobShortName(getClass().getName()), ctx);
		job.addTasks(tasks);
		_queueManager.runInteractiveJob(job);
		Throwable problem = job.getFirstJobTerminationError();
		if (problem != null) {
			if (problem instanceof QueuingException) {
				throw (QueuingException)problem;
			}
			throw new QueuingException("Job " + job.getJobName() + " failed", problem);
		}
		return postProcess(job);
	}

	/**
	 * @return the tasks of the job, in the order they run
	 */
	protected abstract List<TaskInterface> preProcess() throws QueuingException;

	/**
	 * @return the result of the command, read from the finished job
	 */
	protected abstract Object postProcess(JobInterface job) throws QueuingException;
}
