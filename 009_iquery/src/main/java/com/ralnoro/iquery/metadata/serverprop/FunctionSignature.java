package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.text.MessageFormat;
import java.util.List;

/**
 * Function signature that defines a particular function specification, including its return type
 * and a list of acceptable parameters.
 */
public class FunctionSignature
{
	// The argument count of the function signature -- -1 if any
	// parameter is of "vararg" type.
	private int argCount;

	// The parameter types that constitute the signature of the function.
	private List parameters;

	// The return type of the function
	private ParameterType returnType;

	// The (default) sys. proc. function syntax template -- the template used if no
	// vararg arguments are needed.
	private String syntaxTemplate;

	// Whether generated code may wrap a call of this signature in parentheses.
	private boolean canParenWrap = true;

	/**
	 * Constructs a FunctionSignature.
	 * 
	 * @param syntax
	 *            The syntax template of this signature. 
	 * @param retType
	 *            The return type of the function specified by this signature.
	 * @param parameterTypesList
	 *            The parameter types of the function specified by this signature.
	 */
	FunctionSignature(String syntax, ParameterType retType, List parameterTypesList)
	{
		// A null list is rejected up front. An empty list gives a fixed signature with zero
		// arguments.
		if (parameterTypesList == null)
		{
			String errMsg =
			        IQMetadataResourceBundle.getStringResource(//
			                "ServerProperties.NullParameterTypesList.txt");
			throw new IllegalArgumentException(errMsg);
		}
		this.syntaxTemplate = syntax;
		this.returnType = retType;
		parameters = ListFactory.newList(parameterTypesList);
		// Any varying parameter makes the whole signature varying (-1). Setting -1 also ends the
		// loop.
		argCount = parameterTypesList.size();
		for (int idx = 0; idx < argCount; idx++)
		{
			if (((Parameter) parameterTypesList.get(idx)).isVarying())
			{
				argCount = -1;
			}
		}
	}

	/**
	 * Constructs a FunctionSignature.
	 * 
	 * @param syntax
	 *            The syntax template of this signature.
	 * @param canParenWrap
	 *            Whether a call of this signature may be wrapped in parentheses.
	 * @param retType
	 *            The return type of the function specified by this signature.
	 * @param parameterTypesList
	 *            The parameters of the function specified by this signature.
	 */
	FunctionSignature(String syntax, boolean canParenWrap, ParameterType retType, List parameterTypesList)
	{
		this(syntax, retType, parameterTypesList);
		this.canParenWrap = canParenWrap;
	}

	/**
	 * @return true if a call of this signature may be wrapped in parentheses.
	 */
	public boolean canParenWrap()
	{
		return canParenWrap;
	}

	/**
	 * Expands the default syntax template of this (varying) signature for the given number of
	 * arguments: each varying parameter takes the surplus arguments, written with its separator.
	 * 
	 * @param template
	 *            the template found so far (not used; the default template is expanded).
	 * @param argCount
	 *            the number of arguments.
	 * @return the expanded template, or null if there are fewer arguments than parameters.
	 */
	public String resizeTemplate(String template, int argCount)
	{
		int pCount = parameters.size();
		if (pCount > argCount)
		{
			return null;
		}
		String[] argStr = new String[pCount];
		for (int idx = 0, arg = 0; idx < pCount; idx++, arg++)
		{
			Parameter parm = (Parameter) parameters.get(idx);
			if (parm.isVarying())
			{
				// The varying parameter takes every argument up to the one needed by each of the
				// parameters after it.
				int finalArgCount = argCount - (pCount - idx);
				StringBuffer tString = new StringBuffer();
				String separator = parm.getSeparator() == null ? "," : parm.getSeparator();
				for (int strIdx = arg; strIdx <= finalArgCount; strIdx++)
				{
					tString.append('{').append(strIdx).append('}');
					if (strIdx < finalArgCount)
					{
						tString.append(separator);
					}
				}
				arg = finalArgCount;
				argStr[idx] = tString.toString();
			}
			else
			{
				argStr[idx] = "{" + arg + "}";
			}
		}
		return MessageFormat.format(syntaxTemplate, (Object[]) argStr);
	}

	/**
	 * Return the return type of the function specified by this function signature.
	 * 
	 * @return the ParameterType of the function returned by this function signature.
	 */
	public ParameterType getReturnType()
	{
		return returnType;
	}

	/**
	 * Return the parameters of the function specified by this function signature.
	 * 
	 * @return the parameters of the function specified by this function signature.
	 */
	public List getParameters()
	{
		return ListFactory.newList(parameters);
	}

	/**
	 * For internal use only -- doesn't copy list.
	 */
	List trustedGetParameters()
	{
		return parameters;
	}

	/**
	 * Return the number of arguments specified by this function signature.
	 * 
	 * @return the number of arguments specified by this function signature.
	 */
	public int getArgumentCount()
	{
		return argCount;
	}

