/*
 * Renders the WHERE clause: cross-join condition text comes first, followed by each filter
 * accepted by useFilter, converted to SQL through the expression generator in the short
 * declaration form. The pieces are joined with AND, and writeSQL adds the WHERE keyword only when
 * the body is non-empty, so a selection with no conditions produces no WHERE clause at all.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SQL Where string constructor.
 * 
 */
public class SQLSASWhere extends SQLWhereAbstract {
	/**
	 * Accumulated clause body; prepareSQL appends to it without clearing, so it should run once
	 * per instance.
	 */
	private String _strWhereClause;
	private static final Logger _logger = LogManager.getLogger(SQLSASWhere.class);

	/**
	 * Default Constructor
	 * 
	 */
	protected SQLSASWhere() {
		_strWhereClause = "";
	}

	/**
	 * A where string is prepared by appending filters to the SQL string. 
	 */
	public void prepareSQL() throws GenerationException 
	{
		String crossJoinConditionsText = this.getCrossJoinConditionsText();
		if (crossJoinConditionsText != null && crossJoinConditionsText.length() > 0)
		{
			// On a first call the body is empty, so the cross-join text starts the clause with no
			// leading connector.
			if (_strWhereClause.length() > 0) {
				_strWhereClause = _strWhereClause + " And ";
			}
			_strWhereClause = _strWhereClause + crossJoinConditionsText;
		}

		
		List filters = getFilterList();
		for (Iterator iterator = filters.iterator(); iterator.hasNext();)
		{
			FilterItem filter = (FilterItem) iterator.next();

			try
			{
				// useFilter is the hook for dropping filters; filters yielding empty SQL are also
				// skipped so no stray AND is added.
				if (useFilter(filter)) {
					// process filter
					String strFilters = genSql(filter);

					if (strFilters != null && strFilters.length() > 0) {
						// append filter to where clause - separate with AND
						if (_strWhereClause.length() > 0)
							_strWhereClause = _strWhereClause + " AND \n\t";

						_strWhereClause = _strWhereClause + strFilters;
					}
				}
			} catch (GenerationException e) {
				_logger.error("Error when generating Where Clause");
				// The original exception is kept as cause under a WHERE-specific message.
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASWhere.prepareSQL.GenerationException.txt"), e);
			}
		}
	}

	/**
	 * Accepts every non-null filter; subclasses can override it to exclude more.
	 */
	protected boolean useFilter(FilterItem filter) {
		boolean returnValue = false;

		if (filter != null) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * The stringified SQL where clause is returned.
	 * 
	 * @return The stringified where clause.
	 */
	public String writeSQL()
	{
		StringBuffer sql = new StringBuffer();

		if (_strWhereClause.length() > 0) {
			sql.append("\nWHERE\n\t");
			sql.append(_strWhereClause);
		}
		return sql.toString();
	}

	protected String genSql(FilterItem filterItem) throws GenerationException
	{
		String sqlString = "";

		ExpressionInterface expression = filterItem.getExpression();
		// An item with no expression yields the empty string, which prepareSQL drops.
		if (expression != null) {
			// Unlike the HAVING builder, the short declaration form is always used here, whatever
			// the processor's mode.
			SQLExpressionAbstract sqlExpression = (SQLExpressionAbstract) this.generateExpression();
			sqlString = sqlExpression
					.generateExpressionSQL(
							expression,
							EXP_GEN_DECLARATION_SHORT,
							null);
		}

		return sqlString;
	}

	/**
	 * Overridden toString method.
	 * 
	 * @return The where clause as a string.
	 */
	public String toString() {
		// Shows a placeholder when no WHERE clause was produced.
		String debugStr = writeSQL();
		return "".equals( debugStr) ? "/* No SQLSASWhere */" : debugStr; 
	}
}
