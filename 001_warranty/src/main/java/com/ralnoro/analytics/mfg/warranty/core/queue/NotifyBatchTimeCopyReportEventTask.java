/*
 * Reads a report ID from the job's inter-task results and fires one update event for it, through
 * the EI workspace or the report workspace depending on the flag given at construction; failures
 * are recorded on the task rather than thrown.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.ei.RemoteEIWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fires an update event for the report whose id was produced by an earlier task.
 * 
 *
 */
public class NotifyBatchTimeCopyReportEventTask extends TaskJava 
{
	private SessionInfo _si;
	/**
	 * True sends an EIAnalysisEvent through the EI workspace; false sends a ReportEvent through
	 * the report workspace.
	 */
	private boolean _isEIReport;

	/**
	 * Construct with the session and the report kind.
	 * 
	 * @param si
	 * @param isEIReport
	 */
	public NotifyBatchTimeCopyReportEventTask(SessionInfo si,
			boolean isEIReport)
	{
		super(null /* threeDigitAlphaTaskCode */);
		_si = si;
		_isEIReport = isEIReport;
	}
	
	public void execute() 
	{
		try
		{
			// If the stored result is not an ID, the ClassCastException is caught below and
			// becomes the task's execution error.
			ID newReportId =
				(ID)getInterTaskResult("itrReportIdForAnalysisId");
			
			// Both fire methods take a list of report IDs, so the single ID is wrapped in a
			// one-element list.
			List reportIds = new ArrayList();
			reportIds.add(newReportId);
			if (_isEIReport)
				RemoteEIWorkspaceImpl.fireEIAnalysisEvent(_si, reportIds,
						EIAnalysisEvent.EVENT_TYPE_UPDATE);
			else 
				RemoteReportWorkspaceImpl.fireReportEvent(_si, reportIds,
						ReportEvent.EVENT_TYPE_UPDATE);
		}
		catch (Exception e)
		{
			setExecutionError(e);
		}
	}
}
