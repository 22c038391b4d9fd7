package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ProcSummaryROLAPStatement;

import java.util.Iterator;
import java.util.List;

/**
 * Static utility methods to support generating and retrieving data
 */
public class DataRetrievalUtil {


	/**
	 * Static util method that provides whether a data selection has items that can be
	 * summarized
	 * 
	 * @param dataSelection
	 *            the data selection
	 * @return true if the data selection has items that can be aggregated (summarized)
	 */
	public static boolean hasSummarizeableItems(DataSelection dataSelection) {
		// The cast selects the BusinessQuery overload. Passing the argument as a DataSelection
		// would resolve back to this method and recurse without end.
		return hasSummarizeableItems((BusinessQuery) dataSelection);
	}

	/**
	 * Static util method that provides whether a query includes items that can be
	 * summarized
	 * 
	 * @param query
	 *            the query
	 * @return true if the query has items that can be aggregated (summarized)
	 */
	public static boolean hasSummarizeableItems(BusinessQuery query) {
		// Returns false for a null query, a null result list or an empty list. Null entries are
		// skipped.
		boolean result = false;

		if (query != null) {
			List items = query.getResultItems();
			if (items != null) {
				Iterator iter = items.iterator();
				DataItem dataItem = null;
				while (iter.hasNext()) {

					dataItem = (DataItem) iter.next();
					if (dataItem != null && isItemToSummarize(dataItem)) {
						result = true;
						// One qualifying item is enough, so the scan stops at the first match.
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Static util method to determine whether data item qualifies for possible
	 * summarization (aggregation)
	 * 
	 * @param dataItem
	 *            the data item
	 * @return true if the data item could be aggregated (summarized)
	 */
	public static boolean isItemToSummarize(DataItem dataItem) {
		boolean result = false;
		if (dataItem != null) {
			// For a fraction-of-total item the numerator decides first. If the numerator does not
			// qualify, the item's own usage and aggregation are still tested below.
			if (FractionOfTotalUtil.isFractionOfTotalItem(dataItem)) {
				FractionOfTotalExpression expression = (FractionOfTotalExpression) dataItem
						.getExpression();
				DataItem dataItemToTest = expression.getNumerator();
				if (isItemToSummarize(dataItemToTest)) {
					// only need one data item to qualify
					return true;
				}
			}

			DataItemActionType usage = dataItem.getUsage();
			int expressionType = dataItem.getExpressionType();
			Function aggFunction = dataItem.getAggregationType();
			FunctionNameID aggName = null;
			if (aggFunction != null) {
				aggName = aggFunction.getFunctionNameID();
			}
			// Two cases qualify. Aggregate usage qualifies with any additive statistic. Detail
			// usage qualifies only with SUM. In both cases the expression type must be 2.
			if (usage == DataItemActionType.USAGE_AGGREGATE
					&& expressionType == 2
					&& additiveStatistic(aggName)) {
				result = true;
			} else if (aggName != null && usage == DataItemActionType.USAGE_DETAIL
					&& expressionType == 2
					&& aggName.equals(FunctionNameID.SUM)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Function that returns true if the function is an addditive function
	 * 
	 * @param aggName
	 *            the function to be tested
	 * @return true if the function does an additive aggregation
	 */
	private static boolean additiveStatistic(FunctionNameID aggName) {
		boolean result = false;
		if (aggName != null) {
			// These statistics are treated as additive: SUM, COUNT, FREQ, N and the internal
			// additive aggregation. A null name is never additive.
			result = aggName.equals(FunctionNameID.SUM) || aggName.equals(FunctionNameID.COUNT)
					|| aggName.equals(FunctionNameID.FREQ) || aggName.equals(FunctionNameID.N)
					|| aggName.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
		}
		return result;

	}

	/**
	 * Function to test if the data item has valid a valid aggregation type for ROLAP
	 * 
	 * @param dataItem
	 *            the data item
	 * @return true if the data item has a function type for ROLAP
	 */
	public static boolean hasValidROLAPAggregation(DataItem dataItem) {
		if (dataItem == null) {
			return false;
		}
		// A constant expression never qualifies, whatever aggregation it carries.
		if (dataItem.getExpression() instanceof ConstantExpressionInterface) {
			return false;
		}
		return isValidROLAPAggregation(dataItem.getAggregationType());
	}

	/**
	 * Function to test if the function is valid for ROLAP use
	 * 
	 * @param function
	 * @return true if function can be used for ROLAP
	 */
	public static boolean isValidROLAPAggregation(Function function) {
		if (function == null) {
			return false;
		}
		return isValidROLAPAggregation(function.getFunctionNameID());
	}

	/**
	 * Function to test if the function is valid for ROLAP use
	 * 
	 * @param functionName
	 * @return always false
	 */
	public static boolean isValidROLAPAggregation(String functionName) {
		// A string name is never accepted. Only the FunctionNameID overload can return true.
		return false; // only checked by FunctionNameID
	}

	/**
	 * Function to test if the function is valid for ROLAP use
	 * 
	 * @param functionNameID
	 * @return true if function can be used for ROLAP
	 */
	public static boolean isValidROLAPAggregation(FunctionNameID functionNameID) {
		if (functionNameID == null) {
			return false;
		}

		// PROC SUMMARY AGGREGATION
		if (ProcSummaryROLAPStatement.getProcSummaryFunctionName(functionNameID) == null
				&& !functionNameID.equals(FunctionNameID.INTERNAL_AGGREGATION)
				&& !functionNameID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE)) {
			return false;
		}

		return true;
	}



	/**
	 * Method to determine if the role is valid for ROLAP data retrieval.
	 * 
	 * @param role
	 *            the role to be checked
	 * @return true if the role is valid for ROLAP data retrieval
	 */
	private static boolean isRolapRole(Role role) {
		boolean result = false;
		if (role != null) {
			// Only ROW and BACKGROUND roles count as ROLAP. A null role does not.
			if (role.equals(Role.ROW)) {
				result = true;
			} else if (role.equals(Role.BACKGROUND)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Method to determine whether metadata modeler should use ROLAP access. This will be
	 * determined if any data item in the query is considered ROLAP
	 * 
	 * @param model
	 *            The business metadata model.
	 * @return true if the modeler should use ROLAP access.
	 * @exception GenerationException
	 */
	public static boolean isModelROLAP(DataSelection model) throws GenerationException {

		try {
			// The model and its result list must be non-null. One row or background item makes the
			// whole model ROLAP. An empty list gives false.
			List items = model.getResultItems();
			Iterator iter = items.iterator();
			DataItem dataItem = null;
			while (iter.hasNext()) {

				dataItem = (DataItem) iter.next();

				// ROLAP usage if row or background item
				if (isRolapRole(model.getResultItemRole(dataItem))) {
					return true;
				}
			}
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle
					.getStringResource("DataRetrievalUtil.isModelROLAP.MetadataException.txt"));
		}

		return false;
	}

	/**
	 * Method to determine if the role is at grand total level
	 * 
	 * @param role
	 *            the role to be checked
	 * @return true if the role is at grand total
	 */
	public static boolean isGrandRole(Role role) {
		boolean result = false;
		if (role != null) {
			// COLUMN is the only role accepted as grand total level.
			if (role.equals(Role.COLUMN)) { // only support grand totals on column axis
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true if getTotalType returns GRANDTOTAL for the data selection
	 * 
	 * @param model
	 *            the data selection
	 * @return true if the total-type is grand total
	 */
	public static boolean isGrandTotal(DataSelection model) {
		// Only the column axis total type is read. The comparison with "GRANDTOTAL" is exact and
		// case-sensitive, and a null type gives false.
		String ttype = model.getTotalType(Role.COLUMN);
		boolean result = false;
		if (ttype != null && ttype.equals("GRANDTOTAL")) {
			result = true;
		}
		return result;
	}

	/**
	 * Static util method to determine whether a model requires a grand total query
	 * 
	 * @param model
	 * @return true if the model requires a grand total query
	 * @throws GenerationException
	 */
	public static boolean isModelGrandTotal(DataSelection model) throws GenerationException {

		if (!isGrandTotal(model)) {
			return false;
		}

		// iterate through each item to see if it shares the same role (COLUMN) as the
		// grand total
		List items = model.getResultItems();
		// Every item must be in the COLUMN role. A grand total model with no result items
		// therefore returns true.
		Iterator iter = items.iterator();
		DataItem item = null;
		try {
			while (iter.hasNext()) {
				item = (DataItem) iter.next();
				if (!isGrandRole(model.getResultItemRole(item))) {
					return false;
				}
			}
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle
					.getStringResource("DataRetrievalUtil.isModelGrandTotal.MetadataException.txt"));
		}

		return true;
	}

	/**
	 * Static util method to determine whether the model has items that are "ranked"
	 * 
	 * @param model
	 * @return true if one or more items are ranked
	 */
	public static boolean isModelRanked(DataSelection model) {
		return getRankedItemCount(model) > 0;
	}

	/**
	 * Static method to return the number of ranked items in a model
	 * 
	 * @param model
	 * @return the number of ranked items in a model
	 */
	public static int getRankedItemCount(DataSelection model) {
		// Counts items, not filters. For example, item A with two rank filters, B with none and C
		// with one gives 2.
		List items = model.getResultItems();
		DataItem dataItem = null;
		Iterator iter = items.iterator();
		int result = 0;
		while (iter.hasNext()) {
			dataItem = (DataItem) iter.next();
			// check steps of dataItem for DataItemRankFilter step
			StepInterface step = null;
			Iterator iter2 = dataItem.getSteps().iterator();
			while (iter2.hasNext()) {
				step = (StepInterface) iter2.next();
				if (step instanceof DataItemRankFilter) {
					result++;
					// Leaving here keeps an item with several rank filters from being counted more
					// than once.
					break;
				}
			}

		}
		return result;
	}
}
