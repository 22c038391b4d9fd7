/*
 * Sorts a data selection's effective filters into a WHERE list and a HAVING list. examineFilters
 * first breaks each filter expression into separate filter items at every non-negated AND, then
 * classifies each piece with examineFilterExpression and adds it to the matching inherited list.
 * Classification walks the expression tree recursively: a piece is HAVING when any reachable data
 * item has aggregate usage or user-typed aggregation, or when string text holds an aggregate
 * function known to the server properties; everything else defaults to WHERE. Splitting before
 * classifying lets the aggregate-free conjuncts of a mixed filter stay in WHERE.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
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
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractComparisonWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class SQLSASFilterExaminer extends SQLFilterExaminerAbstract {
	
	/**
	 * The constant 'HAVING'.
	 */
	public static final String HAVING = "HAVING";
	
	/**
	 * The constant 'WHERE'.
	 */
	public static final String WHERE = "WHERE";
	
	public SQLSASFilterExaminer() {
		
	}
	
	public void prepareSQL() throws GenerationException {
	}

	public String writeSQL() {
		return null;
	}
	
	public void examineFilters() throws GenerationException {
		List<FilterItem> filters = null;
		// With no processor the selection's own effective filters are used; otherwise the
		// processor computes them for this selection.
		if (_dataSelectionProcessor == null) {
			filters = _dataSelection.getEffectiveFilters();
		} else {
			filters = _dataSelectionProcessor.getEffectiveFilters(_dataSelection);
		}
		List<FilterItem> splitFilters = new ArrayList<FilterItem>();
		// Each original filter is replaced by one or more new items, one per conjunct, so the
		// WHERE and HAVING lists receive the split items, not the original filter objects.
		for (FilterItem filterItem : filters) {
			ExpressionInterface expression = filterItem.getExpression();
			splitApartConjunctions(expression, splitFilters);
		}
		filters = splitFilters;
		// Example: a filter "a = 1 AND b > 5", where b is a data item with aggregate usage,
		// becomes two items; "a = 1" lands in WHERE and "b > 5" in HAVING.
		for (FilterItem filterItem : filters) {
			ExpressionInterface expression = filterItem.getExpression();
			String filterType = examineFilterExpression(_dataSelection, expression);
			if (HAVING.equals(filterType)) {
				_havingFilters.add(filterItem);
			} else if (WHERE.equals(filterType)) {
				_whereFilters.add(filterItem);
			} else {
				// examineFilterExpression returns one of the two constants, so reaching here means
				// that contract was broken.
				throw new AssertionError("unknown filter type " + filterType);
			}
		}
	}
	
	/**
	 * Appends one new filter item per leaf to splitFilters in left-to-right order, recursing only
	 * through non-negated AND nodes and adapters around conditionals; OR nodes, negated nodes and
	 * any other expression are kept whole. Example: "(a AND b) AND (c OR d)" yields three items:
	 * a, b and "c OR d". Each new item gets only the expression; no other setting of the original
	 * filter item is carried over.
	 */
	private void splitApartConjunctions(ExpressionInterface expression, List<FilterItem> splitFilters) throws GenerationException {
		boolean insertExpression = false;
		if (expression instanceof CompoundConditionalExpression) {
			CompoundConditionalExpression exp = (CompoundConditionalExpression)expression;
			// Only AND is split, because each conjunct can go to WHERE or HAVING on its own; the
			// parts of an OR must stay together to keep its meaning.
			boolean usesAND = ConditionalRelationType.AND.equals(exp.getRelationType());
			// a negated conjunction is kept as a whole
			boolean notNegated = !exp.isNegated();
			if (usesAND && notNegated) {
				// Left before right keeps the conjuncts in their original order.
				splitApartConjunctions(exp.getLeftExpression(), splitFilters);
				splitApartConjunctions(exp.getRightExpression(), splitFilters);
			} else {
				insertExpression = true;
			}
		} else if (expression instanceof MultipleConditionalExpression) {
			MultipleConditionalExpression exp = (MultipleConditionalExpression)expression;
			// A one-member list is unwrapped whatever its relation type, since with a single
			// member AND and OR mean the same; a negated singleton is still kept whole.
			boolean singleton = (1 == exp.getExpressionCount());
			boolean usesAND = ConditionalRelationType.AND.equals(exp.getRelationType());
			// a negated conjunction is kept as a whole
			boolean notNegated = !exp.isNegated();
			if ((singleton || usesAND) && notNegated) {
				for (int i = 0; i < exp.getExpressionCount(); i++) {
					splitApartConjunctions(exp.getExpression(i), splitFilters);
				}
			} else {
				insertExpression = true;
			}
		} else if (expression instanceof ConditionalExpressionAdapter) {
			ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)expression;
			// When the wrapped expression is not a conditional container, the adapter itself, not
			// its inner expression, becomes the filter item.
			ExpressionInterface innerExpr = cea.getExpression();
			// nested conditionals are split further by recursing on the wrapped expression
			if (innerExpr instanceof MultipleConditionalExpression || innerExpr instanceof CompoundConditionalExpression || innerExpr instanceof ConditionalExpressionAdapter) {
				splitApartConjunctions(innerExpr, splitFilters);
			} else {
				insertExpression = true;
			}
		} else {
			insertExpression = true;
		}

		if (insertExpression) {
			try {
				// New items are created through the data selection; a metadata failure is rethrown
				// as a GenerationException with the original as cause.
				FilterItem splitFilter = _dataSelection.newFilterItem();
				splitFilter.setExpression(expression);
				splitFilters.add(splitFilter);
			} catch (MetadataException e) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASFilterExaminer.splitApartConjunctions.MetadataException.txt"), e);
			}
		}
	}
	
	/**
	 * Examines a filter and returns its filter type.
	 * 
	 * @param model The model containing the expression.  Required. 
	 */
	public static String examineFilterExpression(final BusinessModel model, @Nullable final ExpressionInterface expression) throws GenerationException {
		// WHERE is the default, so null input, prompts, constants, time values and columns all
		// return WHERE.
		String returnFilterType = WHERE;
		
		// A multiple conditional is HAVING as soon as any member is; its relation type and
		// negation play no part.
		if (expression instanceof MultipleConditionalExpression) {
			MultipleConditionalExpression conditional = (MultipleConditionalExpression)expression;
			return examineFilterExpressions(model, conditional.getExpressionList());
		}
		
		// Operand types are collected here and merged at the end, where any HAVING operand makes
		// the whole expression HAVING.
		String leftFilterType = null;
		String middleFilterType = null;
		String rightFilterType = null;
		
		if (expression instanceof SimpleConditionalExpression_Comparison) {
			SimpleConditionalExpression_Comparison exp = (SimpleConditionalExpression_Comparison)expression;
			ExpressionInterface left = exp.getLeftExpression();
			ExpressionInterface right = exp.getRightExpression();
			leftFilterType = examineFilterExpression(model, left);
			rightFilterType = examineFilterExpression(model, right);
		} else if (expression instanceof SimpleConditionalExpression_Between) {
			SimpleConditionalExpression_Between exp = (SimpleConditionalExpression_Between)expression;
			ExpressionInterface left = exp.getLeftExpression();
			ExpressionInterface right = exp.getRightExpression();
			ExpressionInterface middle = exp.getWhatToCompare();
			leftFilterType = examineFilterExpression(model, left);
			middleFilterType = examineFilterExpression(model, middle);
			rightFilterType = examineFilterExpression(model, right);
		} else if (expression instanceof SimpleConditionalExpression_In) {
			// Only the compared expression is examined; the list of values does not affect the
			// result.
			SimpleConditionalExpression_In exp = (SimpleConditionalExpression_In)expression;
			ExpressionInterface middle = exp.getWhatToCompare();
			middleFilterType = examineFilterExpression(model, middle);
		} else if (expression instanceof SimpleConditionalExpression_TestForNull) {
			SimpleConditionalExpression_TestForNull exp = (SimpleConditionalExpression_TestForNull)expression;
			ExpressionInterface left = exp.getWhatToCompare();
			leftFilterType = examineFilterExpression(model, left);
		} else if (expression instanceof ConditionalExpressionAdapter) {
			ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)expression;
			// The wrapped expression's type is returned as is, with no operand merge.
			returnFilterType = examineFilterExpression(model, cea.getExpression());
		} else if (expression instanceof Prompt) {
			// prompts, constants and time values leave the filter type unchanged
		} else if (expression instanceof ConstantExpression) {
			
		} else if (expression instanceof AbstractTimeValueExpression) {
				
		} else if (expression instanceof AbstractRelativeTimeValueExpression) {
			
		} else if (expression instanceof SimpleConditionalExpression_Like) {
			// Both the compared value and the pattern are examined.
			SimpleConditionalExpression_Like exp = (SimpleConditionalExpression_Like)expression;
			ExpressionInterface left = exp.getWhatToCompare();
			ExpressionInterface right = exp.getPatternExpression();
			leftFilterType = examineFilterExpression(model, left);
			rightFilterType = examineFilterExpression(model, right);
		} else if (expression instanceof SimpleConditionalExpression_Contains) {
			SimpleConditionalExpression_Contains exp = (SimpleConditionalExpression_Contains)expression;
			ExpressionInterface left = exp.getWhatToCompare();
			ExpressionInterface right = exp.getWhatToContain();
			leftFilterType = examineFilterExpression(model, left);
			rightFilterType = examineFilterExpression(model, right);
		} else if (expression instanceof CompoundConditionalExpression) {
			CompoundConditionalExpression exp = (CompoundConditionalExpression)expression;
			// Both sides are examined whatever the relation type or negation; an AND that reaches
			// here was already split apart by splitApartConjunctions when called from
			// examineFilters.
			ExpressionInterface left = exp.getLeftExpression();
			ExpressionInterface right = exp.getRightExpression();
			leftFilterType = examineFilterExpression(model, left);
			rightFilterType = examineFilterExpression(model, right);
		} else if (expression instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expression;
			try {
				// User-typed aggregation in the text decides HAVING at once; otherwise each data
				// item the text refers to, searched across the whole model, is classified,
				// stopping at the first HAVING. With no referenced items the result stays WHERE.
				if (rase.containsUserTypedAggregation()) {
					returnFilterType = HAVING;
				} else {
					for (Iterator iterator = rase.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL).iterator(); iterator.hasNext(); ) {
						DataItem item = (DataItem)iterator.next();
						returnFilterType = examineFilterExpression(model, item);
						if (HAVING.equals(returnFilterType)) {
							break;
						}
					}
				}
			} catch (MetadataException e) {
				throw new GenerationException(e);
			}
		} else if (expression instanceof StringExpression) {
			try {
				// Plain string text is HAVING only when the model's server properties report an
				// aggregate function in it, so which function names count depends on those
				// properties.
				ServerProperties props = model.getServerProperties();
				String text = StringExpressionUtil.getInstance().getText(expression);
				boolean aggInExpression = props.containsAggregateFunction(text);
				if (aggInExpression) {
					returnFilterType = HAVING;
				}
			} catch (MetadataException e) {
				throw new GenerationException(e);
			}
		} else if (expression instanceof FunctionCall) {
			FunctionCall call = (FunctionCall)expression;
			List<ExpressionInterface> args = call.getArguments();
			// All arguments are examined, with no early exit; a call with no arguments stays
			// WHERE.
			for (int index = 0; index < args.size(); index++) {
				String argType = examineFilterExpression(model, args.get(index));
				// any aggregating argument makes the whole call a HAVING filter
				if (HAVING.equals(argType)) {
					returnFilterType = HAVING;
				}
			}
		} else if (expression instanceof DataItem) {
			DataItem item = (DataItem)expression;
			// Aggregate usage decides HAVING without consulting user-typed aggregation; otherwise
			// the item is HAVING only if it holds user-typed aggregation.
			if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
				returnFilterType = HAVING;
			} else {
				try {
					if (item.containsUserTypedAggregation()) {
						returnFilterType = HAVING;
					}
				} catch (MetadataException e) {
					throw new GenerationException(e);
				}
			}
		} else if( expression instanceof Column ) {
			// physical columns never aggregate
		} else if (expression instanceof DataItemFormattingExpression) {
			// A formatted data item is classified exactly as the item it formats.
			DataItem item = ((DataItemFormattingExpression)expression).getDataItem();
			returnFilterType = examineFilterExpression(model, item);
		} else if (expression instanceof AbstractComparisonWithQueryResultsExpression) {
			// only the compared expression decides the filter type
			AbstractComparisonWithQueryResultsExpression comparison = (AbstractComparisonWithQueryResultsExpression)expression;
			ExpressionInterface left = comparison.getWhatToCompare();
			leftFilterType = examineFilterExpression(model, left);
		} else if (expression instanceof DataBasedFilterExpression) {
			DataBasedFilterExpression dbfe = (DataBasedFilterExpression)expression;
			
			{
				// The filtered expression, then the left list, then the right list are checked,
				// returning at the first HAVING; if none is HAVING, the merge below sees only null
				// operand types and returns WHERE.
				String whatToCompareType = examineFilterExpression(model, dbfe.getWhatToFilter());
				if (HAVING.equals(whatToCompareType)) {
					returnFilterType = HAVING;
					return returnFilterType;
				}
			}

			String leftFiltersType = examineFilterExpressions(model, dbfe.getLeftExpression());
			if (HAVING.equals(leftFiltersType)) {
				returnFilterType = HAVING;
				return returnFilterType;
			}

			String rightFiltersType = examineFilterExpressions(model, dbfe.getRightExpression());
			if (HAVING.equals(rightFiltersType)) {
				returnFilterType = HAVING;
				return returnFilterType;
			}

		} else if (expression != null) {
			// Any non-null expression type not listed above fails with its class name rather than
			// being quietly classed as WHERE.
			final MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLSASFilterExaminer._examineFilterExpressions.UnknownExpression.fmt.txt", expression.getClass().getName());
			throw new GenerationException(mft);
		}
		if (HAVING.equals(leftFilterType)) {
			returnFilterType = HAVING;
		}
		if (HAVING.equals(middleFilterType)) {
			returnFilterType = HAVING;
		}
		if (HAVING.equals(rightFilterType)) {
			returnFilterType = HAVING;
		}
		return returnFilterType;
	}

	
	/**
	 * Returns HAVING as soon as one expression is HAVING and WHERE for an empty list; the list
	 * itself must not be null, since its iterator is taken directly.
	 */
	private static String examineFilterExpressions(final BusinessModel model, List<? extends ExpressionInterface>expressions) throws GenerationException {
		String returnFilterType = WHERE;
		loop: for (Iterator<? extends ExpressionInterface>iterator = expressions.iterator(); iterator.hasNext(); ) {
			ExpressionInterface expr = iterator.next();
			String filterType = examineFilterExpression(model, expr);
			if (HAVING.equals(filterType)) {
				returnFilterType = HAVING;
				break loop;
			}
		}
		return returnFilterType;
	}

}
