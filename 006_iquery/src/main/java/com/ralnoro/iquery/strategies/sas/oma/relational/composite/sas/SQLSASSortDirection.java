package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderAbstract;

/**
 * Writes " DESC" after an ORDER BY column whose item sorts descending; an ascending (or unsorted)
 * column is written without a keyword, ascending being the SQL default.
 */
public class SQLSASSortDirection extends SQLOrderAbstract {

	private String _direction = "";

	public void prepareSQL() {
		DataItemActionType sort = (_item == null) ? null : _item.getSortDirection();
		_direction = (sort == DataItemActionType.SORT_DESCENDING) ? " DESC" : "";
	}

	public String writeSQL() {
		return _direction;
	}
}
