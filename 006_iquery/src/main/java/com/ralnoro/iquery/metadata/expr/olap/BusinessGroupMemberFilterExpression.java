package com.ralnoro.iquery.metadata.expr.olap;

/**
 * OLAP Business Layer: a member filter made from a business grouping of members; it is kept
 * apart from the user's own member filters when queries are generated.
 */
public class BusinessGroupMemberFilterExpression extends MemberFilterExpression
{
	@Override
	protected String getDefinitionElementName()
	{
		return "GroupFilterExpr";
	}
}
