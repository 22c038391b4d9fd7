/*
 * Holds the two parts that item-versus-subquery conditions share: the expression compared and the
 * data selection whose results it is compared with. The setters move listeners and fire change
 * events only when the reference really changes, and cloning, writing, reading back and reference
 * replacement each handle these fields. Subclasses supply the element name and any operator.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relational Business Layer: compares an item with the values that another query (a data
 * selection, written as a subquery) returns.
 */
public abstract class AbstractComparisonWithQueryResultsExpression extends RelationalConditionalExpression
{
	/** Event fired when the compared item is replaced. */
	public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

	/** Event fired when the query is replaced. */
	public static final String EVENT_QUERY_CHANGED = "Query changed";

	private ExpressionInterface _whatToCompare;
	private DataSelection _query;

	public ExpressionInterface getWhatToCompare()
	{
		return _whatToCompare;
	}

	public void setWhatToCompare(ExpressionInterface value)
	{
		ExpressionInterface old = _whatToCompare;
		// Same instance: no listener move and no event, so setting the current value again does
		// nothing.
		if (old != value)
		{
			moveListeningTo(old, value);
			_whatToCompare = value;
			fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED, old, value);
		}
	}

	/**
	 * @return the query whose results are compared with
	 */
	public DataSelection getQuery()
	{
		return _query;
	}

	public void setQuery(DataSelection query)
	{
		DataSelection old = _query;
		if (old != query)
		{
			// a query is a model, not an item of this one's definition
			if (old != null)
			{
				old.removeListener(this);
			}
			// Unlike setWhatToCompare, the old query is detached with removeListener here rather
			// than moveListeningTo, and listenTo then attaches the new one.
			listenTo(query);
			_query = query;
			fireChangeEvent(EVENT_QUERY_CHANGED, old, query);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		AbstractComparisonWithQueryResultsExpression clone = (AbstractComparisonWithQueryResultsExpression) super.clone();
		// Only the compared expression goes through cloneReferencedExpression; the query field
		// keeps the value super.clone gave it.
		clone._whatToCompare = cloneReferencedExpression(_whatToCompare);
		return clone;
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
		// The query is written through a cast to Base, so any DataSelection set here must also be
		// a Base or the cast throws ClassCastException.
		writeRelatedObject((Base) _query, thisElement, writingContext, "Query");
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		// The names WhatToCompare and Query must match those used by writeDefinition; listening
		// starts only after both fields are set.
		_whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
		_query = (DataSelection) riHolder.consumeObject("Query");
		listenTo(_whatToCompare);
		listenTo(_query);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		// The query is not added: only the compared expression counts as part of this condition's
		// downward definition.
		if (_whatToCompare != null)
		{
			intoList.add(_whatToCompare);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		super.replaceDirectReferences(oldObject, newObject);
		_whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
		_query = (DataSelection) replace(_query, oldObject, newObject);
	}
}
