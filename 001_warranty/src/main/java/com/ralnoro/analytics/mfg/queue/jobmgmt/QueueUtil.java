package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers for tasks and jobs: reading result set columns, and the job logs and the summary
 * index of the queue.
 */
public class QueueUtil {

	private static Logger _logger = Logger.getLogger(QueueUtil.class.getName());

	private static final String SUMMARY_INDEX_FILE_NAME = "JobSummaryIndex.txt";
	private static final Object SUMMARY_LOCK = new Object();

	private QueueUtil() {
	}

	/**
	 * @return the column value with trailing blanks removed, or null for SQL NULL
	 */
	public static String getStringColumnValue(ResultSet rs, String columnName) throws SQLException {
		return trimTrailing(rs.getString(columnName));
	}

	public static String getStringColumnValue(ResultSet rs, int columnIdx) throws SQLException {
		return trimTrailing(rs.getString(columnIdx));
	}

	private static String trimTrailing(String s) {
		if (s == null) {
			return null;
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * @return the date and time of the column, or null for SQL NULL
	 */
	public static Date getDateColumnValue(ResultSet rs, String columnName) throws SQLException {
		Timestamp ts = rs.getTimestamp(columnName);
		return ts == null ? null : new Date(ts.getTime());
	}

	public static Date getDateColumnValue(ResultSet rs, int columnIdx) throws SQLException {
		Timestamp ts = rs.getTimestamp(columnIdx);
		return ts == null ? null : new Date(ts.getTime());
	}

	/**
	 * @return the date of the column with the time of day cleared, or null for SQL NULL
	 */
	public static Date getDateOnlyColumnValue(ResultSet rs, String columnName) throws SQLException {
		return dateOnly(getDateColumnValue(rs, columnName));
	}

	public static Date getDateOnlyColumnValue(ResultSet rs, int columnIdx) throws SQLException {
		return dateOnly(getDateColumnValue(rs, columnIdx));
	}

	private static Date dateOnly(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * @return the first result in the list whose class has the given name, or null
	 */
	public static Object findNamedInterTaskResult(NamedTaskResultList results, String className) {
		if (results == null) {
			return null;
		}
		List values = results.getValues();
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value != null && value.getClass().getName().equals(className)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @return the folder that holds the job logs (the configured log location)
	 */
	public static String getJobLogDirectoryPath() {
		String location = null;
		try {
			location = AppCon.getQueueConfig().getQueueLogLocation();
		} catch (IllegalStateException e) {
			// no queue manager yet: fall back to the temporary folder
		}
		if (QueueClientUtil.isEmpty(location)) {
			location = System.getProperty("java.io.tmpdir") + File.separator + "queuelogs";
		}
		return location;
	}

	/**
	 * @return the log file of the job: in the folder of the job's user, named after the job's
	 *         log root name (or short job name) and its id
	 */
	public static File getJobLogFile(JobInterface job) {
		String user = job.getExecContext() == null ? "system" : job.getExecContext().getUserUniqueName();
		String root = job.getLogRootFileName();
		if (QueueClientUtil.isEmpty(root)) {
			root = QueueClientUtil.getJobShortName(job.getJobName());
		}
		File userDir = new File(getJobLogDirectoryPath(), safeFileName(user == null ? "system" : user));
		return new File(userDir, safeFileName(root + "_" + job.getJobId()) + ".log");
	}

	private static String safeFileName(String name) {
		return name.replaceAll("[^A-Za-z0-9._@-]", "_");
	}

	/**
	 * @return the path of the summary index, the file every job's timings and comments go to
	 */
	public static String getJobSummaryLogPath() {
		return new File(getJobLogDirectoryPath(), SUMMARY_INDEX_FILE_NAME).getPath();
	}

	/**
	 * @return today's log of the messages exchanged with the metadata server
	 */
	public static File getMetaMessageLogFile() {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return new File(getJobLogDirectoryPath(), "MetaMessages_" + day + ".log");
	}

	/**
	 * Writes one timing line to the summary index while job stream timings are on
	 * ({@link LogCaptureUtil#isJobTimingsEnabled()}).
	 *
	 * @param label what was timed, e.g. "SQLTime"
	 * @param start start time in milliseconds, or -1 when not taken
	 * @param startRS time in milliseconds the results began to be read, or -1 when not taken
	 * @param finish end time in milliseconds
	 */
	public static void writeTimingsToSummaryIndex(String label, long start, long startRS, long finish) {
		if (!LogCaptureUtil.isJobTimingsEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("TIMING\t").append(label);
		if (start >= 0) {
			sb.append("\ttotal ").append(finish - start).append(" ms");
		}
		if (startRS >= 0) {
			sb.append("\tresults ").append(finish - startRS).append(" ms");
		}
		appendToSummaryIndex(sb.toString());
	}

	/**
	 * Writes one comment line (for example an SQL statement) of a job to the summary index.
	 */
	public static void writeCommentToSummaryIndex(String userUniqueName, String jobId, String category, String comment) {
		appendToSummaryIndex("COMMENT\t" + userUniqueName + '\t' + jobId + '\t' + category + '\t' + comment);
	}

	private static void appendToSummaryIndex(String line) {
		File file = new File(getJobSummaryLogPath());
		synchronized (SUMMARY_LOCK) {
			try {
				file.getParentFile().mkdirs();
				FileWriter fw = new FileWriter(file, true);
				try {
					fw.write(new Timestamp(System.currentTimeMillis()) + "\t" + line + QueueClientUtil.EL);
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				_logger.warn("Failed to write to the summary index " + file + ": " + e.getMessage());
			}
		}
	}
}
