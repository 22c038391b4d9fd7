package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a BI IQ function. A function has a name and at least one valid signature
 * or set of valid arguments. The arguments differ (if there are more than
 * one) by type, number or both.
 */
public class Function implements NamedObjectInterface
{
	// ID of this function - typically the mixed-case English name of the function;
	// that string is looked up in a resource bundle to get the language specific name.
	private String id;

	// Category to which the function belongs
	private Category category;

	// The syntax token that generates the expression for this function node.
	private String syntaxToken;

	// The fixed number of arguments to which this function must adhere, or -1.
	private int argumentCount;

	// List of valid permutations of argument/return type FunctionSignature objects.
	private List signatures;

	// The visual display names scraped from the resource bundle.
	private String visualDisplayName;
	private String visualToolTip;
	private String visualDescription;

	// ID of the server that provides the function
	private String serverId;

	// True if this function was not directly found on the server.
	private boolean isUnresolved = false;

	// Whether the first argument of the function displays "distinct"
	private boolean distinct = false;

	// Resource bundle used to scrape the visual display names, if it was needed
	// and not already done.
	private IQMetadataResourceBundle resourceBundle;

	/**
	 * Constructs a function. Developers should use the FunctionSetFactory to obtain functions.
	 * 
	 * @param systemName
	 *            Server ID that provides the function.
	 * @param functionNameID
	 *            Function ID.
	 * @param syntaxToken
	 *            Syntax token that denotes the syntax of this function
	 * @param distinct
	 *            Whether the first argument of the function displays "distinct".
	 * @param category
	 *            Category to which functions belongs.
	 * @param signatureList
	 *            List of function signatures supported by the function.
	 * @param resourceBundle
	 *            Resource bundle to be used to scrape the visual display names, if it hasn't been
	 *            done already.
	 */
	Function(String systemName, String functionNameID, String syntaxToken, boolean distinct, Category category,
			List signatureList, IQMetadataResourceBundle resourceBundle)
	{
		// Only code in this package, such as the factory, can call this constructor. The argument
		// count is derived from the signatures, so every signature must already be built.
		serverId = systemName;
		id = functionNameID;
		this.syntaxToken = syntaxToken;
		this.distinct = distinct;
		this.category = category;

		// Reset the visual display names of the function, so that they will trigger the scraping
		// from the resource bundle.
		this.visualDisplayName = null;
		this.visualToolTip = null;
		this.visualDescription = null;
		this.resourceBundle = resourceBundle;

		// If the argument count is defined (all parameters are non-varying) then
		// the signatures should all have the same argument count.
		this.signatures = ListFactory.newList(signatureList);
		// Integer.MIN_VALUE means no signature has been seen yet, and it cannot be confused with
		// -1 or a real count. With an empty signature list it stays MIN_VALUE, which matches no
		// requested count. Example: counts 2,2 give 2; counts 2,3 give -1; a single varying
		// signature (-1) gives -1.
		int argCount = Integer.MIN_VALUE;
		Iterator sigIterator = signatureList.iterator();
		// Once the result is -1 it cannot change, so the loop stops early.
		while (sigIterator.hasNext() && argCount != -1)
		{
			FunctionSignature sig = (FunctionSignature) sigIterator.next();
			int currCount = sig.getArgumentCount();
			// Initialize argument count to first count found
			if (argCount == Integer.MIN_VALUE)
			{
				argCount = currCount;
			}
			else
			{
				if (currCount != argCount)
				{
					// If any two signature counts are different, the function has a varying
					// number of arguments.
					argCount = -1;
				}
			}
		}
		this.argumentCount = argCount;
	}

	/**
	 * Constructor for unresolved functions -- functions that were not found on the server.
	 * The function has no signatures.
	 * 
	 * @param unresolvedName
	 *            Unresolved function name that needs to be resolved.
	 */
	public Function(String unresolvedName)
	{
		// Unresolved functions have no server ID, category or bundle, so their labels stay null
		// and argumentCount keeps its default 0.
		this.id = unresolvedName;
		this.signatures = new ArrayList();
		this.isUnresolved = true;
	}

	/**
	 * Return the function syntax token. The syntax token is used to construct the correct output
	 * for the function regardless of its actual values.
	 * 
	 * @return String containing the syntax token of the function
	 */
	public String getSyntaxToken()
	{
		return syntaxToken;
	}

