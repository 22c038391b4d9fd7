package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Data based filter comparing a list of left hand expressions with right hand
 * values using a comparison operator.
 */
public class BusinessQueryDataBasedFilter extends BaseFilter {
   
    /**
     * Left Expression changed
     */
    public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";

    /**
     * Right Expression changed
     */
    public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

    /**
     * Comparison Operator changed
     */
    public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";

    /**
     * The list of expressions for left of criterion
     */
    private java.util.List leftExpression;

    /**
     * Operator such as = or < or > (applies to left and right)
     */
    private ComparisonOperator operator;

    /**
     * The list of expressions for right of criterion
     */
    private java.util.List rightExpression;

    /**
     * XML Element for this class
     */
    static public final String ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER =
            "BusinessQueryDataBasedFilter";

    /**
     * These names are used for sub-elements, not attributes. The spelling of "rightFitlerExprList"
     * is the persisted form that readDefinitionV1 looks up, so a changed name would no longer match filters
     * written before.
     */
    private static final String ATTR_LEFT_FILTER_EXPRESSION_LIST =
            "leftFilterExprList";
    private static final String ATTR_RIGHT_FILTER_EXPRESSION_LIST =
            "rightFitlerExprList";
    private static final String ATTR_FILTER_OPERATOR =
            "operator";

    /** 
     * Constructor which sets the 3 main pieces of the BusinessQueryDataBasedFilter.
     *
     * @param left  The List of expressions composing the left side.
     * @param op The operator of the equation.
     * @param right The value of the right side, stored as a string expression; may be null.
     */
    public BusinessQueryDataBasedFilter(List left, ComparisonOperator op, Object right) {
        
        leftExpression = new java.util.ArrayList();

        // The constructor goes through the setters so the type and operator checks apply. No
        // listeners exist yet, so their events reach no one.
        setLeftExpression(left);
        setOperator(op);

        List rtExp = new java.util.ArrayList();
        // A non-null right value is stored as its toString() text in one StringExpression; for
        // example, the Integer 5 becomes the text "5". A null right value leaves the right list
        // empty.
        if (right != null) {
           StringExpression rightOperandExpr = new StringExpression();
           rightOperandExpr.setText(right.toString());
           rightOperandExpr.setExpressionType(3);
           rtExp.add(rightOperandExpr);
        }
        setRightExpression (rtExp);

    }

    /** 
     * Constructor for reading from an XML element.
     */
    public BusinessQueryDataBasedFilter() {
    }

