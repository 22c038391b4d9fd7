package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Ends the SELECT statement and the PROC SQL step opened by ProcSQLStatement.
 */
public class ProcSQLPostSelectStatement extends SQLComponentAbstract {

	public void prepareSQL() {
	}

	public String writeSQL() {
		return ";\nQUIT;\n";
	}
}
