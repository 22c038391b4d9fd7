package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * Relational Business Layer: a date relative to another date (by default today), shifted by a number of days, weeks, months, quarters or years and aligned within the period.
 */
public class RelativeDateValueExpression extends AbstractRelativeTimeValueExpression
{
	/** The expression type of a date. */
	private static final int EXPRESSION_TYPE = 4;

	public RelativeDateValueExpression()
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
		return TimeShiftUnit.DAY;
	}

	@Override
	protected String getBaseSASRelativeDateString()
	{
		return "today()";
	}

	/**
	 * A date shifts from a date, or from the date part of a datetime.
	 */
	@Override
	protected boolean isValidShiftFrom(ExpressionInterface exp)
	{
		return exp != null && (exp.getExpressionType() == EXPRESSION_TYPE || exp.getExpressionType() == 6);
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "RelativeDateValueExpr";
	}
}
