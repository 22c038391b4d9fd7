/*
 * Writes the FROM clause of the generated SQL. Each table is written as libref.quotedName,
 * followed by any dataset options in parentheses and the alias taken from the join generator's
 * correlation map. genSQLFromClauseString walks the joins in list order: the first join writes
 * both of its tables. A later join whose tables are both present only appends its conditions with
 * "and"; otherwise it adds its join keyword, the missing table, "on" and its conditions. A single
 * table goes through _constructJoinSqlForOneDataSource instead. Every alias lookup depends on
 * m_joinGenerator already being set.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class SQLFromAbstract extends SQLComponentAbstract {
	protected String genSQLFromClauseString(List dataSourceJoins)
		throws GenerationException, MetadataException {
		boolean isFirstJoin = false;
		Join join = null;
		DataSource leftDataSource = null;
		DataSource rightDataSource = null;
		
		List tripletList = null;
		ListIterator triplet_li = null;
		SimpleConditionalExpression_Comparison comparisonExpression = null;
		Column leftColumn = null;
		Column rightColumn = null;
		ComparisonOperator comparisonOperator = null;
		SASLibrary srcLib = null;
		SASLibrary dstLib = null;

		DataSourceTable leftTable = null;
		DataSourceTable rightTable = null;
		
		StringBuffer buffer = new StringBuffer();

		// List of *unique* DataSource Objects (Tables) that are
		// already present in the SQL from clause.
		// If the join SQL already contains a particular Table,
		// do not add that table again
		List dsTables = new ArrayList();
		
		ListIterator li = dataSourceJoins.listIterator();
		try {
			while (li.hasNext()) {
				// Determine if this is the first time in the loop
				isFirstJoin = li.hasPrevious() ? false : true;
				join = (Join) li.next();
				leftDataSource = join.getLeftDataSource();
				rightDataSource = join.getRightDataSource();
				// Breaks the join condition into comparison triplets, each of which is written as
				// one "alias.col op alias.col" term.
				tripletList =
					ExpressionUtil.getJoinTriplets(
						join.getJoinCondition());
				triplet_li = tripletList.listIterator();
				// Both sides are cast to tables, so a join involving any other kind of data source
				// fails here with ClassCastException.
				leftTable = (DataSourceTable) leftDataSource;
				rightTable = (DataSourceTable) rightDataSource;
	
				srcLib =
					(SASLibrary) leftTable.getAccessPath().getRelationalSchema();
				dstLib =
					(SASLibrary) rightTable.getAccessPath().getRelationalSchema();
	
			
				// Worked trace, ignoring identifier quoting, for joins A-B (inner) then B-C
				// (left). The first join writes "lib.A a Inner join lib.B b on a.x = b.x ", and
				// the second appends "Left join lib.C c on b.y = c.y ".
				if (isFirstJoin) {
					// Only insert the Table name related to the *left* DataSource
					_insertTable(buffer, leftTable, srcLib);
	
					buffer.append(returnSQLJoinType(join.getType()));
					buffer.append(" "); //$NON-NLS-1$
					// Only insert the Table name related to the *right* DataSource
					_insertTable(buffer, rightTable,dstLib);
	
					buffer.append("on "); //$NON-NLS-1$
					// Insert left Data Source
					dsTables.add(leftDataSource);
					// Insert right Data Source
					dsTables.add(rightDataSource);
				} else if (
					dsTables.contains(leftDataSource)
						&& dsTables.contains(rightDataSource)) {
					buffer.append(" ");
					buffer.append("and "); //$NON-NLS-1$
				} else {
					buffer.append(returnSQLJoinType(join.getType()));
					// Adds whichever table is not yet in the clause, checking the left side first,
					// and records it so later joins treat it as present.
					if (!dsTables.contains(leftDataSource)) {
						buffer.append(" "); //$NON-NLS-1$
						// Only insert the Table name related to the *left* DataSource
						_insertTable(buffer, leftTable, srcLib);
						dsTables.add(leftDataSource);
					} else if (!dsTables.contains(rightDataSource)) {
						buffer.append(" "); //$NON-NLS-1$
						// Only insert the Table name related to the *right* DataSource
						_insertTable(buffer, rightTable, dstLib);
						dsTables.add(rightDataSource);
					}
					buffer.append("on "); //$NON-NLS-1$
				}
	
				// Write each Triplet
				// (i.e. A Triplet just 3 objects -
				// the left, comparison operator and the right )
				// of the join conditions for the current join.
				while (triplet_li.hasNext()) {
					comparisonExpression =
						(SimpleConditionalExpression_Comparison) triplet_li
							.next();
					leftColumn =
						(Column) comparisonExpression.getLeftExpression();
					rightColumn =
						(Column) comparisonExpression.getRightExpression();
					comparisonOperator =
						comparisonExpression.getComparisonOperator();
					// Each side is written as the alias of the column's owning table, a dot, and
					// the column's quoted name.
					buffer.append(
						m_joinGenerator.getCorrelationMap().get(
							leftColumn.getOwningTable()));
					buffer.append(".");
					buffer.append(
						generateQuotedIdentifier(
							leftColumn.getSasName(),
							leftColumn.getOwningTable()));
					buffer.append(" ");
					buffer.append(comparisonOperator.toString());
					buffer.append(" ");
	
					buffer.append(
						m_joinGenerator.getCorrelationMap().get(
							rightColumn.getOwningTable()));
					buffer.append(".");
					buffer.append(
						generateQuotedIdentifier(
							rightColumn.getSasName(),
							rightColumn.getOwningTable()));
					buffer.append(" ");
					// Puts "and" between triplets but not after the last one, so the next join or
					// condition starts cleanly.
					if (triplet_li.hasNext()) {
						buffer.append("and "); //$NON-NLS-1$
					}
	
				}
	
			}
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLFromAbstract.genSQLFromClauseString.MetadataException.txt"));
		}
		return buffer.toString();
	}



	/**
	 * Matches on the persistent form of the join type and returns null for any type other than
	 * inner, full, left or right.
	 */
	protected String returnSQLJoinType(JoinType jt) {
		String joinType = null;
		if (jt
			.getPersistentForm()
			== JoinType.INNER.getPersistentForm())
			joinType = "Inner join"; //$NON-NLS-1$
		else if (
			jt.getPersistentForm() == JoinType.FULL.getPersistentForm())
			joinType = "Full join"; //$NON-NLS-1$
		else if (
			jt.getPersistentForm() == JoinType.LEFT.getPersistentForm())
			joinType = "Left join"; //$NON-NLS-1$
		else if (
			jt.getPersistentForm() == JoinType.RIGHT.getPersistentForm())
			joinType = "Right join"; //$NON-NLS-1$

		return joinType;
	}
	
	/**
	 * Reads only the first entry, so an empty list throws IndexOutOfBoundsException.
	 */
	protected String _constructJoinSqlForOneDataSource(List dataSources) throws GenerationException 
	{ 
		StringBuffer buf = new StringBuffer();
		// List should contain only one entry
		DataSource srcDataSource = (DataSource) dataSources.get(0);
		try {
			_insertTable(buf, (DataSourceTable)srcDataSource, (SASLibrary)( (DataSourceTable)srcDataSource).getAccessPath().getRelationalSchema());
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLFromAbstract.genSQLFromClauseString.MetadataException.txt"));
		}
		return buf.toString();
	}




	protected JoinGenerationInterface generateJoinGeneration() {
		JoinGenerationInterface jgi = new JoinGeneration();
		return jgi;
	}
	/**
	 * Appends "libref.name(options) alias " with a trailing space so the next token can follow
	 * directly. A null table or null library fails the instanceof checks and raises
	 * MetadataException.
	 */
	protected StringBuffer _insertTable(StringBuffer buffer, DataSourceTable table, SASLibrary lib) throws MetadataException{
		if (!(table instanceof DataSourceTable)) {
			throw new MetadataException(IQDataServicesResourceBundle.getMessageString("SQLFromAbstract.genSQLFromClauseString.RightTableNotATable.fmt.txt", new Object[]{table}));
		}

		if (!(lib instanceof SASLibrary)) {
			throw new MetadataException(IQDataServicesResourceBundle.getMessageString("SQLFromAbstract.genSQLFromClauseString.NotASASLibrary.fmt.txt", new Object[]{lib}));
		}
		buffer.append(lib.getLibref());
		buffer.append(".");
		buffer.append(generateQuotedIdentifier(table.getSasName(), table));
		buffer.append(getDatasetOptionsAsString(table));
		buffer.append(" ");
		buffer.append(getTableAlias(table));
		buffer.append(" ");
		return buffer;
	}
	protected String getTableAlias(DataSourceTable table) {
		// Returns null when the correlation map has no entry for the table.
		return (String)m_joinGenerator.getCorrelationMap().get(table);
	}
	
	/** Generates a quoted identifier for the datasource properties output.
	 * 
	 * @param sasName
	 * @param table
	 * @throws MetadataException
	 */
	protected String generateQuotedIdentifier(String sasName, Table table) throws MetadataException{
		// Creates a fresh expression component on every call and uses it to quote the name; a
		// GenerationException from that step is rewrapped as MetadataException.
		SQLExpressionAbstract expression;
		try {
			expression = (SQLExpressionAbstract)generateExpression();
		} catch (GenerationException e) {
			throw new MetadataException(e, IQDataServicesResourceBundle.getStringResource("SQLFromAbstract.generateQuotedIdentifier.GenerationException.txt"));
		}
		return expression.generateIdentifier(sasName, table);
	}	
	/**
	 * Wraps non-empty options in parentheses, so "obs=10" becomes "(obs=10)", while null or empty
	 * options give an empty string. A runtime failure while reading the options is rewrapped as
	 * MetadataException.
	 */
	protected String getDatasetOptionsAsString(Table table) throws MetadataException{
		StringBuffer buf = new StringBuffer();

		String datasetOptions;
		try {
			datasetOptions = table.getDataSetOptionsAsString();
		} catch (RuntimeException e) {
			throw new MetadataException(e, IQDataServicesResourceBundle.getStringResource("SQLFromAbstract.generateDataSetOptions.GenerationException.txt"));
		}
		
		if(datasetOptions!=null && datasetOptions.length()>0 ){
	        buf.append("("); 	           
	        buf.append(datasetOptions); 
	        buf.append(")"); 
		}
		return buf.toString();
	}	
}
