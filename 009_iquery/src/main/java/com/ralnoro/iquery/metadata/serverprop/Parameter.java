package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.util.ListFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a parameter to represent the type and any other pertinent information for the
 * parameter.
 */
public class Parameter
{
	// Parameter's type
	private ParameterType type;
	// Whether it is a vararg or not
	private boolean isVarying;
	// True if enum list is not null and not empty
	private boolean isList;
	// List of allowed values if enum or null otherwise
	private List enumList;
	private String separator = ",";

	/**
	 * Constructs a parameter.
	 * 
	 * @param type
	 *            parameter type this signature is looking for.
	 * @param isVarying
	 *            whether this parameter is a vararg parameter.
	 * @param enumList
	 *            list of ConstantExpression objects if the parameter type is enumerated. This
	 *            list is null if the parameter type is not enumerated.
	 */
	Parameter(ParameterType type, boolean isVarying, List enumList)
	{
		this.type = type;
		this.isVarying = isVarying;
		// isList is fixed here, so a list that is empty or null at construction never restricts
		// values, whatever the type.
		this.enumList = enumList;
		if (enumList != null && !enumList.isEmpty())
		{
			isList = true;
		}
		else
		{
			isList = false;
		}
	}

	/**
	 * Constructs a parameter.
	 * 
	 * @param type
	 *            parameter type this signature is looking for.
	 * @param isVarying
	 *            whether this parameter is a vararg parameter.
	 * @param separator
	 *            the text written between the arguments of a vararg parameter.
	 * @param enumList
	 *            list of ConstantExpression objects if the parameter type is enumerated, else null.
	 */
	Parameter(ParameterType type, boolean isVarying, String separator, List enumList)
	{
		this(type, isVarying, enumList);
		this.separator = separator;
	}

	/**
	 * Returns a parameter of the given kind.
	 */
	static Parameter getParameter(ParameterType type, boolean isVarying, String separator, List enumList)
	{
		return new Parameter(type, isVarying, separator, enumList);
	}

	/**
	 * @return the text written between the arguments of a vararg parameter.
	 */
	public String getSeparator()
	{
		return separator;
	}

	/**
	 * Return the parameter type this parameter is looking for.
	 * 
	 * @return the parameter type this parameter is looking for.
	 */
	public ParameterType getType()
	{
		return type;
	}

	/**
	 * Returns true if this parameter may occur any number of times (sas var arg style).
	 * 
	 * @return true if this parameter may occur any number of times
	 */
	public boolean isVarying()
	{
		return isVarying;
	}

	/**
	 * Return whether the parameter is enumerated or not.
	 * 
	 * @return Whether the parameter is enumerated.
	 */
	public boolean isEnumerated()
	{
		// This depends only on the type. A restricting value list can be present for other types
		// too, because isList is set independently.
		return type == ParameterType.PARM_ENUMERATION;
	}

	/**
	 * Return the list of ConstantExpression objects that can be used as parameters if the
	 * parameter type is enumerated.
	 * 
	 * @return the list of ConstantExpression objects
	 */
	public List getEnumerationList()
	{
		// The result is always a new list, and it is empty when no values were given.
		return isList ? ListFactory.newList(this.enumList) : ListFactory.newList();
	}

	/**
	 * Return if the specified ExpressionInterface is compatible with the parameter type.
	 * 
	 * @param info
	 *            specifies the ExpressionInterface to test.
	 * 
	 * @return true if the specified ExpressionInterface is compatible with the parameter type.
	 */
	public boolean isCompatibleWith(ExpressionInterface info)
	{
		boolean compatible = false;
		// A null expression is never compatible.
		if (info != null)
		{
			// The type check comes first, and the value list only narrows what the type accepts.
			// Values match by equals, or otherwise by case-insensitive value for a
			// ConstantExpression of expression type 10 only. The elements of enumList are cast to
			// ConstantExpression for that comparison.
			compatible = type.isCompatibleWith(info);

			// Passes type check, but enumList specifies allowed values and
			// the expression is not included.
			if (isList && compatible && !enumList.contains(info))
			{
				// Currently passes and has enum list and not in list, so assume
				// not compatible until proven otherwise.
				compatible = false;
				if (info instanceof ConstantExpression)
				{
					ConstantExpression constant = (ConstantExpression) info;
					// Get constant expression type
					if (constant.getExpressionType() == 10)
					{
						// Just compare strings that are case insensitive -- i.e.
						// 'Spr' is ok if the enum value is "spr".
						String modelValue = constant.getValue();
						for (int idx = 0; idx < enumList.size() && !compatible; ++idx)
						{
							String currEnumValue =
							        ((ConstantExpression) enumList.get(idx)).getValue();
							if (modelValue.equalsIgnoreCase(currEnumValue))
							{
								compatible = true;
							}
						}
					}
				}
			}
		}
		return compatible;
	}

	/**
	 * Override the toString method to show the parameter and its enumeration.
	 * 
	 * @return the string form of the parameter.
	 */
	public String toString()
	{
		StringBuffer retVal = null;
		// Values are shown only when the type is enumeration and the list is non-empty, joined
		// with '|', e.g. "a|b|c".
		if (isEnumerated() && isList)
		{
			retVal = new StringBuffer();
			for (Iterator i = enumList.iterator(); i.hasNext();)
			{
				retVal.append(((ConstantExpression) i.next()).getValue());
				if (i.hasNext())
				{
					retVal.append('|');
				}
			}
			return retVal.substring(0);
		}
		else
		{
			return type.toString();
		}
	}

}
