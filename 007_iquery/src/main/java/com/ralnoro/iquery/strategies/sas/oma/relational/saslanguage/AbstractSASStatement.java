/*
 * Base for SAS statement components: a subclass's prepareSQL appends generated code to the shared
 * buffer and writeSQL returns what has accumulated, so writeSQL gives an empty string until
 * prepareSQL runs.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Abstract SAS Statement
 * 
 * Provided convenience methods for SAS SQL statement generation.
 * Holds the result SQL string.
 */

public abstract class AbstractSASStatement extends SQLComponentAbstract {

	protected StringBuffer _stringBuff = new StringBuffer();

	protected String _baseTableName = null;

	public AbstractSASStatement(DataSelection dataSelection, String baseTableName) {
		_baseTableName = baseTableName;
		_dataSelection = dataSelection;
	}

	public abstract void prepareSQL() throws GenerationException;
	
	public String writeSQL() {
		return _stringBuff.toString();
	}
	
	/**
	 * Placeholder names that subclasses put in their value maps to fill {tablename}, {varname} and
	 * {label} in their templates.
	 */
	protected static final String BASE_TABLE_KEY = "tablename";
	protected static final String VAR_NAME_KEY = "varname";
	protected static final String LABEL_KEY = "label";
}
