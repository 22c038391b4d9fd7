package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE clause of a query: built from the filters the filter examiner put in its where list,
 * plus any cross join conditions.
 */
public abstract class SQLWhereAbstract extends SQLComponentAbstract {

	/** The filters to generate; empty until set. */
	private List<FilterItem> _filterList = new ArrayList<FilterItem>();

	/** Whether the query also has filters on aggregated values (a HAVING clause). */
	private boolean _hasAggFilters = false;

	public List<FilterItem> getFilterList() {
		return _filterList;
	}

	public void setFilterList(List<FilterItem> filterList) {
		_filterList = (filterList == null) ? new ArrayList<FilterItem>() : filterList;
	}

	public boolean getHasAggFilters() {
		return _hasAggFilters;
	}

	public void setHasAggFilters(boolean hasAggFilters) {
		_hasAggFilters = hasAggFilters;
	}
}
