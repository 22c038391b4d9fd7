package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * A subquery in a FROM clause that is read from the temp table (or view) it was created in
 * before the query: writes the name of that table.
 */
public class TempTableSASColumn extends SQLComponentAbstract {

	private String _tableName = "";

	public void prepareSQL() throws GenerationException {
		_tableName = getDataSelectionProcessor().getTempTableName(_dataSelection);
	}

	public String writeSQL() {
		return _tableName;
	}
}
