package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.List;

/**
 * An operator of the server's expression language (+, AND, =...): a function written with a
 * syntax token between or before its operands.
 */
public class Operator extends Function
{
	Operator(String serverId, String id, int precedence, String syntaxToken, Category category,
			List<FunctionSignature> signatures, IQMetadataResourceBundle resourceBundle, boolean independentEval)
	{
		super(serverId, id, syntaxToken, false, category, signatures, resourceBundle, independentEval);
	}
}
