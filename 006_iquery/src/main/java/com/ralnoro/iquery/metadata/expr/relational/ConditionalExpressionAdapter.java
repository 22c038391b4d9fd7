package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relational Business Layer: uses an expression (for example an expression text whose value
 * is boolean or numeric) as a condition; the condition holds where the expression is true.
 */
public class ConditionalExpressionAdapter extends RelationalConditionalExpression
{
	/** Event fired when the wrapped expression is replaced. */
	public static final String EVENT_EXPRESSION_CHANGED = "Expression changed";

	private ExpressionInterface _expression;

	/**
	 * @return the wrapped expression, or null if none is set
	 */
	public ExpressionInterface getExpression()
	{
		return _expression;
	}

	/**
	 * @param expression the expression used as the condition; this condition listens to it
	 */
	public void setExpression(ExpressionInterface expression)
	{
		ExpressionInterface old = _expression;
		if (old != expression)
		{
			moveListeningTo(old, expression);
			_expression = expression;
			fireChangeEvent(EVENT_EXPRESSION_CHANGED, old, expression);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ConditionalExpressionAdapter clone = (ConditionalExpressionAdapter) super.clone();
		clone._expression = cloneReferencedExpression(_expression);
		return clone;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "ConditionalExprAdapter";
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_expression, thisElement, writingContext, "Expr");
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		_expression = (ExpressionInterface) riHolder.consumeObject("Expr");
		listenTo(_expression);
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		_expression = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "Expr",
				VALID_TYPES_ANY_EXPRESSION);
		listenTo(_expression);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_expression != null)
		{
			intoList.add(_expression);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		super.replaceDirectReferences(oldObject, newObject);
		_expression = (ExpressionInterface) replace(_expression, oldObject, newObject);
	}
}
