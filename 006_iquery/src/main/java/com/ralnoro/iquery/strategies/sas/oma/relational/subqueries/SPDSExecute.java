package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Opens a statement that is passed to SPDS over the explicit connection of the PROC SQL block;
 * SPDSEnd closes it.
 */
public class SPDSExecute extends SQLComponentAbstract {

	public void prepareSQL() {
	}

	public String writeSQL() {
		return "EXECUTE (\n";
	}
}
