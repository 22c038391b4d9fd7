/*
 * Models a test of whether whatToCompare lies between lowerBound and upperBound, applied to
 * whatToFilter, with negation taken from the inherited isNegated flag. The three lists hold
 * ExpressionInterface or DataItem elements. Their setters check element types, move this object's
 * listener from the old value to the new one, and fire a named change event. Resource replacement,
 * validation, cloning and persistence each cover the same four members. The two read paths,
 * consumeRelatedObjects and readDefinitionV1, assign fields directly and then register listeners
 * themselves instead of going through the setters.
 */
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
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataBasedFilterExpression_Between extends ConditionalExpression
	                                          implements BusinessModelResourceReferencer
{
	// event constants
	public static final String EVENT_WHAT_TO_FILTER_CHANGED = "What to filter changed";
	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";
	public static final String EVENT_LOWER_BOUND_CHANGED = "Lower bound changed";
	public static final String EVENT_UPPER_BOUND_CHANGED = "Upper bound changed";
	/**
	 * Fired by setWhatToCompare once the new list is stored.
	 */
	public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

   /**
    * An instance of ExpressionInterface which specifies the metadata object to filter with this DataBasedFilterExpression_Between.
    **/
  protected ExpressionInterface whatToFilter;

   /**
    * List of ExpressionInterface or DataItem instances which specify what to compare with lowerBound and upperBound.
    **/
  private List whatToCompare = new ArrayList();

  /**
   * Like upperBound, holds only ExpressionInterface or DataItem elements when filled through its
   * setter; it starts empty, and validation reports an empty list as a reason.
   */
  protected List lowerBound = new ArrayList();

  protected List upperBound = new ArrayList();

	/**
	 * moveThisListener runs before the assignment because it needs the old value, and the event
	 * fires after it so listeners read the new one; null is accepted, and replaceResource and
	 * clone treat null as no filter target.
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

	/**
	 * The list returned by Utils.getGoodInputList is the one checked, stored and listened to.
	 * Elements other than ExpressionInterface or DataItem are rejected by
	 * ensureProperArgumentTypes before any state or listener changes.
	 */
	public void setWhatToCompare(List list) {
    list = Utils.getGoodInputList(list);
    Utils.ensureProperArgumentTypes( list, new Class[]{ com.ralnoro.iquery.metadata.expr.ExpressionInterface.class, 
					com.ralnoro.iquery.metadata.business.DataItem.class });
		moveThisListener(whatToCompare, list);
		whatToCompare = list;
		fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
	}

	/**
	 * Returns a fresh ArrayList, so callers who edit the result cannot bypass the setter's type
	 * check or its change event.
	 */
	public List getWhatToCompare() {
		return new ArrayList(whatToCompare);
	}
  
  public void setLowerBound(List list) {
    list = Utils.getGoodInputList(list);
    Utils.ensureProperArgumentTypes( list, new Class[]{ com.ralnoro.iquery.metadata.expr.ExpressionInterface.class, 
					com.ralnoro.iquery.metadata.business.DataItem.class });
		moveThisListener(lowerBound, list);
		lowerBound = list;
		fireChangeEvent(EVENT_LOWER_BOUND_CHANGED);
	}

	public List getLowerBound() {
		return new ArrayList(lowerBound);
	}

  /**
   * Same sequence as setLowerBound, but fires EVENT_UPPER_BOUND_CHANGED.
   */
  public void setUpperBound(List list) {
    list = Utils.getGoodInputList(list);
    Utils.ensureProperArgumentTypes( list, new Class[]{ com.ralnoro.iquery.metadata.expr.ExpressionInterface.class, 
					com.ralnoro.iquery.metadata.business.DataItem.class });
		moveThisListener(upperBound, list);
		upperBound = list;
		fireChangeEvent(EVENT_UPPER_BOUND_CHANGED);
  }

  public List getUpperBound() {
    return new ArrayList(upperBound);
  }

	
	// inherits comment from superclass
	/*
	 * inherits comment from BusinessModelResourceReferencer
	 * @return a list of all the items referenced directly by this object
	 */ 
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		// Collects the directly referenced items in the order lower bound, upper bound, compare
		// list, then filter target.
		Utils.accumulate(intoList, lowerBound);
		Utils.accumulate(intoList, upperBound);
		Utils.accumulate(intoList, whatToCompare);
		Utils.accumulate(intoList, whatToFilter);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		// Assigns the field and edits the lists directly rather than through the setters, so no
		// change event fires and no listener is moved here.
		whatToFilter = (ExpressionInterface) replace((Object) whatToFilter, oldObject, newObject);
		replaceInList(whatToCompare, oldObject, newObject);
		replaceInList(lowerBound, oldObject, newObject);
		replaceInList(upperBound, oldObject, newObject);
	}
	
	/*
	 * inherits comment from BusinessModelResourceReferencer
	 * Replaces with deep == true.
	 */

	public void replaceResource(BusinessModelResource objectBeingSubstitutedFor, BusinessModelResource substitutionObject, BusinessModel businessModel) throws MetadataException												
	{
		// Delegates with deep set to true.
		replaceResource(objectBeingSubstitutedFor, substitutionObject, businessModel, true);
	}
	
	/**
	 * Similar to replaceResource but with an extra flag that is passed on to
	 * the replacement of whatToFilter and of the bound and compare lists.
	 *  @see replaceResource     												
	 */
	public void replaceResource(BusinessModelResource objectBeingSubstitutedFor, BusinessModelResource substitutionObject, BusinessModel businessModel, boolean deep) throws MetadataException
	{
    // The filter target is swapped through setWhatToFilter only when singleReplaceResources
    // returns a different object by identity, so its event and listener move happen only on a real
    // change. The lists are handled in place by singleReplaceResourcesInList. One
    // EVENT_OBJECT_DEFINITION_CHANGED is then fired whether or not anything was replaced.
    if (whatToFilter!=null)
		{
			ExpressionInterface stf;
			if ((stf=singleReplaceResources(whatToFilter, objectBeingSubstitutedFor, substitutionObject, businessModel, deep))!=whatToFilter)
				setWhatToFilter(stf);
		}
		singleReplaceResourcesInList(lowerBound, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
		singleReplaceResourcesInList(upperBound, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
		singleReplaceResourcesInList(whatToCompare, objectBeingSubstitutedFor, substitutionObject, businessModel, deep);
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}

   //-------------------------------------------------------------------
	 // BusinessModelObject methods
	 //-------------------------------------------------------------------

	/*
	* Returns a List of Reason objects which describe why this
	* DataBasedFilterExpression_Between is unusable (if it is).
	* @returns - list of Reason objects that describe why this BusinessModelObject
	* is unusable. An empty list is returned if object is usable.
	*/
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		// Adds to the caller's list rather than returning a new one. For each element, a DataItem
		// has its own expression checked, an ExpressionInterface is checked directly, and anything
		// else adds an invalid-type reason. For example, an empty lowerBound adds one reason with
		// code 35. An upperBound of a DataItem followed by a String adds the DataItem expression's
		// reasons, then one invalid-type reason with code 31.
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		final List unusableReasons = reasons;
		int i, n;
		for (i=0,n=lowerBound.size();i<n;++i)
            {
                Object obj = lowerBound.get(i);
		        if (obj instanceof com.ralnoro.iquery.metadata.business.DataItem)
                {
                    unusableReasons.addAll(
						getReasonsExprIsUnusableAsExpressionArg(
							((com.ralnoro.iquery.metadata.business.DataItem)obj).getExpression(), 
							"Expression.ReferencesNullSubexpression.txt"));
                }
                else if (obj instanceof com.ralnoro.iquery.metadata.expr.ExpressionInterface)
                {
                    unusableReasons.addAll(
							getReasonsExprIsUnusableAsExpressionArg(
									(ExpressionInterface)obj, 
									"Expression.ReferencesNullSubexpression.txt"));
                }
                else
					unusableReasons.add(new Reason(
						this, 2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnLeft.txt", new String[0]));
            }
		// additional check - should be a non-empty list
		if (lowerBound.size()==0)
			unusableReasons.add(new Reason(
				this, 2, 35, "DataBasedFilterExpression_Between.HasEmptyLowerBoundList.txt", new String[0]));

		for (i=0,n=upperBound.size(); i<n; ++i)
		{
			Object rightExprElement = upperBound.get(i);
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
		// An empty upper bound list is reported with code 36, after any per-element reasons from
		// the loop above.
		if (upperBound.size()==0)
			unusableReasons.add(new Reason(
				this, 2, 36, "DataBasedFilterExpression_Between.HasEmptyUpperBoundList.txt", new String[0]));

		// whatToCompare is checked last, element by element like the bounds, and its empty-list
		// reason carries code 32.
		for (i=0,n=whatToCompare.size();i<n;++i)
			{
				Object leftExprElement = whatToCompare.get(i);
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
					unusableReasons.add(new Reason(
						this, 2, 31, "DataBasedFilterExpression.ReferencesInvalidExpressionTypeOnLeft.txt", new String[0]));
			}
			if (whatToCompare.size()==0)
				unusableReasons.add(new Reason(
					this, 2, 32, "DataBasedFilterExpression_Between.HasEmptyWhatToCompareList.txt", new String[0]));
	}
	

	/*
	* Returns a copy of this DataBasedFilterExpression_Between.
	* whatToFilter is cloned unless it is a BusinessModelResource;
	* the bound and compare lists are cloned as well.
	*/
	public Object clone()
		throws CloneNotSupportedException
	{
		// super.clone leaves the copy sharing this object's lists and filter target. The setters
		// then give the copy its own cloned lists and move its listeners onto them. A whatToFilter
		// that is a BusinessModelResource stays shared, while any other filter target is cloned.
		DataBasedFilterExpression_Between obj = (DataBasedFilterExpression_Between)super.clone();
    if ((whatToFilter != null) && (! (whatToFilter instanceof BusinessModelResource)))
      obj.setWhatToFilter((ExpressionInterface)whatToFilter.clone());
		obj.setLowerBound(Utils.cloneExpressionList(lowerBound, false));
		obj.setUpperBound(Utils.cloneExpressionList(upperBound, false));
		obj.setWhatToCompare(Utils.cloneExpressionList(whatToCompare, false));
		return obj;
	}

	//-------------------------------------------------------------------
	// End of BusinessModelObject methods
	//-------------------------------------------------------------------
	 //---------------------------------------------------------------------
	 // Overriden Object methods
	 //---------------------------------------------------------------------
	public String toString() {
		// Builds "(<filter> <compare> IS BETWEEN <lower> AND <upper>)". When isNegated() is true,
		// "NOT " is inserted right after "IS ".
		StringBuffer b = new StringBuffer("(");
		b.append(Utils.toString(whatToFilter)).append(" ");
		b.append(Utils.toString(whatToCompare)).append(" IS ");
		b.append(isNegated() ? "NOT " : "");
		b.append("BETWEEN ").append(Utils.toString(lowerBound));
		b.append(" AND ").append(Utils.toString(upperBound));
		b.append(')');
		return b.toString();
	}
	//----------------------------------------------------------------------
	// End of overriden Object methods
	//----------------------------------------------------------------------

	// persistence: element "OLAPBetweenExpr", relationships "WhatToFilter", "WhatToCompare", "LowerBound", "UpperBound"

	@Override
	protected String getDefinitionElementName()
	{
		// Persistence element name for this expression; it must match the name the model reader
		// looks for.
		return "OLAPBetweenExpr"; //$NON-NLS-1$
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		// Superclass content is written first. The four relationship names written here must match
		// those read back in consumeRelatedObjects and readDefinitionV1.
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(whatToFilter, thisElement, writingContext, "WhatToFilter"); //$NON-NLS-1$
		writeRelatedObjects(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
		writeRelatedObjects(lowerBound, thisElement, writingContext, "LowerBound"); //$NON-NLS-1$
		writeRelatedObjects(upperBound, thisElement, writingContext, "UpperBound"); //$NON-NLS-1$
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
	{
		// Fields are assigned directly with no element type check and no change events, as this is
		// loading rather than editing. Each list is wrapped in a new ArrayList so the stored list
		// can be changed later. listenTo is called only after all four fields are set, because the
		// setters that would normally move listeners are bypassed.
		super.consumeRelatedObjects(rilsHolder);
		whatToFilter = (ExpressionInterface) rilsHolder.consumeObject("WhatToFilter"); //$NON-NLS-1$
		whatToCompare = new ArrayList(rilsHolder.consumeObjects("WhatToCompare", Object.class)); //$NON-NLS-1$
		lowerBound = new ArrayList(rilsHolder.consumeObjects("LowerBound", Object.class)); //$NON-NLS-1$
		upperBound = new ArrayList(rilsHolder.consumeObjects("UpperBound", Object.class)); //$NON-NLS-1$
		listenTo(whatToFilter);
		listenTo(whatToCompare);
		listenTo(lowerBound);
		listenTo(upperBound);
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		// Older DOM-based read path that mirrors consumeRelatedObjects. Items are restricted to
		// VALID_TYPES_ANY_EXPRESSION, and listeners are registered once all fields are loaded.
		super.readDefinitionV1(thisElement, readingContext);
		whatToFilter = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToFilter", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
		whatToCompare = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
		lowerBound = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "LowerBound", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
		upperBound = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "UpperBound", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
		listenTo(whatToFilter);
		listenTo(whatToCompare);
		listenTo(lowerBound);
		listenTo(upperBound);
	}
}
