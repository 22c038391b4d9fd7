/*
 * Looks up the project node whose definition ID matches the subject ID given to the command, and
 * fires an update event for it so that listeners can refresh. preprocess hands back a single inner
 * task. That task builds a SELECT against the project_node table in the user schema. Its
 * result-set handler reads the first row and fires the event using the outer command's session.
 * postprocess returns nothing, and query failures are recorded on the task instead of being
 * thrown.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class GetProjectContextForAnalysisAndNodifyBatchCompleteCommand extends BaseCommand {
	/**
	 * Matched against the defid column; it is read only when the SQL is built.
	 */
	private String _subjectId;
	
	public GetProjectContextForAnalysisAndNodifyBatchCompleteCommand(SessionInfo si, String subjectId) {
		super(si);
		_subjectId = subjectId;
	}

	protected List preprocess() throws WarrantyException {
		List tasks = new ArrayList();
		tasks.add(new FetchProjectIdsForAnalysisId(_subjectId));
		return tasks;
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		//There is nothing to return from this.
		return null;
	}

	/**
	 * Non-static so that the result handler can reach the enclosing command's session info.
	 */
	class FetchProjectIdsForAnalysisId extends TaskWspsJdbcSqlJctBase {
		private String _projectAnalysisId;
		private static final String COL_PROJECTID = "projectid";
		private static final String COL_NODEID = "nodeid";
		private static final String COL_DEFID = "defid";
		
		public FetchProjectIdsForAnalysisId(String subjectId) {
			super(null); //We don't need to pass any parms
			_projectAnalysisId = subjectId;
		}

		@Override public String getSql() {
			StringBuffer sb = new StringBuffer();
			sb.append("select ");
			sb.append(COL_PROJECTID).append(", ");
			sb.append(COL_NODEID);
			sb.append(" from ");
			sb.append(Configuration.USERDL_SCHEMA.getValue());
			sb.append(".");
			sb.append("project_node");
			sb.append(" where ");
			sb.append(COL_DEFID);
			sb.append(" = '");
			// quotes are doubled so the ID stays inside the SQL string literal
			sb.append(_projectAnalysisId == null ? null : _projectAnalysisId.replace("'", "''"));
			sb.append("'");
			
			String sql = sb.toString();
			return sql;
		}

		@Override public void handleResultSet(ResultSet resultSet) {
			try{
				//Only the first matching node is notified.
				if (resultSet.next()) {
					String projectId = QueueUtil.getStringColumnValue(resultSet, COL_PROJECTID);
					String nodeId = QueueUtil.getStringColumnValue(resultSet, COL_NODEID);

					//Now, fire an event so that the UI will refresh automatically
					RemoteProjectImpl.fireProjectNodeEvent(GetProjectContextForAnalysisAndNodifyBatchCompleteCommand.this.getSessionInfo(), new ID(projectId), new ID(nodeId), ProjectNodeEvent.EVENT_TYPE_UPDATE);
				}
				
			}catch (Exception e){
				// Any failure, including one from firing the event, is recorded on the task rather
				// than propagated.
				setExecutionError(e);
			}
		}
	}	 
}
