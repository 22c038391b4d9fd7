package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

/**
 * An ORDER BY clause that writes nothing, for queries whose rows are sorted later or not at all.
 */
public class SQLEmptyOrderBy extends SQLOrderByAbstract {

	/**
	 * @return true: the rows are left for a later step to sort
	 */
	public boolean delayedSort() {
		return true;
	}

	public void prepareSQL() {
	}

	public String writeSQL() {
		return "";
	}
}
