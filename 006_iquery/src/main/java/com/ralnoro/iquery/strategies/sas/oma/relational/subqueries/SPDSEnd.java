/*
 * Writes the fixed text that closes an SPDS pass-through statement.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Closes a statement opened by SPDSExecute.
 */
public class SPDSEnd extends SQLComponentAbstract {

	/**
	 * Nothing to prepare, since the text never changes.
	 */
	public void prepareSQL() {
	}

	public String writeSQL() {
		return "\n) BY SASSPDS;\n";
	}
}
