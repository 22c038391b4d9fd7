package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relational Business Layer: compares the item with the single value, with all the values, or
 * with any of the values that the query returns (item op [ALL|ANY] (subquery)).
 */
public class CompareWithQueryResultsExpression extends AbstractComparisonWithQueryResultsExpression
{
	/** How the query results are compared with. */
	public enum ComparisonType
	{
		/** The query returns one value. */
		COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE,
		/** The comparison must hold for every value (ALL). */
		COMPARE_WITH_ALL_QUERY_RESULT_VALUES,
		/** The comparison must hold for some value (ANY). */
		COMPARE_WITH_ANY_QUERY_RESULT_VALUE
	}

	/** Event fired when the operator changes. */
	public static final String EVENT_COMPARISON_CHANGED = "Comparison changed";

	private ComparisonOperator _operator = ComparisonOperator.COMPARE_EQ;
	private ComparisonType _comparisonType = ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE;

	public ComparisonOperator getComparisonOperator()
	{
		return _operator;
	}

	public void setComparisonOperator(ComparisonOperator operator)
	{
		_operator = operator;
		fireChangeEvent(EVENT_COMPARISON_CHANGED);
	}

	public ComparisonType getComparisonType()
	{
		return _comparisonType;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "CompareWithQueryResults";
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, "operator", _operator.getV2PersistentForm());
		IQModelImplUtilities.setAttr(thisElement, "comparisonType", _comparisonType.name());
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		_operator = ComparisonOperator.consumeValue(attrsProvider, "operator", ComparisonOperator.COMPARE_EQ);
		String type = attrsProvider.consumeAttr("comparisonType");
		_comparisonType = type == null ? ComparisonType.COMPARE_WITH_SINGLE_QUERY_RESULT_VALUE
				: ComparisonType.valueOf(type);
	}
}
