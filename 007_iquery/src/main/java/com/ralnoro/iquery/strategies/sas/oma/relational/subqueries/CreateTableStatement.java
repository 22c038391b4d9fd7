package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

public class CreateTableStatement extends SQLComponentAbstract{

	private String _createTableName = null;

	StringBuffer stringBuff = new StringBuffer();

	/**
	 * here just create a string buffer containing the create table statement
	 */
	public void prepareSQL() throws GenerationException {
		
		// Appends on each call, so preparing twice repeats the header.
		stringBuff.append("CREATE TABLE ");
		stringBuff.append(generateCreateTableName());
		stringBuff.append(" AS \n");
	}

	public String writeSQL() {
		return stringBuff.toString();
	}


	/**
	 * Returns the create table name, taking the temp table name from the
	 * data selection processor when none has been set.
	 */
	public String generateCreateTableName() throws GenerationException {

		String tableName = null;
		// A name set beforehand wins. Otherwise the processor's temp table name is fetched once
		// and cached, so later calls return the same name.
		if(_createTableName == null) {
			//select the table name here depending on underlying business query requirements.

			RelationalDataSelectionProcessor relationalDataSelectionProcessor =
			(RelationalDataSelectionProcessor)getDataSelectionProcessor();

			// The processor must be a RelationalDataSelectionProcessor or the cast throws.
			tableName = relationalDataSelectionProcessor.getTempTableName(
			                _dataSelection);
			setCreateTableName(tableName);
		}
		return _createTableName;
	}
	
	public void setCreateTableName(String createTableName){
		_createTableName = createTableName;
	}
	
	
}
