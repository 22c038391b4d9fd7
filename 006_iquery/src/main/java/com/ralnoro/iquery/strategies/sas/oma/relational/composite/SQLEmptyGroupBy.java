package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

/**
 * A GROUP BY clause that writes nothing, for queries whose rows are not grouped.
 */
public class SQLEmptyGroupBy extends SQLGroupByAbstract {

	public void prepareSQL() {
	}

	public String writeSQL() {
		return "";
	}
}
