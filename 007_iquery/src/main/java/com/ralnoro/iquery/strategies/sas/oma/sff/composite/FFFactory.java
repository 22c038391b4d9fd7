package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * The factory for the SFF.
 */
public class FFFactory extends SQLSASFactory {

	/**
	 * Overridden to ensure that an SFF select component is created
	 */
	public SQLComponentAbstract createSQLSelect() {
		// Each component is given this factory, so components it creates also come from FFFactory.
		SQLSASFFSelect component = new SQLSASFFSelect();
		component.setSQLFactory(this);
		return component;
	}

	/**
	 * Overridden to ensure that an SFF order by component is created
	 */
	public SQLComponentAbstract createSQLOrderBy() {
		SQLOrderByAbstract component = new SQLSASFFOrderBy();
		component.setSQLFactory(this);
		return component;
	}
	
}
