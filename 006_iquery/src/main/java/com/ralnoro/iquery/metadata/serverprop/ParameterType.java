package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The type of a function parameter or return value in the server properties. Each type maps to
 * the expression type (the value of ExpressionInterface.getExpressionType()) it accepts:
 * 1 bit string, 2 numeric, 3 character, 4 date, 5 time, 6 timestamp, 7 year-month interval,
 * 8 day-time interval, 10 unquoted character, 11 enumeration value; ANY accepts every type.
 */
public final class ParameterType
{
	private static final Map<String, ParameterType> MAP = new ConcurrentHashMap<String, ParameterType>();

	public static final ParameterType PARM_ANY = new ParameterType("any", 0);
	public static final ParameterType PARM_BITSTRING = new ParameterType("bitstring", 1);
	public static final ParameterType PARM_NUMERIC = new ParameterType("numeric", 2);
	public static final ParameterType PARM_CHAR = new ParameterType("char", 3);
	public static final ParameterType PARM_DATE = new ParameterType("date", 4);
	public static final ParameterType PARM_TIME = new ParameterType("time", 5);
	public static final ParameterType PARM_TIMESTAMP = new ParameterType("timestamp", 6);
	public static final ParameterType PARM_INTERVAL_YM = new ParameterType("interval_ym", 7);
	public static final ParameterType PARM_INTERVAL_DT = new ParameterType("interval_dt", 8);
	public static final ParameterType PARM_UNQUOTED_CHAR = new ParameterType("unquoted_char", 10);
	public static final ParameterType PARM_ENUMERATION = new ParameterType("enumeration", 11);

	private static final String TAG_PARM_TYPE = "ParmType";
	private static final String ATTR_ID = "id";
	private static final String ATTR_EXPRESSION_TYPE = "expressionType";

	private final String _id;
	private final int _expressionType;

	private ParameterType(String id, int expressionType)
	{
		_id = id;
		_expressionType = expressionType;
		MAP.put(id.toLowerCase(), this);
	}

	/**
	 * @param persistentForm the id of the type (any case)
	 * @return the type, or null if the form is null or unknown
	 */
	public static ParameterType fromPersistentForm(String persistentForm)
	{
		return persistentForm == null ? null : MAP.get(persistentForm.trim().toLowerCase());
	}

	/**
	 * Reads the parameter types of a ParmTypeList element: each ParmType child names a type by its
	 * id attribute and gives its expression type in the expressionType attribute. A type that is
	 * already known is kept as it is.
	 *
	 * @param element the ParmTypeList element
	 */
	static void read(Element element)
	{
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && TAG_PARM_TYPE.equals(((Element) n).getTagName()))
			{
				Element e = (Element) n;
				String id = e.getAttribute(ATTR_ID);
				if (id.length() > 0 && fromPersistentForm(id) == null)
				{
					String type = e.getAttribute(ATTR_EXPRESSION_TYPE);
					new ParameterType(id, type.length() == 0 ? 0 : Integer.parseInt(type.trim()));
				}
			}
		}
	}

	/**
	 * @return the expression type this parameter type accepts (0 for any)
	 */
	public int toExpressionType()
	{
		return _expressionType;
	}

	/**
	 * @param expression an argument
	 * @return true if the argument's expression type fits this parameter type. Character
	 *         arguments also fit unquoted character and enumeration parameters.
	 */
	public boolean isCompatibleWith(ExpressionInterface expression)
	{
		if (expression == null)
		{
			return false;
		}
		if (_expressionType == 0)
		{
			return true;
		}
		int type = expression.getExpressionType();
		if (type == _expressionType)
		{
			return true;
		}
		if (this == PARM_UNQUOTED_CHAR || this == PARM_ENUMERATION)
		{
			return type == 3 || type == 10 || type == 11;
		}
		return this == PARM_CHAR && type == 10;
	}

	public String getID()
	{
		return _id;
	}

	@Override
	public String toString()
	{
		return _id;
	}
}
