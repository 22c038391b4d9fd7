/*
 * Holds an ordered list of sub-expressions joined by one relation type, with negation kept by the
 * superclass, and keeps that list in step with listeners, events, validation and persistence. The
 * public list mutators attach or detach listening on the affected expressions before changing the
 * list, then fire one change event. Filter cascades are stored beside the expressions and can be
 * gathered from nested containers. Both lists are written under "Exprs" and "FilterCascades" and
 * read back by consumeRelatedObjects, or by the V1 reader for the older layout; both readers
 * replace the fields outright.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainerUpdater;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** 
 * A ConditionalExpression that can combine multiple conditions into one
 * using an ConditionalRelationType such as AND, OR, NOT, etc.
 */
@SASScope("ALL")
public class MultipleConditionalExpression
	extends ConditionalExpression
	implements FilterCascadeContainerUpdater, CascadableFilter
	{

	/**
	 * Event names handed to fireChangeEvent: relation type replaced here, one slot replaced in the
	 * next, and list size or contents changed in the last.
	 */
	public static final String EVENT_RELATION_TYPE_CHANGED =
		"Relation type changed";

	public static final String EVENT_AN_EXPRESSION_CHANGED =
		"An expression changed";
		
	public static final String EVENT_EXPRESSION_LIST_CHANGED =
		"Expression list changed";

	/**
	 * Order matters because toString and the relation type read the entries left to right; entries
	 * may be null, which validation reports.
	 */
	private List<ExpressionInterface> _theExpressions = new ArrayList<ExpressionInterface>(4);
	/**
	 * Stays null until set or read; validation objects to null only when more than one expression
	 * is present.
	 */
	private ConditionalRelationType _relationType = null;

	/**
	 * Raw list, possibly null; setCascades stores the caller's reference, so later changes to that
	 * list show up here.
	 */
	private List _filterCascades;
	
	public ConditionalRelationType getRelationType()
		{
		return _relationType;
		}
		
	public int getExpressionCount()
		{
		return _theExpressions.size();
		}
		
	/**
	 * Reference comparison, so setting the current value fires nothing.
	 */
	public void setRelationType(ConditionalRelationType relationType)
		{
		if(_relationType != relationType)
			{
			ConditionalRelationType old = _relationType;
			_relationType = relationType;
			fireChangeEvent(EVENT_RELATION_TYPE_CHANGED, old, _relationType);
			}
		}

	/**
	 * Same-object replacement returns early without an event; an out-of-range index makes
	 * getExpression throw before any listener is moved.
	 */
	public void setExpression(int index, ExpressionInterface condExpr)
		{
		ExpressionInterface old = getExpression(index);
		if(old == condExpr)
			return;
		moveListeningTo(old, condExpr);
		_theExpressions.set(index, condExpr);
		fireChangeEvent(EVENT_AN_EXPRESSION_CHANGED, old, condExpr);
		}
			
	public void addExpression(int index, ExpressionInterface condExpr)
		{
		listenTo(condExpr);
		_theExpressions.add(index, condExpr);
		fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
		}
		
	public void addExpression(ExpressionInterface condExpr)
		{
		listenTo(condExpr);
		_theExpressions.add(condExpr);
		fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
		}
		
	/**
	 * The index is checked by getExpression before listening is removed, so a bad index leaves
	 * listeners intact.
	 */
	public void removeExpression(int index)
		{
		ExpressionInterface old = getExpression(index);
		removeListeningTo(old);
		_theExpressions.remove(index);
		fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
		}
		
	/**
	 * Listening is dropped from every current entry before the list is emptied, so cleared
	 * expressions no longer notify this one.
	 */
	public void clearExpressions()
		{
		removeListeningTo(_theExpressions);
		_theExpressions.clear();
		fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
		}

	public ExpressionInterface getExpression(int index)
		{
		return _theExpressions.get(index);
		}

	/**
	 * The array is sized exactly, so toArray fills and returns that same array.
	 */
	public ExpressionInterface[] getExpressions()
		{
		int size = getExpressionCount();
		ExpressionInterface[] store = new ExpressionInterface[size];
		return _theExpressions.toArray(store);
		}
		
	public List<ExpressionInterface> getExpressionList()
		{
		return ListUtils.newList(_theExpressions);
		}

	/**
	 * A null list skips the type check and clears the stored cascades.
	 */
	@Override
	public void setCascades(List<? extends FilterCascadeInterface> filterCascades)
		{
		if(filterCascades!=null)
			IQModelImplUtilities.ensureProperArgumentTypes(filterCascades, new Class[] { FilterCascadeInterface.class });	
		_filterCascades = filterCascades;
		}
		
	/**
	 * Starts from this object's own cascades, then, when recursive, merges in each nested
	 * FilterCascadeContainer's recursive result; null entries and non-container expressions fail
	 * the instanceof test and are skipped.
	 */
	@Override
	public List<FilterCascadeInterface> getCascades(boolean recursive)
		{
		List cascades = new ArrayList();
		IQModelImplUtilities.addButNoDuplicates(cascades, _filterCascades);
		
		if(recursive)
			{
			Iterator iter = _theExpressions.iterator();
			while(iter.hasNext()){
				Object element = iter.next();
				if(element instanceof FilterCascadeContainer){
					IQModelImplUtilities.addButNoDuplicates(cascades, ((FilterCascadeContainer)element).getCascades(recursive));
				}
			}
		
		}
		
		return cascades;
		}
	
	private static final Class[] VALID_EXPRESSIONS = VALID_TYPES_ANY_EXPRESSION;
	
	/**
	 * The argument is rewrapped through ListUtils.newList before checking; listening moves from
	 * old entries to new ones before the contents are swapped, then a single list event fires.
	 */
	public void setExpressionList(List<? extends ExpressionInterface> values)
		{
		values = ListUtils.newList(values);
		IQModelImplUtilities.ensureProperArgumentTypes(
			values, VALID_EXPRESSIONS);
		removeListeningTo(_theExpressions);
		listenTo(values);
		_theExpressions.clear();
		_theExpressions.addAll(values);
		fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
		}

	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource,BusinessModelResource newResource,BusinessModel model)
		 throws MetadataException
		{
		// The three-argument form always recurses into sub-expressions.
		replaceResource(oldResource, newResource, model, true);
		}
		
	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource,BusinessModelResource newResource,BusinessModel model, final boolean recursive)
		 throws MetadataException
		{
		// go through the expression list and replace any references to the old resource 
		// with the new resource using singleReplaceResources
		for(int i = 0; i < getExpressionCount(); i++)
			{
			// Each non-null entry goes through singleReplaceResources and is stored back;
			// setExpression fires a slot event only when a different object comes back, while the
			// definition event below fires even when nothing changed.
			ExpressionInterface expr = getExpression(i);
			if(expr != null)
				{
				expr = singleReplaceResources(expr, oldResource, newResource, model, recursive);
                setExpression(i, expr);
				}
			}
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
		}
		
	/**
	 * @return an identical copy of this object
	 * This method will handle cloning all the
	 * expressions inside of this object.
	 */
	@Override
	@SASScope
	public Object clone()
		throws CloneNotSupportedException
		{
		// super.clone leaves the copy sharing this object's list, so a fresh list is installed
		// before entries are added; otherwise adding to the clone would also grow the original.
		MultipleConditionalExpression clone =
			(MultipleConditionalExpression)super.clone(); // Bubbles up all the
														 // way up, so that
														 // non-expression inner
														 // fields get copies.
		clone._theExpressions = ListUtils.newList(4);
		clone.setRelationType(getRelationType());
		clone.setIsNegated(isNegated());		

		int count = getExpressionCount();
		for(int i = 0; i < count; i++)
			{
			ExpressionInterface expr = getExpression(i);
			// Model resources stay shared by reference and nulls stay null; every other entry is
			// cloned, and addExpression makes the clone listen to it.
			if(!(expr instanceof BusinessModelResource) && expr != null)
				expr = (ExpressionInterface)expr.clone();
			clone.addExpression(expr);
			}
		return clone;
		}

	@Override
	@SASScope
	public String toString()
		{	
		// Example: negated, relation AND, entries a, b, c gives "NOT (a AND b AND c)" using
		// IQModelImplUtilities text; one entry gets no parentheses, and a null relation runs the
		// entries together without separators.
		StringBuffer str = new StringBuffer();
		
        ConditionalRelationType type = getRelationType();
		int count = getExpressionCount();
        if (isNegated())
			{
			str.append("NOT ");
            }	
      
		if(count > 1)
			str.append("(");
				
		for(int i = 0; i < count; i++)
			{

			ExpressionInterface expr = getExpression(i);
            str.append(IQModelImplUtilities.toString(expr));

            if (type != null && i+1 < count)
				{
                str.append(" " + IQModelImplUtilities.toString(type) + " ");
			}
		}
				
		if(count > 1)
			str.append(")");
						
		return str.toString();
		}

	// Validation
	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
		{
		// Checks are independent: zero entries adds the no-subexpression reason, two or more with
		// a null relation adds the null-relation reason, and a single entry with a null relation
		// passes both.
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		if (getExpressionCount() > 1 && getRelationType() == null)
			reasons.add(
				new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE, "MultipleConditionalExpression.HasNullRelationType.txt") );

		if (getExpressionCount() == 0)
			reasons.add(
				new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS, "MultipleConditionalExpression.HasNoSubExpressions.txt") );

		// Any null entry adds the reasons for an unusable expression argument, on top of the count
		// checks.
		if (_theExpressions != null && _theExpressions.contains(null))
			reasons.addAll(
				getReasonsExprIsUnusableAsExpressionArg(
					null,
					"Expression.ReferencesNullSubexpression.txt"));
		}

	@Override
	@SASScope
	protected String getDefinitionElementName()
		{
		return "MultipleConditionalExpr";
		}
	
	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext)
		throws MetadataException
		{
		super.writeDefinition(thisElement, writingContext);

		// Written under "operator", the name consumeAttributes reads; the V1 layout used "op".
		IQModelImplUtilities.setEnumAttr(thisElement, "operator", _relationType);

		// The subelement names must match the keys consumeRelatedObjects looks up.
		writeRelatedObjects(_theExpressions, thisElement, writingContext, "Exprs");
		writeRelatedObjects(_filterCascades, thisElement, writingContext, "FilterCascades");
		}

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
        {
		super.consumeAttributes(attrsProvider);
		_relationType = ConditionalRelationType.consumeValue(attrsProvider, "operator", null);
        }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
        throws SAXException
        {
        super.consumeRelatedObjects(riHolder);
	    // Direct assignment: no listening is attached and no event fires for the read expressions.
	    _theExpressions = riHolder.consumeObjects("Exprs", ExpressionInterface.class);
	    _filterCascades = riHolder.consumeObjects("FilterCascades", FilterCascadeInterface.class);
        }		

	@Override
	@SASScope
	protected void readDefinitionV1(final Element thisElement,
	                               final ReadingContext readingContext)
		throws MetadataException
		{
		super.readDefinitionV1(thisElement, readingContext);

		// Older layout: relation in the "op" attribute, expressions under their own subelement,
		// checked against VALID_EXPRESSIONS.
		_relationType = ConditionalRelationType.fromPersistentForm(
			IQModelImplUtilities.getAttr(thisElement, "op"));

		_theExpressions = v1_readItemListUnderSubelement(
			thisElement, readingContext, "Expressionsist", VALID_EXPRESSIONS);
		}


	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
		List<? super ModelItem> intoList)
		{
		// Either list may be null after reading or setCascades, hence the guards.
		if(_theExpressions!=null)
			intoList.addAll(_theExpressions);
			
		if(_filterCascades!=null)
			intoList.addAll(_filterCascades);

		}

	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject)
		{
		// Both lists are edited in place, so no listener moves and no change events happen here.
		replaceInList(_theExpressions, oldObject, newObject);
		replaceInList(_filterCascades, oldObject, newObject);
		}
	
	/**
	 * The compound itself serves as the expression for callers that ask a cascadable filter for
	 * one.
	 */
	@Override
	public ExpressionInterface getExpression() {
		return this;
	}	
}
