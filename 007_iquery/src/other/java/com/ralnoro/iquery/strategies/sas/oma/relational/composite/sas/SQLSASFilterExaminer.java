/*
 * Sorts the data selection's effective filters into HAVING and WHERE lists. examineFilters first
 * breaks each filter expression into conjuncts, giving each one its own new FilterItem. It then
 * classifies each conjunct with examineFilterExpression, which walks the expression tree and
 * answers HAVING when any data item it reaches has aggregate usage, and WHERE otherwise. The
 * results are left in _havingFilters and _whereFilters for other components to use. prepareSQL
 * does nothing and writeSQL returns null, so this component writes no SQL of its own.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLSASFilterExaminer extends SQLFilterExaminerAbstract {
	
	/**
	 * Marks a group that contains elements to be placed in the HAVING clause
	 */
	public final static String HAVING = "HAVING";
	/**
	 * Marks a group that contains elements to be placed in the WHERE clause
	 */
	public final static String WHERE = "WHERE";

	/**
	 * Two passes: first every effective filter is split into conjunct FilterItems, then each
	 * conjunct is classified on its own, so one filter may end up partly in WHERE and partly in
	 * HAVING.
	 */
	public void examineFilters() throws GenerationException {

		List fltrsToBeExamined = _dataSelection.getEffectiveFilters();

		// split apart the conjuncts
		List fltrsToBeExamined2 = new ArrayList();
		for (Iterator iter = fltrsToBeExamined.iterator(); iter.hasNext();) {
			FilterItem fltr = (FilterItem) iter.next();
			splitApartConjunctions(fltr.getExpression(), fltrsToBeExamined2);
		}

		// now examine those split apart filters
		for (Iterator iter = fltrsToBeExamined2.iterator(); iter.hasNext();) {
			FilterItem fltr = (FilterItem) iter.next();
			String exmResult = examineFilterExpression(fltr.getExpression());
			// The identity comparison works because examineFilterExpression only ever returns one
			// of the two constant references.
			if (exmResult == HAVING) {
				_havingFilters.add(fltr);
			} else {
				_whereFilters.add(fltr);
			}
		}

	}

	/**
	 * 
	 * @param ei
	 *            conditional expression
	 * @param outFltrList
	 *            output arrayList to put filter items
	 * @throws GenerationException 
	 */
	private void splitApartConjunctions(ExpressionInterface ei,
			List outFltrList) throws GenerationException {
		// split apart the analysis filters so that we can disperse them into
		// WHERE or HAVING

		boolean addIt = false;
		// Only a non-negated AND compound is split, recursively; an OR or a negated compound stays
		// whole because its parts cannot be applied as separate conditions. Example: (A AND B) AND
		// C yields three items, A, B and C, while A OR B yields one.
		if (ei instanceof CompoundConditionalExpression) {
			CompoundConditionalExpression cce = (CompoundConditionalExpression) ei;
			if (ConditionalRelationType.AND.equals(cce.getRelationType())
					&& !cce.isNegated()) {
				splitApartConjunctions(cce.getLeftExpression(), outFltrList);
				splitApartConjunctions(cce.getRightExpression(), outFltrList);
			} else {
				addIt = true;
			}
		} else if (ei instanceof MultipleConditionalExpression) {
			MultipleConditionalExpression mce = (MultipleConditionalExpression) ei;
			// A non-negated group holding a single expression is unwrapped whatever its relation type.
			if ((mce.getExpressionCount() == 1 && !mce.isNegated())
					|| (ConditionalRelationType.AND.equals(mce
							.getRelationType()) && !mce.isNegated())) {
				// Each member is split again, so nested AND groups flatten fully; a non-negated
				// AND group with no members adds no filter item at all.
				for (int i = 0; i < mce.getExpressionCount(); i++) {
					splitApartConjunctions(mce.getExpression(i), outFltrList);
				}
			} else {
				addIt = true;
			}
		} else {
			addIt = true;
		}

		// A new FilterItem from _dataSelection.newFilterItem wraps the piece; the original
		// FilterItem is not reused, even when it held the whole expression.
		if (addIt) {
			FilterItem fltr;
			try {
				fltr = _dataSelection.newFilterItem();
				fltr.setExpression(ei);
				outFltrList.add(fltr);
			} catch (MetadataException e) {
				throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLSASFilterExaminer.splitApartConjunctions.MetadataException.txt"));
			}
			
		}

	}

	/**
	 * Returns HAVING when any part of the expression is HAVING and WHERE otherwise, so null,
	 * prompts, constants, time values, strings and columns all give WHERE. Example: a comparison
	 * whose left side is an aggregate-usage DataItem and whose right side is a constant gives
	 * HAVING from the left side. Any other non-null expression type throws a GenerationException
	 * naming its class.
	 */
	public static String examineFilterExpression(ExpressionInterface expr)
			throws GenerationException {
		String exmResult = null;// will be WHERE or HAVING
		exmResult = WHERE;

		if (expr instanceof MultipleConditionalExpression) {

			MultipleConditionalExpression mce = (MultipleConditionalExpression) expr;

			// Members are examined in order and the loop stops at the first HAVING; negation and
			// relation type do not affect the result.
			for (int i = 0; i < mce.getExpressionCount(); i++) {
				String exprExmResult = examineFilterExpression(mce
						.getExpression(i));
				if (exprExmResult != null && exprExmResult == HAVING) {
					exmResult = HAVING;
					break;
				}
			}

			return exmResult;

		} else {
			ExpressionInterface leftExpr = null;
			ExpressionInterface middleExpr = null;
			ExpressionInterface rightExpr = null;

			String leftResult = null;
			String middleResult = null;
			String rightResult = null;

			// Each branch examines only the operands it takes out of the expression; their results
			// are combined after the branch.
			if (expr instanceof SimpleConditionalExpression_Comparison) {
				SimpleConditionalExpression_Comparison rce = (SimpleConditionalExpression_Comparison) expr;
				leftExpr = rce.getLeftExpression();
				rightExpr = rce.getRightExpression();

				leftResult = examineFilterExpression(leftExpr);
				rightResult = examineFilterExpression(rightExpr);

			} else if (expr instanceof SimpleConditionalExpression_Between) {
				SimpleConditionalExpression_Between rce = (SimpleConditionalExpression_Between) expr;
				leftExpr = rce.getLeftExpression();
				rightExpr = rce.getRightExpression();
				middleExpr = rce.getWhatToCompare();

				leftResult = examineFilterExpression(leftExpr);
				middleResult = examineFilterExpression(middleExpr);
				rightResult = examineFilterExpression(rightExpr);

			} else if (expr instanceof SimpleConditionalExpression_In) {
				SimpleConditionalExpression_In cee = (SimpleConditionalExpression_In) expr;
				middleExpr = cee.getWhatToCompare();
				middleResult = examineFilterExpression(middleExpr);

			} else if (expr instanceof SimpleConditionalExpression_TestForNull) {
				SimpleConditionalExpression_TestForNull cee = (SimpleConditionalExpression_TestForNull) expr;
				middleExpr = cee.getWhatToCompare();
				// The operand's result is stored in leftResult; this makes no difference because
				// all three results are combined the same way.
				leftResult = examineFilterExpression(middleExpr);

			} else if (expr instanceof Prompt) {
				// must be no-op

			} else if (expr instanceof ConstantExpression) {
				// must be no-op

			} else if (expr instanceof AbstractTimeValueExpression) {
				// must be no-op

			} else if (expr instanceof SimpleConditionalExpression_Like) {
				SimpleConditionalExpression_Like cee = (SimpleConditionalExpression_Like) expr;
				middleExpr = cee.getWhatToCompare();
				rightExpr = cee.getPatternExpression();

				leftResult = examineFilterExpression(middleExpr);
				rightResult = examineFilterExpression(rightExpr);
			} else if(expr instanceof SimpleConditionalExpression_Contains) {
				SimpleConditionalExpression_Contains cee = (SimpleConditionalExpression_Contains) expr;
				leftExpr = cee.getWhatToCompare();
				rightExpr = cee.getWhatToContain();

				leftResult = examineFilterExpression(leftExpr);
				rightResult = examineFilterExpression(rightExpr);
			} else if(expr instanceof CompoundConditionalExpression) {
				CompoundConditionalExpression cce = (CompoundConditionalExpression) expr;
				leftExpr = cce.getLeftExpression();
				rightExpr = cce.getRightExpression();

				leftResult = examineFilterExpression(leftExpr);
				rightResult = examineFilterExpression(rightExpr);
				
				

			} else if (expr instanceof StringExpression) {
				//must be no-op
				
			} else if (expr instanceof FunctionCall) {

				// All arguments are examined without stopping at HAVING, so an unknown expression
				// type in a later argument still throws.
				List args = ((FunctionCall) expr).getArguments();
				String exprExmResult = null;
				for (int i = 0; i < args.size(); i++) {
					exprExmResult = examineFilterExpression((ExpressionInterface) args
							.get(i));
					if (exprExmResult == HAVING) {
						exmResult = HAVING;
					}
				}

			} else if (expr instanceof DataItem) {
				// The item's usage alone decides the result; its own expression is not examined.
				if (((DataItem) expr).getUsage() == DataItemActionType.USAGE_AGGREGATE) {
					exmResult = HAVING;
				}
			} else if (expr instanceof Column) {
				// no op
			} else if (expr != null) {
				// unknown expression type
				throw new GenerationException(IQDataServicesResourceBundle.getMessageString("SQLSASFilterExaminer._examineFilterExpressions.UnknownExpression.fmt.txt", //$NON-NLS-1$
						new Object[] { expr.getClass().getName() }));
			}

			// HAVING from any operand makes the whole expression HAVING; otherwise the result set
			// by the branch above stands.
			if (leftResult != null && leftResult == HAVING) {
				exmResult = HAVING;
			}

			if (middleResult != null && middleResult == HAVING) {
				exmResult = HAVING;
			}

			if (rightResult != null && rightResult == HAVING) {
				exmResult = HAVING;
			}
			return exmResult;
		}

	}

	/**
	 * Does nothing; the examination runs in examineFilters.
	 */
	public void prepareSQL() throws GenerationException {
		
	}

	/**
	 * Returns null, not an empty string, since this component contributes no SQL text.
	 */
	public String writeSQL() {
		return null;
	}

}
