package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;

import java.util.ArrayList;
import java.util.List;

/**
 * This class tests whether the whatToCompare value contains the whatToContain value. It can only
 * be built for a business model whose server properties list the CONTAINS function.
 */
public class SimpleConditionalExpression_Contains extends RelationalConditionalExpression  implements BusinessModelResourceReferencer
{

	static public final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

    static public final String EVENT_WHAT_TO_CONTAIN_CHANGED = "What to contain changed";

    /**
     * Both operands may be null until set. getReasonsUnusable reports each empty one.
     */
    private ExpressionInterface whatToCompare;

    private ExpressionInterface whatToContain;

    /** Creates a new contains expression. An exception is thrown if the server properties
     * of the given business model do not indicate that this function is
     * available. */
    /**
     * Makes a containment test whose model is not known yet, as when it is read from a
     * definition. Unlike the other constructor, it does not check that the server has the
     * CONTAINS function.
     */
    public SimpleConditionalExpression_Contains()
    {
    }

    public SimpleConditionalExpression_Contains(BusinessModel ctxt) throws MetadataException
    {
        // Make sure the contains function is available
        if (ctxt.getServerProperties().getFunctionByNameID(FunctionNameID.CONTAINS) == null)
            throw new UnsupportedOperationException(IQMetadataResourceBundle
                    .getStringResource("SimpleConditionalExpression_Contains.ContainsNotImplemented.txt" /*NLS*/));
    }

    /** Sets the expression whose value, when evaluated, is used to form
      * the left-hand argument of the value containment test. */
    public void setWhatToCompare(ExpressionInterface val)
    {
        if (val instanceof ConditionalExpression)
            ;
        // This is called before the field changes so the listener leaves the old operand and
        // attaches to the new one.
        moveThisListener(whatToCompare, val);
        whatToCompare = val;
        fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
    }

    /** Gets the expression used to form the left-hand argument of the value containment test. */
    public ExpressionInterface getWhatToCompare()
    {
        return whatToCompare;
    }

    /** Sets the expression whose value, when evaluated, is used to form
      * the right-hand argument of the value containment test. */
    public void setWhatToContain(ExpressionInterface val)
    {
        if (val instanceof ConditionalExpression)
            ;
        moveThisListener(whatToContain, val);
        whatToContain = val;
        fireChangeEvent(EVENT_WHAT_TO_CONTAIN_CHANGED);
    }

    /** Gets the expression used to form the right-hand argument of the value containment test. */
    public ExpressionInterface getWhatToContain()
    {
        return whatToContain;
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        Utils.accumulate(intoList, whatToCompare);
        Utils.accumulate(intoList, whatToContain);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        whatToCompare = (ExpressionInterface) replace((Object) whatToCompare, oldObject, newObject);
        whatToContain = (ExpressionInterface) replace((Object) whatToContain, oldObject, newObject);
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
      // The fields are assigned directly, so the per-operand events do not fire. One
      // EVENT_OBJECT_DEFINITION_CHANGED follows both replacements.
      whatToCompare = singleReplaceResources(whatToCompare, o1, o2, bm, compareID);
      whatToContain = singleReplaceResources(whatToContain, o1, o2, bm, compareID);
      fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** Gets a list of IQMetadataObjectInterface.Reason objects indicating that this expression cannot be used. In particular, objects are returned if a subexpression is unusable or the expression is bound to a multi-value prompt. */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        // Reasons accumulate, so both empty operands and a multi-value prompt can all be reported
        // by one call.
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        final List result = reasons;
        result.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToCompare,
                "SimpleConditionalExpression_Contains.HasNullWhatToCompare.txt"));
        result.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToContain,
                "SimpleConditionalExpression_Contains.HasNullWhatToContain.txt"));
        if (hasMultiValuePrompts())
            result.add(new Reason(this, 8, 88, "Expression.MultiValuePromptNotSupported.txt" /*NLS*/, new String[0]));
    }

    /** Duplicates this expression, but does not duplicate any resources like prompt groups, prompts, columns, and
     * so on.  Rather, we refer to the resources themselves, without copying them.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Resource operands stay shared with the original. Other non-null operands are cloned and
        // installed through the setters so the copy's listener follows the clones.
        SimpleConditionalExpression_Contains copy = (SimpleConditionalExpression_Contains)super.clone();
        if (!(whatToCompare instanceof BusinessModelResource) && whatToCompare != null)
            copy.setWhatToCompare((ExpressionInterface)whatToCompare.clone());
        if (!(whatToContain instanceof BusinessModelResource) && whatToContain != null)
            copy.setWhatToContain((ExpressionInterface)whatToContain.clone());
        return copy;
    }

    /** Generates a string representation of this object
     */
    public String toString()
    {
      try
      {
        // For example: "(Name CONTAINS Top)", or "(Name NOT CONTAINS Top)" when negated. On
        // MetadataException the result is an empty string.
        return 
            new StringBuffer().append("(").append( /*NLS*/
            StringExpressionUtil.getInstance().getText(whatToCompare)).append(isNegated()?" NOT":"").append( /*NLS*/
            " CONTAINS ").append( /*NLS*/
            StringExpressionUtil.getInstance().getText(whatToContain)).append(")").toString(); /*NLS*/

      } catch( MetadataException ex) {}

      return "";

    }

    // persistence: element "ContainsExpr", relationships "WhatToCompare", "WhatToContain"

    @Override
    protected String getDefinitionElementName()
    {
        return "ContainsExpr"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
        writeRelatedObject(whatToContain, thisElement, writingContext, "WhatToContain"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
    {
        super.consumeRelatedObjects(rilsHolder);
        whatToCompare = (ExpressionInterface) rilsHolder.consumeObject("WhatToCompare"); //$NON-NLS-1$
        whatToContain = (ExpressionInterface) rilsHolder.consumeObject("WhatToContain"); //$NON-NLS-1$
        listenTo(whatToCompare);
        listenTo(whatToContain);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
        whatToContain = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToContain", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
        listenTo(whatToCompare);
        listenTo(whatToContain);
    }
}
