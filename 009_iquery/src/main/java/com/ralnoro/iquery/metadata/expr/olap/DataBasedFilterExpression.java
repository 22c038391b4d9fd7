package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filter whose condition compares a list of left items with a list of right items through one
 * ComparisonOperator, applied to whatToFilter. Every setter fires its own change event, so
 * listeners stay in step with the stored values. The compared item (whatToCompare) is held by
 * BaseFilterExpression.
 */
public class DataBasedFilterExpression extends BaseFilterExpression
                                    implements BusinessModelResourceReferencer
{
	  // event constants
	public static final String EVENT_WHAT_TO_FILTER_CHANGED = "What to filter changed";
	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";
	public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";
	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

	   /**
	    * An instance of ExpressionInterface
	    *  that specifies the metadata object to filter with this DataBasedFilterExpression.
	    **/
	  protected ExpressionInterface whatToFilter;
	   /**
	    * List of ExpressionInterface or DataItem instances
	    *  which specify the left side of the filter expression.
	    **/
	  protected List leftExpr = new ArrayList();
	  protected ComparisonOperator operator;

	   /**
	    * List of ExpressionInterface or DataItem instances
	    *  which specify the right side of the filter expression.
	    **/
	  protected List rightExpr = new ArrayList();

	/**
	 * The listener is moved before the field is overwritten, because moveThisListener needs both
	 * the old and the new reference. The event fires last, so listeners see the new value.
	 * replaceResource and clone skip a null target.
	 */
	public void setWhatToFilter(ExpressionInterface whatToFilter) {
		moveThisListener(this.whatToFilter, whatToFilter);
		this.whatToFilter = whatToFilter;
		fireChangeEvent(EVENT_WHAT_TO_FILTER_CHANGED);
	}

	public ExpressionInterface getWhatToFilter()
	{
		return whatToFilter;
	}

	public ComparisonOperator getComparisonOperator() {
		return operator;
	}

	public void setComparisonOperator(ComparisonOperator operator) {
		this.operator = operator;
		fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
	}
	/**
	 * The input is normalized by getGoodInputList before the type check, and only that normalized
	 * list is stored and given the listener. Elements must be ExpressionInterface or DataItem
	 * instances.
	 */
	public void setLeftExpression(List list) {
		list = Utils.getGoodInputList(list);
		Utils.ensureProperArgumentTypes( list, new Class[]{ com.ralnoro.iquery.metadata.expr.ExpressionInterface.class, 
					com.ralnoro.iquery.metadata.business.DataItem.class });
			moveThisListener(leftExpr, list);
			leftExpr = list;
			fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
	}

	/**
	 * Returns a copy, so edits made by the caller neither reach the stored list nor fire events;
	 * use setLeftExpression to change it.
	 */
	public List getLeftExpression() {
		return new ArrayList(leftExpr);
	}

	/**
	 * Same rules as setLeftExpression, applied to the right side.
	 */
	public void setRightExpression(List list) {
		list = Utils.getGoodInputList(list);
		Utils.ensureProperArgumentTypes( list, new Class[]{ com.ralnoro.iquery.metadata.expr.ExpressionInterface.class, 
					com.ralnoro.iquery.metadata.business.DataItem.class });
		moveThisListener(rightExpr, list);
		rightExpr = list;
		fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}

	public List getRightExpression(){
		return new ArrayList(rightExpr) ;
	}

	
	// inherits comment from superclass
	/*
	 * inherits comment from BusinessModelResourceReferencer
	 * @return a list of all the items referenced directly by this object
	 */ 
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		// The order here is left items, right items, then whatToFilter, which differs from the
		// order in getResources.
		Utils.accumulate(intoList, leftExpr);
		Utils.accumulate(intoList, rightExpr);
		Utils.accumulate(intoList,  whatToFilter);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		super.replaceDirectReferences(oldObject, newObject);
		whatToFilter = (ExpressionInterface) replace((Object) whatToFilter, oldObject, newObject);
		replaceInList(leftExpr, oldObject, newObject);
		replaceInList(rightExpr, oldObject, newObject);
	}
	
	/*
	 * inherits comment from BusinessModelResourceReferencer
	 * Replaces with deep == true.
	 */

	public void replaceResource(BusinessModelResource objectBeingSubstitutedFor, BusinessModelResource substitutionObject, BusinessModel businessModel) throws MetadataException												
	{
		replaceResource(objectBeingSubstitutedFor, substitutionObject, businessModel, true);
	}
	
	/**
	 * Similar to replaceResource but with an extra flag that is passed on to
	 * the replacement of whatToFilter and of the left and right expression lists.
	 *  @see replaceResource     												
	 */
	public void replaceResource(BusinessModelResource objectBeingSubstitutedFor, BusinessModelResource substitutionObject, BusinessModel businessModel, boolean deep) throws MetadataException
	{
    // setWhatToFilter runs only when the replacement is a different object, so its listener move
    // and event happen only on an actual change.
    if (whatToFilter!=null)
    { 
    	ExpressionInterface replacement = singleReplaceResources(whatToFilter, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
      if (replacement != whatToFilter)
        setWhatToFilter(replacement);
    }
		// The stored lists themselves are passed here, not the copies the getters return.
		singleReplaceResourcesInList(leftExpr, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
		singleReplaceResourcesInList(rightExpr, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
		// This event fires on every call, even when no resource matched.
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}

  

	 //-------------------------------------------------------------------
	 // BusinessModelObject methods
	 //-------------------------------------------------------------------

	/*
	* Returns a List of Reason objects which describe why this
	*  expression is unusable (if it is).
	* @returns - list of Reason objects that describe why this BusinessModelObject
	*  is unusable. An empty list is returned if object is usable.
	*/
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		// Problems are collected rather than stopping at the first one. For example, one DataItem
		// on the left, an empty right list and no operator give that item's expression reasons
		// plus the empty-right and null-operator reasons.
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		final List unusableReasons = reasons;
		Iterator i;
		
		for (i=leftExpr.iterator(); i.hasNext();)
		{
			Object leftExprElement = i.next();
			// DataItem is tested first, so for a DataItem its underlying expression is checked,
			// not the item itself.
			if (leftExprElement instanceof com.ralnoro.iquery.metadata.business.DataItem)
			{
				unusableReasons.addAll(
					getReasonsExprIsUnusableAsExpressionArg(
                        ((com.ralnoro.iquery.metadata.business.DataItem)leftExprElement).getExpression(), 
                        "Expression.ReferencesNullSubexpression.txt"));
			}
			else if (leftExprElement instanceof com.ralnoro.iquery.metadata.expr.ExpressionInterface)
			{
				unusableReasons.addAll(
						getReasonsExprIsUnusableAsExpressionArg(
							(ExpressionInterface)leftExprElement, 
							"Expression.ReferencesNullSubexpression.txt"));
			}
			else
            {
				// An element of any other type is reported rather than skipped.
				unusableReasons.add(new Reason(
					this, 2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnLeft.txt", new String[0]));
            }
		}
		// additional check - should be a non-empty list
		if (leftExpr.size()==0)
        {
            // An empty list is a reason on its own, since the loop above adds nothing for it.
            unusableReasons.add(new Reason(
				this, 2, 35, "DataBasedFilterExpression.HasEmptyLeftExpressionList.txt", new String[0]));
        }

		for (i=rightExpr.iterator(); i.hasNext();)
		{
			Object rightExprElement = i.next();
			if (rightExprElement instanceof com.ralnoro.iquery.metadata.business.DataItem)
			{
				unusableReasons.addAll(
					getReasonsExprIsUnusableAsExpressionArg(
                        ((com.ralnoro.iquery.metadata.business.DataItem)rightExprElement).getExpression(), 
                        "Expression.ReferencesNullSubexpression.txt"));
			}
			else if (rightExprElement instanceof com.ralnoro.iquery.metadata.expr.ExpressionInterface)
			{
				unusableReasons.addAll(
                        getReasonsExprIsUnusableAsExpressionArg(
                            (ExpressionInterface)rightExprElement, 
                            "Expression.ReferencesNullSubexpression.txt"));
			}
			else
			{
				unusableReasons.add(new Reason(
						this, 2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnRight.txt", new String[0]));
			}
		}
		if (rightExpr.size()==0)
        {
			unusableReasons.add(new Reason(
                    this, 2, 36, "DataBasedFilterExpression.HasEmptyRightExpressionList.txt", new String[0]));
        }

		// A null operator makes the filter unusable even when both lists are valid.
		if (operator == null)
        {
			unusableReasons.add(new Reason(
                    this, 2, 37, "DataBasedFilterExpression.HasNullComparisonOperator.txt", new String[0]));
        }
	}
	

	/*
	* Returns a copy of this DataBasedFilterExpression.
	* whatToFilter is cloned unless it is a BusinessModelResource;
	* the left and right expression lists are cloned as well.
	*/
	public Object clone()
		throws CloneNotSupportedException
	{
    // The setters below replace the copied target and lists, move listeners onto the new values
    // and fire change events on the copy.
    DataBasedFilterExpression obj = (DataBasedFilterExpression)super.clone();
    // A BusinessModelResource target stays a shared reference; only other expressions are cloned.
    if ((whatToFilter != null) && (! (whatToFilter instanceof BusinessModelResource)))
      obj.setWhatToFilter((ExpressionInterface)whatToFilter.clone());
		obj.setLeftExpression(Utils.cloneExpressionList(leftExpr, true));
		obj.setRightExpression(Utils.cloneExpressionList(rightExpr, true));
		return obj;
	}

	//-------------------------------------------------------------------
	// End of BusinessModelObject methods
	//-------------------------------------------------------------------


	 //---------------------------------------------------------------------
	 // Overriden Object methods
	 //---------------------------------------------------------------------
	public String toString() {
		// Builds "(target left operator right)", with each part rendered by Utils.toString and
		// single spaces between the parts.
		StringBuffer b = new StringBuffer("(");
		b.append(Utils.toString(whatToFilter)).append(" ");
		b.append(Utils.toString(leftExpr)).append(" ");
		b.append(Utils.toString(operator)).append(" ");
		b.append(Utils.toString(rightExpr)).append(")");
		return b.toString();
	}
	//----------------------------------------------------------------------
	// End of overriden Object methods
	//----------------------------------------------------------------------

	// persistence: element "DataBasedFilterExpr", relationships "WhatToFilter", "LeftExpr", "RightExpr", attribute "operator"

	@Override
	protected String getDefinitionElementName()
	{
		return "DataBasedFilterExpr"; //$NON-NLS-1$
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setEnumAttr(thisElement, "operator", operator); //$NON-NLS-1$
		writeRelatedObject(whatToFilter, thisElement, writingContext, "WhatToFilter"); //$NON-NLS-1$
		writeRelatedObjects(leftExpr, thisElement, writingContext, "LeftExpr"); //$NON-NLS-1$
		writeRelatedObjects(rightExpr, thisElement, writingContext, "RightExpr"); //$NON-NLS-1$
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		operator = ComparisonOperator.consumeValue(attrsProvider, "operator", null); //$NON-NLS-1$
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
	{
		super.consumeRelatedObjects(rilsHolder);
		whatToFilter = (ExpressionInterface) rilsHolder.consumeObject("WhatToFilter"); //$NON-NLS-1$
		leftExpr = new ArrayList(rilsHolder.consumeObjects("LeftExpr", Object.class)); //$NON-NLS-1$
		rightExpr = new ArrayList(rilsHolder.consumeObjects("RightExpr", Object.class)); //$NON-NLS-1$
		listenTo(whatToFilter);
		listenTo(leftExpr);
		listenTo(rightExpr);
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		operator = ComparisonOperator.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "operator")); //$NON-NLS-1$
		whatToFilter = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToFilter", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
		leftExpr = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
		rightExpr = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
		listenTo(whatToFilter);
		listenTo(leftExpr);
		listenTo(rightExpr);
	}
}
