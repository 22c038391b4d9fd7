package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;

/**
 * The ORDER BY clause of a query.
 */
public abstract class SQLOrderByAbstract extends SQLComponentAbstract {

	/**
	 * Whether the rows are sorted by a later step instead of by this clause.
	 * @return false: this clause sorts the rows
	 */
	public boolean delayedSort() {
		return false;
	}

	/**
	 * Creates and prepares the column of the given item, followed by the item's sort direction.
	 * @param item the data item of the column
	 * @param declareOrReference EXP_GEN_DECLARATION or EXP_GEN_REFERENCE
	 */
	protected SQLComponentAbstract _generateColumn(DataItem item, int declareOrReference) throws GenerationException {
		SQLColumnAbstract column = SQLSelectAbstract.generateColumn(this, item, declareOrReference);
		SQLOrderAbstract direction = (SQLOrderAbstract) getSQLFactory().createSQLSortDirection();
		direction.setItem(item);
		direction.prepareSQL();
		column.setStrColumn(column.getStrColumn() + direction.writeSQL());
		return column;
	}
}
