/*
 * Builds the PROC SQL text that extracts detail rows for a ROLAP query. generate returns it as one
 * string; addCode appends it as components to a code list. Both assemble SELECT, FROM and WHERE
 * from the processor's leaf-data-items selection, each through its own SQL component with a view
 * factory built on that selection. FROM must be prepared first, because generateFrom stores its
 * join generator on the processor and generateSelect and generateWhere read it back. WHERE is
 * given the pre-aggregation filters from a filter-and-rank examiner.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFrom;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLViewStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPSelect;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPWhere;

import java.util.List;

public class DataExtractionStep
{

	public static String generate(final RolapDataSelectionProcessor rolapSQL) throws GenerationException
	{
		final StringBuffer stringbuffer = new StringBuffer();
		// The view statement names its table with the "%RESULT_TABLE_NAME%" token rather than a
		// real name.
		stringbuffer.append(generateView());
		// the FROM clause is generated first because it sets up the join generator used by SELECT and WHERE
		final String from = generateFrom(rolapSQL);
		// SELECT is appended before the FROM text computed above, so the output reads SELECT,
		// FROM, WHERE.
		stringbuffer.append(generateSelect(rolapSQL));
		stringbuffer.append(from);
		final DataSelection ds = rolapSQL.getLeafDataItemsDataSelection();
		final ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(ds);
		final List filterlist = filterExaminer.getPreAggregationFilters();
		stringbuffer.append(generateWhere(rolapSQL, filterlist));
		// Ends the statement and then the PROC SQL step.
		stringbuffer.append("\n;quit;");
		return stringbuffer.toString();
	}

	/**
	 * Adds the PROC SQL step that creates the detail view under the given name, with the same
	 * SELECT, FROM and WHERE as generate.
	 */
	public static void addCode(final List<SQLComponentAbstract> code, final RolapDataSelectionProcessor rolapSQL,
		final String detailTable) throws GenerationException
	{
		// the FROM clause is generated first because it sets up the join generator used by SELECT and WHERE
		final String from = generateFrom(rolapSQL);
		final DataSelection ds = rolapSQL.getLeafDataItemsDataSelection();
		final List filterlist = new ROLAPFilterAndRankExaminer(ds).getPreAggregationFilters();
		// The start and end calls must pair up around the create-view text so the step is opened
		// and closed in order.
		SQLStatementFactory.addStartProcSql(code, rolapSQL, true, null);
		SQLStatementFactory.addStartSqlStatement(code, rolapSQL);
		SQLStatementFactory.addCreateViewAs(code, rolapSQL, detailTable);
		SQLStatementFactory.addText(code, generateSelect(rolapSQL) + from + generateWhere(rolapSQL, filterlist));
		SQLStatementFactory.addEndSqlStatement(code, rolapSQL);
		SQLStatementFactory.addEndProcSql(code, rolapSQL);
	}

	private static String generateView() throws GenerationException
	{
		final ProcSQLViewStatement perform = new ProcSQLViewStatement();
		perform.setCreateTableName("%RESULT_TABLE_NAME%");
		perform.prepareSQL();
		return perform.writeSQL();
	}

	private static String generateSelect(final RolapDataSelectionProcessor rolapSQL) throws GenerationException
	{
		final SQLSASROLAPSelect sqlsaselect = new SQLSASROLAPSelect();
		final DataSelection ds = rolapSQL.getLeafDataItemsDataSelection();
		// Each component gets its own factory over the same selection.
		sqlsaselect.setSQLFactory(new SQLSASROLAPViewFactory(ds));
		sqlsaselect.setDataSelectionProcessor(rolapSQL);
		sqlsaselect.setDataSelection(ds);
		sqlsaselect.setJoinGenerator(rolapSQL.getJoinGenerator());
		sqlsaselect.prepareSQL();
		return sqlsaselect.writeSQL();
	}

	private static String generateFrom(final RolapDataSelectionProcessor rolapSQL) throws GenerationException
	{
		final SQLFromAbstract sqlfa = new SQLSASFrom();
		final DataSelection ds = rolapSQL.getLeafDataItemsDataSelection();
		sqlfa.setSQLFactory(new SQLSASROLAPViewFactory(ds));
		sqlfa.setDataSelectionProcessor(rolapSQL);
		sqlfa.setDataSelection(ds);
		sqlfa.prepareSQL();
		// Must run before SELECT and WHERE are prepared, since both read this join generator from
		// the processor.
		rolapSQL.setJoinGenerator(sqlfa.getJoinGenerator());
		return sqlfa.writeSQL();
	}

	private static String generateWhere(final RolapDataSelectionProcessor rolapSQL, final List filterList) throws GenerationException
	{
		final SQLWhereAbstract sqlWhere = new SQLSASROLAPWhere();
		final DataSelection ds = rolapSQL.getLeafDataItemsDataSelection();
		sqlWhere.setSQLFactory(new SQLSASROLAPViewFactory(ds));
		sqlWhere.setDataSelectionProcessor(rolapSQL);
		sqlWhere.setDataSelection(ds);
		sqlWhere.setFilterList(filterList);
		sqlWhere.setJoinGenerator(rolapSQL.getJoinGenerator());
		sqlWhere.prepareSQL();
		return sqlWhere.writeSQL();
	}
}
