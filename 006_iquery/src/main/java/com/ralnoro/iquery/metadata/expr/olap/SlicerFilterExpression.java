package com.ralnoro.iquery.metadata.expr.olap;

/**
 * OLAP Business Layer: a member filter that restricts the cube through the slicer (WHERE
 * clause) of the generated MDX query rather than through an axis, as by-group processing does.
 */
public class SlicerFilterExpression extends MemberFilterExpression
{
	@Override
	protected String getDefinitionElementName()
	{
		return "SlicerFilterExpr";
	}
}
