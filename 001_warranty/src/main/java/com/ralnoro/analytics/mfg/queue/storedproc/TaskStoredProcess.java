package com.ralnoro.analytics.mfg.queue.storedproc;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever;
import com.ralnoro.analytics.mfg.queue.task.BaseTask;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningExceptionBaseSASCode;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that runs a stored process on the compute server, in the owning job's session. Each
 * parameter named by the task gets the value of the inter-task result of the same name (the
 * task usually stores them in {@link #defineJustInTimeInterTaskResults()}), as do the standard
 * queuing parameters the queue sets itself. After the run the outputs go to
 * {@link #handleResults(Result[])} and, when asked for, the log to {@link #handleLog()}.
 */
public abstract class TaskStoredProcess extends BaseTask {

	/** Parameters the queue passes to every stored process: the job id, the user and the user's data directory. */
	public static final String[] STANDARD_QUEUING_STORED_PROC_PARAM_NAMES = {"q_jobid", "q_user", "q_userdir"};

	private final String _storedProcessPath;
	private final String[] _storedProcParamNames;
	private final boolean _wantSASLogProcessed;
	private SASLogSummary _logSummary;

	/**
	 * @param owningJob the job, or null when the task is added to a job later
	 * @param storedProcessPath path of the stored process
	 * @param storedProcParamNames names of its parameters, read from the inter-task results
	 * @param runStoredProcAsynch whether the caller does not need the stored process to end
	 *            before the next task (it always ends before the next task here)
	 */
	protected TaskStoredProcess(JobInterface owningJob, String storedProcessPath, String[] storedProcParamNames, boolean runStoredProcAsynch) {
		this(owningJob, storedProcessPath, storedProcParamNames, true, runStoredProcAsynch);
	}

	/**
	 * @param wantSASLogProcessed whether {@link #handleLog()} is called after the run
	 */
	protected TaskStoredProcess(JobInterface owningJob, String storedProcessPath, String[] storedProcParamNames, boolean wantSASLogProcessed,
			boolean runStoredProcAsynch) {
		super(owningJob);
		_storedProcessPath = storedProcessPath;
		_storedProcParamNames = storedProcParamNames == null ? new String[0] : storedProcParamNames;
		_wantSASLogProcessed = wantSASLogProcessed;
	}

	/**
	 * Stores a parameter value, replacing a value stored before under the name.
	 */
	protected void safelyInsertStoredProcParamIntoInterTaskResults(String name, String value) throws QueuingException {
		removeInterTaskResult(name);
		insertInterTaskResult(name, value);
	}

	/**
	 * @return whether ERROR lines in the log fail the task (true by default)
	 */
	public boolean treatSASLogErrorsAsFatalToJob() {
		return true;
	}

	public void execute() throws QueuingException {
		JobInterface job = getOwningJob();
		StringBuilder code = new StringBuilder();
		String[] standardValues = {job.getJobId(), job.getExecContext() == null ? "" : job.getExecContext().getUserUniqueName(),
			job.getExecContext() == null || job.getExecContext().getUserDirectoryName() == null ? "" : job.getExecContext().getUserDirectoryName()};
		for (int i = 0; i < STANDARD_QUEUING_STORED_PROC_PARAM_NAMES.length; i++) {
			appendLet(code, STANDARD_QUEUING_STORED_PROC_PARAM_NAMES[i], standardValues[i]);
		}
		for (int i = 0; i < _storedProcParamNames.length; i++) {
			Object value = getInterTaskResult(_storedProcParamNames[i]);
			appendLet(code, _storedProcParamNames[i], value == null ? "" : value.toString());
		}
		code.append("%include \"").append(_storedProcessPath).append("\";\n");
		List<String> log = job.getWorkspaceSession().submit(code.toString());
		setSASLog(SASLogRetriever.summarize(log));
		job.logJobComment("Stored process " + _storedProcessPath + " of task " + getTaskName() + ":\n" + code + "Log:\n" + _logSummary.getLogText());
		handleResults(new Result[0]);
		if (_wantSASLogProcessed) {
			handleLog();
		}
		if (treatSASLogErrorsAsFatalToJob() && _logSummary.hasErrors()) {
			throw new RunningExceptionBaseSASCode("Stored process " + _storedProcessPath + " ended with errors: " + _logSummary.getErrorLines()
				+ _logSummary.getApplicationErrorMessages());
		}
	}

	private static void appendLet(StringBuilder code, String name, String value) {
		code.append("%let ").append(name).append("=%nrstr(").append(value.replace("%", "%%").replace(")", "%)").replace("(", "%(")
			.replace("'", "%'").replace("\"", "%\"")).append(");\n");
	}

	/**
	 * Receives the outputs of the stored process. The default does nothing.
	 */
	public void handleResults(Result[] results) throws RunningException {
	}

	/**
	 * Handles the log of the stored process. The default does nothing; it is there to be
	 * extended.
	 */
	public void handleLog() {
	}

	/**
	 * Receives the summary of the log of the run, before the outputs and the log are handled;
	 * it is kept for {@link #getSASLog()}.
	 */
	public void setSASLog(SASLogSummary logSummary) throws QueuingException {
		_logSummary = logSummary;
	}

	/**
	 * @return the summary of the log of the last run, or null before the first
	 */
	public SASLogSummary getSASLog() {
		return _logSummary;
	}

	/**
	 * @return the messages applications wrote to the log of the last run
	 */
	public List<SASLogLineItem> getStoredProcUserMessages() {
		return _logSummary == null ? new ArrayList<SASLogLineItem>() : _logSummary.getApplicationUserMessages();
	}
}
