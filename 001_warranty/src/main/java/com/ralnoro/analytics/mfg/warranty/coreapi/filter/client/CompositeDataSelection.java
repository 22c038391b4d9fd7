package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.ArrayList;
import java.util.List;

/**
 * A data selection built from other data filters (simple and complex selections), optionally
 * narrowed by a subsetting selection component. It produces its own filter subset.
 */
public abstract class CompositeDataSelection extends DataFilter implements FilterSubsetProducer {
	private static final long serialVersionUID = 16448L;

	private boolean _hasFilterOptionsTable;

	protected CompositeDataSelection(DataFilterType type, WorkspaceFlag wsFlag) {
		super(type, wsFlag);
	}

	/** The IDs of the component data filters, never null. */
	public abstract List getDataFilterIds();

	public boolean getHasFilterOptionsTable() {
		return _hasFilterOptionsTable;
	}

	public void setHasFilterOptionsTable(boolean b) {
		_hasFilterOptionsTable = b;
	}

	public FilterSubset getFilterSubsetInformation() {
		return FilterSubset.of(this);
	}

	public void setFilterSubsetInformation(FilterSubset fs) {
		FilterSubset.apply(fs, this);
	}

	public void clearFilterSubsetInformation() {
		FilterSubset.apply(null, this);
		setFilterSubsetOwner(null);
	}

	static List idList(ID first, ID second) {
		List ids = new ArrayList(2);
		if (first != null) {
			ids.add(first);
		}
		if (second != null) {
			ids.add(second);
		}
		return ids;
	}
}
