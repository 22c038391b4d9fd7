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
 * Joins a left and a right expression with a relation type. Either side may be null, and one side
 * alone without a relation type is shown as a parenthesised group.
 */
public class CompoundConditionalExpression extends ConditionalExpression {

/**
 * Fired when the relation type changes.
 */
public static final String EVENT_RELATION_TYPE_CHANGED = "Relation type changed";

/**
 * Fired when the left expression changes. There is no event object
 * for this event.
 */
public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";

/**
 * Fired when the right expression changes. There is no event object
 * for this event.
 */
public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";


private ExpressionInterface leftExpr;
private ConditionalRelationType relationType;
private ExpressionInterface rightExpr;

/**
 * Specification of the type of expressions which are valid to occur as
 * elemental expressions for an instance of this class
 */
private static final int[] VALID_EXPRESSION_TYPES = {
	9     // conditional
};



/**
 * Obtains the conditional relation type associated with this expression
 * @return <tt>ConditionalRelationType</tt>
 */
public ConditionalRelationType getRelationType() {
	return relationType;
}

/**
 * Sets the relation type to be associated with this instance and fires
 * EVENT_RELATION_TYPE_CHANGED.
 * @param newType the new ConditionalRelationType to be associated with
 * this instance. May be <tt>null</tt>.
 * @see ConditionalRelationType
 */
public void setRelationType(ConditionalRelationType newType) {
	this.relationType = newType;
	fireChangeEvent(EVENT_RELATION_TYPE_CHANGED);
}

/**
 * Sets the expression to be associated with the left side of this
 * relation expression. 
 * @param newExpr a new expression to be set. May be <tt>null</tt>.
 */
public void setLeftExpression(ExpressionInterface newExpr) {
	// This must run before the field is overwritten, because moveThisListener needs the old
	// expression.
	moveThisListener(this.leftExpr, newExpr);
	this.leftExpr = newExpr;
	fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
}

/**
 * Obtains the associated left expression
 * @return the left expression, may be <tt>null</tt> 
 */
public ExpressionInterface getLeftExpression() {
	return this.leftExpr;
}

/**
 * Sets the expression to be associated with the right side of this
 * relation expression. 
 * @param newExpr a new expression to be set. May be <tt>null</tt>.
 */
public void setRightExpression(ExpressionInterface newExpr) {
	moveThisListener(this.rightExpr, newExpr);
	this.rightExpr = newExpr;
	fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
}

/**
 * Obtains the associated right expression
 * @return the right expression, may be <tt>null</tt> 
 */
public ExpressionInterface getRightExpression() {
	return this.rightExpr;
}


/**
 * Obtains the <tt>Collection</tt> of <tt>BusinessModelResource</tt> objects for the left
 * and right expressions of this expression
 *
 * @param resourceClass class specifying the type of resource to be obtained
 * @param flags a flags bit field describing how resources should be selected for inclusion
 * @return the <tt>Collection</tt>, which may be empty
 * @see BusinessModelResource, BusinessModelResourceList
 */
public List getResources(Class resourceClass, int flags) {

	// Resources are collected from the left side first, then the right. Null sides are passed to
	// Utils.addResource as they are.
	Class verifiedClass = Utils.verifyResourceClass(resourceClass);
	List expressionResources = new ArrayList();
	Utils.addResource(expressionResources, leftExpr, verifiedClass, flags);
	Utils.addResource(expressionResources, rightExpr, verifiedClass, flags);
	return expressionResources;
}
/* gets a list of direct business model items referenced by this item
 * @see com.ralnoro.iquery.metadata.expr.ExpressionInterface#getDirectlyReferencedItems()
 */
public List getDirectlyReferencedItems()
{
	List items = new ArrayList();
	Utils.accumulate(items,leftExpr);
	Utils.accumulate(items,rightExpr);
	return items;
}

/**
 * Obtains the types of expressions valid as elemental expressions of this expression
 * @return the valid expression types
 */
protected int[] getValidExpressionTypes() {
	return VALID_EXPRESSION_TYPES;
}

public List getReasonsUnusable() {
	List reasons = new ArrayList();
	// A relation type is required only when both sides are set; one side alone with no type is not
	// reported. Both sides null is reported whether or not a type is set.
	if (    leftExpr != null
			&& rightExpr != null
			&& relationType == null
	) {
		reasons.add(new Reason(this, 2,
				29, 
				"CompoundConditionalExpression.HasNullRelationType.txt",
				new String[0]
		));
	} else if (leftExpr == null && rightExpr == null) {
		reasons.add(new Reason(this, 2,
				30,
				"CompoundConditionalExpression.HasNullLeftAndRightExpressions.txt",
				new String[0]));
	}

	// Each non-null side is checked on its own, and reasons from both sides are collected into one
	// list.
	if (leftExpr != null) {	
		reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(leftExpr, "Expression.ReferencesNullSubexpression.txt"));
	}
	if (rightExpr != null) {
		reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(rightExpr, "Expression.ReferencesNullSubexpression.txt"));
	}

	return reasons;

}

/**
 * Replaces desiredRes with replacementRes in the left and right expressions
 * of this expression.
 */
public void replaceResource(BusinessModelResource desiredRes,
		BusinessModelResource replacementRes, 
		BusinessModel filter) 
throws MetadataException {
	replaceResource(desiredRes, replacementRes, filter, true);
}

public void replaceResource(BusinessModelResource desiredRes,
		BusinessModelResource replacementRes, 
		BusinessModel filter,
		boolean chainReplace) 
throws MetadataException {
	// The fields are assigned directly, so only the single definition-changed event fires, not the
	// left or right change events.
	this.leftExpr = singleReplaceResources(leftExpr, desiredRes, replacementRes, filter, chainReplace);
	this.rightExpr = singleReplaceResources(rightExpr, desiredRes, replacementRes, filter, chainReplace);
	fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
}

public Object clone() throws CloneNotSupportedException {
	// After super.clone the copy shares both operands with this instance. The setters below pass
	// that shared reference to moveThisListener as the old value.
	CompoundConditionalExpression ret = (CompoundConditionalExpression) super.clone();
		// deep clone the left arg if it is not a BMR
		// otherwise we let the BMR stay as a pointer
		if (! (this.leftExpr instanceof BusinessModelResource)){
			ExpressionInterface tmpLeftExpr=null;
			if(leftExpr != null) {
				tmpLeftExpr = (ExpressionInterface)this.leftExpr.clone();				
			}
			ret.setLeftExpression(tmpLeftExpr);
		}
		// deep clone the right arg if it is not a BMR
		// otherwise we let the BMR stay as a pointer
		if (! (this.rightExpr instanceof BusinessModelResource)){
			ExpressionInterface tmpRightExpr=null;
			if (rightExpr != null) {
				tmpRightExpr = (ExpressionInterface)this.rightExpr.clone();
			}	
			ret.setRightExpression(tmpRightExpr);
		}
	return ret;
}

public String toString() {	
	String toStr = null;
	
	// only one side set and no relation type
	if  (rightExpr!=null && leftExpr==null && relationType==null) {
	     toStr = (this.isNegated() ? "NOT (" : "(") + Utils.toString(rightExpr) + ")";
	} else if (leftExpr!=null && rightExpr==null && relationType==null) { 
		toStr = (this.isNegated() ? "NOT (" : "(") + Utils.toString(leftExpr) + ")";
	} else {
		toStr = (this.isNegated() ? "NOT (" : "(") +  Utils.toString(leftExpr) + " " +
		Utils.toString(relationType) + " " + Utils.toString(rightExpr) + ")";
	}
	return toStr;
}
}
