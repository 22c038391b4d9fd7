/*
 * Builds a table description of New Model alert results for one hierarchy node and one result
 * filter. preprocess queues a single SQL task. When that task runs on a connection, it reads alert
 * table metadata through TeradataReader and turns it into a TableInfo using a table factory bean.
 * postprocess returns whatever the job holds under the inter-task key "itcSqlResult". The node and
 * filter are set once in the constructor and are read later by the inner task.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResultFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RemoteTableFactoryInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchTeradataTableCommand extends BaseCommand {
	
	/**
	 * Read by the inner task's doExecute, which runs after construction. They are not used
	 * directly by the command's own methods.
	 */
	private NewModelHierarchyNode _node;

    private NewModelResultFilter _resultFilter;

	public FetchTeradataTableCommand(final SessionInfo si, final NewModelHierarchyNode node, final NewModelResultFilter resultFilter) {
		super(si);
		_node = node;
        _resultFilter = resultFilter;
	}

	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	@Override
	protected List preprocess() throws WarrantyException {
		final List tasks = new ArrayList();
		// Exactly one task is queued, and it is given the command's session.
		tasks.add(new ReadTeradataTableForHierarchySelectionTask(getSessionInfo()));
		return tasks;
	}

	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
	 */
	@Override
	protected Object postprocess(final JobInterface job) throws WarrantyException {
		Object objToReturn = null;
		try {
			objToReturn = job.getInterTaskResult("itcSqlResult");
		} catch (Exception e) {
			// Any failure to read the job's result is wrapped, so callers only ever see
			// WarrantyException.
			throw new WarrantyException("Failed to retrieve results from job", e);
		}

		return objToReturn;
	}

	/**
	 * Non-static, so it reaches the enclosing command's _node and _resultFilter.
	 */
	class ReadTeradataTableForHierarchySelectionTask extends BaseSqlTask {

		/**
		 * @param si
		 */
		public ReadTeradataTableForHierarchySelectionTask(final SessionInfo si) {
			// The same 6 is passed to getTableInfo below.
			super(si, 6);
		}

		/**
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
		 */
		@Override
		protected Object doExecute(final Connection dbx) throws WarrantyException, QueuingException {
			TableInfo tableInfo = null;
			try {
				final TeradataReader reader = new TeradataReader(new SQLUtil(getSessionInfo(), this), dbx);
                // A node with no node ID ignores the filter and selects all alerts for the run
                // group. Otherwise ALL_RESULTS and MY_RESULTS choose the table, and any other
                // filter throws IllegalArgumentException, which the catch below wraps.
                final TableMetadata tableMetadata = reader.getAlertTableMetadata(_node, _resultFilter);

				// The factory is looked up by bean name on every execution.
				final RemoteTableFactoryInterface tableFactory = (RemoteTableFactoryInterface)AppCon.getApplicationContext().getBean("TableFactoryServiceProvider");
				tableInfo = tableFactory.getTableInfo(getSessionInfo(), tableMetadata, 6);
			} catch (Exception e) {
				throw new WarrantyException("Failed to retrieve table", e);
			}

			return tableInfo;
		}
	}
}
