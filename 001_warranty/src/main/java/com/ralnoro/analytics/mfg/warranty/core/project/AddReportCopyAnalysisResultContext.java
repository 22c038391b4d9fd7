/*
 * Immutable holder of the IDs and flag that describe one analysis copy made when a report is added
 * to a project, exposed through CopyAnalysisResultContextInterface; every field is set by the
 * constructor and never reassigned.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultContextInterface;

public class AddReportCopyAnalysisResultContext implements
		CopyAnalysisResultContextInterface
{
	private ID _srcAnalId;
	private ID _newAnalId;
	private ID _newDataFilterId;
	private boolean _copyFilterSubset;
	private ID _projectId;
	private ID _analNodeId;
	private ID _dataNodeId;
	
	public AddReportCopyAnalysisResultContext (
			ID srcAnalId,
			ID newAnalId,
			ID newDataFilterId,
			boolean copyFilterSubset,
			ID projectId,
			ID analNodeId,
			ID dataNodeId)
	{
		_srcAnalId = srcAnalId;
		_newAnalId = newAnalId;
		_newDataFilterId = newDataFilterId;
		_copyFilterSubset = copyFilterSubset;
		_projectId = projectId;
		_analNodeId = analNodeId;
		_dataNodeId = dataNodeId;
	}
	
	public ID getNewAnalysisId ()
	{
		return _newAnalId;
	}

	public ID getNewDataFilterId ()
	{
		return _newDataFilterId;
	}
	
	public ID getSourceAnalysisId ()
	{
		return _srcAnalId;
	}
	
	/**
	 * True when the session user is not the report's owner, as computed in AddReportToProjectTask
	 * just before this context is built.
	 */
	public boolean copyFilterSubset()
	{
		return _copyFilterSubset;
	}
	
	public ID getProjectId()
	{
		return _projectId;
	}
	
	public ID getAnalysisNodeId()
	{
		return _analNodeId;
	}
	
	public ID getDataNodeId()
	{
		return _dataNodeId;
	}
}
