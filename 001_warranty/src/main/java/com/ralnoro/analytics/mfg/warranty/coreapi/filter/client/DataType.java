package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A data type of a data source (for example a kind of product or claim record) with the data
 * mart table that holds it. Data types are equal when their IDs and data sources are.
 */
public class DataType implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final DataSelectionType _dataSelectionType;
	private final ID _id;
	private final String _label;
	private final DataSource _dataSource;
	private final ID _dataMartTableId;
	private final String _dataTypeDetail;

	public DataType(DataSelectionType dsType, ID id, String label, DataSource dataSource, ID dataMartTableId,
		String dataTypeDetail) {
		_dataSelectionType = dsType;
		_id = id;
		_label = label;
		_dataSource = dataSource;
		_dataMartTableId = dataMartTableId;
		_dataTypeDetail = dataTypeDetail;
	}

	public DataSelectionType getDataSelectionType() {
		return _dataSelectionType;
	}

	public ID getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public DataSource getDataSource() {
		return _dataSource;
	}

	public ID getDataMartTableId() {
		return _dataMartTableId;
	}

	public String getDataTypeDetail() {
		return _dataTypeDetail;
	}

	public boolean equals(Object o) {
		if (!(o instanceof DataType)) {
			return false;
		}
		DataType dt = (DataType) o;
		return _id != null && _id.equals(dt._id) && (_dataSource == null ? dt._dataSource == null : _dataSource.equals(dt._dataSource));
	}

	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}

	public String toString() {
		return _label;
	}
}