	/**
	 * Returns the default sys proc syntax to use to render the function signature.
	 * 
	 * @return Default syntax template to use to render the signature.
	 */
	public String getDefaultSyntaxTemplate()
	{
		return syntaxTemplate;
	}

	/**
	 * Given a list of ExpressionInterface objects, if this function signature is a valid function
	 * signature that takes those objects as arguments, then return the syntax to use to render the
	 * sys proc. function. Otherwise return null.
	 * 
	 * @param infoList
	 *            list of ExpressionInterface objects.
	 * 
	 * @return Syntax template used to render the function signature.
	 */
	public String getSyntaxTemplateFor(List infoList)
	{
		String sigSyntax = null;
		if (isCompatibleWith(infoList))
		{
			// A fixed signature returns the template unchanged, and an incompatible list gives
			// null.
			sigSyntax = new String(syntaxTemplate);
			// With varying arguments the syntax template is expanded to hold
			// one placeholder per argument.
			if (getArgumentCount() == -1)
			{
				// One placeholder per argument, as Function.getSyntaxTemplateFor(int) builds them; the
				// template stays unexpanded when there are fewer arguments than parameters.
				String resized = resizeTemplate(syntaxTemplate, infoList.size());
				if (resized != null)
				{
					sigSyntax = resized;
				}
			}
		}
		return sigSyntax;
	}

	/**
	 * Return if the list of possible information objects specifies an acceptable argument list for
	 * this function.
	 * 
	 * @return true if information objects are acceptable as an argument list for this function
	 *         signature.
	 */
	public boolean isCompatibleWith(List infoList)
	{
		// infoList must not be null, because its size is read unconditionally.
		boolean compatible = true;
		// The number of fixed arguments that the function can take. See the argument count
		// variable's comments.
		int aCount = getArgumentCount();
		// Number of arguments in infoList.
		int iCount = infoList.size();
		// Total number of parameters in the signature
		int pCount = parameters.size();

		// The info list's argument count is different from the signature's fixed
		// argument count, or lower than the number of parameters of a varying signature.
		if ((aCount != -1 && iCount != pCount) || (aCount == -1 && iCount < pCount))
		{
			if (Logger.isDebugEnabled(this))
				Logger.debug("Invalid argument list for function "//
				        + syntaxTemplate, this);

			// A fixed signature needs exactly pCount arguments. A varying one needs at least
			// pCount, so each varying parameter takes one or more arguments.
			compatible = false;
		}
		// Local fixed argument count.
		else if (aCount != -1 && iCount == pCount)
		{
			// The check is positional and stops at the first incompatible argument.
			for (int iter = 0; iter < pCount && compatible; ++iter)
			{
				Parameter parameter = (Parameter) parameters.get(iter);
				compatible = parameter.isCompatibleWith((ExpressionInterface) infoList
				        .get(iter));
			}
		}
		// Variable number arguments
		else if (aCount == -1 && iCount >= pCount)
		{
			for (int parmIndex = 0, listIndex = 0; parmIndex < pCount && compatible; //
			        parmIndex++, listIndex++)
			{
				Parameter parameter =
				        (Parameter) parameters.get(parmIndex);

				if (parameter.isVarying())
				{
					// A varying parameter followed by others takes entries up to finalIndex,
					// leaving one entry for each remaining parameter. Example: parameters (A, B
					// varying, C) with 5 arguments: A checks 0, B checks 1 to 3, C checks 4.
					if (pCount > (parmIndex + 1))
					{
						// Identify the last index into our info list that
						// corresponds to the end of the var args list.
						int finalIndex = iCount - (pCount - parmIndex);
						// Afterwards listIndex is set back to finalIndex, so the outer increment
						// lands on the entry for the next parameter.
						for (; listIndex <= finalIndex && compatible; ++listIndex)
						{
							compatible =
							        parameter.isCompatibleWith((ExpressionInterface) infoList
							                .get(listIndex));
						}

						// Match the second loop's parameter and list ends since the
						// parameter index will be incremented.
						listIndex = finalIndex;
					}
					else
					{
						// A trailing varying parameter takes every remaining argument.
						for (; listIndex < iCount && compatible; ++listIndex)
						{
							compatible = parameter
							        .isCompatibleWith((ExpressionInterface) infoList
							                .get(listIndex));
						}
					}
				}
				else
				{
					compatible =
					        parameter.isCompatibleWith((ExpressionInterface) infoList
					                .get(listIndex));
				}
			}
		}
		return compatible;
	}

	/**
	 * Return a String representation of the function signature -- use the parametersList since it
	 * also has the enum list.
	 */
	public String toString()
	{
		// Each {n} in the template is filled with the matching Parameter's toString, so enumerated
		// parameters show their allowed values.
		return MessageFormat.format(syntaxTemplate, parameters.toArray());
	}
}
