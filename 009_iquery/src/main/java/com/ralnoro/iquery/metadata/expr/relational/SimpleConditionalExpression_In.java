package com.ralnoro.iquery.metadata.expr.relational;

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
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The SimpleConditionalExpression_In class is an expression that
  * evaluates whether the value of a particular expression is contained  
  * within a list of other expressions or constant values. For example, 
  * whether the value of an item named "Store Type" is one of
  * "Department Store", "Mall" or "Food Court". */
public class SimpleConditionalExpression_In extends RelationalConditionalExpression  implements BusinessModelResourceReferencer
{
  /** the whatToCompare property has changed */
  static public final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";
  /** the comparison list has changed */
  static public final String EVENT_COMPARISON_LIST_CHANGED = "Comparison list changed";

  /**
   * whatToCompare may be null. getReasonsUnusable reports it when empty.
   */
  private ExpressionInterface whatToCompare;
  /**
   * The list is never null and is owned by this object. Outside code only ever gets copies, so
   * every change goes through setComparisonList and fires its event.
   */
  private List comparisonList = new ArrayList();

  /** Sets the object reference that, when evaluated, produces the value
    * being tested for containment within the comparison list. */
  public void setWhatToCompare(ExpressionInterface value)
  {
    moveThisListener(whatToCompare, value);
    whatToCompare = value;
    fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
  }

  /** Returns the object reference that, when evaluated, produces the value 
    * being tested for containment within the comparison list. The return
    * value may be null. */
  public ExpressionInterface getWhatToCompare()
  {
    return whatToCompare;
  }

  /** Sets the list of expressions whose values are to be tested for
    * containment. */
  public void setComparisonList(List value)
  {
    // Filter the input list and ensure that its values are of the proper type.
    List goodValues = Utils.getGoodInputList(value);
    // The argument types are checked before any listener or list change, so if the check throws,
    // the old list and its listeners stay as they were.
    Utils.ensureProperArgumentTypes(goodValues, new Class[] { ExpressionInterface.class });

    // Listeners are dropped from the old elements before the list is emptied, while they can still
    // be reached. The list object itself is kept and refilled.
    Utils.removeListenerOnTheseObjects(this, comparisonList);
    Utils.addListenerOnTheseObjects(this, goodValues);
    comparisonList.clear();
    comparisonList.addAll(goodValues);
    fireChangeEvent(EVENT_COMPARISON_LIST_CHANGED);
  }

