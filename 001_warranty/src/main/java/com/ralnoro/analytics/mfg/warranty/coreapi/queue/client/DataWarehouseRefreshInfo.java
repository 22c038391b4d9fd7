/*
 * Pairs a data source id with the time its data warehouse was last loaded by ETL, as a
 * serializable value read through two getters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;
import java.util.Date;

/**
 * When the data warehouse of a data source was last loaded by ETL.
 */
public class DataWarehouseRefreshInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _dataSourceId;
	private Date _warehouseETLRefreshDateTime;

	public DataWarehouseRefreshInfo(String dataSourceId, Date warehouseETLRefreshDateTime) {
		_dataSourceId = dataSourceId;
		// The Date is stored as given, with no check or copy, so a caller changing it later
		// changes this value too.
		_warehouseETLRefreshDateTime = warehouseETLRefreshDateTime;
	}

	public String getDataSourceId() {
		return _dataSourceId;
	}

	public Date getWarehouseETLRefreshDateTime() {
		return _warehouseETLRefreshDateTime;
	}
}
