package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Takes or releases an application's job control table synchronization lock (a row of table
 * JOBSYNCHLOCK). Taking fails while another owner holds a lock younger than the release time;
 * an older lock is taken over. Releasing removes the application's lock whoever holds it.
 */
public class TaskDoJobSynchLockOrUnlock extends TaskWspsJdbcSqlJctBase {

	private final String _lockOwner;
	private final boolean _lock;
	private final String _appName;
	private final int _releaseAfterMinutes;
	private String _lockHolder;

	/**
	 * @param lockOwner who takes the lock
	 * @param lock true to take the lock, false to release it
	 * @param appName the application whose lock it is
	 * @param releaseAfterMinutes age after which another owner's lock counts as left behind
	 * @param storedProcessPath stored process that keeps the lock on the compute server; the
	 *            lock is kept in the job control schema here, so it is not used
	 */
	public TaskDoJobSynchLockOrUnlock(JobInterface owningJob, String lockOwner, boolean lock, String appName, int releaseAfterMinutes,
			String storedProcessPath) {
		super(owningJob);
		_lockOwner = lockOwner;
		_lock = lock;
		_appName = appName;
		_releaseAfterMinutes = releaseAfterMinutes;
	}

	public String getSql() {
		return "delete from " + jctTable(null, "jobsynchlock") + " where appname = ?" + (_lock ? " and (lockowner = ? or locktime < ?)" : "");
	}

	protected Object[] getSqlParameters() {
		return _lock ? new Object[] {_appName, _lockOwner, new Timestamp(System.currentTimeMillis() - _releaseAfterMinutes * 60000L)}
			: new Object[] {_appName};
	}

	public void execute() throws QueuingException {
		try {
			AppCon.getQueueManager().getJobControlTableSynchManager().ensureTables(getJdbcConnection());
		} catch (SQLException e) {
			throw new QueuingException("Failed to create the job control tables", e);
		}
		super.execute();
		if (_lock) {
			_lockHolder = null;
			runSql("select lockowner from " + jctTable(null, "jobsynchlock") + " where appname = ?", _appName);
			if (_lockHolder != null) {
				throw new QueuingException("The job synchronization lock of " + _appName + " is held by " + _lockHolder);
			}
			runSql("insert into " + jctTable(null, "jobsynchlock") + " (appname, lockowner, locktime) values (?, ?, ?)", _appName, _lockOwner,
				new Timestamp(System.currentTimeMillis()));
			runSql("select lockowner from " + jctTable(null, "jobsynchlock") + " where appname = ? and lockowner <> ?", _appName, _lockOwner);
			if (_lockHolder != null) {
				runSql("delete from " + jctTable(null, "jobsynchlock") + " where appname = ? and lockowner = ?", _appName, _lockOwner);
				throw new QueuingException("The job synchronization lock of " + _appName + " is held by " + _lockHolder);
			}
		}
	}

	public void handleResultSet(ResultSet rs) {
		try {
			if (rs.next()) {
				_lockHolder = QueueUtil.getStringColumnValue(rs, 1);
			}
		} catch (SQLException e) {
			setExecutionError(e);
		}
	}
}
