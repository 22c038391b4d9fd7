package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

/**
 * Parses an expression text into its identifiers (plain text, escapes, resources named in the
 * text, OLAP members) and binds the resources it names to the items of the business model.
 */
public final class StringExpressionParser
{
	private StringExpressionParser()
	{
	}

	/**
	 * @param businessModel the model whose items the resources of the text name
	 * @param expression the expression text
	 * @param scope which resources the text may name
	 * @return the identifiers of the text, with their resources resolved
	 * @throws MetadataException if the text cannot be tokenized (ParseExpressionException) or a
	 *         resource cannot be identified (ResourceIdentificationException)
	 */
	public static ExpressionIdentifierList parseExpression(BusinessModel businessModel, String expression,
			ResourceScope scope) throws MetadataException
	{
		ExpressionIdentifierList exprList = StringExpressionTokenizer.tokenizeExpression(expression);
		ResourceLocator.resolveResources(businessModel, exprList, scope);
		return exprList;
	}
}
