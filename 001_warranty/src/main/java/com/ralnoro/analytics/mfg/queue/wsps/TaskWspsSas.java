package com.ralnoro.analytics.mfg.queue.wsps;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever;
import com.ralnoro.analytics.mfg.queue.task.BaseTask;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningExceptionBaseSASCode;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;

import java.util.List;

/**
 * A task that runs code on the compute server, in the owning job's session, and hands the
 * summary of the log to {@link #handleResults(SASLogSummary)}. ERROR lines in the log fail the
 * task unless {@link #treatSASLogErrorsAsFatalToJob()} says otherwise.
 */
public abstract class TaskWspsSas extends BaseTask {

	private final String _taskName;

	/**
	 * @param taskName name of the task in logs; the class name when null
	 * @param owningJob the job, or null when the task is added to a job later
	 */
	protected TaskWspsSas(String taskName, JobInterface owningJob) {
		super(owningJob);
		_taskName = taskName;
	}

	public String getTaskName() {
		return _taskName != null ? _taskName : super.getTaskName();
	}

	/**
	 * @return the lines of code to run
	 */
	public abstract String[] getSasCode();

	/**
	 * Receives the summary of the log. The default does nothing.
	 */
	public void handleResults(SASLogSummary logSummary) {
	}

	/**
	 * @return whether ERROR lines in the log fail the task (true by default)
	 */
	public boolean treatSASLogErrorsAsFatalToJob() {
		return true;
	}

	public void execute() throws QueuingException {
		runCode(getSasCode());
	}

	/**
	 * Runs the lines of code and handles the log.
	 */
	protected void runCode(String[] code) throws QueuingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; code != null && i < code.length; i++) {
			sb.append(code[i]).append('\n');
		}
		JobInterface job = getOwningJob();
		List<String> log = job.getWorkspaceSession().submit(sb.toString());
		SASLogSummary summary = SASLogRetriever.summarize(log);
		job.logJobComment("Code of task " + getTaskName() + ":\n" + sb + "Log:\n" + summary.getLogText());
		handleResults(summary);
		if (treatSASLogErrorsAsFatalToJob() && !summary.getErrorLines().isEmpty()) {
			throw new RunningExceptionBaseSASCode("Code of task " + getTaskName() + " ended with errors: " + summary.getErrorLines());
		}
	}
}