	/**
	 * Return if this function is a "distinct" aggregate -- the first argument may display the word
	 * "distinct".
	 * 
	 * @return true if the first argument may display the word "distinct" in addition to the
	 *         argument entry.
	 */
	public boolean isDistinct()
	{
		return distinct;
	}

	/**
	 * Return the Category to which this function belongs.
	 * 
	 * @return the category to which this function belongs.
	 */
	public Category getCategory()
	{
		return category;
	}

	/**
	 * Return the function display name (its label)
	 * 
	 * @return String containing the function display name.
	 */
	public String getDisplayName()
	{
		return this.getLabel();
	}

	/**
	 * @return Return the function's label, used in menus, buttons, etc.
	 */
	public String getLabel()
	{
		// The label is looked up lazily and cached. A null from the bundle is looked up again on
		// the next call. Example: id "Sum" reads the key "Sum.displayName.txt".
		if (visualDisplayName == null && resourceBundle != null)
		{
			visualDisplayName = resourceBundle.getString(id + ".displayName.txt");
		}

		return visualDisplayName;
	}

	/**
	 * Used to get the tooltip for the function's display name.
	 * 
	 * @return the tooltip for the function's display name.
	 */
	public String getToolTip()
	{
		if (visualToolTip == null && resourceBundle != null)
		{
			visualToolTip = resourceBundle.getString(id + ".toolTip.txt");
		}
		return visualToolTip;
	}

	/**
	 * Used to get the description of ths function
	 * 
	 * @return the description of ths function
	 */
	public String getDescription()
	{
		if (visualDescription == null && resourceBundle != null)
		{
			visualDescription = resourceBundle.getString(id + ".description.txt");
		}
		return visualDescription;
	}

	/**
	 * Return the list of FunctionSignature objects.
	 * 
	 * @return the list of FunctionSignature objects.
	 */
	public List getSignatures()
	{
		return ListFactory.newList(signatures);
	}

	/**
	 * For internal use only -- doesn't copy signature.
	 */
	List trustedGetSignatures()
	{
		// This is the live list. Changes made through it are not reflected in argumentCount, which
		// was fixed at construction.
		return signatures;
	}

	/**
	 * Return the number of arguments of the function if it doesn't have a variable argument count.
	 * 
	 * @return an integer indicating the number of arguments this function requires, -1 if it may
	 *         have any number of them.
	 */
	public int getArgumentCount()
	{
		return argumentCount;
	}

	/**
	 * Return the function ID, which is a combination of its name and its system name.
	 * 
	 * @return String containing the function ID.
	 */
	public String getID()
	{
		// For server ID "srv" and id "Sum" this gives "srv.Sum".
		return new StringBuffer().append(serverId).append(DOT).append(id).toString();
	}

	/**
	 * Return the function name ID, which is just its name.
	 * 
	 * @return String containing the function name ID.
	 */
	public String getNameID()
	{
		return id;
	}

	/**
	 * @return Returns pre-defined BI IQ function ID (or null if the function isn't defined by BI IQ)
	 */
	public FunctionNameID getFunctionNameID()
	{
		// Null for ids that are not predefined, including most unresolved names. The lookup is
		// case-sensitive.
		return FunctionNameID.get(id);
	}

	/**
	 * Return if the function is in the specified category.
	 * 
	 * @param categoryToCheck
	 *            specifies the category to check.
	 * 
	 * @return true if the function is in the specified category.
	 */
	public boolean isInCategory(Category categoryToCheck)
	{
		// This is an identity comparison, so an equal but distinct Category instance does not
		// match.
		return categoryToCheck == category;
	}

