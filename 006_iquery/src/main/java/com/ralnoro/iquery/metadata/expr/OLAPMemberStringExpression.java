package com.ralnoro.iquery.metadata.expr;

/**
 * OLAP Business Layer: an expression text that names one OLAP member by its unique name, as
 * read from a definition (MemberStringExpr element). It behaves as an OLAP resource aware
 * expression text in every other respect.
 */
public class OLAPMemberStringExpression extends OLAPResourceAwareStringExpression
{
	public OLAPMemberStringExpression()
	{
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "MemberStringExpr";
	}
}
