package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.List;

/**
 * An operator of the server's expression language (+, AND, =...): a function written with a
 * syntax token between or before its operands, with a precedence.
 */
public class Operator extends Function
{
	private final int _precedence;

	Operator(String serverId, String id, int precedence, String syntaxToken, Category category,
			List<FunctionSignature> signatures, IQMetadataResourceBundle resourceBundle, boolean independentEval)
	{
		super(serverId, id, syntaxToken, false, category, signatures, resourceBundle, independentEval);
		_precedence = precedence;
	}

	/**
	 * @return the precedence; an operator of higher precedence binds more tightly
	 */
	public int getPrecedence()
	{
		return _precedence;
	}
}
