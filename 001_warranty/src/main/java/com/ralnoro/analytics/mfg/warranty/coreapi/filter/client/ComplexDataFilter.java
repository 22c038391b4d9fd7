package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A complex data selection: a combination of other data filters of one data source group.
 */
public class ComplexDataFilter extends CompositeDataSelection {
	private static final long serialVersionUID = 16448L;

	private List _dataFilterIds = new ArrayList();

	public ComplexDataFilter(WorkspaceFlag wsFlag) {
		super(DataFilterType.COMPLEX, wsFlag);
	}

	public List getDataFilterIds() {
		return _dataFilterIds;
	}

	public void setDataFilterIds(List ids) {
		_dataFilterIds = ids == null ? new ArrayList() : ids;
	}
}
