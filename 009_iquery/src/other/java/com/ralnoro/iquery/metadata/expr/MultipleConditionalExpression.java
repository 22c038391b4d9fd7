package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This kind of conditional expression has multiple expressions in it
 */
public class MultipleConditionalExpression extends ConditionalExpression {

    /** Flag fired by events for a change in relation type */
    public static final String EVENT_RELATION_TYPE_CHANGED = "Relation type changed";

    /** Flag fired by events for an individual object changing */
    public static final String EVENT_AN_EXPRESSION_CHANGED = "An expression changed";

    /** Flag fired by events for the list of objects in the set changing that is
        not caught by either of the above flags */
    public static final String EVENT_EXPRESSION_LIST_CHANGED = "Expression list changed";

    private List listOfExprs = new ArrayList(); // ExpressionInterface objects
    private ConditionalRelationType relationType = null;
    
    // 9 is the conditional expression type
    private static final int []VALID_EXPRESSION_TYPES = new int [] 
           {9};

    /**
     * Returns the type of conditional relation.
     * @return a Symbol enumerated type object representing the conditional relation.
     */
    public ConditionalRelationType getRelationType() {
        return relationType;
    }

    /**
     * Returns the number of expressions in this conditional expression
     * @return the number of expressions
     */
    public int getExpressionCount() {
        return listOfExprs.size();
    }

    /**
     * Set the type of relation in this expression
     * @param relationType, a Symbol enumerated object for the type of relation
     * happening between the expresions
     */
    public void setRelationType(ConditionalRelationType relationType) {
        // Compared by identity. Setting the same instance fires no event.
        ConditionalRelationType oldRelationType = this.relationType;
        if (oldRelationType == relationType) {
            return;
        }
        this.relationType = relationType;
        fireChangeEvent(EVENT_RELATION_TYPE_CHANGED, oldRelationType, relationType);
    }

    /**
     * Replaces the expression at this index with the given expression.
     * @param index, zero relative, must be valid
     * @param expr, any ExpressionInterface, must be non-null
     */
    public void setExpression(int index, ExpressionInterface expr) {
        // An invalid index throws here, before anything changes. Passing the same instance returns
        // without an event or a listener change.
        ExpressionInterface oldExpr = getExpression(index);
        if (oldExpr == expr) {
            return;
        }
        listOfExprs.set(index, expr);
        moveThisListener(oldExpr, expr);
        fireChangeEvent(EVENT_AN_EXPRESSION_CHANGED, oldExpr, expr);
    }