  /** Returns a copy of the list of expressions whose values are to be tested
    * for containment. */
  public List getComparisonList()
  {
    // A copy is returned, so editing the result does not change this expression or skip the change
    // event.
    return new ArrayList(comparisonList);
  }

  
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  {
      Utils.accumulate(intoList, whatToCompare);
      Utils.accumulate(intoList, comparisonList);
    }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
    whatToCompare = (ExpressionInterface) replace((Object) whatToCompare, oldObject, newObject);
    replaceInList(comparisonList, oldObject, newObject);
  }

    /** Replaces any references to o1 with o2, presumably without changing any of
     * the meaning of this object. 
     */
    public void replaceResource(final BusinessModelResource o1, final BusinessModelResource o2, final BusinessModel bm) throws MetadataException
    {
        replaceResource(o1, o2, bm, true);
    }

    /** Replaces any references to o1 with o2, without changing any of
     * the meaning of this object.
     * @param o1 Original resource referenced that we want to replace
     * @param o2 New resource that we want our internals to be referencing
     * @param bm Business model suspected of containing the resource to be replaced.  Needed
     * in order to check IDs.
     * @param compareID Set to false to replace the o1 resource, regardless of whether the IDs match.
     */
    public void replaceResource(final BusinessModelResource o1, final BusinessModelResource o2, final BusinessModel bm,
                                final boolean compareID) throws MetadataException
    {
      whatToCompare = singleReplaceResources(whatToCompare, o1, o2, bm, compareID);
      // Each element is replaced in place by index, so the list size and order never change.
      for (int i = 0; i < comparisonList.size(); i++)
      {
        final ExpressionInterface expr = (ExpressionInterface)comparisonList.get(i);
        comparisonList.set(i, singleReplaceResources(expr, o1, o2, bm, compareID));
      }
      fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** Gets a list of IQMetadataObject.Reason objects indicating that this expression 
    * cannot be used. In particular, objects are returned if: a) the value to compare
    * is unusable as an expression argument; b) a comparison list value is unusable
    * as an expression argument; c) the comparison list is empty. */
    @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      final List results = reasons;
      // Every unusable list entry adds its own reason, and all of them use the same generic
      // message key.
      results.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToCompare, "SimpleConditionalExpression_In.HasEmptyWhatToCompareValue.txt"));

      final Iterator iter = comparisonList.iterator();
      while (iter.hasNext())
        results.addAll(getReasonsExprIsUnusableAsExpressionArg((ExpressionInterface)iter.next(), "Expression.ReferencesNullSubexpression.txt"));

      // An empty list is unusable even when whatToCompare is set.
      if (comparisonList.size() == 0)
        results.add(new Reason(this, 2, 55, "SimpleConditionalExpression_In.EmptyComparisonList.txt" /*NLS*/, new String[0]));
    }

    /** Duplicates this expression, but does not duplicate any resources like prompt groups, prompts, columns, and
     * so on.  Rather, we refer to the resources themselves, without copying them.
     */
    public Object clone() throws CloneNotSupportedException
    {
      SimpleConditionalExpression_In  copy = (SimpleConditionalExpression_In )super.clone();

      if (!(whatToCompare instanceof BusinessModelResource) && whatToCompare != null)
        copy.setWhatToCompare((ExpressionInterface)whatToCompare.clone());

      // Each element that is not a BusinessModelResource is cloned; resources are put into the new
      // list unchanged and shared with the original.
      List newList = new ArrayList();
      for (Iterator it = comparisonList.iterator(); it.hasNext();) {
          ExpressionInterface ei = (ExpressionInterface)it.next();
          if (!(ei instanceof BusinessModelResource))
              newList.add(ei.clone());
          else
              newList.add(ei);
      }
      // The shallow copy shares this object's list; give the copy its own.
      copy.comparisonList = new ArrayList();
      // The new list goes through the setter so it is filtered and type-checked again, and the
      // copy attaches its listener to its own elements.
      copy.setComparisonList(newList);
      return copy;
    }

    /** String representation of the object.  The string looks something like:
     * ([Store Type] IN ( Department Store, Mall, Food Court )) */
    public String toString()
    {
      try{
      final String lBrace = "(" /*NLS*/; 
      final String rBrace = ")"; /*NLS*/
      final String whereToString = StringExpressionUtil.getInstance().getText(whatToCompare); 
      final String negationStr = isNegated() ? " NOT" : ""; /*NLS*/
      final String postNegation = " IN "; /*NLS*/
      final String valuesStr = valuesToString(getComparisonList());
      // For example: "([Store Type] IN ( Department Store, Mall, Food Court ))", with " NOT"
      // before " IN " when negated.
      return lBrace + whereToString + negationStr + postNegation + valuesStr + rBrace;
      } catch( MetadataException ex) {}

      return "";
    }

    /**
     * This joins the entries with ", " inside "( " and " )". Three values give "( A, B, C )", and
     * an empty list gives "(  )".
     */
    private String valuesToString(List values) throws MetadataException
    {
      StringBuffer b = new StringBuffer();
      b.append("( ");
      for (int i = 0; i < comparisonList.size(); ++i)
      {
	if(i>0)
	  b.append(", ");
	ExpressionInterface ei = (ExpressionInterface)comparisonList.get(i);
	b.append(StringExpressionUtil.getInstance().getText(ei));
      }
      b.append(" )");
      return b.toString();
    }

  // persistence: element "In", relationships "WhatToCompare", "ComparisonList"

  @Override
  protected String getDefinitionElementName()
  {
    return "In"; //$NON-NLS-1$
  }

  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);
    writeRelatedObject(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
    writeRelatedObjects(comparisonList, thisElement, writingContext, "ComparisonList"); //$NON-NLS-1$
  }

  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
  {
    super.consumeRelatedObjects(rilsHolder);
    whatToCompare = (ExpressionInterface) rilsHolder.consumeObject("WhatToCompare"); //$NON-NLS-1$
    comparisonList = new ArrayList(rilsHolder.consumeObjects("ComparisonList", ExpressionInterface.class)); //$NON-NLS-1$
    listenTo(whatToCompare);
    listenTo(comparisonList);
  }

  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    super.readDefinitionV1(thisElement, readingContext);
    whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
    comparisonList = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "ComparisonList", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
    listenTo(whatToCompare);
    listenTo(comparisonList);
  }
}