	/**
	 * Get the syntax template for the function based on a given number of arguments.
	 * 
	 * @param inArgCount integer with number of arguments in the returned syntax
	 * @return String with syntax template for the function the given number of arguments.
	 */
	public String getSyntaxTemplateFor(int inArgCount)
	{
		int argCount = getArgumentCount();
		String syntax = null;

		// If the function count was defined we'll always use the 1st signature
		// because they should all have the same number of arguments.
		if (argCount != -1)
		{
			// Only the first signature's template is used, and argument types are not considered
			// here. A count mismatch yields an empty string, not null.
			if (inArgCount == argCount && signatures.size() > 0)
			{
				syntax = ((FunctionSignature) signatures.get(0)).getDefaultSyntaxTemplate();
			}
			else
			{
				if (Logger.isDebugEnabled(this)) Logger.debug(//
						"Invalid argument count for function " + this.getNameID(), this);
				syntax = new String();
			}
		}
		else
		// The arguments are varying, so go through the signatures until we find
		// one with the given number of arguments.
		{
			Iterator iterator = signatures.iterator();
			// Signatures are tried in list order. The first one that has an exact count or a
			// varying parameter that can be expanded wins.
			while (iterator.hasNext() && syntax == null)
			{
				FunctionSignature sig = (FunctionSignature) iterator.next();
				int sigCount = sig.getArgumentCount();
				if (sigCount == inArgCount)
				{
					syntax = sig.getDefaultSyntaxTemplate();
				}
				else if (sigCount == -1)
				{
					// The incoming argument count is valid only if it is not lower than the
					// number of parameters. We'll fill up the middle values with the
					// var arg parameter.
					List parms = sig.trustedGetParameters();
					int pCount = parms.size();
					// Each varying parameter needs at least one argument, so fewer arguments than
					// parameters skips this signature.
					if (pCount <= inArgCount)
					{
						// Example: parameters (fixed, varying, fixed) with 5 arguments give argStr
						// {"{0}", "{1},{2},{3}", "{4}"}. Formatting the signature template with
						// these turns its {0}..{2} into placeholders for all five arguments.
						String sigSyntax = sig.getDefaultSyntaxTemplate();
						// Arguments for the default syntax template string used to
						// later instantiate
						// the actual argument {0} {1}, etc. items
						String[] argStr = new String[pCount];
						StringBuffer tString = new StringBuffer();
						// The "1" is filler that is replaced with the argument index.
						// The index may have any number of digits.
						StringBuffer tSubString = new StringBuffer("{1}");
						// arg is the actual argument index to replace in the syntax
						// template
						// idx is the parameter list index
						for (int idx = 0, arg = 0; idx < pCount; idx++, arg++)
						{
							Parameter parm = (Parameter) parms.get(idx);
							argStr[idx] = "";
							if (parm.isVarying())
							{
								// The index (final argument count) after which the
								// remaining arguments
								// are no longer variable and can simply be added.
								tString.setLength(0);
								// The first varying parameter absorbs every surplus argument, and
								// later parameters get one placeholder each. With 5 arguments, 3
								// parameters and idx 1, this is 3. arg is then set to it, so the
								// loop's increment moves on to the next free index.
								int finalArgCount = inArgCount - (pCount - idx);
								// Add one argument placeholder for each argument covered
								// by the var arg parameter.
								for (int strIdx = arg; strIdx <= finalArgCount; strIdx++)
								{
									tString.append('{');
									tString.append(strIdx);
									tString.append('}');
									if ((strIdx + 1) <= finalArgCount)
									{
										tString.append(',');
									}
								}
								// Reset the actual argument index
								arg = finalArgCount;

								argStr[idx] = tString.substring(0);
							}
							else
							{
								tSubString.setLength(0);
								tSubString.append('{').append(arg).append('}');
								argStr[idx] = tSubString.substring(0);
							}
						}
						// MessageFormat treats single quotes in the template as quoting, so a
						// literal quote has to be doubled.
						syntax = MessageFormat.format(sigSyntax, argStr);
					}
				}
			}

			// Having no matching signature also yields an empty string rather than null.
			if (syntax == null)
			{
				if (Logger.isDebugEnabled(this)) Logger.debug(//
						"Invalid argument count for function " + this.getNameID(), this);
				syntax = "";
			}
		}
		return syntax;
	}

	/**
	 * Retrieve the FunctionSignature compatible with passed list of argument specifications.
	 * 
	 * @param infoList
	 *            list of ExpressionInterface objects.
	 * 
	 * @return FunctionSignature or null if none is compatible with parameter info list.
	 */
	public FunctionSignature getCompatibleSignature(List infoList)
	{
		FunctionSignature sig = null;
		if (infoList != null)
		{
			// The first compatible signature in list order wins. A null list matches nothing.
			Iterator i = signatures.iterator();
			while (i.hasNext() && sig == null)
			{
				FunctionSignature tempSig = (FunctionSignature) i.next();
				if (tempSig.isCompatibleWith(infoList))
				{
					sig = tempSig;
				}
			}
		}

		return sig;
	}

	/**
	 * Return the function's label.
	 * 
	 * @return String containing the function's label.
	 */
	public String toString()
	{
		return this.getLabel();
	}
	
	// protected characters.
	protected static final String DOT = ".";

}
