package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.WorkspaceSession;
import com.ralnoro.analytics.mfg.queueapi.client.OneTimeUseCredentialInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A job of the queue: an ordered list of tasks run on one worker thread under one set of
 * credentials, the inter-task results they share, the job's attributes and its status.
 */
public interface JobInterface {

	/** Status of a job that has not been run yet. */
	String STATUS_CREATED = "CREATED";
	/** Status of a submitted batch job that waits for its turn. */
	String STATUS_WAITING = "WAITING";
	String STATUS_RUNNING = "RUNNING";
	String STATUS_FINISHED = "FINISHED";
	String STATUS_FAILED = "FAILED";

	String getJobId();

	/** @return the full job name, application name and short name, e.g. "warrantyAnalysis.PingCommand" */
	String getJobName();

	String getAppName();

	String getJobType();

	String getSubjectId();

	String getSubjectType();

	String getStatus();

	boolean getIsInteractive();

	ExecContext getExecContext();

	/** @return the locale of the job as a string, e.g. "en_US"; null when none was set */
	String getJobLocale();

	void setJobLocale(String locale);

	/** @return the locale of the user the job runs for */
	Locale getUserLocale();

	int getPriority();

	void setPriority(int priority);

	String getRunCode();

	void setRunCode(String runCode);

	String getWaitOnJobId();

	void setWaitOnJobId(String jobId);

	String getWaitOnJobType();

	void setWaitOnJobType(String waitType);

	String getJobAttribute(String name);

	Map<String, Object> getJobAttributes();

	void setDisableSASLogging(boolean disable);

	boolean isDisableSASLogging();

	/** Sets the first part of the name of the job's log file. */
	void setLogRootFileName(String name);

	String getLogRootFileName();

	void setLifecycleListener(JobLifecycleListenerInterface listener);

	JobLifecycleListenerInterface getLifecycleListener();

	/** Adds a task at the end of the job and makes the job its owner. */
	void addTask(TaskInterface task);

	/** Adds the tasks, in order, at the end of the job. */
	void addTasks(List tasks);

	List<TaskInterface> getTasks();

	/** @return the result stored under the name, a NamedTaskResultList when several tasks stored one, or null */
	Object getInterTaskResult(String name) throws QueuingException;

	void insertInterTaskResult(String name, Object value);

	/** Stores every entry of the map as an inter-task result; a null map is ignored. */
	void insertInterTaskResults(Map results);

	void removeInterTaskResult(String name) throws QueuingException;

	/** @return the error that ended the job, or null when the job ran (so far) without one */
	Throwable getFirstJobTerminationError();

	/** @return every error that ended a task of the job */
	List<Throwable> getJobTerminationErrors();

	/** @return whether the job ended with an error */
	boolean hasFatalErrors();

	/** Records why the job could not be submitted; the job then counts as failed. */
	void setJobSubmissionError(Throwable t);

	/** Appends a comment to the job's log. */
	void logJobComment(String comment);

	JobStatistics getStatistics();

	/**
	 * @return the job's connection to the data server with the given suffix, opened on first use
	 *         and closed when the job ends
	 */
	Connection getJdbcConnection(int serverSuffix) throws QueuingException;

	/** @return the unique name of the system user of the queue */
	String getSystemUserUniqueName();

	/**
	 * @return a credential for the job's user that the queue accepts once
	 */
	OneTimeUseCredentialInfo generateOneTimeUseCredentialForUser() throws QueuingException;

	/** Writes a heading to the log of metadata messages. */
	void logMetaHeading(String heading);

	/** Writes a message to the log of metadata messages. */
	void logMetaMessage(String message);

	/**
	 * @return the job's session on the compute server, opened on first use and closed when the
	 *         job ends, so the job's tasks share its work library
	 */
	WorkspaceSession getWorkspaceSession() throws QueuingException;
}
