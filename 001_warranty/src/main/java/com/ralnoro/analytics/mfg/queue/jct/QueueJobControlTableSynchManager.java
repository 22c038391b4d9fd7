package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.ApplicationJobHandlerInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the job control table (JCT) in step with the applications and runs the batch jobs it
 * holds. The JCT lives in the configured schema: table JOBCONTROL (one row per batch job:
 * jobid, jobname, jobtype, subjectid, subjecttype, runcode, loginid, locale, appname,
 * waitonjobid, waitonjobtype, lastupdated), table JOBATTRIBUTES (jobid, attrname, attrvalue)
 * and table JOBSYNCHLOCK (appname, lockowner, locktime); lastupdated and locktime hold the data
 * server's datetime numbers.
 * <p>
 * A synchronization cycle runs, for each application, the job train its job generator hands
 * out; the job specifications those jobs leave in the inter-task result
 * "InterTaskResultName_JCTRowGeneratorLists" (also a job whose later task failed) replace the
 * matching rows. The rows whose run code
 * is READY are then submitted as batch jobs through the application's handler.
 */
public class QueueJobControlTableSynchManager {

	/** Inter-task result that holds the List of JobSpec a generator job produced. */
	public static final String ITR_ROW_GENERATOR_LISTS = "InterTaskResultName_JCTRowGeneratorLists";

	/** Data server suffix of the JCT connection. */
	public static final int JCT_SERVER_SUFFIX = 3;

	private static Logger _logger = Logger.getLogger(QueueJobControlTableSynchManager.class.getName());

	private static volatile boolean _allowSystemBackgroundProcessing = true;

	private final QueueManager _queueManager;

	public QueueJobControlTableSynchManager(QueueManager queueManager) {
		_queueManager = queueManager;
	}

	/**
	 * Turns the job control table synchronization of the server on or off.
	 */
	public static void setAllowSystemBackgroundProcessing(boolean allow) {
		_allowSystemBackgroundProcessing = allow;
	}

	private String table(String name) {
		return _queueManager.getConfigurationPropertyProvider().getQueueJobControlTableSchemaName() + "." + name;
	}

	/**
	 * Creates the JCT tables when they are missing.
	 */
	public void ensureTables(Connection con) throws SQLException {
		Statement stmt = con.createStatement();
		try {
			stmt.execute("create table if not exists " + table("jobcontrol") + " (jobid varchar(64), jobname varchar(256), jobtype varchar(32),"
				+ " subjectid varchar(64), subjecttype varchar(64), runcode varchar(32), loginid varchar(256), locale varchar(32),"
				+ " appname varchar(64), waitonjobid varchar(64), waitonjobtype varchar(32), lastupdated num)");
			stmt.execute("create table if not exists " + table("jobattributes") + " (jobid varchar(64), attrname varchar(64), attrvalue varchar(1024))");
			stmt.execute("create table if not exists " + table("jobsynchlock") + " (appname varchar(64), lockowner varchar(256), locktime num)");
		} finally {
			stmt.close();
		}
	}

	/**
	 * Runs one synchronization cycle, when background processing is allowed.
	 */
	public synchronized void runSynchCycle() {
		if (!_allowSystemBackgroundProcessing) {
			return;
		}
		ExecContext systemContext = _queueManager.getSystemExecContext();
		for (ApplicationJobHandlerInterface handler : _queueManager.getJobHandlers()) {
			try {
				generateRows(handler, systemContext);
				submitReadyJobs(handler, systemContext);
				handler.notifySynchCycleFinished(System.currentTimeMillis());
			} catch (Exception e) {
				_logger.error("Job control table synchronization failed for application " + handler.getName(), e);
			}
		}
	}

	private void generateRows(ApplicationJobHandlerInterface handler, ExecContext systemContext) throws QueuingException {
		JobGeneratorInterface generator = handler.getJobControlTableRowGeneratorJobs(systemContext, 0);
		if (generator == null) {
			return;
		}
		try {
			while (generator.getHasMoreJobs()) {
				JobInterface job = generator.getNextJob();
				if (job == null) {
					break;
				}
				_queueManager.runJobControlTableSynchJob(job);
				if (job.hasFatalErrors()) {
					generator.notifyFailedJob(job);
				}
				Object specs = job.getInterTaskResult(ITR_ROW_GENERATOR_LISTS);
				if (specs instanceof NamedTaskResultList) {
					List lists = ((NamedTaskResultList)specs).getValues();
					for (int i = 0; i < lists.size(); i++) {
						writeJobSpecs((List)lists.get(i));
					}
				} else if (specs != null) {
					writeJobSpecs((List)specs);
				}
			}
		} finally {
			generator.cleanUp();
		}
	}

