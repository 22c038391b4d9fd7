package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

/**
 * Creates the SQL components (clauses, columns, expressions and composites) of one SQL dialect.
 * Each component created is handed this factory, so the components it creates in turn come from
 * the same dialect.
 */
public interface SQLFactoryInterface {

	SQLComponentAbstract createSQLComposite(DataSelection dataSelection) throws GenerationException;

	SQLComponentAbstract createSQLChildComposite(DataSelection dataSelection) throws GenerationException;

	SQLComponentAbstract createSQLSelect();

	SQLComponentAbstract createSQLFrom() throws GenerationException;

	SQLComponentAbstract createSQLFilterExaminer();

	SQLComponentAbstract createSQLWhere();

	SQLComponentAbstract createSQLHaving();

	SQLComponentAbstract createSQLGroupBy();

	SQLComponentAbstract createSQLOrderBy();

	SQLComponentAbstract createSQLSetOperator();

	SQLComponentAbstract createSQLSortDirection();

	/**
	 * @param expressionGenStyle SQLComponentAbstract.EXP_GEN_DECLARATION for a column declared with
	 * its alias, else a column that references the alias.
	 */
	SQLComponentAbstract createSQLColumn(int expressionGenStyle) throws GenerationException;

	/** A column of the select list (declared with its alias). */
	SQLColumnAbstract createSQLSelectColumn() throws GenerationException;

	/** A column of the order by list (referenced by its alias). */
	SQLColumnAbstract createSQLOrderByColumn() throws GenerationException;

	/** A column of the group by list (referenced by its alias). */
	SQLColumnAbstract createSQLGroupByColumn() throws GenerationException;

	SQLExpressionAbstract createSQLExpression() throws GenerationException;

	/**
	 * Creates the data selection processor that components of this dialect use for the selection.
	 */
	DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection) throws GenerationException;

	SQLComponentAbstract createTempTableSASColumn(DataSelection dataSelection);

	SQLComponentAbstract createSubSelectSASColumn(DataSelection dataSelection);
}
