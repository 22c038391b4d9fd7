package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

/**
 * A HAVING clause that writes nothing, for queries that filter no aggregated values.
 */
public class SQLEmptyHaving extends SQLHavingAbstract {

	public void prepareSQL() {
	}

	public String writeSQL() {
		return "";
	}
}
