package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the filters of a data selection into the ones that go in the WHERE clause and the ones
 * that need the aggregated rows and so go in the HAVING clause. examineFilters fills both lists.
 */
public abstract class SQLFilterExaminerAbstract extends SQLComponentAbstract {

	/** Filters for the WHERE clause, in the order they were examined. */
	protected List<FilterItem> _whereFilters = new ArrayList<FilterItem>();

	/** Filters for the HAVING clause, in the order they were examined. */
	protected List<FilterItem> _havingFilters = new ArrayList<FilterItem>();

	/**
	 * Examines the filters of the data selection and adds each one to the where or having list.
	 */
	public abstract void examineFilters() throws GenerationException;

	public List<FilterItem> getWhereFilters() {
		return _whereFilters;
	}

	public List<FilterItem> getHavingFilters() {
		return _havingFilters;
	}
}
