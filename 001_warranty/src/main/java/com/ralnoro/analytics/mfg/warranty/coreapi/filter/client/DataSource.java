package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;
import java.util.Date;

/**
 * A warranty data source (data mart) of a data source group, with its warranty type and the
 * dates of its last warehouse and ETL refresh. Data sources are equal when their IDs are.
 */
public class DataSource implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _groupId;
	private final String _groupLabel;
	private final ID _id;
	private final String _label;
	private final WarrantyType _warrantyType;
	private final Date _warehouseRefreshDate;
	private final Date _etlRefreshDate;

	public DataSource(ID groupId, String groupLabel, ID id, String label, WarrantyType warrantyType,
		Date warehouseRefreshDate, Date etlRefreshDate) {
		_groupId = groupId;
		_groupLabel = groupLabel;
		_id = id;
		_label = label;
		_warrantyType = warrantyType;
		_warehouseRefreshDate = warehouseRefreshDate;
		_etlRefreshDate = etlRefreshDate;
	}

	public ID getGroupId() {
		return _groupId;
	}

	public ID getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public WarrantyType getWarrantyType() {
		return _warrantyType;
	}

	public Date getWarehouseRefreshDate() {
		return _warehouseRefreshDate;
	}

	public Date getETLRefreshDate() {
		return _etlRefreshDate;
	}

	public boolean equals(Object o) {
		return o instanceof DataSource && _id != null && _id.equals(((DataSource) o)._id);
	}

	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}

	public String toString() {
		return _label;
	}
}
