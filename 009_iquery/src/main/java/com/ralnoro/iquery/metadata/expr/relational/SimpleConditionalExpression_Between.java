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
import java.util.List;

/** The SimpleConditionalExpression_Between class is an expression that
  * evaluates whether a particular expression is positioned between two  
  * other expressions. For example, whether the value of an item named
  * "cost" lies within the range 20 to 500. */ 
public class SimpleConditionalExpression_Between extends RelationalConditionalExpression
{
  /** the whatToCompare property has changed */
  static public final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";
  /** one of the expressions has changed */
  static public final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";
  /** one of the expressions has changed */
  static public final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

  /**
   * Each operand may be null until it is set. The setters accept null, and getReasonsUnusable
   * reports the empty operand instead.
   */
  private ExpressionInterface whatToCompare;
  private ExpressionInterface leftExpr;
  private ExpressionInterface rightExpr;

  /** Sets the object reference that, when evaluated, produces the value
    * being tested for containment between the two right-hand expressions. */
  public void setWhatToCompare(ExpressionInterface value)
  {
    // This must run before the assignment, while the field still holds the old operand it is moved
    // away from. Swapping the two lines would pass the new value as both arguments.
    moveThisListener(whatToCompare, value);
    this.whatToCompare = value;
    fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
  }

  /** Returns the object reference that, when evaluated, produces the value
    * being tested for containment within the range. The return
    * value may be null. */
  public ExpressionInterface getWhatToCompare()
  {
    return this.whatToCompare;
  }

  /** Sets the object reference that, when evaluated, produces the
    * left side of the range, that is, the relatively lower end-point
    * of the range being tested for containment. */
  public void setLeftExpression(ExpressionInterface value)
  {
    moveThisListener(leftExpr, value);
    leftExpr = value;
    fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
  }

  /** Returns the object reference that, when evaluated, produces the
    * left side of the range. The return value may be null. */
  public ExpressionInterface getLeftExpression()
  {
    return leftExpr;
  }

  /** Sets the object reference that, when executed, produces the
    * right side of the range, that is, the relatively upper end-point
    * of the range being tested for containment. */
  public void setRightExpression(ExpressionInterface value)
  {
    moveThisListener(rightExpr, value);
    rightExpr = value;
    fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
  }

  /** Returns the object reference that, when evaluated, produces the
    * right side of the range. The return value may be null. */
  public ExpressionInterface getRightExpression()
  {
    return rightExpr;
  }

  
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  {
      Utils.accumulate(intoList, leftExpr);
      Utils.accumulate(intoList, whatToCompare);
      Utils.accumulate(intoList, rightExpr);
    }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
    whatToCompare = (ExpressionInterface) replace((Object) whatToCompare, oldObject, newObject);
    leftExpr = (ExpressionInterface) replace((Object) leftExpr, oldObject, newObject);
    rightExpr = (ExpressionInterface) replace((Object) rightExpr, oldObject, newObject);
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
      // The fields are assigned directly rather than through the setters, so none of the
      // per-operand events fire. One EVENT_OBJECT_DEFINITION_CHANGED covers all three operands.
      whatToCompare = singleReplaceResources(whatToCompare, o1, o2, bm, compareID);
      leftExpr = singleReplaceResources(leftExpr, o1, o2, bm, compareID);
      rightExpr = singleReplaceResources(rightExpr, o1, o2, bm, compareID);
      fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** Gets a list of IQMetadataObject.Reason objects indicating that this expression 
    * cannot be used. In particular, objects are returned if: a) the value to compare
    * or one of the range end-points is unusable as an expression argument; b) the
    * expression is bound to a multi-value prompt. */
    @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
      // Reasons are collected rather than returned on the first hit, so one call lists every
      // unusable operand and the multi-value prompt problem together.
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      final List result = reasons;
      result.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToCompare, "SimpleConditionalExpression_Between.HasEmptyWhatToCompareValue.txt"));
      result.addAll(getReasonsExprIsUnusableAsExpressionArg(leftExpr, "SimpleConditionalExpression_Between.HasEmptyLeftValue.txt"));
      result.addAll(getReasonsExprIsUnusableAsExpressionArg(rightExpr, "SimpleConditionalExpression_Between.HasEmptyRightValue.txt"));

      if (hasMultiValuePrompts())
        result.add(new Reason(this, 8, 88, "Expression.MultiValuePromptNotSupported.txt" /*NLS*/, new String[0]));
    }

    /** Duplicates this expression, but does not duplicate any resources like prompt groups, prompts, columns, and
     * so on.  Rather, we refer to the resources themselves, without copying them.
     */
    public Object clone() throws CloneNotSupportedException
    {
      // super.clone shares all three operands with this object. Each operand that is not a
      // BusinessModelResource is then cloned and installed through the setter, so the copy's
      // listener moves to the clone. Resources stay shared, and null operands stay null.
      SimpleConditionalExpression_Between copy = (SimpleConditionalExpression_Between)super.clone();

      if (!(leftExpr instanceof BusinessModelResource) && leftExpr != null)
        copy.setLeftExpression((ExpressionInterface)leftExpr.clone());
      if (!(rightExpr instanceof BusinessModelResource) && rightExpr != null)
        copy.setRightExpression((ExpressionInterface)rightExpr.clone());
      if (!(whatToCompare instanceof BusinessModelResource) && whatToCompare != null)
        copy.setWhatToCompare((ExpressionInterface)whatToCompare.clone());
      return copy;
    }

    /** Generates a string representation of this object */
    public String toString()
    {
      // For example, "cost" from 20 to 500 gives "(cost BETWEEN 20 AND 500)", or "(cost NOT
      // BETWEEN 20 AND 500)" when negated. On MetadataException the result is a single space.
      try {
        return 
            new StringBuffer().append("(").append( /*NLS*/
            Utils.toString(whatToCompare)).append(isNegated()?" NOT":"").append( /*NLS*/
            " BETWEEN ").append(StringExpressionUtil.getInstance().getText(leftExpr)). /*NLS*/
                append(" AND ").append(StringExpressionUtil.getInstance().getText(rightExpr)). /*NLS*/
                    append(")").toString(); /*NLS*/
       } catch(MetadataException ex) {}
      return " ";
    }

  // persistence: element "Between", relationships "WhatToCompare", "LeftExpr", "RightExpr"

  @Override
  protected String getDefinitionElementName()
  {
    return "Between"; //$NON-NLS-1$
  }

  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);
    writeRelatedObject(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
    writeRelatedObject(leftExpr, thisElement, writingContext, "LeftExpr"); //$NON-NLS-1$
    writeRelatedObject(rightExpr, thisElement, writingContext, "RightExpr"); //$NON-NLS-1$
  }

  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
  {
    super.consumeRelatedObjects(rilsHolder);
    whatToCompare = (ExpressionInterface) rilsHolder.consumeObject("WhatToCompare"); //$NON-NLS-1$
    leftExpr = (ExpressionInterface) rilsHolder.consumeObject("LeftExpr"); //$NON-NLS-1$
    rightExpr = (ExpressionInterface) rilsHolder.consumeObject("RightExpr"); //$NON-NLS-1$
    listenTo(whatToCompare);
    listenTo(leftExpr);
    listenTo(rightExpr);
  }

  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    super.readDefinitionV1(thisElement, readingContext);
    whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
    leftExpr = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
    rightExpr = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
    listenTo(whatToCompare);
    listenTo(leftExpr);
    listenTo(rightExpr);
  }
}
