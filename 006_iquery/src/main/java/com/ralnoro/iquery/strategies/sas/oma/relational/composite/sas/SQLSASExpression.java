package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

/**
 * Generates expressions in the server's SQL dialect. All the generation is done by
 * SQLExpressionAbstract.generateExpressionSQL and its helpers; the component itself writes no SQL
 * of its own into a composite list.
 */
public class SQLSASExpression extends SQLExpressionAbstract {

	public void prepareSQL() {
	}

	public String writeSQL() {
		return "";
	}
}
