package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.misc.IDHelper;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.WorkspaceSession;
import com.ralnoro.analytics.mfg.queueapi.client.OneTimeUseCredentialInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The queue's job: runs its tasks in order, keeps the inter-task results and its status.
 */
public class Job implements JobInterface {

	private static Logger _logger = Logger.getLogger(Job.class.getName());

	private final String _jobId;
	private final String _appName;
	private final String _jobName;
	private final String _jobType;
	private final String _subjectId;
	private final String _subjectType;
	private final boolean _isInteractive;
	private final ExecContext _execContext;
	private final Map<String, Object> _jobAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private final List<TaskInterface> _tasks = Collections.synchronizedList(new ArrayList<TaskInterface>());
	private final Map<String, Object> _interTaskResults = new HashMap<String, Object>();
	private final List<Throwable> _terminationErrors = Collections.synchronizedList(new ArrayList<Throwable>());
	private final JobStatistics _statistics = new JobStatistics();

	private volatile String _status = STATUS_CREATED;
	private String _jobLocale;
	private int _priority;
	private String _runCode;
	private String _waitOnJobId;
	private String _waitOnJobType;
	private boolean _disableSASLogging;
	private String _logRootFileName;
	private JobLifecycleListenerInterface _lifecycleListener;
	private volatile TaskInterface _currentTask;
	private boolean _ended;
	private final Map<Integer, Connection> _connections = new HashMap<Integer, Connection>();
	private WorkspaceSession _workspaceSession;

	/**
	 * @param jobId id of the job; a new one is generated when null
	 * @param appName name of the application (job handler) the job belongs to
	 * @param shortJobName job name without the application name
	 * @param jobType type of the job, e.g. "IMMEDIATE"; may be null
	 * @param subjectId id of the object the job works on; may be null
	 * @param subjectType type of that object; may be null
	 * @param isInteractive whether a caller waits for the job
	 * @param execContext the credentials the job runs under
	 */
	public Job(String jobId, String appName, String shortJobName, String jobType, String subjectId, String subjectType,
			boolean isInteractive, ExecContext execContext) {
		_jobId = jobId != null ? jobId : IDHelper.generateUniqueInternalIdentifier("J");
		_appName = appName;
		_jobName = shortJobName == null ? appName + "." + _jobId : (shortJobName.indexOf('.') >= 0 ? shortJobName : appName + "." + shortJobName);
		_jobType = jobType;
		_subjectId = subjectId;
		_subjectType = subjectType;
		_isInteractive = isInteractive;
		_execContext = execContext;
	}

	public String getJobId() {
		return _jobId;
	}

	public String getJobName() {
		return _jobName;
	}

	public String getAppName() {
		return _appName;
	}

	public String getJobType() {
		return _jobType;
	}

	public String getSubjectId() {
		return _subjectId;
	}

	public String getSubjectType() {
		return _subjectType;
	}

	public String getStatus() {
		return _status;
	}

	public boolean getIsInteractive() {
		return _isInteractive;
	}

	public ExecContext getExecContext() {
		return _execContext;
	}

	public String getJobLocale() {
		return _jobLocale;
	}

	public void setJobLocale(String locale) {
		_jobLocale = locale;
	}

	public Locale getUserLocale() {
		return _execContext != null ? _execContext.getUserLocale() : Locale.getDefault();
	}

	public int getPriority() {
		return _priority;
	}

	public void setPriority(int priority) {
		_priority = priority;
	}

	public String getRunCode() {
		return _runCode;
	}

	public void setRunCode(String runCode) {
		_runCode = runCode;
	}

	public String getWaitOnJobId() {
		return _waitOnJobId;
	}

	public void setWaitOnJobId(String jobId) {
		_waitOnJobId = jobId;
	}

	public String getWaitOnJobType() {
		return _waitOnJobType;
	}

	public void setWaitOnJobType(String waitType) {
		_waitOnJobType = waitType;
	}

	public String getJobAttribute(String name) {
		Object value = _jobAttributes.get(name);
		return value == null ? null : value.toString();
	}

	public Map<String, Object> getJobAttributes() {
		return _jobAttributes;
	}

	public void setDisableSASLogging(boolean disable) {
		_disableSASLogging = disable;
	}

	public boolean isDisableSASLogging() {
		return _disableSASLogging;
	}

	public void setLogRootFileName(String name) {
		_logRootFileName = name;
	}

	public String getLogRootFileName() {
		return _logRootFileName;
	}

	public void setLifecycleListener(JobLifecycleListenerInterface listener) {
		_lifecycleListener = listener;
	}

	public JobLifecycleListenerInterface getLifecycleListener() {
		return _lifecycleListener;
	}

	public void addTask(TaskInterface task) {
		if (task == null) {
			throw new IllegalArgumentException("null task added to job " + _jobName);
		}
		task.setOwningJob(this);
		_tasks.add(task);
	}