    /**
     * Set list of expressions and data items for left side of criterion
     * 
     * @param newLeft The expression to use on left side of criterion
     */
    public void setLeftExpression(java.util.List newLeft) {

        // The normalized list is kept as it is. Each element must be an ExpressionInterface or a
        // DataItem.
        List givenList = Utils.getGoodInputList(newLeft);
        Utils.ensureProperArgumentTypes(
            givenList,
            new Class[] {
                expressionInterfaceClass == null ? expressionInterfaceClass = loadClass("com.ralnoro.iquery.metadata.expr.ExpressionInterface") : expressionInterfaceClass,
                dataItemClass == null ? dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem") : dataItemClass                });
        this.leftExpression = givenList;
        fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
    }

    /**
     * Get the current left hand expression (for going into persistence)
     * 
     * @return left hand expression
     */
    public java.util.List getLeftExpression() {
        return new java.util.ArrayList(leftExpression);
    }

    /**
     * Change operator such as = or < or > (will affect all dataItems on Left)
     * 
     * @param newOper The comparison operator
     */
    public void setOperator(ComparisonOperator newOper) {

        // Only these six operators are accepted, compared by identity. Anything else, including
        // null, is logged and throws IllegalArgumentException with the operator unchanged and no
        // event fired.
        if (newOper == ComparisonOperator.COMPARE_EQ ||
            newOper == ComparisonOperator.COMPARE_GE ||
            newOper == ComparisonOperator.COMPARE_GT ||
            newOper == ComparisonOperator.COMPARE_LE ||
            newOper == ComparisonOperator.COMPARE_LT ||
            newOper == ComparisonOperator.COMPARE_NEQ) {
            this.operator = newOper;
        } else {
            Logger.error(IQMetadataResourceBundle.getStringResource(
                    "DataItemDataBasedFilterBadOperator.txt"),this);
            throw new IllegalArgumentException();
        }

        fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
    }

    /**
     * Get the current comparison operator
     * 
     * @return comparison operator
     */
    public ComparisonOperator getOperator() {
        return this.operator;
    }

    /**
     * Set list of expressions and literals for right side of criterion
     * 
     * @param newRight The expression to use on right side of criterion
     */
    public void setRightExpression(java.util.List newRight) {

        List givenList = Utils.getGoodInputList(newRight);
        // Right-side elements must be StringExpression, ConstantExpressionInterface or Prompt;
        // writeDefinition handles exactly these three.
        Utils.ensureProperArgumentTypes(
            givenList,
            new Class[] {
                stringExpressionClass == null ? stringExpressionClass = loadClass("com.ralnoro.iquery.metadata.expr.StringExpression") : stringExpressionClass,
                constantExpressionInterfaceClass == null ? constantExpressionInterfaceClass = loadClass("com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface") : constantExpressionInterfaceClass,
                promptClass == null ? promptClass = loadClass("com.ralnoro.iquery.metadata.business.Prompt") : promptClass });

        this.rightExpression = givenList;
        fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
    }

    /**
     * Get the current right hand expression (for going into persistence)
     * 
     * @return right hand expression
     */
    public java.util.List getRightExpression() {
        return new java.util.ArrayList(rightExpression);
    }

    /**
     * Adds the items used by this object: the left entries, then the right entries.
     * 
     * @param intoList the list the referenced items are added to
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Left entries are searched before right entries, so the resources from the left side come
        // first in the result.
        Utils.accumulate(intoList, leftExpression);
        Utils.accumulate(intoList, rightExpression);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(leftExpression, oldObject, newObject);
        replaceInList(rightExpression, oldObject, newObject);
    }

    /**
     * @param oldResource
     *            The old BusinessModelResource to replace.
     * @param newResource
     *            The new BusinessModelResource to replace the specified
     *            oldResource.
     * @param businessModel
     *            The BusinessModel that the replacement BusinessModelResource
     *            must belong to. May be null.
     * @throws com.ralnoro.iquery.metadata.MetadataException
     *             If the replacement fails
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource
     */
    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel businessModel)
            throws com.ralnoro.iquery.metadata.MetadataException {
        replaceResource(oldResource, newResource, businessModel, true);
    }

    /**
     * @param oldResource
     *            The old BusinessModelResource to replace.
     * @param newResource
     *            The new BusinessModelResource to replace the specified
     *            oldResource.
     * @param businessModel
     *            The BusinessModel that the replacement BusinessModelResource
     *            must belong to. May be null.
     * @param needsOneOnOneMapping
     *            True if the replacement must map one-to-one with the old one.
     * @throws com.ralnoro.iquery.metadata.MetadataException
     *             If the replacement fails
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource
     */
    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel businessModel,
                                boolean needsOneOnOneMapping)
            throws com.ralnoro.iquery.metadata.MetadataException {
        
        for (int i = 0; i < leftExpression.size(); i++) {
            Object item = leftExpression.get(i);
            // only expressions are replaced on the left side
            if (item instanceof ExpressionInterface) {
                ExpressionInterface expr = (ExpressionInterface) item;
                expr = singleReplaceResources(expr, oldResource, newResource, businessModel, needsOneOnOneMapping);
                // Replaced in place at the same index, so list size and order are kept.
                leftExpression.set(i, expr);
            }
        }

        for (int i = 0; i < rightExpression.size(); i++) {
            ExpressionInterface expr = (ExpressionInterface) rightExpression.get(i);
            // Each right entry is swapped for the result of singleReplaceResources, which also
            // moves this filter's listener to the new expression.
            expr = singleReplaceResources(expr, oldResource, newResource, businessModel, needsOneOnOneMapping);
            rightExpression.set(i, expr);
        }
    }

