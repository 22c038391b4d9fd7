package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Wraps an existing FROM clause and adds the results table of the original query to it under the
 * alias rankTable, which the conditions of NonVisualTotalsSQLWhere rejoin to.
 */
final class NonVisualTotalsSQLFrom extends SQLComponentAbstract {

	/** the alias of the original query's results table */
	static final String RANK_TABLE_ALIAS = "rankTable";

	// the from clause being extended
	private final SQLComponentAbstract _from;

	// the results table of the original query
	private final String _inputTableName;

	NonVisualTotalsSQLFrom(final SQLComponentAbstract from, final String inputTableName) {
		_from = from;
		_inputTableName = inputTableName;
	}

	/**
	 * The wrapped clause is already prepared; this takes over its join generator.
	 */
	public void prepareSQL() throws GenerationException {
		setJoinGenerator(_from.getJoinGenerator());
	}

	/**
	 * For example "\nFROM A T1" becomes "\nFROM A T1,\n\tWORK.Q rankTable".
	 */
	public String writeSQL() {
		return _from.writeSQL() + ",\n\t" + _inputTableName + " " + RANK_TABLE_ALIAS + " ";
	}
}
