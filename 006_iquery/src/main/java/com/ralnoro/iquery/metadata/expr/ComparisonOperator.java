package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The comparison operators of a conditional expression (=, ^=, &lt;, &lt;=, &gt;, &gt;=).
 */
public class ComparisonOperator extends AbstractEnumerationObject
{
	private static final List<ComparisonOperator> allDefined = new CopyOnWriteArrayList<ComparisonOperator>();

	public static final ComparisonOperator COMPARE_EQ = new ComparisonOperator("EQ", "=");
	public static final ComparisonOperator COMPARE_NEQ = new ComparisonOperator("NE", "^=");
	public static final ComparisonOperator COMPARE_LT = new ComparisonOperator("LT", "<");
	public static final ComparisonOperator COMPARE_LE = new ComparisonOperator("LE", "<=");
	public static final ComparisonOperator COMPARE_GT = new ComparisonOperator("GT", ">");
	public static final ComparisonOperator COMPARE_GE = new ComparisonOperator("GE", ">=");

	private ComparisonOperator(String name, String symbol)
	{
		// The V1 persistent form is the operator symbol, the V2 form its mnemonic.
		super("ComparisonOperator." + name + ".txt", symbol, name);
	}

	/**
	 * @param persistentForm the V1 (symbol) or V2 (mnemonic) persistent form
	 * @return the operator, or null if the form is null or unknown
	 */
	public static ComparisonOperator fromPersistentForm(String persistentForm)
	{
		for (ComparisonOperator op : allDefined)
		{
			if (op.getV2PersistentForm().equals(persistentForm))
			{
				return op;
			}
		}
		return fromPersistentForm(persistentForm, allDefined);
	}

	public static ComparisonOperator fromPersistentFormV2(String attrName, String persistentForm)
	{
		return fromPersistentFormV2(attrName, persistentForm, allDefined);
	}

	public static ComparisonOperator consumeValue(AttributesProvider attrsProvider, String attrName,
			ComparisonOperator defaultValue)
	{
		return consumeValue(attrsProvider, attrName, allDefined, defaultValue);
	}

	/**
	 * @return the operator that is true exactly when this one is false
	 */
	public ComparisonOperator negate()
	{
		if (this == COMPARE_EQ) return COMPARE_NEQ;
		if (this == COMPARE_NEQ) return COMPARE_EQ;
		if (this == COMPARE_LT) return COMPARE_GE;
		if (this == COMPARE_GE) return COMPARE_LT;
		if (this == COMPARE_GT) return COMPARE_LE;
		return COMPARE_GT;
	}

	/**
	 * @return the operator symbol (=, ^=, &lt;...), as written in generated query code
	 */
	@Override
	public String toString()
	{
		return getPersistentForm();
	}

	@Override
	public Enumeration<ComparisonOperator> enumerateSiblings()
	{
		return new AEOEnumerator<ComparisonOperator>(allDefined);
	}

	@Override
	protected void registerInstance()
	{
		allDefined.add(this);
	}
}
