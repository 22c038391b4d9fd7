package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The HAVING clause of a query: built from the filters the filter examiner put in its having
 * list.
 */
public abstract class SQLHavingAbstract extends SQLComponentAbstract {

	/** The filters to generate; empty until set. */
	private List<FilterItem> _filterList = new ArrayList<FilterItem>();

	public List<FilterItem> getFilterList() {
		return _filterList;
	}

	public void setFilterList(List<FilterItem> filterList) {
		_filterList = (filterList == null) ? new ArrayList<FilterItem>() : filterList;
	}
}