	public void addTasks(List tasks) {
		if (tasks != null) {
			for (Iterator it = tasks.iterator(); it.hasNext();) {
				addTask((TaskInterface)it.next());
			}
		}
	}

	public List<TaskInterface> getTasks() {
		return _tasks;
	}

	public Object getInterTaskResult(String name) throws QueuingException {
		synchronized (_interTaskResults) {
			return _interTaskResults.get(name);
		}
	}

	/**
	 * Stores a result. When a task stores a result under a name another task already used, the
	 * name then holds a {@link NamedTaskResultList} of all their results; a task that stores
	 * under the same name again replaces its own result.
	 */
	public void insertInterTaskResult(String name, Object value) {
		TaskInterface task = _currentTask;
		synchronized (_interTaskResults) {
			Object existing = _interTaskResults.get(name);
			if (task == null || existing == null) {
				_interTaskResults.put(name, value);
				if (task != null) {
					_interTaskResults.put(ownerKey(name), taskKey(task));
				} else {
					_interTaskResults.remove(ownerKey(name));
				}
			} else if (existing instanceof NamedTaskResultList) {
				((NamedTaskResultList)existing).put(taskKey(task), value);
			} else {
				String owner = (String)_interTaskResults.get(ownerKey(name));
				if (owner == null || taskKey(task).equals(owner)) {
					_interTaskResults.put(name, value);
					_interTaskResults.put(ownerKey(name), taskKey(task));
				} else {
					NamedTaskResultList list = new NamedTaskResultList();
					list.put(owner, existing);
					list.put(taskKey(task), value);
					_interTaskResults.put(name, list);
				}
			}
		}
	}

	/**
	 * Name of a task instance: two tasks of one class are told apart.
	 */
	private static String taskKey(TaskInterface task) {
		return task.getTaskName() + "@" + Integer.toHexString(System.identityHashCode(task));
	}

	private static String ownerKey(String name) {
		return "\u0000owner:" + name;
	}

