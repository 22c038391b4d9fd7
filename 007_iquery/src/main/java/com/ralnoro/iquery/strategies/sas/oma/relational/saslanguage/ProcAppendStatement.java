/*
 * Emits one PROC APPEND statement that adds the rows of the table named by appendTableName to the
 * end of the base table; the force option lets SAS append even when the two tables' columns
 * differ.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

import java.util.HashMap;

/**
 * Generate a call to PROC APPEND SAS procedure
 */
public class ProcAppendStatement extends AbstractSASStatement {

	protected static final String APPEND_TABLE_KEY = "datatablename";
	private String _appendTableName = null;

	public ProcAppendStatement(DataSelection dataSelection, String baseTableName,
			String appendTableName) throws GenerationException {
		super(dataSelection, baseTableName);
		
		_appendTableName = appendTableName;
	}
	
	public void prepareSQL() throws GenerationException {
		_stringBuff.append(generateProcAppend());
	}

	private String generateProcAppend() {
		HashMap values = new HashMap();
		values.put(BASE_TABLE_KEY, _baseTableName);
		values.put(APPEND_TABLE_KEY, _appendTableName);
		
		// Fills {tablename} with the base table and {datatablename} with the appended table, e.g.
		// base=%RESULT_TABLE_NAME% data=%RESULT_TABLE_NAME%_sum as used by the grand total
		// composite.
		return TemplateFormatter.format(procAppendTemplate, values);		
	}

	protected static final String procAppendTemplate =
		"proc append base={tablename} data={datatablename} force;run;\n";
}
