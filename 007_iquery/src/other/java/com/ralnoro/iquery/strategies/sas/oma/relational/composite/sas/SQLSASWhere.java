/*
 * Builds the WHERE clause from the filter list. prepareSQL keeps the items that useFilter accepts
 * and generates their expressions in short declaration form. It joins the non-empty results with
 * AND into _strWhereClause. writeSQL prefixes a newline, WHERE, newline and tab only when the
 * clause is non-empty, so prepareSQL must run first. A generation failure is logged, then rethrown
 * as a GenerationException carrying a resource-bundle message.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.util.Logger;

import java.util.Iterator;

public class SQLSASWhere extends SQLWhereAbstract {
	private String _strWhereClause = "";

	protected SQLSASWhere() {

	}

	@Override
	public void prepareSQL() throws GenerationException {
		Iterator iter = getFilterList().iterator();
		while (iter.hasNext()) {
			FilterItem item = (FilterItem) iter.next();
			try {
				if (useFilter(item)) {
					String str = genSql(item);

					if (str != null && str.length() > 0) {
						// The AND separator goes only between fragments, so empty results leave no
						// stray connective. For example, "x = 1" then "y = 2" gives "x = 1 AND y =
						// 2".
						if (_strWhereClause.length() > 0) {
							_strWhereClause = _strWhereClause + " AND ";
						}
						_strWhereClause = _strWhereClause + str;
					}
				}
			} catch (GenerationException e) {
				Logger.error("Error when generating Where Clause", this);
				throw new GenerationException(
					e,
					IQDataServicesResourceBundle.getStringResource("SQLSASWhere.prepareSQL.GenerationException.txt"));
			}
		}
	}

	/**
	 * Decides whether a filter item takes part in the where clause
	 *
	 * @param item
	 * @return
	 */
	protected boolean useFilter(FilterItem item) {
		// Here only a null item is rejected. Because the method is protected, a subclass can
		// override it to exclude more items.
		boolean valid = false;

		if (item != null) {
			valid = true;
		}

		return valid;
	}

	@Override
	public String writeSQL() {
		StringBuffer buffer = new StringBuffer();

		if (_strWhereClause.length() > 0) {
			buffer.append("\nWHERE\n\t");
			buffer.append(_strWhereClause);
		}

		return buffer.toString();
	}

	/**
	 * @param item
	 * @return
	 * @throws GenerationException
	 */
	protected String genSql(FilterItem item) throws GenerationException {
		String strExpr = "";

		ExpressionInterface expr = item.getExpression();
		// A null expression leaves the result empty, and prepareSQL then omits the item. Unlike
		// the HAVING clause, which uses reference form, this uses EXP_GEN_DECLARATION_SHORT.
		if (expr != null) {
			strExpr =
				strExpr
					+ _generateExpressionSQL(expr, SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT);
		}

		return strExpr;
	}
}