    /**
     * Adds all the reasons that this object cannot be used. The reasons of the expressions
     * themselves are added for every referenced item by the base class.
     * 
     * @param reasons the list the Reason objects are added to
     * @see com.ralnoro.iquery.metadata.business.Reason
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // An empty side is reported as a Reason built with the codes 2 and 74 and the message key;
        // the right side uses 75.
        if (leftExpression == null || leftExpression.size() == 0) {
            reasons.add(new Reason(
                    this,
                    2,
                    74,
                    "DataItemDataBasedFilterEmptyLeft.txt",
                    new String[0]));
        }
        if (rightExpression == null || rightExpression.size() == 0) {
            reasons.add(new Reason(
                    this,
                    2,
                    75,
                    "DataItemDataBasedFilterEmptyRight.txt",
                    new String[0]));
        }
    }// accumulateReasonsItemItselfIsUnusable

    @Override
    protected String getDefinitionElementName(){
        return ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER;
    }
    

    @Override
    protected void writeDefinition(Element dataBasedStepFilterElement,
                         WritingContext writingContext)
            throws MetadataException {

        // super.writeDefinition stores the action type. The operator and the expression lists
        // are added to that same element.
        super.writeDefinition(dataBasedStepFilterElement, writingContext);

        IQModelImplUtilities.setEnumAttr(
            dataBasedStepFilterElement,
            ATTR_FILTER_OPERATOR,
            operator);

        // An empty side writes no sub-element at all.
        if (leftExpression != null && leftExpression.size() > 0) {
            List written = new ArrayList();

            java.util.Iterator exprs = leftExpression.iterator();
            while (exprs.hasNext()) {
                Object exprInExpr = exprs.next();
                // Only ExpressionInterface entries are written. DataItem entries on the left are
                // not persisted, so they are absent after reading the filter back.
                if (exprInExpr instanceof ExpressionInterface) {
                    written.add(exprInExpr);
                }
            }
            writeRelatedObjects(written, dataBasedStepFilterElement, writingContext, ATTR_LEFT_FILTER_EXPRESSION_LIST);
        }
        if (rightExpression != null && rightExpression.size() > 0) {
            java.util.Iterator exprs = rightExpression.iterator();
            while (exprs.hasNext()) {
                Object exprInExpr = exprs.next();
                // Only the three allowed right-side types are written. Any other object is
                // logged and throws IllegalArgumentException before the side is written.
                if (!(exprInExpr instanceof StringExpression)
                        && !(exprInExpr instanceof ConstantExpressionInterface)
                        && !(exprInExpr instanceof Prompt)) {
                    Logger.error(IQMetadataResourceBundle.getStringResource(
                            "BusinessQueryDataBasedFilterBadLeft.txt"),this);
                    throw new IllegalArgumentException();
                }
            }
            writeRelatedObjects(rightExpression, dataBasedStepFilterElement, writingContext, ATTR_RIGHT_FILTER_EXPRESSION_LIST);
        }
    }// writeDefinition

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        this.operator = ComparisonOperator.consumeValue(attrsProvider, ATTR_FILTER_OPERATOR, null);
    }

    /**
     * The expression lists are set by consumeRelatedObjects, so it must run even when a side
     * was written empty.
     */
    @Override
    protected boolean mustCallConsumeRelatedObjects() {
        return true;
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        this.leftExpression = riHolder.consumeObjects(ATTR_LEFT_FILTER_EXPRESSION_LIST, ExpressionInterface.class);
        this.rightExpression = riHolder.consumeObjects(ATTR_RIGHT_FILTER_EXPRESSION_LIST, ExpressionInterface.class);
        listenTo(this.leftExpression);
        listenTo(this.rightExpression);
    }

    @Override
    protected void readDefinitionV1(Element dataBasedStepFilterElement,
                       ReadingContext readingContext)
            throws MetadataException {

         // The action type is read first; an unknown value throws before the operator or any
         // expression is read.
         super.readDefinitionV1(dataBasedStepFilterElement, readingContext);

         // Assigned directly, so setOperator's check and change event are bypassed for values read
         // from XML.
         this.operator = ComparisonOperator.fromPersistentForm(
            IQModelImplUtilities.getAttr(dataBasedStepFilterElement, ATTR_FILTER_OPERATOR));
            
        // An instance from the private constructor has both lists null, so they are created here;
        // the clear branch covers a list that already exists.
        if(this.leftExpression != null) {
            this.leftExpression.clear();
        }
        else {
            this.leftExpression = new ArrayList();
        }
        // The list is filled from whatever the convertor returns. The setter's element type checks
        // do not run on read.
        java.util.List leftkids = v1_readItemListUnderSubelement(
                                                dataBasedStepFilterElement, readingContext,
                                                ATTR_LEFT_FILTER_EXPRESSION_LIST, VALID_TYPES_ANY_EXPRESSION);
        this.leftExpression.addAll(leftkids);
       
        if(this.rightExpression != null) {
            this.rightExpression.clear();
        }
        else {
            this.rightExpression = new ArrayList();
        }
        java.util.List rightkids = v1_readItemListUnderSubelement(
                                                dataBasedStepFilterElement, readingContext,
                                                ATTR_RIGHT_FILTER_EXPRESSION_LIST, VALID_TYPES_NONCALCULATED_VALUE);
        this.rightExpression.addAll(rightkids);
        listenTo(this.leftExpression);
        listenTo(this.rightExpression);
      
    } // readDefinitionV1
    

    @Override
    public Object clone() throws CloneNotSupportedException {
        BusinessQueryDataBasedFilter clone = (BusinessQueryDataBasedFilter) super.clone();
        // DataItem entries on the left are shared, expressions are cloned.
        List leftClone = new ArrayList();
        for (int i = 0; i < leftExpression.size(); i++) {
            Object item = leftExpression.get(i);
            leftClone.add(item instanceof ExpressionInterface ? cloneReferencedExpression((ExpressionInterface) item) : item);
        }
        clone.leftExpression = leftClone;
        clone.rightExpression = cloneReferencedExpressionList(rightExpression);
        return clone;
    }

    /**
     * Returns the string representation of this filter: action type, left expressions, operator
     * and right expressions.
     */
    @Override
    public String toString(Locale locale) {
        return IQModelImplUtilities.getMessageFormatter("BusinessQueryDataBasedFilter.toString.fmt.txt",
            actionTypeMessageFormatter(),
            leftExpression,
            operator == null ? null : operator.toString(),
            rightExpression).getMessage(locale);
    }

    // Classes used for argument type checks, loaded by name on first use.
    static private Class expressionInterfaceClass;
    static private Class dataItemClass;
    static private Class stringExpressionClass;
    static private Class constantExpressionInterfaceClass;
    static private Class promptClass;
    /**
     * Converts a missing class into NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
