package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Generate a PROC SQL SAS procedure for the view creation
 *
 */
public class ProcSQLViewStatement extends SQLComponentAbstract {
	private String _createTableName  = null;
	
	public ProcSQLViewStatement() {
	}

	public void prepareSQL() throws GenerationException {
	}

	/**
	 * Write SQL onto the StringBuffer
	 */
	public String writeSQL() {
		// Writes only the opening "PROC SQL;create view <name> as ", so a SELECT must follow it.
		// With no name set, StringBuffer writes "null" as the view name.
		StringBuffer procSql = new StringBuffer();
				
		// statement begin
		procSql.append("\nPROC SQL;");
		
		// add table name 
		procSql.append(new StringBuffer("create view ")
						.append(_createTableName)
						.append(" as ") );
		
		return procSql.toString();
	}

	/**
	 * @return the create table name
	 */
	public String getCreateTableName() {
		return _createTableName;
	}

	/**
	 * @param createTableName the create table name to create for the new data set
	 */
	public void setCreateTableName(String createTableName) {
		_createTableName = createTableName;
	}
}
