package com.ralnoro.analytics.mfg.queue.jdbc;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC task that runs one SQL statement: a query hands its rows to
 * {@link #handleResultSet(ResultSet)}, any other statement its update count to
 * {@link #handleUpdateCount(int, int)}. A statement that fails is tried again up to the
 * configured number of times (the table may be locked by another job).
 */
public abstract class TaskJdbcSql extends TaskJdbc {

	protected TaskJdbcSql(JobInterface owningJob, int serverSuffix) {
		super(owningJob, serverSuffix);
	}

	/**
	 * @return the SQL statement to run
	 */
	public abstract String getSql();

	/**
	 * @return the values of the ? markers of {@link #getSql()}; none by default
	 */
	protected Object[] getSqlParameters() {
		return new Object[0];
	}

	/**
	 * Receives the rows of a query. The default does nothing.
	 */
	public void handleResultSet(ResultSet resultSet) {
	}

	/**
	 * Receives the update count of a statement that is not a query. The default does nothing.
	 *
	 * @param updateCount number of rows changed
	 * @param tryCount the try that succeeded, 1 for the first
	 */
	public void handleUpdateCount(int updateCount, int tryCount) {
	}

	public void execute() throws QueuingException {
		runSql(getSql(), getSqlParameters());
	}

	/**
	 * Runs one statement, with the values of its ? markers, on the owning job's connection and
	 * hands on its outcome.
	 */
	protected void runSql(String sql, Object... parameters) throws QueuingException {
		Connection con = getJdbcConnection();
		getOwningJob().logJobComment("SQL: " + sql);
		int maxTries = Math.max(1, getSpinlockMaxTries());
		for (int tryCount = 1; ; tryCount++) {
			try {
				PreparedStatement stmt = con.prepareStatement(sql);
				try {
					for (int i = 0; i < parameters.length; i++) {
						stmt.setObject(i + 1, parameters[i]);
					}
					if (stmt.execute()) {
						ResultSet rs = stmt.getResultSet();
						try {
							handleResultSet(rs);
						} finally {
							rs.close();
						}
					} else {
						handleUpdateCount(stmt.getUpdateCount(), tryCount);
					}
				} finally {
					stmt.close();
				}
				return;
			} catch (SQLException e) {
				if (tryCount >= maxTries) {
					throw new QueuingException("Failed to run SQL in task " + getTaskName() + ": " + sql, e);
				}
				_logger.warn("SQL failed in task " + getTaskName() + " (try " + tryCount + "), trying again: " + e.getMessage());
				sleepBetweenTries();
			}
		}
	}
}
