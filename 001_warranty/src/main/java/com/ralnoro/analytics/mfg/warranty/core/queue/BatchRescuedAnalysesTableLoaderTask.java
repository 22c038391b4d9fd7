/*
 * Reads work.allAnalysesThatGotFixed and fires update events for the listed items, using the
 * SessionInfo given at construction. Analysis rows fire a project node update event straight away.
 * Report and EI report rows are gathered and fired as one event per kind after the loop. Rows of
 * any other type are written to the owning job's log instead.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.ei.RemoteEIWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fires update events for the analyses, reports and EI reports listed in work.allAnalysesThatGotFixed.
 */
public class BatchRescuedAnalysesTableLoaderTask extends TaskWspsJdbcSqlJctBase
{
	/**
	 * This session is passed to every event call in handleResultSet.
	 */
	private SessionInfo _si;
	
	//dataset column names - work.allAnalysesThatGotFixed
	private static final String COL_TYPE="type"; //Analysis, Report or EIReport
	private static final String COL_ANALYSIS_ID="analysisid";
	private static final String COL_ANALYSIS_TYPE="analysistype";
	private static final String COL_PROJECT_ID="projectid";
	private static final String COL_NODE_ID="nodeid";
	private static final String COL_REPORT_ID="reportid";

	//dataset column values
	private static final String COLVALUE_RECOVER_ANALYSIS="Analysis";
	private static final String COLVALUE_RECOVER_REPORT="Report";
	private static final String COLVALUE_RECOVER_EIREPORT="EIReport";
	
	public BatchRescuedAnalysesTableLoaderTask(JobInterface owningJob, SessionInfo si)
	{
		super(owningJob);
		_si=si;
	}
	
	/**
	 * Columns are read back by name, so the select order here does not matter.
	 */
	public String getSql()
	{
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT ");
		sb.append(COL_ANALYSIS_ID).append(", ");
		sb.append(COL_ANALYSIS_TYPE).append(", ");
		sb.append(COL_TYPE).append(", ");
		sb.append(COL_PROJECT_ID).append(", ");
		sb.append(COL_NODE_ID).append(", ");
		sb.append(COL_REPORT_ID);
		sb.append(" FROM ").append("work.allAnalysesThatGotFixed");
		
		String sql=sb.toString();
		return sql;
	}
	
	public void handleResultSet(ResultSet resultSet)
	{
		try
		{
			//Node events are fired per row; report and EI report events are collected and fired together.
			List reportIds=new ArrayList();
			List eiReportIds=new ArrayList();
			
			while (resultSet.next())
			{
				String projectId=QueueUtil.getStringColumnValue(resultSet, COL_PROJECT_ID);
				String nodeId=QueueUtil.getStringColumnValue(resultSet, COL_NODE_ID);
				String reportId=QueueUtil.getStringColumnValue(resultSet, COL_REPORT_ID);
				
				String recoveryType=QueueUtil.getStringColumnValue(resultSet, COL_TYPE);
				if (recoveryType.equalsIgnoreCase(COLVALUE_RECOVER_ANALYSIS))
				{
					// Fired inside the loop, so these events have already gone out if a later row
					// throws.
					RemoteProjectImpl.fireProjectNodeEvent(_si, new ID(projectId), new ID(nodeId), ProjectNodeEvent.EVENT_TYPE_UPDATE);
				}
				else if (recoveryType.equalsIgnoreCase(COLVALUE_RECOVER_REPORT))
				{
					reportIds.add(new ID(reportId));
				}
				else if (recoveryType.equalsIgnoreCase(COLVALUE_RECOVER_EIREPORT))
				{
					eiReportIds.add(new ID(reportId));
				}
				else
				{
					// The heading is logged again for every unrecognised row. It is followed by a
					// message that receives the type, project, node and report ids as {0} to {3}.
					getOwningJob().logMetaHeading(RB.getStringResource("queue.batchJobRecovery.heading.txt"));
					
					String message=MessageFormat.format(RB.getStringResource("queue.batchJobRecovery.jobText.fmt.txt"), recoveryType, projectId, nodeId, reportId);
					getOwningJob().logMetaMessage(message);
				}
				
			}
			
			// Skipped when no rows of that type were read, so an empty table fires no events at
			// all.
			if (reportIds.size()>0)
			{
				RemoteReportWorkspaceImpl.fireReportEvent(_si, reportIds, ReportEvent.EVENT_TYPE_UPDATE);
			}
			
			if (eiReportIds.size()>0)
			{
				RemoteEIWorkspaceImpl.fireEIAnalysisEvent(_si, eiReportIds, EIAnalysisEvent.EVENT_TYPE_UPDATE);
			}
		}
		catch (Exception e)
		{
			// Any failure stops the loop, and the collected report and EI report ids are then
			// never fired. Node events already fired stay fired.
			setExecutionError(e);
		}
	}
}
