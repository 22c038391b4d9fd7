package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a conditional expression that asserts that some expression (e.g.
 * <B>a resource representing a hierarchy</B>) is in (or not in) a list of
 * expressions (e.g. <B>a list of resources representing members in the
 * hierarchy</B>).
 * <p>
 * The member names must be expressions, which includes any kind of resource.
 * <p>
 * If the <B>Is negated</B> attribute is set to <B>true</B>, the expression
 * asserts that the "what to compare" value is NOT among the member names.
 */
public class MemberFilterExpression extends ConditionalExpression implements
        BusinessModelResourceReferencer {

    // The property which determines what this expression is asserting that
    // is "in" the members; for example, it might be a hierarchy.
    private ExpressionInterface whatToCompare;

    // The List of expressions which indicate the members that are to be
    // compared with "what to compare"; for example, a list of member
    // resources.
    private List memberNames = new ArrayList();

    // The event that is fired when the "what to compare" value has changed.
    public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare changed";

    // The event that is fired when the member names have changed.
    public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

    // The event that is fired if the "is negated" attribute has changed.
    public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";

    // An array containing only the one element, ExpressionInterface.class.
    private static final Class[] EXPRESSIONS_ONLY = {MemberFilterExpression.expressionInterfaceClass == null ? MemberFilterExpression.expressionInterfaceClass = MemberFilterExpression
            .loadClass("com.ralnoro.iquery.metadata.expr.ExpressionInterface")
            : MemberFilterExpression.expressionInterfaceClass};

    // If this attribute is true, then the whatToCompare must NOT be among
    // those listed by the memberNames.
    private boolean negateThisExpression = false;

    // Cached ExpressionInterface class, loaded lazily for EXPRESSIONS_ONLY.
    static Class expressionInterfaceClass;

    /**
     * Set the expression which represents the hierarchy that is to be compared
     * with the member names.
     */
    public void setWhatToCompare(final ExpressionInterface value) {
        // moveThisListener gets the old and the new value, so it must run while the field still
        // holds the old one. Assigning first would pass the new value twice.
        this.moveThisListener(this.whatToCompare, value);
        this.whatToCompare = value;
        this.fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
    }

    /**
     * Return the expression which represents the hierarchy that is to be
     * compared with the member names.
     */
    public ExpressionInterface getWhatToCompare() {
        return this.whatToCompare;
    }

    /**
     * This method sets the list which represents the member names that are to
     * be compared with the "what to compare" value. The list must consist only
     * of elements which implement ExpressionInterface.
     */
    public void setMemberNames(final List names) {

        List goodList = Utils.getGoodInputList(names);

        // Validation runs before anything is changed. A rejected list therefore leaves the old
        // members and listeners in place.
        Utils.ensureProperArgumentTypes(goodList,
                MemberFilterExpression.EXPRESSIONS_ONLY);

        // This gets the current list before it is cleared. Clearing first would hand it an empty
        // list instead of the outgoing members.
        this.moveThisListener(this.memberNames, goodList);

        // The same list object is kept and refilled, so memberNames is never null. Later edits to
        // the caller's list do not reach this expression.
        this.memberNames.clear();
        this.memberNames.addAll(goodList);

        this.fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);

    }

    /**
     * This method gets the member names that have been associated with this
     * filtering expression. The returned List is a copy containing the
     * individual ExpressionInterface elements in the order they were added.
     */
    public List getMemberNames() {
        // Callers get a copy, so changes to it neither alter the members nor fire
        // EVENT_MEMBER_NAMES_CHANGED.
        return new ArrayList(this.memberNames);
    }

    /**
     * Is this a negated version of the regular "member filter expression"?
     * 
     * @return true if this is the negation of the regular case, and false if
     *         not.
     */
    public boolean isNegated() {
        return this.negateThisExpression;
    }

    /**
     * Set the negation attribute of this expression (to be either true or
     * false).
     * 
     * @param toBeNegated
     *            this is true if the condition must be negated, and false
     *            otherwise.
     */
    public void setIsNegated(final boolean toBeNegated) {
        // The event fires even when the value is unchanged.
        this.negateThisExpression = toBeNegated;
        this.fireChangeEvent(EVENT_NEGATION_CHANGED);
    }

    /**
     * Retrieves the resources that are included in the Expressions returned by
     * the getWhatToCompare() or getMemberNames() property values.
     */
    public List getResources(Class resourceType, int recursionOptions) {
        Class confirmedClass = Utils.verifyResourceClass(resourceType);

        ArrayList retval = new ArrayList();

        // The result lists what-to-compare resources first, then each member's in list order.
        Utils.addResource(retval, this.whatToCompare, confirmedClass,
                recursionOptions);

        int constantVal = this.memberNames.size();
        for (int i = 0; i < constantVal; i++) {
            Utils.addResource(retval, this.memberNames.get(i), confirmedClass,
                    recursionOptions);
        }

        return retval;
    }

    /**
     * This method gets the List of items that are directly referenced by the
     * "what to compare" and "member names" property values.
     */
    public List getDirectlyReferencedItems() {

        ArrayList retval = new ArrayList();

        // The order here is members first, then the "what to compare" value. That is the reverse
        // of getResources.
        Utils.accumulate(retval, this.memberNames);
        Utils.accumulate(retval, this.whatToCompare);

        return retval;
    }

    /**
     * This method replaces any occurrences of the BusinessModelResource
     * <CODE>oldResource</CODE> by <CODE>newResource</CODE>.
     * 
     * @param oldResource
     *            resource to be replaced
     * @param newResource
     *            replacement resource
     * @param businessModel
     *            the BusinessModel context of the replacement
     */
    public void replaceResource(final BusinessModelResource oldResource,
            final BusinessModelResource newResource,
            final BusinessModel businessModel) throws MetadataException {
        // By default, hierarchical resources are replaced as well.
        this.replaceResource(oldResource, newResource, businessModel, true);
    }

    /**
     * This method performs the same function as the
     * {@link #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel)}
     * method, except that you are able to specify whether to replace
     * hierarchical resources or not.
     * 
     * @param oldResource
     *            resource to be replaced
     * @param newResource
     *            replacement resource
     * @param businessModel
     *            the BusinessModel context of the replacement
     * @param doReplaceHierarchicalResources
     *            true if hierarchical resources should be replaced, and false
     *            otherwise.
     */
    public void replaceResource(final BusinessModelResource oldResource,
            final BusinessModelResource newResource,
            final BusinessModel businessModel,
            final boolean doReplaceHierarchicalResources)
            throws MetadataException {

        if (this.whatToCompare != null) {
            ExpressionInterface temp = this.singleReplaceResources(
                    this.whatToCompare, oldResource, newResource,
                    businessModel, doReplaceHierarchicalResources);

            // if we have replaced a resource in the first element
            // of the comparison (the "what to compare"), then we should set
            // that with the fixed value
            if (temp != this.whatToCompare) {
                // This is an identity comparison, so the setter, with its listener move and
                // what-to-compare event, runs only when a replacement actually produced a new
                // object.
                this.setWhatToCompare(temp);
            }
        }

        for (int i = 0; i < this.memberNames.size(); i++) {
            ExpressionInterface currentArgument = (ExpressionInterface) this.memberNames
                    .get(i);
            ExpressionInterface fixedArgument = this.singleReplaceResources(
                    currentArgument, oldResource, newResource, businessModel,
                    doReplaceHierarchicalResources);

            // This writes into the list directly, so no member-names event fires per element. The
            // only event is the one fired after the loop.
            this.memberNames.set(i, fixedArgument);
        }

        // This fires on every call, even when nothing matched oldResource.
        this.fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);

    }

    /**
     * Gets the List of reasons (if any) that this MemberFilterExpression cannot
     * be used.
     */
    public List getReasonsUnusable() {
        List retval = new ArrayList();

        // Check the thing that is being compared with the list members.

        retval
                .addAll(this
                        .getReasonsExprIsUnusableAsExpressionArg(
                                this.whatToCompare,
                                "MemberFilterExpressionInvalidExpressionNoLeftValue.txt"));

        // Check the members to be compared.

        Iterator it = this.memberNames.iterator();

        while (it.hasNext()) {
            // The cast holds because setMemberNames admits only ExpressionInterface elements, and
            // replaceResource writes back ExpressionInterface values.
            ExpressionInterface argument = (ExpressionInterface) it.next();

            retval
                    .addAll(this
                            .getReasonsExprIsUnusableAsExpressionArg(
                                    argument,
                                    "Expression.ReferencesNullSubexpression.txt"));
        }

        // An empty list is unusable on its own, even when the "what to compare" value is fine.
        if (this.memberNames.size() == 0) {
            retval.add(new Reason(this, 2, 0x38,
                    "MemberFilterExpression.HasEmptyMemberNameList.txt",
                    new String[0]));
        }

        return retval;
    }

    // Unsynchronized
    public Object clone() throws CloneNotSupportedException {
        MemberFilterExpression retval = (MemberFilterExpression) super.clone();

        // A BusinessModelResource is left shared with the original, and a null stays null. Only
        // other kinds of expression get their own copy.
        if (!(this.whatToCompare instanceof BusinessModelResource)
                && this.whatToCompare != null) {
            retval.setWhatToCompare((ExpressionInterface) this.whatToCompare
                    .clone());
        }

        retval.memberNames = new ArrayList(this.memberNames);
        retval
                .setMemberNames(Utils.cloneExpressionList(this.memberNames,
                        false));

        return retval;
    }

    /**
     * This method returns the contents of the properties as a String of the
     * form "(&lt;what to compare&gt; [NOT] IN (&lt;member names&gt;))".
     * 
     * @return The String representation of this expression.
     */
    public String toString() {
        return "(" + Utils.toString(this.whatToCompare)
                + (this.isNegated() ? " NOT IN (" : " IN (")
                + Utils.toString(this.memberNames) + "))";
    }

    /**
     * A simple wrapper method that loads the specified class name, or wraps any
     * thrown ClassNotFoundException in a thrown NoClassDefFoundError.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // This is turned into an Error because a static field initializer such as
            // EXPRESSIONS_ONLY cannot throw a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
