package com.ralnoro.analytics.mfg.queue;

import com.ralnoro.analytics.mfg.queue.jct.BatchRunSimulationManager;
import com.ralnoro.analytics.mfg.queue.jct.HousekeepingWorkUnitInterface;
import com.ralnoro.analytics.mfg.queue.jct.QueueGeneralHousekeepingManager;
import com.ralnoro.analytics.mfg.queue.jct.QueueJobControlTableSynchManager;
import com.ralnoro.analytics.mfg.queue.jobmgmt.ApplicationJobHandlerInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.Job;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.misc.FatalServerErrorRegistration;
import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.queueapi.client.ExecutionQueueInfo;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.OneTimeUseCredentialInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.authentication.client.AuthenticationService;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * The in-JVM job queue. Jobs are lists of tasks run in order on worker threads: interactive
 * jobs on a pool whose caller waits for the result, batch jobs on their own pool in submission
 * order (a job may wait for another job). Jobs of an application are filled with tasks by the
 * application's registered job handler. A timer runs the registered housekeeping units and,
 * when configured, the job control table synchronization.
 * <p>
 * JDBC tasks run on the configured data source, or else on the JDBC URL of the configuration
 * (queue.jdbc.url, default jdbc:rio: with driver queue.jdbc.driver, default
 * com.ralnoro.rio.MVADriver; a URL for one data server suffix N is queue.jdbc.url.N). Worker
 * counts are queue.workers.interactive [8] and queue.workers.batch [2]; the timer ticks every
 * queue.housekeeping.tickSeconds [60].
 */
public class QueueManager {

	private static Logger _logger = Logger.getLogger(QueueManager.class.getName());

	private ConfigProviderInterface _configProvider;
	private DataSource _dataSource;

	private final Map<String, ApplicationJobHandlerInterface> _jobHandlers = new LinkedHashMap<String, ApplicationJobHandlerInterface>();
	private final QueueGeneralHousekeepingManager _housekeepingManager = new QueueGeneralHousekeepingManager();
	private final QueueJobControlTableSynchManager _jctSynchManager = new QueueJobControlTableSynchManager(this);
	private final BatchRunSimulationManager _batchRunSimulationManager = new BatchRunSimulationManager(this);
	private final FatalServerErrorRegistration _fatalErrors = new FatalServerErrorRegistration();
	private final Map<String, List<String>> _davLocations = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<String>> _davGrants = new HashMap<String, List<String>>();
	private final Map<String, Job> _batchJobs = Collections.synchronizedMap(new LinkedHashMap<String, Job>());
	private final Map<String, String> _oneTimeCredentials = Collections.synchronizedMap(new HashMap<String, String>());
	private final SecureRandom _random = new SecureRandom();
	private final List<FailedJob> _failedJobs = Collections.synchronizedList(new ArrayList<FailedJob>());
	private final List<String> _serverConnectionErrors = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicLong _interactiveJobsRun = new AtomicLong();
	private final AtomicLong _batchJobsRun = new AtomicLong();

	private ThreadPoolExecutor _interactivePool;
	private ThreadPoolExecutor _batchPool;
	private ScheduledExecutorService _timer;
	private volatile boolean _initialized;
	private SessionContextInterface _systemSession;

	/**
	 * Creates the queue manager and makes it the one of the application ({@link AppCon}).
	 */
	public QueueManager() {
		AppCon.setQueueManager(this);
	}

	public void setConfigProvider(ConfigProviderInterface configProvider) {
		_configProvider = configProvider;
	}

	/**
	 * @param dataSource the data source JDBC tasks work on; when not set the configured JDBC URL is used
	 */
	public void setDataSource(DataSource dataSource) {
		_dataSource = dataSource;
	}

	/**
	 * @return the configuration of the queue (empty properties when none was set)
	 */
	public ConfigProviderInterface getConfigurationPropertyProvider() {
		if (_configProvider == null) {
			_configProvider = new PropertyConfigProvider(new Properties());
		}
		return _configProvider;
	}

