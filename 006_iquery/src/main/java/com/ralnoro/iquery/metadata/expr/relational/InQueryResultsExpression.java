package com.ralnoro.iquery.metadata.expr.relational;

/**
 * Relational Business Layer: holds where the compared item is among the values the query
 * returns (item IN (subquery)).
 */
public class InQueryResultsExpression extends AbstractComparisonWithQueryResultsExpression
{
	@Override
	protected String getDefinitionElementName()
	{
		return "InQueryResults";
	}
}
