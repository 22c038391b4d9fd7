package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * OLAP Business Layer: base of the filters that compare one item (a hierarchy, level or data
 * item) with OLAP members: member filters, time filters, slicers.
 */
public abstract class BaseFilterExpression extends ConditionalExpression
{
	/** Event fired when the compared item is replaced. */
	public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

	/** The compared item. */
	private ExpressionInterface _whatToCompare;

	/**
	 * Set while a resource replacement must also look back at the text of the compared item
	 * (see OLAPResourceAwareStringExpression); not persisted.
	 */
	private boolean _toLookBackReplace = false;

	/**
	 * @param prompt a prompt used as a member of a filter
	 * @return true if the prompt asks for OLAP member names
	 */
	public static boolean isValidOlapMemberPrompt(Prompt prompt)
	{
		PromptDefinitionInterface definition = prompt == null ? null : prompt.getPromptDefinition();
		return definition instanceof OLAPMemberNameDefinition;
	}

	/**
	 * @return the compared item, or null if none is set
	 */
	public ExpressionInterface getWhatToCompare()
	{
		return _whatToCompare;
	}

	/**
	 * Sets the compared item; this filter listens to it.
	 *
	 * @param value the compared item
	 */
	public void setWhatToCompare(ExpressionInterface value)
	{
		ExpressionInterface old = _whatToCompare;
		if (old != value)
		{
			moveListeningTo(old, value);
			_whatToCompare = value;
			fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED, old, value);
		}
	}

	public boolean getToLookBackReplace()
	{
		return _toLookBackReplace;
	}

	public void setToLookBackReplace(boolean value)
	{
		_toLookBackReplace = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		BaseFilterExpression clone = (BaseFilterExpression) super.clone();
		clone._whatToCompare = cloneReferencedExpression(_whatToCompare);
		return clone;
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		_whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
		listenTo(_whatToCompare);
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		_whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext,
				"WhatToCompare", VALID_TYPES_ANY_EXPRESSION);
		listenTo(_whatToCompare);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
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
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// prompt usage checks are added here, so extenders don't need to override this method
		accumulateReasonsPromptsAreUnusable(reasons);
	}

	/**
	 * Adds the reasons why the prompts this filter uses are unusable; none by default.
	 *
	 * @param reasons the list to add to
	 */
	protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
	{
	}
}
