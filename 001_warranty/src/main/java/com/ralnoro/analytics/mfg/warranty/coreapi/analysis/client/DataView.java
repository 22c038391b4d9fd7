package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.ArrayList;
import java.util.List;

/**
 * A view showing a data resource of the result (an XML table): which variables are hidden, the
 * order of the variables, the sort columns (SortColumnInfo) and the data actions offered.
 */
public abstract class DataView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private final ID _dataId;
	private Object _data;
	private List _dataActions = new ArrayList();
	private List _hiddenColumnVariables = new ArrayList();
	private List _sortColumns = new ArrayList();
	private List _variableListDisplayOrder;

	protected DataView(ID dataId) {
		_dataId = dataId;
	}

	/** The ID of the data resource shown. */
	public ID getDataId() {
		return _dataId;
	}

	/** The data resource (XML text), or null when not loaded. */
	public Object getData() {
		return _data;
	}

	public void setData(Object data) {
		_data = data;
	}

	public void addDataActions(SILKDataAction action) {
		if (action != null) {
			_dataActions.add(action);
		}
	}

	/** The variables (String) not shown, never null. */
	public List getHiddenColumnVariables() {
		return _hiddenColumnVariables;
	}

	public void setHiddenColumnVariables(List vars) {
		_hiddenColumnVariables = vars == null ? new ArrayList() : vars;
	}

	public void setSortColumns(List sortColumns) {
		_sortColumns = sortColumns == null ? new ArrayList() : sortColumns;
	}

	public void setVariableListDisplayOrder(List order) {
		_variableListDisplayOrder = order;
	}
}
