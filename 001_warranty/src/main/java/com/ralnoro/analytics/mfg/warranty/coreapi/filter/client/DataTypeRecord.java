/*
 * Carries one flat metadata row that ties a data mart table to its data source, data source group,
 * selection type, data type and level, with the source's name, warranty type and two refresh
 * dates. Every field is final and set only by the constructor. The class defines no equals or
 * hashCode, so two records with identical values are still distinct in sets and maps.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the data type metadata: a data mart table with its data source, data type and level.
 */
public class DataTypeRecord implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _dataMartTableId;
	private final ID _dataSourceId;
	private final DataSelectionType _dataSelectionType;
	private final ID _dataTypeId;
	private final String _dataTypeDetail;
	/**
	 * One of the DataTypeLevel constants, HEADER or DETAIL, telling whether the table holds header
	 * rows or detail rows.
	 */
	private final DataTypeLevel _level;
	private final String _dataTypeDescription;
	private final String _dataSourceName;
	private final ID _dataSourceGroupId;
	private final WarrantyType _warrantyType;
	private final Date _warehouseRefreshDate;
	private final Date _etlRefreshDate;

	/**
	 * Four ID, three String and two Date parameters share types, so swapped arguments still
	 * compile and end up in the wrong fields. Callers must keep to this parameter order, and the
	 * assignments below must keep matching it.
	 */
	public DataTypeRecord(ID dataMartTableId, ID dataSourceId, DataSelectionType dataSelectionType, ID dataTypeId,
		String dataTypeDetail, DataTypeLevel level, String dataTypeDescription, String dataSourceName, ID dataSourceGroupId,
		WarrantyType warrantyType, Date warehouseRefreshDate, Date etlRefreshDate) {
		_dataMartTableId = dataMartTableId;
		_dataSourceId = dataSourceId;
		_dataSelectionType = dataSelectionType;
		_dataTypeId = dataTypeId;
		_dataTypeDetail = dataTypeDetail;
		_level = level;
		_dataTypeDescription = dataTypeDescription;
		_dataSourceName = dataSourceName;
		_dataSourceGroupId = dataSourceGroupId;
		_warrantyType = warrantyType;
		_warehouseRefreshDate = warehouseRefreshDate;
		_etlRefreshDate = etlRefreshDate;
	}

	public ID getDataMartTableId() {
		return _dataMartTableId;
	}

	public ID getDataSourceId() {
		return _dataSourceId;
	}

	public DataSelectionType getDataSelectionType() {
		return _dataSelectionType;
	}

	public ID getDataTypeId() {
		return _dataTypeId;
	}

	public String getDataTypeDetail() {
		return _dataTypeDetail;
	}

	public DataTypeLevel getLevel() {
		return _level;
	}

	public String getDataTypeDescription() {
		return _dataTypeDescription;
	}

	public ID getDataSourceGroupId() {
		return _dataSourceGroupId;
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
}
