/*
 * Factory for rank data selections: createSQLComposite builds a RelationalRankComposite tied to
 * this factory and the given selection, and createSQLOrderBy hands back an SQLSASEmptyOrderBy that
 * is also tied to this factory.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * Factory creating the SQL components for rank relational data selections.
 */
public class RelationalRankFactory extends SQLSASFactory {

	
	public SQLCompositeAbstract createSQLComposite(DataSelection ds)
	{
		SQLSASComposite composite = new RelationalRankComposite();
		// The composite's prepareSQL passes getSQLFactory() on to every statement it builds, so
		// this must be set before prepareSQL runs.
		composite.setSQLFactory(this);
		// prepareSQL throws GenerationException when no data selection has been set.
		composite.setDataSelection(ds);
		return composite;
	}
	
	public SQLComponentAbstract createSQLOrderBy() {
	    SQLOrderByAbstract orderByFactory = new SQLSASEmptyOrderBy();
		orderByFactory.setSQLFactory(this);
		return orderByFactory;
	}		

}