	public void insertInterTaskResults(Map results) {
		if (results != null) {
			for (Iterator it = results.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				insertInterTaskResult(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
	}

	public void removeInterTaskResult(String name) throws QueuingException {
		synchronized (_interTaskResults) {
			_interTaskResults.remove(name);
			_interTaskResults.remove(ownerKey(name));
		}
	}

	public Throwable getFirstJobTerminationError() {
		synchronized (_terminationErrors) {
			return _terminationErrors.isEmpty() ? null : _terminationErrors.get(0);
		}
	}

	public List<Throwable> getJobTerminationErrors() {
		synchronized (_terminationErrors) {
			return new ArrayList<Throwable>(_terminationErrors);
		}
	}

	public boolean hasFatalErrors() {
		return !_terminationErrors.isEmpty();
	}

	public void setJobSubmissionError(Throwable t) {
		_terminationErrors.add(t);
		_status = STATUS_FAILED;
	}

	public void logJobComment(String comment) {
		if (_disableSASLogging) {
			return;
		}
		appendToFile(QueueUtil.getJobLogFile(this), comment);
	}

	private static void appendToFile(File logFile, String text) {
		try {
			logFile.getParentFile().mkdirs();
			synchronized (Job.class) {
				FileWriter fw = new FileWriter(logFile, true);
				try {
					fw.write(new Date() + " " + text + QueueClientUtil.EL);
				} finally {
					fw.close();
				}
			}
		} catch (IOException e) {
			_logger.warn("Failed to write to log " + logFile + ": " + e.getMessage());
		}
	}

	public Connection getJdbcConnection(int serverSuffix) throws QueuingException {
		synchronized (_connections) {
			Connection con = _connections.get(serverSuffix);
			try {
				if (con == null || con.isClosed()) {
					con = AppCon.getQueueManager().openJdbcConnection(serverSuffix);
					_connections.put(serverSuffix, con);
				}
			} catch (SQLException e) {
				throw new QueuingException("Failed to connect to data server " + serverSuffix + " for job " + _jobName, e);
			}
			return con;
		}
	}

	public synchronized WorkspaceSession getWorkspaceSession() throws QueuingException {
		if (_workspaceSession == null) {
			_workspaceSession = new WorkspaceSession();
		}
		return _workspaceSession;
	}

	/**
	 * Closes the JDBC connections and the compute server session the job's tasks opened.
	 */
	private void closeJdbcConnections() {
		synchronized (this) {
			if (_workspaceSession != null) {
				_workspaceSession.close();
				_workspaceSession = null;
			}
		}
		synchronized (_connections) {
			for (Connection con : _connections.values()) {
				try {
					con.close();
				} catch (SQLException e) {
					_logger.warn("Failed to close a connection of job " + _jobName + ": " + e.getMessage());
				}
			}
			_connections.clear();
		}
	}

	public String getSystemUserUniqueName() {
		return AppCon.getQueueConfig().getSystemUserLoginId();
	}

	public OneTimeUseCredentialInfo generateOneTimeUseCredentialForUser() throws QueuingException {
		if (_execContext == null) {
			throw new QueuingException("Job " + _jobName + " has no user to make a credential for");
		}
		return AppCon.getQueueManager().generateOneTimeUseCredential(_execContext.getUserUniqueName());
	}

	public void logMetaHeading(String heading) {
		appendToFile(QueueUtil.getMetaMessageLogFile(), "==== " + heading + " ==== (job " + _jobName + " [" + _jobId + "])");
	}

	public void logMetaMessage(String message) {
		appendToFile(QueueUtil.getMetaMessageLogFile(), message);
	}

	public JobStatistics getStatistics() {
		return _statistics;
	}

	/**
	 * Runs the tasks in order on the calling thread. A task whose run condition is not met is
	 * skipped; the first task that fails ends the job (only clean-up tasks still run), its error
	 * becomes the job's termination error.
	 */
	public void runNow() {
		_status = STATUS_RUNNING;
		_statistics.jobStarted();
		JobLifecycleListenerInterface listener = _lifecycleListener;
		if (listener != null) {
			listener.notifyJobStarted(this);
		}
		logJobComment("Job " + _jobName + " [" + _jobId + "] started for " + _execContext + (_isInteractive ? "" : " as a batch job"));
		try {
			List<TaskInterface> tasks;
			synchronized (_tasks) {
				tasks = new ArrayList<TaskInterface>(_tasks);
			}
			for (int i = 0; i < tasks.size(); i++) {
				TaskInterface task = tasks.get(i);
				if (hasFatalErrors() && !task.getIsCleanupTask()) {
					continue;
				}
				if (!isRunConditionMet(task)) {
					logJobComment("Task " + task.getTaskName() + " skipped (condition " + task.getTaskRunConditionName() + " not met)");
					continue;
				}
				runTask(task, listener);
			}
		} finally {
			_currentTask = null;
			closeJdbcConnections();
			_statistics.jobFinished();
			_status = hasFatalErrors() ? STATUS_FAILED : STATUS_FINISHED;
			logJobComment("Job " + _jobName + " [" + _jobId + "] " + _status.toLowerCase() + " after "
				+ QueueClientUtil.displayTimeStandard(_statistics.getFinishTime() - _statistics.getStartTime(), true));
			if (listener != null) {
				try {
					listener.notifyJobFinished(this);
				} catch (RuntimeException e) {
					_logger.error("Job lifecycle listener failed for job " + _jobName, e);
				}
			}
		}
	}

	/**
	 * Marks a submitted batch job as waiting for its turn.
	 */
	public void markWaiting() {
		_status = STATUS_WAITING;
	}

	/**
	 * Ends a job that failed before it could run.
	 */
	public void endWithoutRunning() {
		_status = STATUS_FAILED;
	}

	/**
	 * Marks a batch job as done with: it has run and everyone concerned has been told.
	 */
	public synchronized void markEnded() {
		_ended = true;
		notifyAll();
	}

	/**
	 * Waits until {@link #markEnded()} has been called.
	 */
	public synchronized void awaitEnd() throws InterruptedException {
		while (!_ended) {
			wait();
		}
	}

	private void runTask(TaskInterface task, JobLifecycleListenerInterface listener) {
		long start = System.currentTimeMillis();
		_currentTask = task;
		if (listener != null) {
			listener.notifyTaskStarted(task);
		}
		try {
			task.defineJustInTimeInterTaskResults();
			try {
				task.execute();
			} finally {
				task.removeJustAfterTimeInterTaskResults();
			}
		} catch (Throwable t) {
			task.setExecutionError(t);
		} finally {
			_currentTask = null;
		}
		long millis = System.currentTimeMillis() - start;
		_statistics.taskFinished(millis);
		Throwable error = task.getExecutionError();
		if (error != null) {
			_logger.error("Task " + task.getTaskName() + " of job " + _jobName + " failed", error);
			logJobComment("Task " + task.getTaskName() + " failed: " + QueueClientUtil.getStackTrace(error));
			_terminationErrors.add(error);
		} else {
			logJobComment("Task " + task.getTaskName() + " finished in " + millis + " ms");
		}
		if (listener != null) {
			listener.notifyTaskFinished(task);
		}
	}

	private boolean isRunConditionMet(TaskInterface task) {
		String conditionName = task.getTaskRunConditionName();
		if (conditionName == null) {
			return true;
		}
		Object condition;
		synchronized (_interTaskResults) {
			condition = _interTaskResults.get(conditionName);
		}
		return condition != null && !Boolean.FALSE.equals(condition) && !"false".equalsIgnoreCase(condition.toString());
	}

	public String toString() {
		return _jobName + " [" + _jobId + "]";
	}
}
