package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * Pulls every column out of every row in the specified table, avoiding skip for retrieved values. Used to test impact of JDBC reading full row out of a
 * table where the database producer must generate every column value.
 */
public class ReadEveryColumnOfEveryRowTask extends TaskJdbcSql {

	/**
	 * Inter-task result name of the map from table name to its comma-separated column list.
	 */
	private static final String ITRNAME_MAP_OF_COLUMNS_FOR_TABLE = "mapOfColumnsForTable";

	/**
	 * getSql fills columnsForTables, columnsForTable and sql, and handleResultSet then relies on
	 * the first two, so getSql must run first.
	 */
	private String table;
	private Map columnsForTables;
	private String columnsForTable;
	private String sql;

	public ReadEveryColumnOfEveryRowTask(JobInterface owningJob, int serverType, String table) {
		super(owningJob, serverType);
		this.table = table;
	}

	public boolean requiresScrollableResultSet() {
		return true;
	}

	public String getSql() {
		try {
			// reuse the column list an earlier task found for this table
			columnsForTables = (Map) getInterTaskResult(ITRNAME_MAP_OF_COLUMNS_FOR_TABLE);
			// The first task in a job creates the map and publishes it. Later tasks add to that
			// same map object.
			if (columnsForTables == null) {
				columnsForTables = new HashMap();
				insertInterTaskResult(ITRNAME_MAP_OF_COLUMNS_FOR_TABLE, columnsForTables);
			}
			columnsForTable = (String) columnsForTables.get(table);
			if (columnsForTable == null) {
				// Example: "select * from parmsl.Analysismacvars" when no column list has been
				// recorded yet.
				sql = new StringBuffer().append("select * from ").append(table).toString();
			} else {
				// Example: "select A,B,C from parmsl.Analysismacvars" once "A,B,C" has been
				// recorded for the table.
				sql = new StringBuffer().append("select ").append(columnsForTable).append(" from ").append(table).toString();
			}
		} catch (Exception e) {
			// getSql declares no checked exceptions, so failures are wrapped unchecked.
			throw new RuntimeException(new StringBuffer().append("Failed to construct SQL for table ").append(table).toString(), e);
		}
		return sql;
	}

	public void handleResultSet(ResultSet rs) {
		try {
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			// Only a task that ran "select *" records the column names, joined with commas (for
			// example "A,B,C"), for later tasks to use.
			if (columnsForTable == null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < columnCount; i++) {
					String columnName = md.getColumnName(i + 1);
					if (i > 0) {
						sb.append(",");
					}
					sb.append(columnName);
				}
				columnsForTable = sb.toString();
				columnsForTables.put(table, columnsForTable);
			}
			int rowCount = 0;
			while (rs.next()) {
				rowCount++;
				for (int i = 0; i < columnCount; i++) {
					// The value is fetched and discarded, so every column of every row is
					// produced.
					rs.getObject(i + 1);
				}
			}
		} catch (Exception e) {
			// Errors are recorded on the task rather than thrown.
			setExecutionError(e);
		}
	}

}
