package com.ralnoro.analytics.mfg.queue.jdbc;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * A JDBC task that runs one parameterized statement (with ? markers) once for each parameter
 * set of {@link #getSqlStatementParametersSet()}, as one batch.
 */
public abstract class TaskJdbcStmtLoop extends TaskJdbc {

	protected TaskJdbcStmtLoop(JobInterface owningJob, int serverSuffix) {
		super(owningJob, serverSuffix);
	}

	/**
	 * @return the parameterized statement
	 */
	public abstract String getSql();

	/**
	 * @return one array of parameter values for each run of the statement
	 */
	public abstract List<Object[]> getSqlStatementParametersSet() throws QueuingException;

	public void execute() throws QueuingException {
		String sql = getSql();
		List<Object[]> parameterSets = getSqlStatementParametersSet();
		if (parameterSets == null || parameterSets.isEmpty()) {
			return;
		}
		Connection con = getJdbcConnection();
		getOwningJob().logJobComment("SQL (" + parameterSets.size() + " times): " + sql);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (Object[] parameters : parameterSets) {
					for (int i = 0; parameters != null && i < parameters.length; i++) {
						ps.setObject(i + 1, parameters[i]);
					}
					ps.addBatch();
				}
				ps.executeBatch();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new QueuingException("Failed to run SQL in task " + getTaskName() + ": " + sql, e);
		}
	}
}
