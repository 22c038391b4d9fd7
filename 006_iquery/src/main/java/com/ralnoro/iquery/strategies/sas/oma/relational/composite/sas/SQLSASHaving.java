/*
 * Renders the HAVING clause from the inherited filter list. prepareSQL turns each non-null filter
 * into SQL through the expression generator and joins the non-empty results with AND; writeSQL
 * emits the HAVING keyword and body only when something was produced.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLHavingAbstract;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLSASHaving extends SQLHavingAbstract {
	/**
	 * Accumulated clause body; prepareSQL appends to it without clearing, so it should run once
	 * per instance.
	 */
	private String _strHavingClause;
	private static final Logger _logger = LogManager.getLogger(SQLSASHaving.class);

	/**
	 * Default constructor.
	 * 
	 */
	public SQLSASHaving() {
		_strHavingClause = ""; 
	}
	
	public void prepareSQL() throws GenerationException {
		List<FilterItem> filters = getFilterList();

		// Null filters are skipped, and filters yielding empty SQL add nothing, so no stray AND
		// appears. Example: filters giving "SUM(x) > 5" and "" produce just "SUM(x) > 5".
		for (FilterItem filter : filters) {
			try {
				if (filter != null) {
					// process filter
					String strFilters = genSql(filter);

					if (strFilters != null && strFilters.length() > 0) {
						// append filter to having clause - separate with AND
						if (_strHavingClause.length() > 0)
							_strHavingClause = _strHavingClause + " AND \n\t";

						_strHavingClause = _strHavingClause + strFilters;
					}
				}
			} catch (GenerationException e) {
				_logger.error("Error when generating Having Clause");
				// The original exception is kept as cause under a HAVING-specific message.
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASHaving.prepareSQL.GenerationException.txt"), e);
			}
		}
	}

	public String writeSQL() {
		StringBuffer sql = new StringBuffer();

		if (_strHavingClause.length() > 0) {
			sql.append("\nHAVING\n\t");
			sql.append(_strHavingClause);
		}

		return sql.toString();
	}
	   
	protected String genSql( FilterItem filterItem) throws GenerationException
	{
	   // An item with no expression yields the empty string, which prepareSQL drops.
	   String havingColumn = "";
	   
	   ExpressionInterface expression = filterItem.getExpression();
		if( expression != null )
		{
			SQLExpressionAbstract sqlExpression=(SQLExpressionAbstract)this.generateExpression();
			// References are generated by default; in TSSQL mode the short declaration form is
			// used instead.
			int declareOrReference = EXP_GEN_REFERENCE;
			if (_dataSelectionProcessor.isTSSQL()) {
				declareOrReference = EXP_GEN_DECLARATION_SHORT;
			}
			havingColumn =sqlExpression.generateExpressionSQL( expression, declareOrReference, null);																		

		}

	   return havingColumn;
	}

	
	/**
	 * Construct a string containing the Having clause.
	 * 
	 * @return The having clause.
	 */
	public String toString() {
		String debugStr = writeSQL();
		return "".equals( debugStr) ? "/* No SQLSASHaving */" : debugStr; 
	}
}
