/*
 * Creates the SAS SQL building blocks: clause components, columns, an expression generator, a
 * filter examiner and the top-level composite. Each component or expression it creates is given
 * this factory through setSQLFactory before it is returned. createSQLComposite also binds the
 * composite to the data selection and to a new RelationalDataSelectionProcessor for it. Column
 * requests go through createSQLColumn, whose generation style picks the column class. The child
 * composite, temp table column and subselect column requests always throw
 * UnsupportedOperationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;

public class SQLSASFactory implements SQLFactoryInterface {

	public SQLComponentAbstract createSQLSelect() {
		SQLComponentAbstract sqlComp = new SQLSASSelect();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLFrom() throws GenerationException {
		SQLComponentAbstract sqlComp = new SQLSASFrom();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}
	
	public SQLComponentAbstract createSQLSetOperator() {
		SQLComponentAbstract sqlComp = new SQLSASSetOperator();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}
	

	/**
	 * The processor and the composite are bound to the same data selection. The object is a
	 * RelationalSQLSASComposite held through its SQLSASComposite type, and a new processor is
	 * created on every call.
	 */
	public SQLCompositeAbstract createSQLComposite(DataSelection dataSelection) throws GenerationException {
		
		RelationalDataSelectionProcessor dsp = new RelationalDataSelectionProcessor(dataSelection);
		SQLSASComposite sqlComp = new RelationalSQLSASComposite();
		sqlComp.setSQLFactory(this);
		sqlComp.setDataSelection(dataSelection);
		sqlComp.setDataSelectionProcessor(dsp);
		
		return sqlComp;
	}

	public SQLComponentAbstract createSQLWhere() {
		SQLComponentAbstract sqlComp = new SQLSASWhere();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLGroupBy() {
		SQLComponentAbstract sqlComp = new SQLSASGroupBy();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLOrderBy() {
		SQLComponentAbstract sqlComp = new SQLSASOrderBy();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	/**
	 * EXP_GEN_DECLARATION yields a SQLSASFromColumn, which writes the full declaration with its
	 * alias suffix; any other style yields a SQLSASColumn. For example, createSQLOrderByColumn
	 * passes EXP_GEN_REFERENCE and so gets a SQLSASColumn.
	 */
	public SQLComponentAbstract createSQLColumn(int expressionGenStyle)
			throws GenerationException {
		SQLComponentAbstract sqlComp = null;
		if (expressionGenStyle == SQLComponentAbstract.EXP_GEN_DECLARATION) {
			sqlComp = new SQLSASFromColumn();
		} else {
			sqlComp = new SQLSASColumn();
		}
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLSortDirection() {
		SQLComponentAbstract sqlComp = new SQLSASSortDirection();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLFilterExaminer() {
		SQLComponentAbstract sqlComp = new SQLSASFilterExaminer();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	public SQLComponentAbstract createSQLHaving() {
		SQLComponentAbstract sqlComp = new SQLSASHaving();
		sqlComp.setSQLFactory(this);
		return sqlComp;
	}

	/**
	 * The generator is a plain SQLSASExpression, without the reserved word escaping SPDSExpression
	 * adds.
	 */
	public SQLExpressionAbstract createSQLExpression() throws GenerationException {
		SQLExpressionAbstract sqlExpr = new SQLSASExpression();
		sqlExpr.setSQLFactory(this);
		return sqlExpr;
	}
	/**
	 * Always throws; the message text comes from the resource bundle.
	 */
	public SQLComponentAbstract createSQLChildComposite(
			DataSelection dataSelection) throws GenerationException {
		throw new UnsupportedOperationException(IQDataServicesResourceBundle.getStringResource("SQLSASFactory.createSQLChildComposite.UnsupportedOperationException.txt"));
	}
	
	public SQLComponentAbstract createTempTableSASColumn(DataSelection dataSelection) {
		throw new UnsupportedOperationException(IQDataServicesResourceBundle.getStringResource("SQLSASFactory.createTempTableSASColumn.UnsupportedOperationException.txt"));

	}
	public SQLComponentAbstract createSubSelectSASColumn(DataSelection dataSelection) {
		throw new UnsupportedOperationException(IQDataServicesResourceBundle.getStringResource("SQLSASFactory.createSubSelectSASColumn.UnsupportedOperationException.txt"));
	}

	/**
	 * A select list column: declared with its expression and alias.
	 */
	public SQLColumnAbstract createSQLSelectColumn() throws GenerationException {
		// The cast holds because the declaration style always produces a SQLSASFromColumn, which
		// extends SQLColumnAbstract.
		return (SQLColumnAbstract) createSQLColumn(SQLComponentAbstract.EXP_GEN_DECLARATION);
	}

	/**
	 * An order by column: referenced by its alias.
	 */
	public SQLColumnAbstract createSQLOrderByColumn() throws GenerationException {
		// Order by and group by columns take the same path through createSQLColumn, so both get
		// the same column class.
		return (SQLColumnAbstract) createSQLColumn(SQLComponentAbstract.EXP_GEN_REFERENCE);
	}

	/**
	 * A group by column: referenced by its alias.
	 */
	public SQLColumnAbstract createSQLGroupByColumn() throws GenerationException {
		return (SQLColumnAbstract) createSQLColumn(SQLComponentAbstract.EXP_GEN_REFERENCE);
	}

	/**
	 * A relational processor of the selection.
	 */
	public DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection) {
		// The returned processor is not given this factory; createSQLComposite builds its own
		// processor instead of calling this method.
		return new RelationalDataSelectionProcessor(dataSelection);
	}
}
