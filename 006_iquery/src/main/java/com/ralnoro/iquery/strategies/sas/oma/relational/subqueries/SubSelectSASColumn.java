package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;

/**
 * A subquery written inline in a FROM clause: "(SELECT ... FROM ...)". The query is built with
 * this component's factory and processor.
 */
public class SubSelectSASColumn extends SQLComponentAbstract {

	private String _sql = "";

	/**
	 * Creates the composite that builds the query of the subquery.
	 */
	protected SQLComponentAbstract createComposite() {
		return new SQLSASComposite();
	}

	public void prepareSQL() throws GenerationException {
		SQLComponentAbstract composite = createComposite();
		composite.setSQLFactory(getSQLFactory());
		composite.setDataSelectionProcessor(getDataSelectionProcessor());
		composite.setDataSelection(_dataSelection);
		composite.prepareSQL();
		_sql = "(" + composite.writeSQL() + ")";
	}

	public String writeSQL() {
		return _sql;
	}
}
