/*
 * Reads the report tracking table through one JDBC task and returns its rows as
 * EIAutoChildReportInfo objects. preProcess queues the task, the task appends each row to the
 * command's reportDescriptors list while it handles the result set, and postProcess hands back
 * that same list once the job has run.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo.EIAutoChildReportInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class FetchEIAutoReportDescriptorsCommand extends JobCommand {

	/**
	 * The inner task fills this list and nothing clears it, so running the same instance twice
	 * returns the rows of both runs.
	 */
	private List<EIAutoChildReportInfo> reportDescriptors = new ArrayList<EIAutoChildReportInfo>();

	private boolean restrictToErrorLogs;
	
	public FetchEIAutoReportDescriptorsCommand(QueueManager queueManager, boolean restrictToErrorLogs) {
		super(queueManager, null, "QueuingSubsystem");
		this.restrictToErrorLogs = restrictToErrorLogs;
	}

	protected List<TaskInterface> preProcess() throws QueuingException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>(); 
		tasks.add( new ReadEIAutoReportIdsTask() );
		return tasks;
	}

	protected Object postProcess(JobInterface job) throws QueuingException {
		return reportDescriptors;
	}
	
	private class ReadEIAutoReportIdsTask extends TaskJdbcSql {

		public ReadEIAutoReportIdsTask() {
			// 3 selects the server the report tracking table is read from
			super(null, 3);
		}

		public String getSql() {
			return 
			"select ownerRptId, status, analysisName, reportDesc from eiout.eiReportTrack" + 
			((restrictToErrorLogs) ? " where status_rc > 12" : "");
		}

		public void handleResultSet(ResultSet rs) {
			try {
				while ( rs.next() ) {
					// Every column is trimmed, so a null value throws. That exception is recorded
					// through setExecutionError, and the rows read before it stay in the list.
					String reportId = rs.getString("ownerRptId").trim();
					String status = rs.getString("status").trim();
					String analysisName = rs.getString("analysisName").trim();
					String reportDescr = rs.getString("reportDesc").trim();
					reportDescriptors.add( new EIAutoChildReportInfo(reportId, status, analysisName, reportDescr));
				}
			} catch ( Exception e ) {
				setExecutionError(e);
			}
		}
		
	}
}
