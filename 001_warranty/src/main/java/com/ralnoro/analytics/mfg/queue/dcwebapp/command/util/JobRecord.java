package com.ralnoro.analytics.mfg.queue.dcwebapp.command.util;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobStatistics;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the queue knows of one job, for the console: read from the job's log (the folder of its
 * user under the job log directory, the lines a job writes when it starts, as an interactive or a
 * batch job, and when it ends) and, for a batch job, from the queue manager, which keeps the
 * batch jobs it was given (also those that have not started).
 */
public class JobRecord {

	private static final Pattern STARTED = Pattern.compile("^(.+?) Job (\\S+) \\[([^\\]]+)\\] started for .*?( as a batch job)?$");
	private static final Pattern ENDED = Pattern.compile("^.+? Job \\S+ \\[[^\\]]+\\] (finished|failed) after (\\d+):(\\d\\d):(\\d\\d)\\.(\\d{3})$");

	private String _jobId;
	private String _jobName;
	private String _user;
	private String _subjectId;
	private String _status = JobInterface.STATUS_RUNNING;
	private Date _start;
	private Long _durationMillis;
	private File _logFile;
	private boolean _batch;

	public String getJobId() {
		return _jobId;
	}

	/** @return the full job name, e.g. "warrantyAnalysis.PingCommand" */
	public String getJobName() {
		return _jobName;
	}

	public String getUser() {
		return _user;
	}

	public String getSubjectId() {
		return _subjectId;
	}

	/** @return a job status of {@link JobInterface}; RUNNING for a log that has no end yet */
	public String getStatus() {
		return _status;
	}

	/** @return when the job started; null when it has not */
	public Date getStart() {
		return _start;
	}

	/** @return how long the job ran; null until it has ended */
	public Long getDurationMillis() {
		return _durationMillis;
	}

	/** @return the job's log; null when it wrote none */
	public File getLogFile() {
		return _logFile;
	}

	public boolean isBatch() {
		return _batch;
	}

	public boolean isFailed() {
		return JobInterface.STATUS_FAILED.equals(_status);
	}

	/**
	 * @return the jobs of the job logs and the batch jobs of the queue manager, the latest
	 *         started first (batch jobs that have not started yet before them)
	 */
	public static List<JobRecord> readAll() throws IOException {
		Map<String, JobRecord> records = new LinkedHashMap<String, JobRecord>();
		File[] userDirs = new File(QueueUtil.getJobLogDirectoryPath()).listFiles();
		for (int i = 0; userDirs != null && i < userDirs.length; i++) {
			File[] logs = userDirs[i].listFiles();
			for (int j = 0; logs != null && j < logs.length; j++) {
				JobRecord record = logs[j].getName().endsWith(".log") ? fromLog(logs[j]) : null;
				if (record != null) {
					record._user = userDirs[i].getName();
					records.put(record._jobId, record);
				}
			}
		}
		for (JobInterface job : AppCon.getQueueManager().getBatchJobs()) {
			JobRecord record = records.get(job.getJobId());
			if (record == null) {
				record = new JobRecord();
				record._jobId = job.getJobId();
				record._jobName = job.getJobName();
				record._user = job.getExecContext() == null ? null : job.getExecContext().getUserUniqueName();
				records.put(record._jobId, record);
			}
			JobStatistics stats = job.getStatistics();
			record._batch = true;
			record._subjectId = job.getSubjectId();
			record._status = job.getStatus();
			record._start = stats.getStartTime() > 0 ? new Date(stats.getStartTime()) : null;
			record._durationMillis = stats.getFinishTime() > 0 ? Long.valueOf(stats.getFinishTime() - stats.getStartTime()) : null;
		}
		List<JobRecord> list = new ArrayList<JobRecord>(records.values());
		Collections.sort(list, new Comparator<JobRecord>() {
			public int compare(JobRecord a, JobRecord b) {
				long ta = a._start == null ? Long.MAX_VALUE : a._start.getTime();
				long tb = b._start == null ? Long.MAX_VALUE : b._start.getTime();
				return Long.compare(tb, ta);
			}
		});
		return list;
	}

	/**
	 * @return the job of a log, or null when the file is no job log (it has no start line)
	 */
	private static JobRecord fromLog(File log) throws IOException {
		JobRecord record = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Matcher m;
				if (record == null && (m = STARTED.matcher(line)).matches()) {
					record = new JobRecord();
					record._logFile = log;
					record._jobName = m.group(2);
					record._jobId = m.group(3);
					record._batch = m.group(4) != null;
					try {
						record._start = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1));
					} catch (ParseException e) {
						record._start = new Date(log.lastModified());
					}
				} else if (record != null && (m = ENDED.matcher(line)).matches()) {
					record._status = "failed".equals(m.group(1)) ? JobInterface.STATUS_FAILED : JobInterface.STATUS_FINISHED;
					record._durationMillis = Long.valueOf(((Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 60
						+ Long.parseLong(m.group(4))) * 1000 + Long.parseLong(m.group(5)));
				}
			}
		} finally {
			in.close();
		}
		return record;
	}
}
