package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A product or claim (event) data selection: attribute values (DataSelectionAttribute input
 * fields) over one data type, plus for products an optional product build option component.
 */
public class DataSelection extends DataFilter {
	private static final long serialVersionUID = 16448L;

	private final DataSelectionType _dataSelectionType;
	private List _inputFields = new ArrayList();
	private ID _productBuildOptionComponentId;
	private boolean _accessible = true;

	public DataSelection(DataSelectionType dsType, WorkspaceFlag wsFlag) {
		super(DataSelectionType.PRODUCT.equals(dsType) ? DataFilterType.PRODUCT : DataFilterType.CLAIM, wsFlag);
		_dataSelectionType = dsType;
	}

	public DataSelectionType getDataSelectionType() {
		return _dataSelectionType;
	}

	/** The attribute input fields; may be null when not loaded. */
	public List getInputFields() {
		return _inputFields;
	}

	public void setInputFields(List inputFields) {
		_inputFields = inputFields;
	}

	public ID getProductBuildOptionComponentId() {
		return _productBuildOptionComponentId;
	}

	public void setProductBuildOptionComponentId(ID id) {
		_productBuildOptionComponentId = id;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	public void setAccessible(boolean b) {
		_accessible = b;
	}

	/** The selection's data type (its first), or null. */
	public DataType getDataType() {
		Iterator it = getDataTypes().iterator();
		return it.hasNext() ? (DataType) it.next() : null;
	}

	/** Makes the given data type (and its data source) the selection's only one; null clears them. */
	public void setDataType(DataType dataType) {
		setDataTypes(dataType == null ? null : java.util.Collections.singleton(dataType));
		setDataSource(dataType == null ? null : dataType.getDataSource());
	}

	/** Makes the given data source the selection's only one; null clears it. */
	public void setDataSource(DataSource dataSource) {
		setDataSources(dataSource == null ? null : java.util.Collections.singleton(dataSource));
	}

	/** The data source of the selection's data type (or its first data source), or null. */
	public DataSource getDataSource() {
		DataType dt = getDataType();
		if (dt != null) {
			return dt.getDataSource();
		}
		Iterator it = getDataSources().iterator();
		return it.hasNext() ? (DataSource) it.next() : null;
	}
}