	private Properties getProperties() {
		Properties props = getConfigurationPropertyProvider().getRawProperties();
		return props == null ? new Properties() : props;
	}

	private int getIntProperty(String key, int defaultValue) {
		String value = getProperties().getProperty(key);
		return QueueClientUtil.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * Registers an application; its jobs are those whose names start with its name and a dot.
	 */
	public void registerJobHandler(ApplicationJobHandlerInterface handler) {
		synchronized (_jobHandlers) {
			_jobHandlers.put(handler.getName(), handler);
		}
	}

	/**
	 * @return the handler registered under the application name, or null
	 */
	public ApplicationJobHandlerInterface getJobHandler(String appName) {
		synchronized (_jobHandlers) {
			return _jobHandlers.get(appName);
		}
	}

	public List<ApplicationJobHandlerInterface> getJobHandlers() {
		synchronized (_jobHandlers) {
			return new ArrayList<ApplicationJobHandlerInterface>(_jobHandlers.values());
		}
	}

	public void registerHousekeepingWorkUnit(HousekeepingWorkUnitInterface unit) {
		_housekeepingManager.registerWorkUnit(unit);
	}

	/**
	 * Records that members of the group may use the content server (WebDAV) location.
	 */
	public void registerContentServerDAVLocation(String location, String groupName) {
		synchronized (_davLocations) {
			List<String> groups = _davLocations.get(location);
			if (groups == null) {
				groups = new ArrayList<String>();
				_davLocations.put(location, groups);
			}
			if (groupName != null && !groups.contains(groupName)) {
				groups.add(groupName);
			}
		}
	}

	/**
	 * Starts the worker pools and the timer.
	 */
	public synchronized void initializeQueuing() {
		if (_initialized) {
			return;
		}
		int interactiveWorkers = getIntProperty("queue.workers.interactive", 8);
		int batchWorkers = getIntProperty("queue.workers.batch", 2);
		_interactivePool = new ThreadPoolExecutor(interactiveWorkers, interactiveWorkers, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new WorkerThreadFactory("queue-interactive"));
		_batchPool = new ThreadPoolExecutor(batchWorkers, batchWorkers, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new WorkerThreadFactory("queue-batch"));
		_timer = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory("queue-timer"));
		long tick = getIntProperty("queue.housekeeping.tickSeconds", 60);
		_timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				_housekeepingManager.runDueWorkUnits();
			}
		}, tick, tick, TimeUnit.SECONDS);
		int synchMinutes = getConfigurationPropertyProvider().getQueueJobControlTableSynchIntervalMinutes();
		if (synchMinutes > 0) {
			_timer.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					_jctSynchManager.runSynchCycle();
				}
			}, synchMinutes, synchMinutes, TimeUnit.MINUTES);
		}
		_initialized = true;
		_logger.info("Queuing initialized: " + interactiveWorkers + " interactive and " + batchWorkers + " batch workers");
	}

	public boolean isInitialized() {
		return _initialized;
	}

	/**
	 * Stops the timer, lets running jobs end (up to queue.shutdownWaitSeconds [30]) and stops the
	 * worker pools.
	 */
	public void terminateQueuing() {
		ExecutorService[] services;
		synchronized (this) {
			if (!_initialized) {
				return;
			}
			_initialized = false;
			services = new ExecutorService[] {_timer, _batchPool, _interactivePool};
		}
		long wait = getIntProperty("queue.shutdownWaitSeconds", 30);
		for (ExecutorService service : services) {
			service.shutdown();
		}
		for (ExecutorService service : services) {
			try {
				if (!service.awaitTermination(wait, TimeUnit.SECONDS)) {
					service.shutdownNow();
				}
			} catch (InterruptedException e) {
				service.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		_logger.info("Queuing terminated");
	}

	/**
	 * Schedules one job control table synchronization cycle now.
	 */
	public void requestJobControlTableSynchCycle() {
		ScheduledExecutorService timer = _timer;
		if (_initialized && timer != null) {
			timer.execute(new Runnable() {
				public void run() {
					_jctSynchManager.runSynchCycle();
				}
			});
		}
	}

	public QueueJobControlTableSynchManager getJobControlTableSynchManager() {
		return _jctSynchManager;
	}

	public BatchRunSimulationManager getBatchRunSimulationManager() {
		return _batchRunSimulationManager;
	}

	public FatalServerErrorRegistration getFatalServerErrorRegistration() {
		return _fatalErrors;
	}

	/**
	 * @return the credentials of the system user
	 */
	public ExecContext getSystemExecContext() {
		ConfigProviderInterface config = getConfigurationPropertyProvider();
		return new ExecContext(config.getSystemUserLoginId(), null, QueueClientUtil.getLocaleFromLocaleStr(config.getQueueDefaultLocale()),
			null, getSystemSession(config));
	}

	/**
	 * @return the system user's platform session, signed on once through the authentication service;
	 *         null when the sign-on fails (the failure is logged)
	 */
	private synchronized SessionContextInterface getSystemSession(ConfigProviderInterface config) {
		if (_systemSession == null) {
			try {
				ApplicationContext ctx = AppCon.getApplicationContext();
				AuthenticationServiceInterface auth = ctx != null && !ctx.getBeansOfType(AuthenticationServiceInterface.class).isEmpty()
					? ctx.getBean(AuthenticationServiceInterface.class) : new AuthenticationService();
				_systemSession = auth.logon(config.getSystemUserLoginId(), config.getSystemUserLoginPassword()).getSessionContext();
			} catch (Exception e) {
				_logger.error("Failed to sign on the system user " + config.getSystemUserLoginId(), e);
			}
		}
		return _systemSession;
	}

	/**
	 * Opens a connection to the data server with the given suffix.
	 */
	public Connection openJdbcConnection(int serverSuffix) throws SQLException {
		Properties props = getProperties();
		String url = props.getProperty("queue.jdbc.url." + serverSuffix);
		if (url == null && _dataSource != null) {
			return _dataSource.getConnection();
		}
		if (url == null) {
			url = props.getProperty("queue.jdbc.url", "jdbc:rio:");
		}
		String driver = props.getProperty("queue.jdbc.driver", "com.ralnoro.rio.MVADriver");
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver " + driver + " not found", e);
		}
		try {
			return DriverManager.getConnection(url, props.getProperty("queue.jdbc.user", ""), props.getProperty("queue.jdbc.password", ""));
		} catch (SQLException e) {
			registerServerConnectionError("Data server " + url + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Creates a job for a caller that waits for it (see {@link #runInteractiveJob(JobInterface)}).
	 */
	public JobInterface createInteractiveJob(String appName, String jobName, ExecContext execContext) {
		return new Job(null, appName, jobName, "IMMEDIATE", null, null, true, execContext);
	}

	/**
	 * Creates a job that runs as the administrator; it is filled and run by the caller.
	 */
	public JobInterface createSASADMJob(String jobName, String appName, ExecContext execContext) {
		return new Job(null, appName, jobName, "IMMEDIATE", null, null, true, execContext != null ? execContext : getSystemExecContext());
	}

	/**
	 * Creates a batch job; it runs once {@link #submitJob(JobInterface)} is called.
	 *
	 * @param preExistingJobId id of the job (e.g. of its job control table row); null for a new id
	 * @param jobAttrs the job's attributes, may be null
	 */
	public JobInterface createBatchJob(String preExistingJobId, String appName, String jobName, String jobType, String locale,
			String subjectId, String subjectType, Map jobAttrs, ExecContext execContext, String runCode) {
		Job job = new Job(preExistingJobId, appName, jobName, jobType, subjectId, subjectType, false, execContext);
		job.setJobLocale(locale);
		job.setRunCode(runCode);
		if (jobAttrs != null) {
			for (Iterator it = jobAttrs.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				job.getJobAttributes().put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return job;
	}

	/**
	 * Runs an interactive job on a worker thread and waits for it to end. A job run from a
	 * worker thread (a job started by a task) runs on that thread.
	 */
	public void runInteractiveJob(JobInterface job) throws QueuingException {
		runInteractiveJob(job, false);
	}

	/**
	 * Runs a job of a job control table synchronization cycle; it counts as such when it fails.
	 */
	public void runJobControlTableSynchJob(JobInterface job) throws QueuingException {
		runInteractiveJob(job, true);
	}

	private void runInteractiveJob(JobInterface job, final boolean isSynchJob) throws QueuingException {
		final Job theJob = asJob(job);
		fillFromHandlerIfEmpty(theJob);
		_interactiveJobsRun.incrementAndGet();
		if (Thread.currentThread() instanceof WorkerThread || !_initialized) {
			runAndRecord(theJob, isSynchJob);
			return;
		}
		Future<?> future = _interactivePool.submit(new Runnable() {
			public void run() {
				runAndRecord(theJob, isSynchJob);
			}
		});
		try {
			future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new QueuingException("Interrupted while waiting for job " + job.getJobName(), e);
		} catch (ExecutionException e) {
			throw new QueuingException("Job " + job.getJobName() + " failed to run", e.getCause());
		}
	}

	/**
	 * Creates a job as the system user, fills it with the given tasks (or, when there are none,
	 * has the application's handler fill it) and runs it.
	 *
	 * @return the errors of the job as a List of Throwable when it failed; otherwise the named
	 *         inter-task result (null when no name is given)
	 */
	public Object createAndRunPrivilegedJob(String jobName, String appName, Map interTaskResults, List tasks, String resultName)
			throws QueuingException {
		return createAndRunJob(jobName, appName, interTaskResults, tasks, resultName, getSystemExecContext());
	}

	/**
	 * Same as {@link #createAndRunPrivilegedJob(String, String, Map, List, String)}, as the administrator.
	 */
	public Object createAndRunSASADMJob(String jobName, String appName, Map interTaskResults, List tasks, String resultName)
			throws QueuingException {
		return createAndRunJob(jobName, appName, interTaskResults, tasks, resultName, getSystemExecContext());
	}

	private Object createAndRunJob(String jobName, String appName, Map interTaskResults, List tasks, String resultName,
			ExecContext execContext) throws QueuingException {
		JobInterface job = createInteractiveJob(appName, jobName, execContext);
		job.insertInterTaskResults(interTaskResults);
		if (tasks != null) {
			job.addTasks(tasks);
		}
		runInteractiveJob(job);
		if (job.hasFatalErrors()) {
			return job.getJobTerminationErrors();
		}
		return resultName == null ? null : job.getInterTaskResult(resultName);
	}

	/**
	 * Queues a batch job. It runs on a batch worker when its turn comes and, when it waits on
	 * another job (wait type WAITSPECIFIC), after that job has ended.
	 */
	public void submitJob(JobInterface job) throws QueuingException {
		final Job theJob = asJob(job);
		if (!_initialized) {
			throw new QueuingException("Queuing is not initialized; job " + job.getJobName() + " not submitted");
		}
		theJob.markWaiting();
		_batchJobs.put(theJob.getJobId(), theJob);
		_batchPool.execute(new Runnable() {
			public void run() {
				runBatchJob(theJob);
			}
		});
	}

	private void runBatchJob(Job job) {
		try {
			ApplicationJobHandlerInterface handler = getJobHandler(job.getAppName());
			try {
				String waitOnJobId = job.getWaitOnJobId();
				if (waitOnJobId != null && "WAITSPECIFIC".equalsIgnoreCase(job.getWaitOnJobType())) {
					Job other = _batchJobs.get(waitOnJobId);
					if (other != null && other != job) {
						other.awaitEnd();
					}
				}
				fillFromHandlerIfEmpty(job);
				_jctSynchManager.updateRunCode(job.getJobId(), "RUNNING");
				if (handler != null) {
					handler.notifyJobStarted(job);
				}
			} catch (Exception e) {
				job.setJobSubmissionError(e);
			}
			if (!job.hasFatalErrors()) {
				runAndRecord(job, false);
			} else {
				job.endWithoutRunning();
				_failedJobs.add(new FailedJob(job.getLogRootFileName(), false));
			}
			_batchJobsRun.incrementAndGet();
			_jctSynchManager.updateRunCode(job.getJobId(), job.hasFatalErrors() ? "FAILED" : "FINISHED");
			if (handler != null) {
				try {
					handler.notifyJobFinished(job);
				} catch (Exception e) {
					_logger.error("Job handler " + handler.getName() + " failed on the end of job " + job, e);
				}
			}
		} finally {
			job.markEnded();
		}
	}

	/**
	 * Has the application's handler fill a job that has no tasks yet.
	 */
	private void fillFromHandlerIfEmpty(Job job) throws QueuingException {
		if (!job.getTasks().isEmpty()) {
			return;
		}
		ApplicationJobHandlerInterface handler = getJobHandler(job.getAppName());
		if (handler == null) {
			throw new QueuingException("No job handler registered for application [" + job.getAppName() + "] of job " + job.getJobName());
		}
		handler.manageJobContent(job, job.getJobAttributes());
	}

	private void runAndRecord(Job job, boolean isSynchJob) {
		job.runNow();
		if (job.hasFatalErrors()) {
			_failedJobs.add(new FailedJob(job.getLogRootFileName(), isSynchJob));
		}
	}

	/**
	 * Records that a server (data server, compute server) could not be reached.
	 */
	public void registerServerConnectionError(String message) {
		_serverConnectionErrors.add(new java.util.Date() + " " + message);
	}

	/**
	 * @return the messages of the failed attempts to reach a server
	 */
	public List<String> getServerConnectionErrors() {
		synchronized (_serverConnectionErrors) {
			return new ArrayList<String>(_serverConnectionErrors);
		}
	}

	/**
	 * @param logNamePrefix start of the log root file name of the jobs counted
	 * @return how many failed jobs (not of synchronization cycles) have a log name with the prefix
	 */
	public int getCountOfNameMatchFailedJobs(String logNamePrefix) {
		int count = 0;
		synchronized (_failedJobs) {
			for (FailedJob failed : _failedJobs) {
				count += !failed._isSynchJob && failed.matches(logNamePrefix) ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * @return how many jobs of job control table synchronization cycles failed
	 */
	public int getCountOfJobSynchFailedJobs() {
		int count = 0;
		synchronized (_failedJobs) {
			for (FailedJob failed : _failedJobs) {
				count += failed._isSynchJob ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * @return how many other failed jobs there are: not of synchronization cycles and without the log name prefix
	 */
	public int getCountOfNonNameMatchOrJobSynchFailedJobs(String logNamePrefix) {
		int count = 0;
		synchronized (_failedJobs) {
			for (FailedJob failed : _failedJobs) {
				count += !failed._isSynchJob && !failed.matches(logNamePrefix) ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * @return the size in bytes of the job logs
	 */
	public long getLogFileSize() {
		return sizeOf(new File(QueueUtil.getJobLogDirectoryPath()));
	}

	private static long sizeOf(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			size += sizeOf(files[i]);
		}
		return size;
	}

	/**
	 * A job that ended with an error.
	 */
	private static class FailedJob {
		private final String _logRootFileName;
		private final boolean _isSynchJob;

		FailedJob(String logRootFileName, boolean isSynchJob) {
			_logRootFileName = logRootFileName;
			_isSynchJob = isSynchJob;
		}

		boolean matches(String prefix) {
			return _logRootFileName != null && prefix != null && _logRootFileName.startsWith(prefix);
		}
	}


	private Job asJob(JobInterface job) {
		if (!(job instanceof Job)) {
			throw new IllegalArgumentException("Job " + job + " was not created by this queue manager");
		}
		return (Job)job;
	}

	/**
	 * @param jobName full or short job name
	 * @param subjectId the subject, or "*" for any
	 * @param activeOnly whether only jobs that have not ended count
	 * @return the first matching batch job, or null
	 */
	public JobSpec findJobBySubjectId(String jobName, String subjectId, boolean activeOnly) {
		Job job = findBatchJob(jobName, null, subjectId, activeOnly);
		return job == null ? null : toJobSpec(job);
	}

	/**
	 * @param jobName full or short job name
	 * @param attrName name of a job attribute
	 * @param attrValue the value the attribute must have
	 * @param activeOnly whether only jobs that have not ended count
	 * @return the first matching batch job, or null
	 */
	public JobSpec findJobByAttributeValue(String jobName, String attrName, String attrValue, boolean activeOnly) {
		Job job = findBatchJob(jobName, attrName, attrValue, activeOnly);
		return job == null ? null : toJobSpec(job);
	}

	/**
	 * Finds a batch job by name and either subject id (attrName null; "*" matches any) or an
	 * attribute value.
	 */
	private Job findBatchJob(String jobName, String attrName, String value, boolean activeOnly) {
		String shortName = QueueClientUtil.getJobShortName(jobName);
		List<Job> jobs;
		synchronized (_batchJobs) {
			jobs = new ArrayList<Job>(_batchJobs.values());
		}
		for (Job job : jobs) {
			boolean ended = JobInterface.STATUS_FINISHED.equals(job.getStatus()) || JobInterface.STATUS_FAILED.equals(job.getStatus());
			if ((activeOnly && ended) || !shortName.equalsIgnoreCase(QueueClientUtil.getJobShortName(job.getJobName()))) {
				continue;
			}
			String actual = attrName == null ? job.getSubjectId() : job.getJobAttribute(attrName);
			if ((attrName == null && "*".equals(value)) || (value != null && value.equals(actual))) {
				return job;
			}
		}
		return null;
	}

	private JobSpec toJobSpec(Job job) {
		JobSpec spec = new JobSpec(job.getJobId(), job.getWaitOnJobId(), job.getWaitOnJobType(), job.getJobName(), job.getJobType(),
			job.getJobLocale(), job.getExecContext() == null ? null : job.getExecContext().getUserUniqueName(), job.getSubjectId(),
			job.getSubjectType(), job.getAppName(), job.getRunCode());
		for (Map.Entry<String, Object> attr : job.getJobAttributes().entrySet()) {
			spec.insertJobAttribute(attr.getKey(), attr.getValue() == null ? null : attr.getValue().toString());
		}
		return spec;
	}

	/**
	 * @return the batch jobs submitted and not forgotten, in submission order
	 */
	public List<JobInterface> getBatchJobs() {
		synchronized (_batchJobs) {
			return new ArrayList<JobInterface>(_batchJobs.values());
		}
	}

	/**
	 * Forgets a batch job that has ended.
	 */
	public void removeFinishedBatchJob(String jobId) {
		synchronized (_batchJobs) {
			Job job = _batchJobs.get(jobId);
			if (job != null && (JobInterface.STATUS_FINISHED.equals(job.getStatus()) || JobInterface.STATUS_FAILED.equals(job.getStatus()))) {
				_batchJobs.remove(jobId);
			}
		}
	}

	/**
	 * @return one entry for the interactive and one for the batch worker pool
	 */
	public List getExecutionQueueInformation() {
		List<ExecutionQueueInfo> infos = new ArrayList<ExecutionQueueInfo>();
		if (_interactivePool != null) {
			infos.add(new ExecutionQueueInfo("interactive", _interactivePool.getMaximumPoolSize(), _interactivePool.getActiveCount(),
				_interactivePool.getQueue().size(), _interactiveJobsRun.get()));
			infos.add(new ExecutionQueueInfo("batch", _batchPool.getMaximumPoolSize(), _batchPool.getActiveCount(),
				_batchPool.getQueue().size(), _batchJobsRun.get()));
		}
		return infos;
	}

	/**
	 * @return a password for the user that {@link #acceptOneTimeUseCredential(String, String)} accepts once
	 */
	public OneTimeUseCredentialInfo generateOneTimeUseCredential(String userUniqueName) {
		byte[] bytes = new byte[18];
		_random.nextBytes(bytes);
		String pw = "{otp}" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		_oneTimeCredentials.put(pw, userUniqueName);
		return new OneTimeUseCredentialInfo(userUniqueName, pw);
	}

	/**
	 * @return whether the password is a one-time credential issued for the user; it is used up
	 */
	public boolean acceptOneTimeUseCredential(String userUniqueName, String pw) {
		String user = _oneTimeCredentials.remove(pw);
		return user != null && user.equals(userUniqueName);
	}

	/**
	 * @return the base URL of the content server (WebDAV): queue.dav.url, else the file URL of
	 *         the folder queue.dav.root [java.io.tmpdir/dav]
	 */
	public String getDAVServerUrl() {
		String url = getProperties().getProperty("queue.dav.url");
		if (QueueClientUtil.isEmpty(url)) {
			url = getDAVRoot().toURI().toString();
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
		}
		return url;
	}

	private File getDAVRoot() {
		return new File(getProperties().getProperty("queue.dav.root", System.getProperty("java.io.tmpdir") + File.separator + "dav"));
	}

	/**
	 * Gives the user full access to a file of the content server (a local folder here): the
	 * file is made readable and writable and the grant is recorded.
	 *
	 * @param davPath URL of the file, starting with {@link #getDAVServerUrl()}
	 */
	public void grantFullPrivsToUserForDAVFile(String davPath, ExecContext execContext) throws QueuingException {
		String base = getDAVServerUrl();
		String relative = davPath != null && davPath.startsWith(base) ? davPath.substring(base.length()) : davPath;
		File file = new File(getDAVRoot(), relative == null ? "" : relative);
		if (!file.exists()) {
			throw new QueuingException("Content server file not found: " + davPath);
		}
		file.setReadable(true, false);
		file.setWritable(true, false);
		synchronized (_davGrants) {
			List<String> users = _davGrants.get(file.getPath());
			if (users == null) {
				users = new ArrayList<String>();
				_davGrants.put(file.getPath(), users);
			}
			users.add(execContext == null ? null : execContext.getUserUniqueName());
		}
	}

	/**
	 * Deletes the files below the content server path whose names hold the tag and that are
	 * older than the given age.
	 *
	 * @return the number of files deleted
	 */
	public int deleteOldTempDAVFiles(String path, int ageOutMinutes, String tag) {
		File dir = new File(getDAVRoot(), path);
		long cutoff = System.currentTimeMillis() - ageOutMinutes * 60000L;
		return deleteOldFiles(dir, cutoff, tag);
	}

	private int deleteOldFiles(File dir, long cutoff, String tag) {
		int deleted = 0;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				deleted += deleteOldFiles(f, cutoff, tag);
			} else if (f.getName().contains(tag) && f.lastModified() < cutoff && f.delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	/**
	 * Worker threads of the queue; a job started on one runs on it.
	 */
	private static class WorkerThread extends Thread {
		WorkerThread(Runnable r, String name) {
			super(r, name);
			setDaemon(true);
		}
	}

	private static class WorkerThreadFactory implements ThreadFactory {
		private final String _prefix;
		private final AtomicInteger _count = new AtomicInteger();

		WorkerThreadFactory(String prefix) {
			_prefix = prefix;
		}

		public Thread newThread(Runnable r) {
			return new WorkerThread(r, _prefix + "-" + _count.incrementAndGet());
		}
	}
}
