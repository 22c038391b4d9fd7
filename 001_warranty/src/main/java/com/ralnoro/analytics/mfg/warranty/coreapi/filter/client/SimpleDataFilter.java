package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.Iterator;
import java.util.List;

/**
 * A simple data selection: one product selection and one claim selection of the same data
 * source.
 */
public class SimpleDataFilter extends CompositeDataSelection {
	private static final long serialVersionUID = 16448L;

	private ID _productDataSelectionId;
	private ID _claimDataSelectionId;

	public SimpleDataFilter(WorkspaceFlag wsFlag) {
		super(DataFilterType.SIMPLE, wsFlag);
	}

	public ID getProductDataSelectionId() {
		return _productDataSelectionId;
	}

	public void setProductDataSelectionId(ID id) {
		_productDataSelectionId = id;
	}

	public ID getClaimDataSelectionId() {
		return _claimDataSelectionId;
	}

	public void setClaimDataSelectionId(ID id) {
		_claimDataSelectionId = id;
	}

	/** The product and the claim selection IDs, those that are set. */
	public List getDataFilterIds() {
		return idList(_productDataSelectionId, _claimDataSelectionId);
	}

	/** The (single) data source of the selection, or null. */
	public DataSource getDataSource() {
		Iterator it = getDataSources().iterator();
		return it.hasNext() ? (DataSource) it.next() : null;
	}
}