	/**
	 * Replaces the rows of the given job specifications.
	 */
	public void writeJobSpecs(List specs) throws QueuingException {
		Connection con = null;
		try {
			con = _queueManager.openJdbcConnection(JCT_SERVER_SUFFIX);
			ensureTables(con);
			for (int i = 0; i < specs.size(); i++) {
				JobSpec spec = (JobSpec)specs.get(i);
				update(con, "delete from " + table("jobattributes") + " where jobid = ?", spec.getJobId());
				update(con, "delete from " + table("jobcontrol") + " where jobid = ?", spec.getJobId());
				update(con, "insert into " + table("jobcontrol") + " (jobid, jobname, jobtype, subjectid, subjecttype, runcode, loginid, locale,"
					+ " appname, waitonjobid, waitonjobtype, lastupdated) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					spec.getJobId(), spec.getJobName(), spec.getJobType(), spec.getSubjectId(), spec.getSubjectType(), spec.getRunCode(),
					spec.getUserId(), spec.getLocale(), spec.getAppName(), spec.getWaitOnJobId(), spec.getWaitOnJobType(),
					new Timestamp(System.currentTimeMillis()));
				for (Map.Entry<String, String> attr : spec.getJobAttributes().entrySet()) {
					update(con, "insert into " + table("jobattributes") + " (jobid, attrname, attrvalue) values (?, ?, ?)",
						spec.getJobId(), attr.getKey(), attr.getValue());
				}
			}
		} catch (SQLException e) {
			throw new QueuingException("Failed to write job control table rows", e);
		} finally {
			close(con);
		}
	}

	private void submitReadyJobs(ApplicationJobHandlerInterface handler, ExecContext systemContext) throws QueuingException {
		List<JobInterface> jobs = new ArrayList<JobInterface>();
		Connection con = null;
		try {
			con = _queueManager.openJdbcConnection(JCT_SERVER_SUFFIX);
			ensureTables(con);
			PreparedStatement ps = con.prepareStatement("select jobid, jobname, jobtype, subjectid, subjecttype, runcode, loginid, locale from "
				+ table("jobcontrol") + " where appname = ? and runcode = 'READY'");
			try {
				ps.setString(1, handler.getName());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String jobId = QueueUtil.getStringColumnValue(rs, "jobid");
					String loginId = QueueUtil.getStringColumnValue(rs, "loginid");
					String locale = QueueUtil.getStringColumnValue(rs, "locale");
					ExecContext ctx = QueueClientUtil.isEmpty(loginId) ? systemContext
						: new ExecContext(loginId, null, QueueClientUtil.getLocaleFromLocaleStr(locale), null, null);
					jobs.add(_queueManager.createBatchJob(jobId, handler.getName(), QueueUtil.getStringColumnValue(rs, "jobname"),
						QueueUtil.getStringColumnValue(rs, "jobtype"), locale, QueueUtil.getStringColumnValue(rs, "subjectid"),
						QueueUtil.getStringColumnValue(rs, "subjecttype"), readAttributes(con, jobId), ctx, "SUBMITTED"));
				}
				rs.close();
			} finally {
				ps.close();
			}
			for (JobInterface job : jobs) {
				update(con, "update " + table("jobcontrol") + " set runcode = 'SUBMITTED', lastupdated = ? where jobid = ?",
					new Timestamp(System.currentTimeMillis()), job.getJobId());
			}
		} catch (SQLException e) {
			throw new QueuingException("Failed to read ready jobs of the job control table", e);
		} finally {
			close(con);
		}
		if (!jobs.isEmpty()) {
			handler.processApplicationBatchJobs(jobs);
		}
	}

	private Map<String, Object> readAttributes(Connection con, String jobId) throws SQLException {
		Map<String, Object> attrs = new HashMap<String, Object>();
		PreparedStatement ps = con.prepareStatement("select attrname, attrvalue from " + table("jobattributes") + " where jobid = ?");
		try {
			ps.setString(1, jobId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				attrs.put(QueueUtil.getStringColumnValue(rs, 1), QueueUtil.getStringColumnValue(rs, 2));
			}
			rs.close();
		} finally {
			ps.close();
		}
		return attrs;
	}

	/**
	 * Sets the run code of a job's row, when the job has one.
	 */
	public void updateRunCode(String jobId, String runCode) {
		if (!_allowSystemBackgroundProcessing || _queueManager.getConfigurationPropertyProvider().getQueueJobControlTableSynchIntervalMinutes() <= 0) {
			return;
		}
		Connection con = null;
		try {
			con = _queueManager.openJdbcConnection(JCT_SERVER_SUFFIX);
			update(con, "update " + table("jobcontrol") + " set runcode = ?, lastupdated = ? where jobid = ?", runCode,
				new Timestamp(System.currentTimeMillis()), jobId);
		} catch (SQLException e) {
			_logger.warn("Failed to set run code " + runCode + " of job " + jobId + ": " + e.getMessage());
		} finally {
			close(con);
		}
	}

	/**
	 * Sets the run code of the rows of a subject and job.
	 *
	 * @return the number of rows changed
	 */
	public int updateRunCode(String subjectId, String jobName, String jobType, String runCode) throws QueuingException {
		Connection con = null;
		try {
			con = _queueManager.openJdbcConnection(JCT_SERVER_SUFFIX);
			ensureTables(con);
			return update(con, "update " + table("jobcontrol") + " set runcode = ?, lastupdated = ? where subjectid = ? and jobname = ? and jobtype = ?",
				runCode, new Timestamp(System.currentTimeMillis()), subjectId, jobName, jobType);
		} catch (SQLException e) {
			throw new QueuingException("Failed to set run code " + runCode + " for subject " + subjectId + " of job " + jobName, e);
		} finally {
			close(con);
		}
	}

	private static int update(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				_logger.warn("Failed to close job control table connection: " + e.getMessage());
			}
		}
	}
}
