/*
 * Carries the listing of one report as a serializable value built in a single constructor call:
 * identity, type, owner and dates, status and auto-update details, refresh dates and the data
 * filter. It holds only IDs and names of related objects, so a listing can be shown without the
 * Report or its Analysis.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The listing of a report: what a report workspace shows of it without loading its analysis.
 */
public class ReportDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final AnalysisType _analysisType;
	private final String _name;
	private final String _description;
	private final UserIdentity _owner;
	private final Date _createDate;
	private final Date _modifyDate;
	private final List _reportCategories;
	/**
	 * ReportStatus has a private constructor, so values are built from its five constants: READY,
	 * UPDATING, ERROR, OUTDATED_DATA, OUTDATED_DEF.
	 */
	private final ReportStatus _status;
	/**
	 * Auto-update details: the kind of updating, the update count, and the id of the preceding
	 * instance.
	 */
	private final AutoUpdateType _autoUpdateType;
	private final int _autoUpdateCount;
	private final ID _previousInstanceId;
	private final Date _warehouseRefreshDate;
	private final Date _etlRefreshDate;
	/**
	 * The data filter's id and name, kept side by side; the id is what isDataFilterAccessible on
	 * the report workspace checks.
	 */
	private final ID _dataFilterId;
	private final String _dataFilterName;
	private final boolean _hasFilterData;
	private final ID _wsLinkId;

	public ReportDescriptor(ID id, AnalysisType analysisType, String name, String description, UserIdentity owner,
		Date createDate, Date modifyDate, List reportCategories, ReportStatus status, AutoUpdateType autoUpdateType,
		int autoUpdateCount, ID previousInstanceId, Date warehouseRefreshDate, Date etlRefreshDate, ID dataFilterId,
		String dataFilterName, boolean hasFilterData, ID wsLinkId) {
		_id = id;
		_analysisType = analysisType;
		_name = name;
		_description = description;
		_owner = owner;
		_createDate = createDate;
		_modifyDate = modifyDate;
		// The category list is stored as passed, without a copy, and getReportCategories returns
		// that same list.
		_reportCategories = reportCategories;
		_status = status;
		_autoUpdateType = autoUpdateType;
		_autoUpdateCount = autoUpdateCount;
		_previousInstanceId = previousInstanceId;
		_warehouseRefreshDate = warehouseRefreshDate;
		_etlRefreshDate = etlRefreshDate;
		_dataFilterId = dataFilterId;
		_dataFilterName = dataFilterName;
		_hasFilterData = hasFilterData;
		_wsLinkId = wsLinkId;
	}

	public ID getId() {
		return _id;
	}

	public AnalysisType getAnalysisType() {
		return _analysisType;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public List getReportCategories() {
		return _reportCategories;
	}

	public ReportStatus getStatus() {
		return _status;
	}

	public AutoUpdateType getAutoUpdateType() {
		return _autoUpdateType;
	}

	public ID getPreviousInstanceId() {
		return _previousInstanceId;
	}

	public Date getWarehouseRefreshDate() {
		return _warehouseRefreshDate;
	}

	public Date getETLRefreshDate() {
		return _etlRefreshDate;
	}

	public ID getDataFilterId() {
		return _dataFilterId;
	}

	public String getDataFilterName() {
		return _dataFilterName;
	}

	/** True when the report is shared with other users. */
	public boolean getIsShared() {
		// A null ID counts as not shared; otherwise the answer is the ID's own getIsShared.
		return _id != null && _id.getIsShared();
	}
}
