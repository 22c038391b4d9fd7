package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * Class to populate the select statement that will be included as a subselect 
 * in an SAS subquery.
 */
public class SubSelectFactory extends SQLSASFactory {

	/**
	 * Overriding the ability to create the basic order by to use a modified
	 * version of order by that is aware of the way the subquery is creating data
	 */
	public SQLComponentAbstract createSQLOrderBy() {
		// The order by is bound to this factory, so the columns it creates come from the subselect
		// factory.
		RelationalSASOrderBy component = new RelationalSASOrderBy();
		component.setSQLFactory(this);
		return component;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryAbstract
	 * #createSQLFrom()
	 */
	public SQLComponentAbstract createSQLFrom() throws GenerationException {
		// FROM and GROUP BY are taken from a fresh RelationalSASFactory. The component is returned
		// as that factory built it; this factory is not attached to it.
		SQLComponentAbstract component = new RelationalSASFactory().createSQLFrom();
		return component;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryAbstract
	 * #createSQLGroupBy()
	 */
	public SQLComponentAbstract createSQLGroupBy() {
		SQLComponentAbstract component = new RelationalSASFactory()
				.createSQLGroupBy();
		return component;
	}
}
