package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Opens a PROC SQL step whose next statement, the SELECT that follows this component, creates
 * the named table: "PROC SQL; CREATE TABLE name AS". ProcSQLPostSelectStatement ends the step.
 */
public class ProcSQLStatement extends SQLComponentAbstract {

	private String _createTableName;

	private String _sql = "";

	public void setCreateTableName(String createTableName) {
		_createTableName = createTableName;
	}

	public void prepareSQL() {
		_sql = "PROC SQL;\nCREATE TABLE " + _createTableName + " AS\n";
	}

	public String writeSQL() {
		return _sql;
	}
}
