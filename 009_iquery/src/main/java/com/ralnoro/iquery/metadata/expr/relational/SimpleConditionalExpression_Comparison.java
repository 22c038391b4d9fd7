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
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

/** The SimpleConditionalExpression_Comparison class is an expression that
 * compares the value of one expression with the value of another
 * expression using a comparison operator. Both of the expressions are considered to be sub-expressions of
 * the SimpleConditionalExpression_Comparison. For example, does the value of an item named
 * "ReportName" equal the text string "Top 10"? */
public class SimpleConditionalExpression_Comparison extends RelationalConditionalExpression
        implements BusinessModelResourceReferencer
{
    /** the comparison operator has changed */
    static public final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";
    /** one of the expressions has changed */
    static public final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";
    /** one of the expressions has changed */
    static public final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

    /**
     * The operands and the operator may each be null until set. getReasonsUnusable reports each
     * gap separately.
     */
    private ExpressionInterface leftExpr;
    private ComparisonOperator operator;
    private ExpressionInterface rightExpr;

    /** Gets the comparison operator associated with this expression */
    public ComparisonOperator getComparisonOperator()
    {
        return this.operator;
    }

    /** Sets the comparison operator associated with this expression */
    public void setComparisonOperator(ComparisonOperator value)
            
    {
        this.operator = value;
        fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
    }

    /** Sets the left-hand expression, the value of which is 
    * compared with the value of the right-hand expression. */
    public void setLeftExpression(ExpressionInterface value)
    {
        if (value instanceof ConditionalExpression)
            ;
        // This runs before the assignment so it still receives the old operand to move the
        // listener from.
        moveThisListener(leftExpr, value);
        leftExpr = value;
        fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
    }

    /** Gets the left-hand expression, the value of which is compared
     * with the value of the right-hand expression. The return value
     * may be null. */
    public ExpressionInterface getLeftExpression()
    {
        return leftExpr;
    }

    /** Sets the right-hand expression, the value of which is
     * compared with the value of the left-hand expression. */
    public void setRightExpression(ExpressionInterface value)
    {
        if (value instanceof ConditionalExpression)
            ;
        moveThisListener(rightExpr, value);
        rightExpr = value;
        fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
    }

    /** Gets the right-hand expression, the value of which is compared
    * with the value of the left-hand expression. The return value
    * may be null. */
    public ExpressionInterface getRightExpression()
    {
        return rightExpr;
    }


    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        Utils.accumulate(intoList, leftExpr);
        Utils.accumulate(intoList, rightExpr);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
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
      // The fields are assigned directly, so the left and right change events do not fire. Only
      // EVENT_OBJECT_DEFINITION_CHANGED is sent, once, after both replacements.
      leftExpr = singleReplaceResources(leftExpr, o1, o2, bm, compareID);
      rightExpr = singleReplaceResources(rightExpr, o1, o2, bm, compareID);
      fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** Gets a list of IQMetadataObject.Reason objects indicating that this expression 
    * cannot be used. Objects are returned if: a) the left operand is empty; b) the
    * right operand is empty; c) the comparison operator is null; and d) the
    * expression is bound to a multi-value prompt. */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        // Every problem found is added, so the result can hold up to four reasons. An empty list
        // means the expression is usable.
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        final List results = reasons;

        results.addAll(getReasonsExprIsUnusableAsExpressionArg(leftExpr, "SimpleConditionalExpression_Comparison.HasNullLeftValue.txt"));
        results.addAll(getReasonsExprIsUnusableAsExpressionArg(rightExpr, "SimpleConditionalExpression_Comparison.HasNullRightValue.txt"));
        
        // A missing operator is its own reason, so an expression with both operands set but no
        // operator is still reported as unusable.
        if (operator == null)
            results.add(new Reason(this, 2, 54, "SimpleConditionalExpression_Comparison.HasNullComparisonOperator.txt" /*NLS*/, new String[0]));

        if (hasMultiValuePrompts())
            results.add(new Reason(this, 8, 88, "Expression.MultiValuePromptNotSupported.txt" /*NLS*/, new String[0]));
    }

    /** Clones this expression, but does not clone any resources like prompt groups, prompts, columns, and
     * so on.  Rather, we refer to the resources themselves, without copying them.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // The shallow copy shares the operator and any operand that is a BusinessModelResource.
        // Other operands are cloned through the setters, so the copy listens to its own clones.
        SimpleConditionalExpression_Comparison copy = (SimpleConditionalExpression_Comparison)super.clone();

        if (!(leftExpr instanceof BusinessModelResource) && leftExpr != null)
            copy.setLeftExpression((ExpressionInterface)leftExpr.clone());
        if (!(rightExpr instanceof BusinessModelResource) && rightExpr != null)
            copy.setRightExpression((ExpressionInterface)rightExpr.clone());

        return copy;
    }

    /** Generates a string representation of this object
     */
    public String toString()
    {
      try
      {
        // For example: "(ReportName = Top 10)". The exact text comes from StringExpressionUtil and
        // Utils.toString. On MetadataException the result is an empty string.
        return 
            new StringBuffer().append("(").append( /*NLS*/
            StringExpressionUtil.getInstance().getText(leftExpr)).append(" ").append( /*NLS*/
            Utils.toString(operator)).append(" ").append( /*NLS*/
            StringExpressionUtil.getInstance().getText(rightExpr)).append(")").toString(); /*NLS*/
      } catch (MetadataException ex)
      {
      }
      return "";
    }

    // persistence: element "Compare", relationships "LeftExpr", "RightExpr", attribute "operator"

    @Override
    protected String getDefinitionElementName()
    {
        return "Compare"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        IQModelImplUtilities.setEnumAttr(thisElement, "operator", operator); //$NON-NLS-1$
        writeRelatedObject(leftExpr, thisElement, writingContext, "LeftExpr"); //$NON-NLS-1$
        writeRelatedObject(rightExpr, thisElement, writingContext, "RightExpr"); //$NON-NLS-1$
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
        leftExpr = (ExpressionInterface) rilsHolder.consumeObject("LeftExpr"); //$NON-NLS-1$
        rightExpr = (ExpressionInterface) rilsHolder.consumeObject("RightExpr"); //$NON-NLS-1$
        listenTo(leftExpr);
        listenTo(rightExpr);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        operator = ComparisonOperator.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "operator")); //$NON-NLS-1$
        leftExpr = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
        rightExpr = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
        listenTo(leftExpr);
        listenTo(rightExpr);
    }
}
