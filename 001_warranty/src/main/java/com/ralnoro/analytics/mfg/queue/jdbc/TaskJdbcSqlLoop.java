package com.ralnoro.analytics.mfg.queue.jdbc;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.List;

/**
 * A JDBC task that runs its SQL once for each item of {@link #getLoopData()}; while the SQL of
 * an item is built and run, the item is in {@link #_loopDataItem}.
 */
public abstract class TaskJdbcSqlLoop extends TaskJdbcSql {

	/** The item of the loop data the current SQL is for. */
	protected Object _loopDataItem;

	protected TaskJdbcSqlLoop(JobInterface owningJob, int serverSuffix) {
		super(owningJob, serverSuffix);
	}

	/**
	 * @return the items to run the SQL for; null or empty runs nothing
	 */
	public abstract List getLoopData() throws QueuingException;

	public void execute() throws QueuingException {
		List items = getLoopData();
		for (int i = 0; items != null && i < items.size() && getExecutionError() == null; i++) {
			_loopDataItem = items.get(i);
			runSql(getSql(), getSqlParameters());
		}
		_loopDataItem = null;
	}
}
