package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

/**
 * Drops the temp tables of the subqueries, as DropTableStatement does, with each DROP passed to
 * SPDS over the explicit connection of the PROC SQL step.
 */
public class SPDSDropTableStatement extends DropTableStatement {

	public SPDSDropTableStatement() {
		dropTemplate = "\nEXECUTE (DROP TABLE {0}) BY SASSPDS;\n";
	}
}
