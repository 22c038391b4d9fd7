package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.util.Date;

/**
 * A project node holding a data selection (data filter), its state and the refresh dates of its
 * data.
 */
public class DataNode extends ProjectNode {
	private static final long serialVersionUID = 16448L;

	private ID _dataFilterId;
	private DataFilterType _dataFilterType;
	private ProjectNodeStatus _status;
	private Date _warehouseRefreshDate;
	private Date _etlRefreshDate;
	private boolean _autoUpdateEnabled;

	public DataNode(ID nodeId, ID projectId, String name, ID parentId) {
		super(nodeId, projectId, parentId, name);
	}

	public ProjectNodeType getNodeType() {
		return ProjectNodeType.DATA_NODE;
	}

	public ID getDataFilterId() {
		return _dataFilterId;
	}

	public void setDataFilterId(ID dataFilterId) {
		_dataFilterId = dataFilterId;
	}

	/**
	 * The type of the data filter, or null when not known.
	 */
	public DataFilterType getDataFilterType() {
		return _dataFilterType;
	}

	public void setDataFilterType(DataFilterType type) {
		_dataFilterType = type;
	}

	public ProjectNodeStatus getStatus() {
		return _status;
	}

	public void setStatus(ProjectNodeStatus status) {
		_status = status;
	}

	public void setWarehouseRefreshDate(Date date) {
		_warehouseRefreshDate = date;
	}

	public void setETLRefreshDate(Date date) {
		_etlRefreshDate = date;
	}

	public void setAutoUpdateEnabled(boolean enabled) {
		_autoUpdateEnabled = enabled;
	}
}
