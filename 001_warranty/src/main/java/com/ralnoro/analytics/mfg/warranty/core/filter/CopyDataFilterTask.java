package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.HashSet;

/**
 * Responsibilities:
 * <ul>
 * <li>Copying a DataFilter or DataFilter definition
 *
 */
public class CopyDataFilterTask extends BaseSqlTask
{
	private DataFilter _dataFilter;
	private WorkspaceFlag _wsFlag;
	private String _forceName;

	/**
	 * CTOR for copying a DataFilter staged as an inter-task result.
	 */
	public CopyDataFilterTask(SessionInfo si)
	{
		super(si);
	}

	/**
	 * CTOR
	 *
	 * @param si {@link SessionInfo}
	 * @param f The individual DataFilter to copy.
	 * @param wsFlag The workspace flag based on the parent component's data flag
	 * @param forceName The name to use for the target data filter.
	 * @throws IllegalArgumentException
	 */
	public CopyDataFilterTask(SessionInfo si, DataFilter f, WorkspaceFlag wsFlag, String forceName)
	{
		super(si);
		// wsFlag and forceName may be null; only the filter and its ID are required.
		if (f == null || f.getId() == null)
			throw new IllegalArgumentException("null data filter or ID: " + f);
		_dataFilter = f;
		_wsFlag = wsFlag;
		_forceName = forceName;
	}

	public boolean assignInfoMapForSecurity()
	{
		return true;
	}

	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
	{
		// If this is a multiple-definition copy operation then get the source
		// definition from the staged inter-task result.
		if (_dataFilter == null)
		{
			_dataFilter = (DataFilter) super.getInterTaskResult(DataFilter.class.getName(), true);
			// The staged filter's own flag replaces any flag given by a caller.
			_wsFlag = _dataFilter.getWorkspaceFlag();
		}
		if(null != this._forceName)
			this._dataFilter.setName(this._forceName);
		DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
		HashSet newSmartObjInfo = new HashSet();
		// The flag passed is true only when no name was forced.
		ID newFilterId = filterWriter.copyDataFilter(_dataFilter, _wsFlag, _forceName == null, newSmartObjInfo, false);
		// Staged for the TaskMetaCreateContentSmartObject that CopyDataFilterCommand queues after
		// this task.
		insertInterTaskResult(TaskMetaCreateContentSmartObject.class.getName(), newSmartObjInfo);
		// save the ID for session usage and setting the dataFilter at the
		// driving command
		insertInterTaskResult(CopyDataFilterTask.class.getName(), newFilterId);
		return newFilterId;
	}
}
