package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * Relational Business Layer: a datetime relative to another datetime (by default now), shifted by a number of seconds up to years and aligned within the period.
 */
public class RelativeTimestampValueExpression extends AbstractRelativeTimeValueExpression
{
	/** The expression type of a datetime. */
	private static final int EXPRESSION_TYPE = 6;

	public RelativeTimestampValueExpression()
	{
	}

	@Override
	public int getExpressionType()
	{
		return EXPRESSION_TYPE;
	}

	@Override
	protected TimeShiftUnit getBaseTimeUnit()
	{
		return TimeShiftUnit.SECOND;
	}

	@Override
	protected String getBaseSASRelativeDateString()
	{
		return "datetime()";
	}

	/**
	 * A datetime shifts from a datetime.
	 */
	@Override
	protected boolean isValidShiftFrom(ExpressionInterface exp)
	{
		return exp != null && (exp.getExpressionType() == EXPRESSION_TYPE);
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "RelativeTimestampValueExpr";
	}
}
