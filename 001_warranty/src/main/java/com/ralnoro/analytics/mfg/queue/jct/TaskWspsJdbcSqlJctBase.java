package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;

/**
 * Base of the SQL tasks that work on the job control table and the application tables beside
 * it, on the job control table's data server.
 */
public abstract class TaskWspsJdbcSqlJctBase extends TaskJdbcSql {

	protected TaskWspsJdbcSqlJctBase(JobInterface owningJob) {
		super(owningJob, QueueJobControlTableSynchManager.JCT_SERVER_SUFFIX);
	}

	/**
	 * @return the name of a job control table qualified by the given schema, or by the
	 *         configured job control schema when the schema is null
	 */
	protected static String jctTable(String schema, String table) {
		return (schema != null ? schema : AppCon.getQueueConfig().getQueueJobControlTableSchemaName()) + "." + table;
	}
}