    /**
     * Add an expression into this object at the given index
     * @param index, any valid index
     * @param expr, must be non-null
     */
    public void addExpression(int index, ExpressionInterface expr) {
        // No null check is made. The expression is registered for events before the list-changed
        // event fires.
        listOfExprs.add(index, expr);
        addThisListener(expr);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Add an expression to this object
     * @param expr, must be non-null
     */
    public void addExpression(ExpressionInterface expr) {
        listOfExprs.add(expr);
        addThisListener(expr);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Remove an expression from this object
     * @param index, a valid index
     */
    public void removeExpression(int index) {
        // getExpression validates the index before the listener is removed. The element is then
        // dropped from the list.
        ExpressionInterface expr = getExpression(index);
        removeThisListener(expr);
        listOfExprs.remove(index);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Clear all expressions from this object
     */
    public void clearExpressions() {
        // Listeners are removed while the list still holds the expressions.
        Utils.removeListenerOnTheseObjects(this, listOfExprs);
        listOfExprs.clear();
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * get an expression from this object at a given index
     * @param index, zero relative, must be valid
     * @return any expression from this object
     */
    public ExpressionInterface getExpression(int index) {
        return (ExpressionInterface) listOfExprs.get(index);
    }

    /**
     * Get all the expressions of this object
     * @return array of expressions
     */
    public ExpressionInterface[] getExpressions() {
        ExpressionInterface[] answer = new ExpressionInterface[getExpressionCount()];
        return (ExpressionInterface[]) listOfExprs.toArray(answer);
    }

    /**
     * Returns a copy of the internal list of expressions.  This method creates
     * a new ArrayList with the same list of expressions in this object.  Objects
     * can be added/removed to this new ArrayList without affecting the list in
     * this object.
     * @return the list of expressions.
     */
    public List getExpressionList() {
        return new ArrayList(listOfExprs);
    }
    
    /**
     * Set the list of expressions in this object. The items in the list must be ExpressionInterface objects.
     * be careful in using this because the semantics of a single expression having multiple
     * type of the <code>relationType</code> are unknown/unverified.
     * This method copies the given list and index changes to the list do not affect this object's internal list.
     * <br>
     * There is no verification for consistency
     * of the set of expressions in this object.
     * @param expressions, the list of expressions, or null.
     */
    public void setExpressionList(List expressions) {
        // Determine what was input
        List inList = Utils.getGoodInputList(expressions);
        
        // Ensure all the items in the input list are ExpressionInterfaces
        Utils.ensureProperArgumentTypes(inList, new Class[] {ExpressionInterface.class});
        
        // Removal must come before adding. Items in both the old and the new list lose this
        // listener and then get it back, so they end up registered.
        Utils.removeListenerOnTheseObjects(this, listOfExprs);
        Utils.addListenerOnTheseObjects(this, inList);
    
        // clear and addAll keep the same internal list instance instead of storing the caller's
        // list.
        listOfExprs.clear();
        listOfExprs.addAll(inList);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    

    public List getResources(Class cls, int level) {
        Class verifiedCls = Utils.verifyResourceClass(cls);
        List l2 = new ArrayList();
        for (int idx = 0; idx < getExpressionCount(); idx++) {
            ExpressionInterface sub = getExpression(idx);
            Utils.addResource(l2, getExpression(idx), verifiedCls, level);
            // Only at level 0 are each sub-expression's own resources merged in, with duplicates
            // skipped.
            if (level == 0 && sub != null) {
                // at level 0 the resources of each sub-expression are collected too
                List l3 = sub.getResources(verifiedCls, level);
                Utils.addButNoDuplicates(l2, l3);
            }
        }
        return l2;
    }

    public List getDirectlyReferencedItems() {
        List out = new ArrayList();
        Utils.accumulate(out, listOfExprs);
        return out;
    }

    protected int[] getValidExpressionTypes() {
        return VALID_EXPRESSION_TYPES;
    }

    public java.util.List getReasonsUnusable() {
        List out = new ArrayList();

        // 2 is the completeness reason category
        if (getExpressionCount() > 1 && getRelationType() == null)
            out.add(new Reason(this, 2, 29,
                    "MultipleConditionalExpression.HasNullRelationType.txt", null));
        // An empty list is reported. Every null entry adds its own reasons below.
        if (getExpressionCount() == 0)
            out.add(new Reason(this, 2, 30,
                    "MultipleConditionalExpression.HasNoSubExpressions.txt", null));

        for (int idx = 0; idx < getExpressionCount(); idx++) {
            ExpressionInterface expr = getExpression(idx);
            if (expr == null) {
                // add error... sub expressions must not be null
                out
                    .addAll(getReasonsExprIsUnusableAsExpressionArg(expr,
                            "Expression.ReferencesNullSubexpression.txt"));
            }
        }
        return out;
    }

    public void replaceResource(BusinessModelResource old, BusinessModelResource replace,
            BusinessModel desiredModel) throws MetadataException {
        replaceResource(old, replace, desiredModel, true /** copy */
        );
    }

    public void replaceResource(BusinessModelResource old, BusinessModelResource replace,
            BusinessModel desiredModel, boolean copy) throws MetadataException {
        // Null entries are skipped. Each replaced entry fires EVENT_AN_EXPRESSION_CHANGED through
        // setExpression, before the final definition-changed event.
        for (int idx = 0; idx < getExpressionCount(); idx++) {
            ExpressionInterface oldExpr = getExpression(idx);
            if (oldExpr != null) {
                ExpressionInterface newExpr = singleReplaceResources(oldExpr, old, replace,
                        desiredModel, copy);
                setExpression(idx, newExpr);
            }
        }
        // Note: this will also fire event if item not found.
        fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public Object clone() throws CloneNotSupportedException {
        MultipleConditionalExpression obj = (MultipleConditionalExpression) super.clone();
        obj.listOfExprs = new ArrayList();
        obj.setRelationType(getRelationType());
        obj.setIsNegated(isNegated());
        final int sz = getExpressionCount();
        for (int ii = 0; ii < sz; ii++) {
            ExpressionInterface sub1 = getExpression(ii);
            // sub-expressions that are business model resources are shared,
            // not cloned
            if (!(sub1 instanceof BusinessModelResource) && sub1!=null) {
                sub1 = (ExpressionInterface) sub1.clone();
            }
            // addExpression registers the clone as a listener of every sub-expression, including
            // shared resources.
            obj.addExpression(sub1);
        }
        return obj;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        ConditionalRelationType rel = getRelationType();
        int count = getExpressionCount();
        if (isNegated()) {
            buf.append("NOT "); // todo; I18n
        }
        // Parentheses appear only for two or more expressions. With relation R, three items render
        // as "(a R b R c)". A null relation puts no separator between them.
        if (count > 1)
            buf.append("(");
        for (int ii = 0; ii < count; ii++) {
            ExpressionInterface sub = getExpression(ii);
            buf.append(Utils.toString(sub));
            if (rel != null && ii + 1 < count) {
                buf.append(" "+Utils.toString(rel)+" ");
            }
        }
        if (count > 1)
            buf.append(")");
        return buf.toString();
    }
}
