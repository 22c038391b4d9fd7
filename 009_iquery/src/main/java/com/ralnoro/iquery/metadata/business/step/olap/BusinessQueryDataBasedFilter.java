package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelImpl;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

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
     * is the persisted form that readIt looks up, so a changed name would no longer match filters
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
        // empty, which getReasonsUnusable reports.
        if (right != null) {
           StringExpression rightOperandExpr = new StringExpression();
           rightOperandExpr.setText(right.toString());
           rightOperandExpr.setExpressionType(3);
           rtExp.add(rightOperandExpr);
        }
        setRightExpression (rtExp);

    }

    /** 
     * Private constructor for reading from an XML element.
     */
    private BusinessQueryDataBasedFilter() {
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
        // write handles exactly these three.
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
     * Get the resources used by this object of the given type.
     * 
     * @param type
     *            The class/interface of resource you want returned.
     * @param recursionLevel
     *            One of the constants NONRECURSIVE, IMMEDIATE, or ALL from
     *            BusinessModelResourceReferencer.
     * @return A List of BusinessModelResource objects of the given type that
     *         are used directly (or indirectly, assuming IMMEDIATE) by this
     *         object.
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer
     */
    public java.util.List getResources(Class type, int recursionLevel) {
        Class c = Utils.verifyResourceClass(type);
        List resourceList = new java.util.ArrayList();

        // Left entries are searched before right entries, so the resources from the left side come
        // first in the result.
        int listSize = leftExpression.size();
        for (int i = 0; i < listSize; ++i) {
            Utils.addResource(resourceList, leftExpression.get(i), c, recursionLevel);
        }
        listSize = rightExpression.size();
        for (int i = 0; i < listSize; ++i) {
            Utils.addResource(resourceList, rightExpression.get(i), c, recursionLevel);
        }

        return resourceList;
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
                expr = (ExpressionInterface) singleReplaceResources(expr, oldResource, newResource, businessModel, needsOneOnOneMapping);
                // Replaced in place at the same index, so list size and order are kept.
                leftExpression.set(i, expr);
            }
        }

        for (int i = 0; i < rightExpression.size(); i++) {
            ExpressionInterface expr = (ExpressionInterface) rightExpression.get(i);
            // Each right entry is swapped for the result of singleReplaceResources, which also
            // moves this filter's listener to the new expression.
            expr = (ExpressionInterface) singleReplaceResources(expr, oldResource, newResource, businessModel, needsOneOnOneMapping);
            rightExpression.set(i, expr);
        }
    }

    /**
     * Get all the reasons that this object cannot be used.
     * 
     * @return Empty list if no problems, otherwise list of Reason objects
     * @see com.ralnoro.iquery.metadata.business.Reason
     */
    public java.util.List getReasonsUnusable() {
        List reasons = super.getReasonsUnusable();
        java.util.Iterator exprs;

        exprs = leftExpression.iterator();
        while (exprs.hasNext()) {
            Object expr = exprs.next();
            // DataItem entries on the left add no reasons.
            if (expr instanceof ExpressionInterface) { // skip non-expression items
                ExpressionInterface optional = (ExpressionInterface)expr;
                reasons.addAll(optional.getReasonsUnusable());
            }
        }

        // An empty side is reported as a Reason built with the codes 2 and 74 and the message key;
        // the right side uses 75.
        if (leftExpression.size() == 0) {
            reasons.add(new Reason(
                    this,
                    2,
                    74,
                    "DataItemDataBasedFilterEmptyLeft.txt",
                    new String[0]));
        }
        exprs = rightExpression.iterator();
        while (exprs.hasNext()) {
            ExpressionInterface optional = (ExpressionInterface) exprs.next();
            reasons.addAll(optional.getReasonsUnusable());
        }

        if (rightExpression.size() == 0) {
            reasons.add(new Reason(
                    this,
                    2,
                    75,
                    "DataItemDataBasedFilterEmptyRight.txt",
                    new String[0]));
        }
        return reasons;
    }// getReasonsUnusable

    protected String getWriteElementName(){
        return ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER;
    }
    

    public Element write(Element container,
                         BusinessModelResourceList persistenceState)
            throws MetadataException {

        // super.write creates the element and stores the action type. The operator and the
        // expression lists are added to that same element.
        Element dataBasedStepFilterElement = super.write(container, persistenceState);

        IQObjectConvenience.setAttr(
            dataBasedStepFilterElement,
            ATTR_FILTER_OPERATOR,
            operator.getPersistentForm());

        BusinessModelImpl businessModel = (BusinessModelImpl) persistenceState.getBusinessModel();
        ExpressionPersistence03 convertor = new ExpressionPersistence03(businessModel);
        // An empty side writes no sub-element at all.
        if (leftExpression != null && leftExpression.size() > 0) {
            Element leftExprElement = IQObjectConvenience.newSubelement(dataBasedStepFilterElement, ATTR_LEFT_FILTER_EXPRESSION_LIST);

            java.util.Iterator exprs = leftExpression.iterator();
            while (exprs.hasNext()) {
                Object exprInExpr = exprs.next();
                // Only ExpressionInterface entries are written. DataItem entries on the left are
                // not persisted, so they are absent after reading the filter back.
                if (exprInExpr instanceof ExpressionInterface) {
                    ExpressionInterface expr = (ExpressionInterface)exprInExpr;
                    convertor.writeExpr(expr, leftExprElement, persistenceState);
                }
            }
        }
        if (rightExpression != null && rightExpression.size() > 0) {
            Element rightExprElement = IQObjectConvenience.newSubelement(dataBasedStepFilterElement, ATTR_RIGHT_FILTER_EXPRESSION_LIST);

            java.util.Iterator exprs = rightExpression.iterator();
            while (exprs.hasNext()) {
                Object exprInExpr = exprs.next();
                // Each allowed right-side type is passed to writeExpr as its own type. Any other
                // object is logged and throws IllegalArgumentException, after the earlier entries
                // were already written.
                if (exprInExpr instanceof StringExpression) {
                    StringExpression expr = (StringExpression)exprInExpr;
                    convertor.writeExpr(expr, rightExprElement, persistenceState);
                } else if (exprInExpr instanceof ConstantExpressionInterface) {
                    ConstantExpressionInterface expr = (ConstantExpressionInterface)exprInExpr;
                    convertor.writeExpr(expr, rightExprElement, persistenceState);
                } else if (exprInExpr instanceof Prompt) {
                    Prompt promptRef = (Prompt)exprInExpr;
                    convertor.writeExpr(promptRef, rightExprElement, persistenceState);
                } else {
                    Logger.error(IQMetadataResourceBundle.getStringResource(
                            "BusinessQueryDataBasedFilterBadLeft.txt"),this);
                    throw new IllegalArgumentException();
                }
            }
            
        }
        return dataBasedStepFilterElement;
    }// write

    protected void readIt(Element dataBasedStepFilterElement,
                       java.util.Map persistenceState,
                       BusinessModel businessModel)
            throws MetadataException {

         // The action type is read first; an unknown value throws before the operator or any
         // expression is read.
         super.readIt(dataBasedStepFilterElement, persistenceState);

         // Assigned directly, so setOperator's check and change event are bypassed for values read
         // from XML.
         this.operator = ComparisonOperator.fromPersistentForm(
            IQObjectConvenience.getAttr(dataBasedStepFilterElement, ATTR_FILTER_OPERATOR));
            
        BusinessModelImpl impl = (BusinessModelImpl) businessModel;
        ExpressionPersistence03 convertor = new ExpressionPersistence03(impl);
        Element leftExprElement = IQObjectConvenience.getFirstSubelementNamed(
                                            dataBasedStepFilterElement, 
                                            ATTR_LEFT_FILTER_EXPRESSION_LIST);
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
        java.util.List leftkids = convertor.getKidObjects(
                                                leftExprElement, 
                                                persistenceState);
        this.leftExpression.addAll(leftkids);
       
        Element rightExprElement = IQObjectConvenience.getFirstSubelementNamed(dataBasedStepFilterElement, ATTR_RIGHT_FILTER_EXPRESSION_LIST);
        if(this.rightExpression != null) {
            this.rightExpression.clear();
        }
        else {
            this.rightExpression = new ArrayList();
        }
        java.util.List rightkids = convertor.getKidObjects(
                                                rightExprElement, 
                                                persistenceState);
        this.rightExpression.addAll(rightkids);
      
    } // readIt
    

    /**
     * Read in new BusinessQueryDataBasedFilter from XML file.
     * 
     * @param dataBasedStepFilterElement
     *            Read from this
     * @param persistenceState
     *            the persistence state used to resolve the stored expressions
     * @param businessModel
     *            The new BusinessQueryDataBasedFilter will belong to this model
     * @return A new BusinessQueryDataBasedFilter read from
     *         <code>dataBasedStepFilterElement</code> and with
     *         <code>BusinessModel</code> set as the correct model.
     * @throws com.ralnoro.iquery.metadata.MetadataException
     *            if the element cannot be read
     */
    public static BusinessQueryDataBasedFilter read(Element dataBasedStepFilterElement,
                                               java.util.Map persistenceState,
                                               BusinessModel businessModel)
                            throws MetadataException {

        // The private constructor runs no setters, so the filter's content comes only from the
        // element that readIt parses.
        BusinessQueryDataBasedFilter newFilter = new BusinessQueryDataBasedFilter();
        newFilter.readIt(dataBasedStepFilterElement, persistenceState, businessModel);
        return newFilter;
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
