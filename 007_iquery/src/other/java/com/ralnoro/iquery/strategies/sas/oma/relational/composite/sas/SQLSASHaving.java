/*
 * Builds the HAVING clause from the filter list. prepareSQL turns each non-null filter item's
 * expression into reference-form SQL and joins the non-empty fragments with AND into
 * _strHavingClause. writeSQL emits the clause only when something was generated, so prepareSQL
 * must run before it. A generation failure is logged, then rethrown wrapped with a resource-bundle
 * message.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLHavingAbstract;
import com.ralnoro.iquery.util.Logger;

import java.util.Iterator;

public class SQLSASHaving extends SQLHavingAbstract {
	private String _strHavingClause = "";

	SQLSASHaving() {

	}

	@Override
	public void prepareSQL() throws GenerationException {
		Iterator iter = getFilterList().iterator();
		while (iter.hasNext()) {
			FilterItem item = (FilterItem) iter.next();
			try {
				if (item != null) {
					String str = genSql(item);

					if (str != null && str.length() > 0) {
						// AND is inserted only between non-empty fragments. For example, the
						// fragments "a > 1", "" and "b < 2" give "a > 1 AND b < 2", with no
						// dangling AND.
						if (_strHavingClause.length() > 0) {
							_strHavingClause = _strHavingClause + " AND ";
						}
						_strHavingClause = _strHavingClause + str;
					}
				}
			} catch (GenerationException e) {
				Logger.error("Error when generating Having Clause", this);
				throw new GenerationException(
					e,
					IQDataServicesResourceBundle.getStringResource("SQLSASHaving.prepareSQL.GenerationException.txt"));
			}
		}
	}

	@Override
	public String writeSQL() {
		StringBuffer buffer = new StringBuffer();

		// An empty clause yields an empty string, so no bare HAVING keyword appears.
		if (_strHavingClause.length() > 0) {

			buffer.append("\nHAVING\n\t");
			buffer.append(_strHavingClause);
		}

		return buffer.toString();
	}

	protected String genSql(FilterItem item) throws GenerationException {
		String strExpr = "";
		ExpressionInterface expr = item.getExpression();
		// An item without an expression returns an empty string, which prepareSQL skips.
		if (expr != null) {
			strExpr =
				strExpr + _generateExpressionSQL(expr, SQLComponentAbstract.EXP_GEN_REFERENCE);
		}
		return strExpr;
	}
}
