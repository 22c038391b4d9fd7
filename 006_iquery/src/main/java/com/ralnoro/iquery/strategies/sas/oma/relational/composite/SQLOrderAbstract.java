package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.metadata.business.DataItem;

/**
 * The sort direction written after a column of the ORDER BY clause, taken from the sort
 * direction of its data item.
 */
public abstract class SQLOrderAbstract extends SQLComponentAbstract {

	/** The item whose sort direction is written. */
	protected DataItem _item;

	public DataItem getItem() {
		return _item;
	}

	public void setItem(DataItem item) {
		_item = item;
	}
}
