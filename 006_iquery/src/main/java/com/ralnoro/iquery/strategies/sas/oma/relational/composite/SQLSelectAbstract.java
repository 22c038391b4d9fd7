package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;

/**
 * The SELECT clause of a query.
 */
public abstract class SQLSelectAbstract extends SQLComponentAbstract {

	/** Whether the rows are to be distinct, as decided by the data selection processor. */
	private boolean _distinct = false;

	/** Whether the query also has filters on aggregated values (a HAVING clause). */
	private boolean _hasAggFilters = false;

	public boolean isDistinct() {
		return _distinct;
	}

	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	public boolean getHasAggFilters() {
		return _hasAggFilters;
	}

	public void setHasAggFilters(boolean hasAggFilters) {
		_hasAggFilters = hasAggFilters;
	}

	/**
	 * Creates and prepares the column of the given item.
	 * @param item the data item of the column
	 * @param declareOrReference EXP_GEN_DECLARATION or EXP_GEN_REFERENCE
	 */
	protected SQLComponentAbstract _generateColumn(DataItem item, int declareOrReference) throws GenerationException {
		return generateColumn(this, item, declareOrReference);
	}

	/**
	 * Creates a column with the owner's factory and settings, then prepares it.
	 */
	static SQLColumnAbstract generateColumn(SQLComponentAbstract owner, DataItem item, int declareOrReference)
		throws GenerationException {
		SQLColumnAbstract column = (SQLColumnAbstract) owner.getSQLFactory().createSQLColumn(declareOrReference);
		column.setJoinGenerator(owner.getJoinGenerator());
		column.setSQLFactory(owner.getSQLFactory());
		column.setDataSelection(owner._dataSelection);
		column.setDataSelectionProcessor(owner.getDataSelectionProcessor());
		column.setItem(item);
		column.prepareSQL();
		return column;
	}
}
