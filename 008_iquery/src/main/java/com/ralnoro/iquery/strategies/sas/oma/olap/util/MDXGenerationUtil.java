/*
 * Static helpers that turn business-query metadata (data items, filters, sorts, prompts) into MDX
 * text and into small MDX queries for an OLAP server. Member sets come from buildMembersDefinition
 * and buildCoreExpression, which read cached names and MDXVariable objects through the shared
 * OLAPValues argument. Filter expressions are turned into step trees by
 * generateStepsForFilterExpression and then rendered by MemberFilter, DataBasedFilter or
 * StepManager. The buildMemberQuery, buildMeasureQuery and buildSetQuery methods assemble query
 * strings for temporary members and sets, and buildResultSet runs such a set query through
 * OLAPConnectionInfoUtil. Failures are logged through log4j and raised as GenerationException
 * built from resource-bundle messages; the class keeps no mutable state of its own.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MDXGenerationUtil {
	public static final String DEFAULT_CONSTRUCTOR_BEHAVIOR = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

	public static final String IQ_IGNORE_STATE_OF_ISESSION = "IGNOREISESSION";

	/**
	 * Compared case-insensitively with the constructor argument of buildCacheKey. When it matches,
	 * buildFilterKey builds a filter-based key even for selections that are not look-through
	 * selections, and prefixes it with IQINTERNALFILTER, so such keys differ from keys that list
	 * the same filters for other callers.
	 */
	public static final String IQ_INTERNAL_GENERATION = "GENERATION";

	public static final String LEFT_PARENTHESIS = "( ";

	public static final String MDX_LEFT_BRACKET = "{ ";
	public static final String MDX_LEFT_SET_SEPERATOR = "[";
	public static final String MDX_RIGHT_BRACKET = "} ";
	public static final String MDX_RIGHT_SET_SEPERATOR = "]";
	/**
	 * Appended after a unique name to request every member, so "[Geo].[Country]" becomes
	 * "[Geo].[Country].MEMBERS". Its text after the dot, "MEMBERS", is also searched for in
	 * resource-aware expressions so that the suffix is not added twice.
	 */
	public static final String MEMBER = ".MEMBERS";
	/**
	 * Platform line separator, so generated MDX differs in its line endings between operating
	 * systems. It separates list entries and starts each filter value.
	 */
	public static final String NEWLINE = System.getProperty("line.separator"); // Use
																				// System
																				// property
	public static final String RIGHT_PARENTHESIS = " )";
	public static final String TABOVER = "     ";
	public static final String XJOIN = "CROSSJOIN";
	/**
	 * The three VISUALTOTALS_BEHAVIOR fragments below are chosen by buildDisabledTotalsClause.
	 * Each leaves its parenthesis open, and that method closes it after the hierarchy set, giving
	 * for example " VISUALTOTALS_BEHAVIOR=(BLANK,{[Geo]})".
	 */
	private static final String DISABLEALLTOTAL = " VISUALTOTALS_BEHAVIOR=(BLANK,";

	private static final String DISABLESUBTOTAL = " VISUALTOTALS_BEHAVIOR=(BLANK_SUBTOTALS,";

	private static final String DISABLETOTAL = " VISUALTOTALS_BEHAVIOR=(BLANK_TOTALS,";
	// default MDX version when the server version is not available.
	private static final String VERSION_NEW_MDXGENERATION_BEGAN = "9.02";

	// resource key for the warning when the server version cannot be read
	private static final String WARNING_GET_SERVER_VERSION = "OLAPStrategyRemoteExceptionGetServVer.txt";

	/**
	 * Error calls guarded by isEnabledFor(ERROR_LEVEL) evaluate the toString() of large
	 * expressions only when that level is on.
	 */
	private static final Logger _logger = Logger
			.getLogger(MDXGenerationUtil.class);

	/**
	 * Logger registered under the OLAPValues category. getLocalMeasure(MetadataInterface) writes
	 * its debug message here, so that failure appears with OLAPValues logging rather than with
	 * this class.
	 */
	private static final Logger _ovLogger = Logger
			.getLogger(OLAPValues.class);

	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Prepends the all-total member, nesting both in a set, when the drill-down filter on
	 * resultItem has a total with a non-empty label. For example, label "[Geo].[All Geo]" and
	 * clause "[Geo].[Country].MEMBERS" give "{{[Geo].[All Geo]},[Geo].[Country].MEMBERS}". With no
	 * total, or with a null or empty label, the clause comes back unchanged.
	 */
	public static String addAllMemberToAddParents(DataItem resultItem,
			String clause, OLAPValues olapValues) {
		StringBuilder allDataItem = new StringBuilder(500);
		// If the drill-down filter has a total, prepend the total member
		// to the clause.
		if (olapValues.doesFilterDDLHaveTotal(resultItem)) {
			String allDataItemLabel = olapValues
					.getAllTotalLabelForDDL(resultItem);
			if (allDataItemLabel != null && allDataItemLabel.length() > 0)
				allDataItem.append("{{").append(allDataItemLabel).append("},")
						.append(clause).append("}");
			else
				allDataItem.append(clause);
		} else
			allDataItem.append(clause);

		return allDataItem.toString();
	}

	/**
	 * Find all data items involve in the model
	 *
	 * @param iterator
	 * @return
	 */
	public static List<DataItem> getListOfAllDataItemsHiddenAndShown(
			Iterator<Object> iterator) {
		// Duplicates are kept and order follows the iterator. Data items found inside an
		// expression are added in the order getResources returns them, searching only the
		// expression's top level. Objects of any other type are skipped.
		List<DataItem> dataItemsFound = new ArrayList<DataItem>();
		DataItem dataItem;
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			// Because the reference test comes before the DataItem test, an object that is a
			// DataItemReference contributes its base item, unwrapped one level, instead of itself.
			if (obj instanceof DataItemReference) { // always check dataItem
													// reference, then its
													// dataItem
				dataItem = ((DataItemReference) obj).getBaseDataItem();
				dataItemsFound.add(dataItem);
			} else if (obj instanceof DataItem) {
				dataItem = (DataItem) obj;
				dataItemsFound.add(dataItem);
			} else if (obj instanceof ExpressionInterface) { // if not a dataItem
																// but a
																// expression,
																// then look for
																// dataItems in
																// the expression
				ExpressionInterface e = (ExpressionInterface) obj;
				List<DataItem> daInExpression = e.getResources(DataItem.class,
						BusinessModel.SEARCH_NONRECURSIVELY);
				// if we found a dataItem in an expression, add it to the list
				// of dataItemsFound
				for (int index = 0; index < daInExpression.size(); index++) {
					dataItem = daInExpression.get(index);
					dataItemsFound.add(dataItem);
				}
			}

		}
		return dataItemsFound;

	}

	/**
	 * Find all levels with total (i.e. [All City]).
	 *
	 * @param role
	 * @return
	 * @throws MetadataException
	 */
	public static List<String> getAllLevelsForDimensionOnAxis(Role role,
			BusinessQuery model) throws MetadataException {
		// Only result items on the given role whose expression is a resolved Hierarchy contribute,
		// each adding its all-member name. Levels, measures and unresolved hierarchies add
		// nothing, so the list can be empty, and it can hold repeats when two items share a
		// hierarchy.
		List<String> returnList = new ArrayList<String>();
		List<DataItem> dataItems = model.getResultItems(role);
		for (DataItem dataItem : dataItems) {
			ExpressionInterface expression = dataItem.getExpression();
			if (expression instanceof Hierarchy) {
				Hierarchy hierarchy = (Hierarchy) expression;
				if (!hierarchy.isUnresolved()) {
					returnList.add(hierarchy.getAllMember());
				}
			}
		}
		return returnList;
	}

	/**
	 * Works in two passes: it first gathers measure candidates from the sort criteria, then takes
	 * the first candidate that yields a label and stops. Returns null when there is no candidate
	 * or the chosen candidate cannot be labelled.
	 */
	public static String getLabelForSelectedSortedMeasure(
			List<Object> sortCriteria, OLAPValues olapValues) {
		// Nested lists contribute only their expressions and data items. A String[] contributes
		// its non-empty names, and only when it is at index 0. Bare expressions and data items
		// contribute themselves, and all other objects are ignored.
		List<Object> measuresNames = new ArrayList<Object>();
		for (int i = 0; i < sortCriteria.size(); i++) {
			Object obj = sortCriteria.get(i);
			if (obj instanceof List) { // measure with members sorts
				List<Object> objList = (List<Object>) obj;
				for (int x = 0; x < objList.size(); x++) {
					Object o = objList.get(x);
					if (o instanceof ExpressionInterface || o instanceof DataItem)
						measuresNames.add(o);
				}
			} else if (obj instanceof String[]) {
				if (i == 0) { // only take measure name, not level members.
					String[] names = (String[]) obj;
					if (names.length > 0) {
						for (int j = 0; j < names.length; j++) {
							String name = names[j];
							if (name != null && !name.isEmpty())
								measuresNames.add(name);
						}
					}
				}
			} else if (obj instanceof ExpressionInterface || obj instanceof DataItem) {
				measuresNames.add(obj);
			}
		}
		String measureName = null;
		for (int i = 0, endOfMeasures = measuresNames.size(); i < endOfMeasures; i++) {
			Object obj = measuresNames.get(i);
			if (obj instanceof String) {
				measureName = (String) obj;
				// Keeps the text after the last ".[" and strips the brackets, so
				// "[Measures].[Sales Sum]" becomes "[Sales Sum]" and then "Sales Sum". Without
				// ".[", lastIndexOf gives -1, the substring starts at 0, and only the brackets are
				// removed.
				measureName = measureName.substring(measureName.lastIndexOf(".[") + 1);
				measureName = measureName.replace('[',' ');
				measureName = measureName.replace(']',' ');
				measureName = measureName.trim();
				break;
			} else if (obj instanceof DataItem) {
				ExpressionInterface expression = ((DataItem) obj)
						.getExpression();
				// A fraction-of-total item is labelled by its numerator through
				// determineLabelForExpressionOrPercentTotalMeasures. If that fails, the error is
				// logged, the loop still ends, and null is returned. Other data items use their
				// own label.
				if (expression instanceof FractionOfTotalExpression) {
					try {
						measureName=determineLabelForExpressionOrPercentTotalMeasures(expression,olapValues);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL))
							_logger.error(e.getLocalizedMessage(), e);
					}
				} else {
					measureName = ((DataItem) obj).getLabel();
				}
				break;
			} else if (obj instanceof ExpressionInterface) {
				// Unlike the data item branch, this branch ends the loop only on success, so an
				// expression that is not a measure is logged and the next candidate is tried.
				try {
					measureName = determineLabelForExpressionOrPercentTotalMeasures(
							(ExpressionInterface) obj, olapValues);
					break;
				} catch (GenerationException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(e.getLocalizedMessage(), e);
				}
			}

		}
		return measureName;
	}

	/**
	 * Checks if the sort expression contains all full levels of the hierarchy.
	 *
	 * @param sortCriteria
	 * @return
	 */
	public static boolean isAllLevelsSelectedInSort(List<Object> sortCriteria,
			List<String> dimensionWithAllMembers) {
		// Member names are gathered from strings inside nested lists, from the String[] at index 1
		// and from bare strings. The result is true only when at least one name was found and each
		// name appears in dimensionWithAllMembers, compared case-sensitively by List.contains. For
		// example, ["[Geo].[All Geo]"] against a list holding that name gives true, and no names
		// at all gives false.
		ArrayList<String> memberNames = new ArrayList<String>();
		for (int i = 0; i < sortCriteria.size(); i++) {
			Object obj = sortCriteria.get(i);
			if (obj instanceof List) { // measure with members sorts
				List<Object> objList = (List<Object>) obj;
				for (int x = 0; x < objList.size(); x++) {
					Object o = objList.get(x);
					if (o instanceof String)
						memberNames.add((String) o);
				}
			} else if (obj instanceof String[]) {
				if (i == 1) { // get member names, not measure name
					String[] names = (String[]) obj;
					if (names.length > 0) {
						for (int j = 0; j < names.length; j++) {
							String name = names[j];
							if (name != null && !name.isEmpty())
								memberNames.add(name);
						}
					}
				}
			} // members set on their own for measure sorts
			else if (obj instanceof String) {
				memberNames.add((String) obj);
			}
		}
		if (memberNames.isEmpty())
			return false;
		// check to see if memberNames list contains all levels.
		for (String s : memberNames) {
			if (!dimensionWithAllMembers.contains(s))
				return false;
		}
		return true;
	}

	/**
	 * The compared item comes from getWhatToCompare for base filters and from getWhatToFilter for
	 * between filters. Multiple-condition filters and any other filter type are logged as errors
	 * and give false. A direct equals match is tried first; then both sides are unwrapped through
	 * any chain of DataItemReference objects and their base items are compared.
	 */
	public static boolean doesFilterDataItemMatchResultItemBeingRead(
			ExpressionInterface exprFilter, DataItem resultItem) {
		ExpressionInterface filterDataItem = null;
		boolean found = false;
		if (exprFilter instanceof BaseFilterExpression) {
			BaseFilterExpression baseExprFilter = (BaseFilterExpression) exprFilter;
			filterDataItem = baseExprFilter.getWhatToCompare();
		} else if (exprFilter instanceof MultipleConditionalExpression) {
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(IQDataServicesResourceBundle
						.getStringResource("MDXGenerationBadMultiFilter.txt"));
			return false;
		} else if (exprFilter instanceof DataBasedFilterExpression_Between) {
			DataBasedFilterExpression_Between baseExprFilter = (DataBasedFilterExpression_Between) exprFilter;
			filterDataItem = baseExprFilter.getWhatToFilter();
		} else {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(exprFilter.toString());
				_logger.error(IQDataServicesResourceBundle
						.getStringResource("MDXGenerationBadFilterTypes.txt"));
			}
			return false;
		}
		// is the filter dataitem the same as the one being read?
		if (resultItem.equals(filterDataItem))
			return true;
		// if the dataitems are not the same, maybe they are references =
		// filteritem is a reference and d1 is not a reference.
		while (filterDataItem instanceof DataItemReference) {
			filterDataItem = ((DataItemReference) filterDataItem)
					.getBaseDataItem();
		}
		DataItem resultDataItem = resultItem;
		while (resultDataItem instanceof DataItemReference) {
			resultDataItem = ((DataItemReference) resultDataItem)
					.getBaseDataItem();
		}
		// check if the 2 references are equal
		if (resultDataItem.equals(filterDataItem)) {
			return true;
		}
		// found is never assigned after its declaration, so reaching this line means no match and
		// a result of false.
		return found;
	}

	/**
	 * Escapes single quotes so that the text can be used inside a quoted MDX
	 * definition.
	 * 
	 * @param text
	 * @return
	 */
	public static String repairQuotes(String text) {
		// Doubles every single quote because buildMemberQuery and buildSetQuery place the text
		// between single quotes in a WITH definition; "O'Brien" becomes "O''Brien". The text must
		// not be null.
		String returnValue = text;
		String single_quote = "'";
		if (text.indexOf(single_quote) > -1) {
			returnValue = text.replace(single_quote, "''");
		}
		return returnValue;
	}

	/**
	 * Rejects anything isMeasure does not accept with a GenerationException. A fraction-of-total
	 * measure is labelled by its numerator's label and any other measure by the MDX from
	 * buildCoreExpression. The last member part is then kept and its brackets stripped, so
	 * "[Measures].[Profit]" gives "Profit".
	 */
	public static String determineLabelForExpressionOrPercentTotalMeasures(
			ExpressionInterface expression, OLAPValues olapValues)
			throws GenerationException {
		StringBuilder coreExpression = new StringBuilder();
		if (!isMeasure(expression)) {
			MessageFormatter mft = IQDataServicesResourceBundle
					.getMessageFormatter("DataItemDataBasedDataItemMustBeMeasure.txt");
			throw new GenerationException(mft);
		}
		ExpressionInterface expressionOfDataItem = null;
		// The measure test above is made on the argument itself, but the fraction-of-total test
		// below looks inside a data item at its expression.
		if (expression instanceof DataItem) {
			expressionOfDataItem = ((DataItem) expression).getExpression();
		} else
			// is an expression in first column of step or sort
			expressionOfDataItem = expression;
		if (expressionOfDataItem instanceof FractionOfTotalExpression) {
			FractionOfTotalExpression fractionMeasure = (FractionOfTotalExpression) expressionOfDataItem;
			DataItem numerator = fractionMeasure.getNumerator();
			coreExpression.append(numerator.getLabel());
		} else {
			String coreMDX = buildCoreExpression(expression, olapValues);
			coreExpression.append(coreMDX);
		}
		String returnValue = coreExpression.toString();
		returnValue = returnValue.substring(returnValue.lastIndexOf(".[") + 1);
		returnValue = returnValue.replace('[',' ');
		returnValue = returnValue.replace(']',' ');
		returnValue = returnValue.trim();
		return returnValue;
	}

	/**
	 * Logs at debug level under the logger of the given class, which lets these static helpers
	 * report under another class's category, as getLocalMeasure does with OLAPServerUtilities.
	 */
	public static void applyDebugStatement(String string, Class<?> thisClass) {
		Logger clsLogger = Logger.getLogger(thisClass);
		if (clsLogger.isDebugEnabled())
			clsLogger.debug(string);
	}

	/**
	 * Each value starts on a new line. When the tuple includes all descendants, the value is
	 * wrapped in Descendants(), so "[Geo].[USA]" becomes a line separator followed by
	 * "Descendants([Geo].[USA])".
	 */
	public static String applyFilterAttributes(String value,
			MemberTuple memberTuple) {
		StringBuilder valueWithAttributes = new StringBuilder();
		if (memberTuple.isIncludeAllDescendents()) {
			valueWithAttributes.append(NEWLINE).append("Descendants(")
					.append(value).append(")");
		} else
			valueWithAttributes.append(NEWLINE).append(value);
		return valueWithAttributes.toString();
	}

	/**
	 * Lists of different sizes are different, and two empty lists are the same. Otherwise elements
	 * are paired by position: two strings must match ignoring case, while any other pair only has
	 * to share a class, so two distinct data items of one class count as equal. For example,
	 * ["Sales"] and ["SALES"] give false, and ["Sales"] and ["Cost"] give true.
	 */
	public static boolean areListsDifferent(List<Object> input1,
			List<Object> input2) {
		boolean isDifferent = false;

		if (input1.size() == 0 && input2.size() == 0)
			return isDifferent;
		if (input1.size() == input2.size()) {
			// input sizes match, iterate through both lists looking for
			// differences..
			Iterator<Object> iterator = input1.iterator();
			int count = 0;
			while (iterator.hasNext()) {
				Object objectInList1 = iterator.next();
				Object objectInList2 = input2.get(count);
				count++;
				if (objectInList1 instanceof String
						&& objectInList2 instanceof String) {
					if (!objectInList1.toString().equalsIgnoreCase(
							objectInList2.toString())) {
						isDifferent = true;
						return isDifferent;
					}
				} else if (!objectInList1.getClass().equals(
						objectInList2.getClass())) {
					isDifferent = true;
					return isDifferent;
				}

			}

		} else {
			isDifferent = true;
		}
		return isDifferent;
	}

	/**
	 * True only for an object equal to Boolean.TRUE; Boolean.FALSE, the string "true" or any other
	 * object gives false. The value must not be null.
	 */
	protected static boolean BooleanObjectValue(Object value) {
		if (value.equals(Boolean.TRUE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Case-insensitive, so "TRUE" and "true" give Boolean.TRUE, while any other text, including "
	 * true" with a leading space, gives Boolean.FALSE. The value must not be null.
	 */
	protected static Boolean BooleanStringValueOf(String value) {
		if (value.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	protected static Boolean BooleanValue(boolean value) {
		if (value) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Builds the MDX set for a filter whose data item is not on an axis. The data item's member
	 * set is the starting point, the filter expression is turned into a step tree, and that step
	 * is rendered around the set. The filter must have a readable, non-null ID or a
	 * GenerationException is raised.
	 */
	public static String buildAsClauseForOrphanedFilter(FilterItem filter,
			DataItem filterDataItem, DataSelection model, OLAPValues olapValues)
			throws GenerationException {
		// Generate Core Expression for the AsClause
		StringBuilder asClause = new StringBuilder();
		// The member set is built first because every outcome, including the case with no step,
		// uses it.
		String coreExpression = buildMembersDefinition(filterDataItem,
				olapValues, model);
		// Get the (expression) from FilterItem
		// Send it to: generateStepsForFilterExpression
		ExpressionInterface filterExpression = filter.getExpression();
		// build orphan step, so that specific orphan MDX can be generated.
		StepInterface step = generateStepsForFilterExpression(filterExpression);
		// generateStepsForFilterExpression returns null for filter types it does not map, and here
		// that means the member set is used unfiltered.
		if (step == null) {
			return coreExpression;
		}
		// check if by Group or member filter
		String filterId = "";
		// An unreadable ID is logged and raised as GenerationException, and a null ID is rejected
		// the same way just below.
		try {
			filterId = filter.getID();
		} catch (InvalidIDException iE) {
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("DataServices.UnknownDataItemID.Message.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(filter.toString());
			}

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(msF.toString());
			throw new GenerationException(msF, iE);
		}

		if (filterId == null) {
			// One last check make sure that we have an id
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("DataServices.UnknownDataItemID.Message.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(filter.toString());
			}
			throw new GenerationException(msF);
		}
		// Only member filters with a non-empty ID are tested for the older by-group form, because
		// isOldByGroupExpression first matches on the ID prefix.
		boolean isOldByGroup = false;
		// check if by Group or member filter
		if (filterExpression instanceof MemberFilterExpression
				&& filterId.length() > 0) {
			// checking if this filter is of a by Group type built out of an
			// older report.
			isOldByGroup = isOldByGroupExpression(filterExpression, model,
					filterId, filter);
		}
		// Dispatch on the type of step
		if (step instanceof DataItemMemberFilter) {
			// Step is for memberFilterExpression/SlicerFilterExpression or an
			// old structured ByGroups
			if (!(filterExpression instanceof SlicerFilterExpression) && !isOldByGroup) {
				// only slicer filters and old by groups are accepted here
				MessageFormatter mft=IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationUtilBadMemFilter.txt");				
				throw new GenerationException(mft);
			}
			// Reached only for slicer filters and old-style by-groups, since a plain member filter
			// raises the exception above; MemberFilter renders the step against the core member
			// set.
			asClause.append(MemberFilter.getMDXExpression(model, coreExpression,
					(DataItemMemberFilter) step));
		} else if (step instanceof DataItemDataBasedFilter) {
			// add core Expr to the AsClause
			StringBuilder filterExp = new StringBuilder();
			// The data-based step is rendered inside an MDX FILTER over the core set. The opening
			// " { FILTER({core}, " is passed to DataBasedFilter and the closing ") }" is appended
			// after its output, so the two must stay paired. With core "[Geo].[City].MEMBERS", the
			// text starts " { FILTER({[Geo].[City].MEMBERS}, ".
			filterExp.append(" { FILTER({").append(coreExpression).append("}, ");
			// build the filter expression and add to resultExp.
			asClause.append(
					DataBasedFilter.getMDXExpression(
							model,
							filterExp.toString(),
							(DataItemDataBasedFilter) step,
							olapValues)).append(") }");
		} else if (step instanceof CompoundStep) {
			// AND/OR combinations are handed to StepManager, which gets olapValues before
			// generateMDX is called.
			StepManager manager = new StepManager(
					(CompoundStep) step);
			manager.setOLAPValue(olapValues);
			asClause.append(manager.generateMDX(model, coreExpression));
		}
		if (_logger.isDebugEnabled())
			_logger.debug("Building AS Clause for orphaned filter: " + asClause.toString());
		return asClause.toString();
	}

	/**
	 * Key segments are the user name, cube name, filter key and locale, joined by colons, for
	 * example "user1:SalesCube:None:en_US".
	 */
	public static String buildCacheKey(BusinessModel businessModel,
			Locale cacheAsLocale, String constructor) throws GenerationException {
		String fullKey = null;
		try {
			String key1 = businessModel.getSession().getUserContext().getName();
			String key2 = OLAPConnectionInfoUtil.getCubeName(businessModel);
			String key3 = MDXGenerationUtil.buildFilterKey(businessModel,
					constructor);
			if (key3.trim().length() == 0)
				key3 = "None";
			String key4;
			// A null locale falls back to the model's default computational locale. If that is
			// also missing or blank, the last segment is empty and the key ends in a colon, as in
			// "user1:SalesCube:None:".
			if (cacheAsLocale == null)
				cacheAsLocale = LocaleUtilities
						.getDefaultComputationalLocale(businessModel);
			if (cacheAsLocale == null
					|| cacheAsLocale.toString().trim().length() == 0) // empty
																	// string
																	// for null
																	// case for
																	// key
																	// string
				key4 = "";
			else
				key4 = cacheAsLocale.toString().trim();

			fullKey = key1 + ':' + key2 + ':' + key3 + ':' + key4;

		} catch (RemoteException e) { // In this case, we need to rethrow so
										// that we do not proceed with a null
										// cacheKey
			throw new GenerationException(
					e,
					IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionResource.badKey.txt"));
		}
		return fullKey;
	}

	/**
	 * Builds the core MDX expression for a measure, a constant, string or
	 * prompt expression, or a data item.
	 * 
	 * @param expression
	 * @param olapValues
	 * @return
	 * @throws GenerationException
	 */
	public static String buildCoreExpression(ExpressionInterface expression,
			OLAPValues olapValues) throws GenerationException {
		// Each branch yields a string that callers embed directly in MDX. A metadata failure in
		// any branch is logged together with the expression and wrapped into a
		// GenerationException.
		String returnValue = "";
		try {
			DataSelection dataSelection = olapValues.getDataSelection();
			// Get the core expression
			if (expression instanceof Measure) {
				String measureName = null;
				// send the uniqueName of the Measure.
				measureName = ((Measure) expression).getUniqueName();
				returnValue = measureName;
			}
			else if (expression instanceof ConstantExpression
					|| expression instanceof StringExpression || expression instanceof Prompt) {
				// Passing null as the locale makes getExpressionValue use the selection's
				// computational locale, translating member names when that locale differs by
				// country from the viewer locale.
				returnValue = getExpressionValue(expression, dataSelection,
						null);

			} else {

				// Looked up before the data item checks so that a registered variable can be
				// reused; any expression reaching this branch is cast to DataItem.
				MDXVariable mdxVar = (MDXVariable) olapValues.getOLAPValue(
						(DataItem) expression, OLAPItemType.MDXVARIABLE);
				if (expression instanceof DataItem) {
					StructureOfDataItem structure = ((DataItem) expression)
							.getStructure();

					BusinessModel model = ((DataItem) expression).getBusinessModel();
					Role role = Role.COLUMN;
					if (model instanceof DataSelection) {
						role = ((DataSelection) model).getResultItemRole((DataItem) expression);
					}
					if (role == null)
						role = Role.COLUMN;
					// A measure-structured data item over a physical Measure returns that
					// measure's unique name with a trailing space and skips the MDXVariable path.
					if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
						ExpressionInterface expr = ((DataItem) expression).getExpression();

						if (expr instanceof Measure) {
							returnValue = (((Measure) expr).getUniqueName() + " ");
							return returnValue;

						}
					}
				}

				// A variable already recorded for the item supplies the label, so repeated calls
				// for one item give the same name.
				if (mdxVar != null) {
					returnValue = mdxVar.getLabel();
					return returnValue;
				}
				// Otherwise a fresh variable is created and labelled with
				// olapValues.getMeasureCaption(), and that caption is what is returned.
				MDXVariable mdxVariable = new MDXVariable(
						olapValues.getMetadataInterface(),
						(DataItem) expression, true, dataSelection);
				mdxVariable.setLabel(olapValues.getMeasureCaption());
				returnValue = mdxVariable.getLabel();

			}
		} catch (MetadataException e) {
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("MDXGenerationMeasureLevelNameException.txt") };

			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(expression.toString());

			}

			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(msF.toString());
			throw new GenerationException(msF, e);
		}
		return returnValue;
	}

	/**
	 * Returns the labels of result items that are referenced by other result
	 * items.
	 * 
	 * @param resultItems
	 *            a list of data items
	 * @return a list of labels of data items contained in other data items.
	 */
	public static List<Object> buildDataItemListInOtherDataItems(
			DataSelection model, List<DataItem> resultItems) {
		// Returns, without duplicates, the labels of composite result items (OLAP resource-aware
		// strings, time measures and fraction-of-total expressions) that another result item
		// refers to. Example: A is a plain measure, B is a fraction of total with numerator A, and
		// C is a resource-aware expression using B. The composite labels are B and C, the
		// referenced items include B, so the result is ["B"]. A is not listed because it is not
		// composite.
		List<Object> dataItemInDataItemsRelativeToOther = new ArrayList<Object>();
		List<String> dataItemInDataItems = new ArrayList<String>();
		for (DataItem item : resultItems) {
			// not checking conditional expressions
			ExpressionInterface expression = item.getExpression();
			String label = item.getLabel();
			if (expression != null
					&& (expression instanceof OLAPResourceAwareStringExpression
							|| expression instanceof TimeExpressionMeasure || expression instanceof FractionOfTotalExpression))
				dataItemInDataItems.add(label);
		}
		// get a list of all data items referenced by those expressions
		for (DataItem item : resultItems) {
			// Second pass, collecting referenced items. Resource-aware expressions search through
			// sub data items and skip an entry with the item's own label; time measures add every
			// data item found; fraction-of-total expressions add only their numerator.
			List<DataItem> dataListOfItems = null;
			ExpressionInterface expression = item.getExpression();

			if (expression instanceof OLAPResourceAwareStringExpression) {
				dataListOfItems = item
						.<DataItem> getResources(
								DataItem.class,
								BusinessModel.SEARCH_THRU_SUBDATAITEMS);
				for (DataItem itemA : dataListOfItems) {
					if (itemA.getLabel().equals(item.getLabel()))
						continue;
					dataItemInDataItemsRelativeToOther.add(itemA);
				}
			} else if (expression instanceof TimeExpressionMeasure) {
				dataListOfItems = item
						.<DataItem> getResources(
								DataItem.class,
								BusinessModel.SEARCH_THRU_SUBDATAITEMS);
				for (DataItem itemA : dataListOfItems)
					dataItemInDataItemsRelativeToOther.add(itemA);
			} else {
				if(expression instanceof FractionOfTotalExpression) {
					FractionOfTotalExpression fTE = (FractionOfTotalExpression) expression;
					dataItemInDataItemsRelativeToOther.add(fTE.getNumerator());
				}
							
			}
		}
		// get a list of all matches
		List<Object> dataItemThatAreContainsInOtherDataItems = new ArrayList<Object>();

		// Matching is by label only, and the contains check keeps each label once, in the order it
		// is first referenced.
		for (Object item : dataItemInDataItemsRelativeToOther) {
			String label = null;
			if (item instanceof DataItem)
				label = ((DataItem) item).getLabel();
			if (label != null && dataItemInDataItems.contains(label)) {
				int i = dataItemInDataItems.indexOf(label);
				Object o = dataItemInDataItems.get(i);
				if (!dataItemThatAreContainsInOtherDataItems.contains(o))
					dataItemThatAreContainsInOtherDataItems.add(o);
			}

		}
		// Clearing the two working lists does not touch the returned list, which is a separate
		// object.
		dataItemInDataItems.clear();
		dataItemInDataItemsRelativeToOther.clear();
		return dataItemThatAreContainsInOtherDataItems;
	}

	/**
	 * Build a list of all data items in a sort.
	 * 
	 * @param model
	 *            DataSelection
	 * @param allSort
	 *            true if all sorts (row, column and add'l)
	 * @return a list of dataItems in the sort.
	 */
	public static List<DataItem> buildDataItemListInSort(DataSelection model,
			boolean allSort) {
		// Row criteria are read before column criteria. Data items found directly are added at
		// once, while nested lists are deferred, so items inside nested lists come after all
		// direct entries. When allSort is true, items from each result item's own sort criteria
		// also come after them. Duplicates are kept, and strings or other non-DataItem entries are
		// ignored.
		List<DataItem> allDataItemInAnySort = new ArrayList<DataItem>();
		Object item;
		List<Object> morelist = new ArrayList<Object>();
		ListIterator<Object> listItA = model.getSortCriteria(Role.ROW)
				.listIterator();
		// get a list of all data items in Row sorts
		while (listItA.hasNext()) {
			item = listItA.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem) item);
			else if (item instanceof List)
				morelist.addAll((List<?>) item);
		}
		ListIterator<Object> listItA1 = model.getSortCriteria(Role.COLUMN)
				.listIterator();
		// get a list of all data items in Column sorts
		while (listItA1.hasNext()) {
			item = listItA1.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem) item);
			else if (item instanceof List)
				morelist.addAll((List<?>) item);
		}

		// get a list of all data items in additional sorts
		if (allSort) {
			for (DataItem daItem : model.getResultItems()) {
				morelist.addAll(daItem.getSortCriteria());
			}
		}
		// Only DataItem entries of the deferred criteria are kept; strings and string arrays among
		// them are dropped.
		ListIterator<Object> listItA2 = morelist.listIterator();
		// get a list of all data items in additional sorts
		while (listItA2.hasNext()) {
			item = listItA2.next();
			if (item instanceof DataItem) {
				allDataItemInAnySort.add((DataItem) item);
			}
		}
		return allDataItemInAnySort;
	}

	public static List<DataItem> buildDataItemListInSteps(DataSelection model,
			boolean includeDataItemsInSteps) {
		// Column steps are scanned before row steps, and each step contributes its data items
		// using the search depth 65535. When includeDataItemsInSteps is true, each result item
		// with a non-empty step list is added as well, followed by the data items in those steps
		// searched with SEARCH_THRU_ALL. Duplicates are not removed.
		List<DataItem> dataItemInSteps = new ArrayList<DataItem>();
		List<StepInterface> allStepInQuery = new ArrayList<StepInterface>();

		List<StepInterface> stepsInColumn = model.getSteps(Role.COLUMN);
		List<StepInterface> stepsInRow = model.getSteps(Role.ROW);

		if (!stepsInColumn.isEmpty())
			allStepInQuery.addAll(stepsInColumn);
		if (!stepsInRow.isEmpty())
			allStepInQuery.addAll(stepsInRow);

		for (StepInterface step : allStepInQuery) {
			dataItemInSteps.addAll(step
					.<DataItem> getResources(
							DataItem.class, // including data items inside
											// expressions
							65535));
		}
		// With includeDataItemsInSteps false, only the axis-level steps are considered.
		if (!includeDataItemsInSteps)
			return dataItemInSteps;
		List<StepInterface> resultStep;
		for (DataItem resultItem : model.getResultItems()) {
			if (resultItem.hasSteps()) {
				resultStep = resultItem.getSteps();
				if (resultStep.size() > 0) {
					dataItemInSteps.add(resultItem);
					for (StepInterface resultStep2 : resultStep)
						dataItemInSteps.addAll(resultStep2
								.<DataItem> getResources(
										DataItem.class,
										BusinessModel.SEARCH_THRU_ALL));
				}
			}
		}

		return dataItemInSteps;

	}

	/**
	 * Produces the filter segment of buildCacheKey. For look-through selections, or when the
	 * constructor is IQ_INTERNAL_GENERATION, it lists in braces the labels of effective filters
	 * whose real expression is a time or member filter, e.g. "{Year,Region}", or
	 * "IQINTERNALFILTER{Year,Region}" for internal generation. In every other case, including a
	 * model that is not a DataSelection or one with no qualifying filter, the segment is "None".
	 */
	private static String buildFilterKey(BusinessModel businessModel,
			String constructor) throws GenerationException {
		String key3 = businessModel.getID();
		if ((businessModel instanceof LookThroughDataSelection)
				|| constructor.equalsIgnoreCase(IQ_INTERNAL_GENERATION)) {
			DataSelection model = null;
			if (businessModel instanceof DataSelection)
			{
				model = (DataSelection) businessModel;
				List<String> filterKeyList = new ArrayList<String>();
				List<FilterItem> filterItemList = model.getEffectiveFilters();
				for (FilterItem filterItemDefinition : filterItemList) {
					// getRealEffectiveFilter returns null for slicer, business-group and old
					// by-group filters, so those never reach the key.
					ExpressionInterface filterExpression = getRealEffectiveFilter(
							filterItemDefinition, model);
					// only time and member filters take part in the key
					if (filterExpression instanceof TimeFilterNParallelPeriodsExpression
							|| filterExpression instanceof TimeFilterNPeriodsExpression
							|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression
							|| filterExpression instanceof TimeRangeFilterExpression
							|| filterExpression instanceof MemberFilterExpression) {
						// A missing or empty label falls back to the intra-model ID, so each
						// qualifying filter still adds an entry.
						String filLabel = filterItemDefinition.getLabel();
						if (filLabel == null || filLabel.length() == 0) {
							filLabel = filterItemDefinition.getIntraModelID();
						}
						filterKeyList.add(filLabel);
					}
				}
				// Labels are joined in the order of getEffectiveFilters, so the same filters in
				// another order give a different key.
				StringBuilder sb = new StringBuilder(500);
				if (filterKeyList.size() > 0) {
					sb.append('{');
					ListIterator<String> listIterator = filterKeyList
							.listIterator();
					sb.append(listIterator.next());
					while (listIterator.hasNext()) {
						sb.append(',');
						sb.append(listIterator.next());
					}
					sb.append('}');
				}
				if (constructor.equalsIgnoreCase(IQ_INTERNAL_GENERATION)
						&& filterKeyList.size() > 0) {
					// prefix marks keys built for the generation layer
					key3 = "IQINTERNALFILTER" + sb.toString().trim();
				} else if (filterKeyList.size() > 0) {
					key3 = sb.toString().trim();
				} else
					key3 = "None";
				filterKeyList = null;
			} else {
				key3 = "None";
			}
		} else {
			key3 = "None";
		}
		return key3;
	}

	public static String buildMDXOnFlyExpression(DataItem dataItem)
			throws GenerationException {
		// Builds a stand-alone MDX expression for one data item without OLAPValues. A temporary
		// DataSelection is created from the item's model and disposed in the finally block on
		// every path, including the early returns. Dimensions give their top non-All level;
		// calculated members, named sets, levels and measures give their unique names. Hierarchies
		// give an expression starting at the item's starting level, and resource-aware expressions
		// give their text with each resource replaced by its MDX. Fraction-of-total expressions
		// raise GenerationException, and other types give "".
		String text;
		BusinessModel model = dataItem.getBusinessModel();

		DataSelection ds = DataSelectionFactory.newDataSelection(model);

		try {
			// The cube is read for every expression type, but only the hierarchy branch passes it
			// on, letting OLAPServerUtilities load metadata for that cube.
			DataSourceCube cube = OLAPConnectionInfoUtil.getCube(ds);
			ExpressionInterface expression = dataItem.getExpression();

			if (expression instanceof Dimension) {
				return getDimensionExpression((Dimension) expression,null);
			} else if (expression instanceof CalculatedMember) {
				CalculatedMember calcMem = (CalculatedMember) expression;
				try {
					return calcMem.getUniqueName();
				} catch (MetadataException e1) {
					String message = e1.getLocalizedMessage();
					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(message);
					throw new GenerationException(e1, message);
				}

			} else if (expression instanceof NamedSet) {
				NamedSet namedSet = (NamedSet) expression;
				try {
					return (namedSet.getUniqueName());
				} catch (MetadataException e1) {
					String message = e1.getLocalizedMessage();
					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(message);
					throw new GenerationException(e1, message);
				}
			} else if (expression instanceof Hierarchy) {
				String startingLevelName = getStartingLevel(dataItem);
				String hierarchy = null;
				OLAPServerUtilities olapSerUtil = OLAPServerUtilities
						.getInstance();
				try {
					// Get or Create MetadataInterface
					olapSerUtil.setOlapMetadata(ds, cube);
					hierarchy = olapSerUtil.getHierarchyExpression(
							(Hierarchy) expression, startingLevelName);
					// The metadata interface obtained in setOlapMetadata is read back from
					// olapSerUtil and released right after the hierarchy expression is built.
					MetadataInterface metaDataI = olapSerUtil.getOlapMetadata();
					BusinessQueryOLAPUtil.releaseMetadataInterface(metaDataI);
				} catch (MetadataException me) {
					Object[] msgArgs = { IQDataServicesResourceBundle
							.getStringResource("MDXGenerationUtilMetaExcHier.txt") };

					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(expression.toString());

					MessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(msF.toString());
					throw new GenerationException(msF, me);
				} catch (IQueryServicesException e) {
					GenerationException ee = new GenerationException(
							e,
							IQDataServicesResourceBundle
									.getStringResource("OLAPStrategyNoMetadataI.txt"));
					throw ee;
				}

				// A null hierarchy expression with no exception still fails, with the
				// illegal-expression message.
				if (null != hierarchy) {
					return hierarchy;
				}
				Object[] msgArgs = { IQDataServicesResourceBundle
						.getStringResource("MDXGenerationIllegalExpression.txt") };

				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(expression.toString());

				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				return getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
			} else if (expression instanceof Measure) {
				return getMeasureExpression((Measure) expression);
			} else if (expression instanceof FractionOfTotalExpression) {
				Object[] msgArgs = { IQDataServicesResourceBundle
						.getStringResource("MDXGenerationFractionOfTotalExpression.txt") };

				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(expression.toString());

				GenerationException e = new GenerationException(msF);
				throw e;
			} else if (expression instanceof ResourceAwareStringExpression) {// this
																				// does
																				// the
																				// generation
																				// and
																				// label
																				// extraction
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				try {
					// Each resource maps to its MDX: nested data items through a recursive call to
					// this method, and physical dimensions, hierarchies, levels and measures
					// through the BusinessQueryOLAPUtil name helpers. Any other resource type
					// raises GenerationException. getText then substitutes the mapped strings into
					// the expression text.
					HashMap<BusinessModelResource, String> resourceToMDXMap = new HashMap<BusinessModelResource, String>();
					List<BusinessModelResource> resources = resourceExp
							.getResources(BusinessModelResource.class,
									BusinessModel.SEARCH_THRU_ALL);
					for (BusinessModelResource bmaResource : resources) {
						if (bmaResource instanceof DataItem) {
							DataItem di = (DataItem) bmaResource;
							// The recursive call creates and disposes its own DataSelection,
							// independent of ds.
							resourceToMDXMap.put(di, buildMDXOnFlyExpression(di));
						} else if (bmaResource instanceof Dimension) { // if
																		// resource
																		// aware
																		// expression
																		// contains
																		// a
																		// dimension
																		// reference
							Dimension physDimension = (Dimension) bmaResource;
							String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(
											physDimension);	
							resourceToMDXMap.put(physDimension, dimName);
						} else if (bmaResource instanceof Hierarchy) {
							Hierarchy physHierarchy = (Hierarchy) bmaResource;
							String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(
											physHierarchy);
							resourceToMDXMap.put(physHierarchy, hierName);
						} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
							com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
							String levelName = BusinessQueryOLAPUtil.getPhysLevelName(
											physLevel);	
							resourceToMDXMap.put(physLevel, levelName);
						} else if (bmaResource instanceof Measure) {
							Measure physMeasure = (Measure) bmaResource;
							String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(
											physMeasure);	
							resourceToMDXMap.put(physMeasure, measureName);
						} else {
							Object[] msgArgs = { IQDataServicesResourceBundle
									.getStringResource("MDXGenerationIllegalExpression.txt") };

							if (_logger.isEnabledFor(ERROR_LEVEL))
								_logger.error(expression.toString());

							MessageFormatter msF = new ArrayMessageFormatter(
									ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,	msgArgs);
							GenerationException e = new GenerationException(msF);
							throw e;
						}
					}
					text = resourceExp.getText(resourceToMDXMap);
				} catch (MetadataException me) {
					// disconnect connection, in that case.
					ds.dispose();
					Object[] msgArgs = { IQDataServicesResourceBundle
							.getStringResource("MDXGenerationUtilMetaHFly.txt") };

					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(expression.toString());

					MessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(msF.toString());
					throw new GenerationException(msF, me);
				}

			} else {
				// Unsupported expression types give an empty string rather than an error.
				return "";
			}
		} finally {
			// disconnect connection.
			ds.dispose();
		}
		return text;
	}

	/**
	 * @param resources
	 * @param exprText
	 * @param cubeName
	 * @return
	 * @throws GenerationException
	 */
	public static String buildMemberQuery(
			List<BusinessModelResource> resources, String exprText,
			String cubeName, BusinessModel businessModel)
			throws GenerationException {
		// Builds a WITH MEMBER query. The member lives in the dimension of the first Measure among
		// the resources; with no Measure, getLocalMeasure supplies the dimension, and it always
		// yields a bracketed name. Example: dimension "Measures", random 42, cube "Sales" and text
		// "1+1" give "With Member [Measures].[BIQTempMem42] as '1+1'  Select {[Measures]} on
		// columns From [Sales]". The column set is the dimension name passed as the last argument.
		String dimName = null;
		Measure measure = null;
		for (BusinessModelResource resource : resources) {
			if (resource instanceof Measure) {
				measure = (Measure) resource;
				break;
			}
		}
		if (measure != null)
			try {
				dimName = measure.getDimensionName();
				dimName = "[" + dimName + "]";
			} catch (MetadataException me) {
				Object[] msgArgs = { IQDataServicesResourceBundle
						.getStringResource("MDXGenerationUtilMetaExcQuery.txt") };
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(measure.toString());
				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(msF.toString());

				throw new GenerationException(msF, me);
			}
		else
			dimName = getLocalMeasure(businessModel, null);		
		// Quotes are doubled after the dimension is chosen and before the text is placed between
		// single quotes.
		exprText = repairQuotes(exprText);
		// The random suffix gives each call its own member name; getRandom does not check it
		// against names already in use.
		String memberName = dimName + ".[BIQTempMem" + getRandom() + "]";
		StringBuilder mdxExpression = new StringBuilder(100000);// big
		mdxExpression.append("Member ").append(memberName).append(" as '")
				.append(exprText).append("' ");
		return buildMemberQuery(mdxExpression.toString(), cubeName, dimName);
	}

	public static String buildMemberQuery(final DataItem dataItem,
			String cubeName, final MDXVariable mdxVariable)
			throws GenerationException {
		String phrase = null;
		// Resource-aware items carry a full WITH definition in the variable's MDX phrase, so they
		// take the WITH query path that selects the variable's label. Other items place the
		// variable's MDX expression inside a NON EMPTY set query.
		boolean isResourceExpression = dataItem
				.getExpression() instanceof ResourceAwareStringExpression;
		if (isResourceExpression)
			phrase = mdxVariable.getMDXPhrase();
		else
			phrase = mdxVariable.getMDXExpression();

		String mdx = buildMemberQuery(phrase, cubeName, mdxVariable.getLabel(),
				isResourceExpression);
		return mdx;
	}

	/**
	 * Build a query for getting an item.
	 * 
	 * @param exprText
	 * @param cubeName
	 * @param isResourceExpression
	 * @return
	 * @throws GenerationException
	 */
	public static String buildMemberQuery(String exprText, String cubeName,
			String memberName, boolean isResourceExpression)
			throws GenerationException {
		// Resource expressions go to the WITH form, with memberName as the selected member.
		if (isResourceExpression)
			return buildMemberQuery(exprText, cubeName, memberName);
		StringBuilder mdx = new StringBuilder(9000);
		
		// Example: exprText "[Geo].[Country].MEMBERS" and cube "Sales" give " WITH MEMBER
		// [Measures].[&] AS 1 Select NON EMPTY {[Geo].[Country].MEMBERS} on columns From [Sales]
		// WHERE [Measures].[&]". The slicer is the calculated measure defined as 1, so NON EMPTY
		// is judged against that measure rather than the cube's default measure.
		mdx.append(" WITH MEMBER [Measures].[&] AS 1 Select NON EMPTY ")
				.append("{" + exprText + "}")
				.append(" on columns From ")
				.append("[" + cubeName + "] WHERE [Measures].[&]");
		return mdx.toString();
	}

	/**
	 * Called for measured and non measured.
	 * 
	 * @param exprText
	 * @param cubeName
	 * @param memberName
	 * @param isResourceExpression
	 * @return
	 * @throws GenerationException
	 */
	public static String buildMeasureQuery(String exprText, String cubeName,
			String memberName, boolean isResourceExpression)
			throws GenerationException {
		// Same shape as the member query but with no calculated measure and no WHERE clause, so
		// NON EMPTY is judged against the cube's default measure. For example,
		// "[Measures].[Sales]" and cube "Sales" give " Select NON EMPTY {[Measures].[Sales]} on
		// columns From [Sales] " with a trailing space.
		if (isResourceExpression)
			return buildMemberQuery(exprText, cubeName, memberName);
		StringBuilder mdx = new StringBuilder();
		mdx.append(" Select NON EMPTY ")
				.append("{" + exprText + "}")
				.append(" on columns From ").append("[" + cubeName + "] ");
		return mdx.toString();
	}

	/**
	 * Shared WITH form. exprText must be a complete definition such as "Member [M].[X] as '...'"
	 * or "Set ...", and memberName is what goes, in braces, into the column set. cubeName gets
	 * brackets added, so it is passed without them.
	 */
	private static String buildMemberQuery(String exprText, String cubeName,
			String memberName) throws GenerationException {
		StringBuilder mdx = new StringBuilder(1000);

		mdx.append("With ").append(exprText).append(" Select ")
				.append("{" + memberName + "}")
				.append(" on columns From ").append("[" + cubeName + "]");
		return mdx.toString();
	}

	/**
	 * Build a member definition for a data item.
	 * 
	 * @param dataItem
	 * @param olapValues
	 * @param dataSelection
	 * @return
	 * @throws GenerationException
	 */
	public static String buildMembersDefinition(DataItem dataItem,
			OLAPValues olapValues, DataSelection dataSelection)
			throws GenerationException {
		// Builds the set definition for a data item in one of three ways. Physical dimensions,
		// hierarchies and levels become a unique name or drill-down root followed by .MEMBERS.
		// Resource-aware expressions are rendered from the first resource that decides the form.
		// Anything else becomes its unique name plus .MEMBERS. With the calculated-members query
		// property on, a hierarchy that has calculated members is then wrapped in
		// AddCalculatedMembers().
		StringBuilder coreExpression = new StringBuilder();
		ExpressionInterface expression = dataItem.getExpression();
		if ((expression instanceof Dimension)
				|| (expression instanceof Hierarchy)
				|| (expression instanceof com.ralnoro.iquery.metadata.physical.Level)) {
			// When the query asks to ignore drill-up while reading by-group values, the drill-down
			// filter is bypassed and the plain unique name is used.
			boolean ignoreDrillUp = dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES);
			if (olapValues.isFilterDDLApplied(dataItem,false)
					&& !ignoreDrillUp) {						
				ExpressionInterface dIFilterExpression = olapValues
						.getFilterExpressionListForDDL(dataItem.getLabel());
				// Default when a drill-down filter applies is the bracketed dimension name, so
				// DIMNAME "Geo" leads to "[Geo].MEMBERS" unless a root below replaces it.
				StringBuilder stValue = new StringBuilder(9000);
				stValue.append(MDX_LEFT_SET_SEPERATOR)
						.append((String) olapValues.getOLAPValue(dataItem,OLAPItemType.DIMNAME))
						.append(MDX_RIGHT_SET_SEPERATOR);
				String valueOf = stValue.toString();
				if (dIFilterExpression instanceof MemberFilterExpression
						|| dIFilterExpression instanceof TimeFilterExpression	||dIFilterExpression instanceof
						TimeRangeFilterExpression) {
					String root = null;
					// The root is chosen the same way for all three filter kinds. It is the
					// prompt's member-level root when the filter holds a prompt and that root is
					// non-empty, and otherwise the filter's own member-level root. A negated
					// filter overrides both with the item's unique name.
					if (dIFilterExpression instanceof MemberFilterExpression) {
						MemberFilterExpression mfe = (MemberFilterExpression) dIFilterExpression;
						// with a prompt, use the prompt's member level root
						if (mfe.getResources(Prompt.class,BusinessModel.SEARCH_THRU_ALL).size()>0)
							root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						if (root == null) // olapValue method may have returned a null
							root = mfe.getMemberLevelRoot();
						else if (root.length() == 0)
							root = mfe.getMemberLevelRoot();
						if (mfe.isNegated()) {
							// we get everything just bring back all
							// members...
							root = (String) olapValues.getOLAPValue(dataItem,OLAPItemType.UNIQUENAME);
						}
					} else if (dIFilterExpression instanceof TimeFilterExpression) {
						TimeFilterExpression mfe = (TimeFilterExpression) dIFilterExpression;
						if (mfe.getResources(Prompt.class,BusinessModel.SEARCH_THRU_ALL).size()>0)
							root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						if (root == null) // olapValue method may have returned a null
							root = mfe.getMemberLevelRoot();
						else if (root.length() == 0)
							root = mfe.getMemberLevelRoot();
						if (mfe.isNegated()) {
							// we get everything just bring back all
							// members...
							root = (String) olapValues.getOLAPValue(dataItem,OLAPItemType.UNIQUENAME);
						}
					} else if (dIFilterExpression instanceof TimeRangeFilterExpression) {
						TimeRangeFilterExpression mfe=(TimeRangeFilterExpression)dIFilterExpression;
						if (mfe.getResources(Prompt.class,BusinessModel.SEARCH_THRU_ALL).size()>0)
							root=olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						if (root==null) // olapValue method may have returned a null
							root=mfe.getMemberLevelRoot();
						else if (root.length()==0)
							root=mfe.getMemberLevelRoot();
						if (mfe.isNegated()) {
							// we get everything just bring back all members...
							root=(String)olapValues.getOLAPValue(dataItem,OLAPItemType.UNIQUENAME);
						}
					}

					// A null root leaves the bracketed dimension name in place.
					if (root != null) {
						valueOf = root;
					}
				}
				coreExpression.append(valueOf).append(MEMBER);
			} else {
				coreExpression
						.append((String) olapValues.getOLAPValue(dataItem,
								OLAPItemType.UNIQUENAME))
						.append(MEMBER);
			}

		} else if (expression instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
			// The RASE name is preferred and the unique name is the fallback. One of them must be
			// non-null, because toString is called on it next.
			Object RASEString = olapValues.getOLAPValue(dataItem,
					OLAPItemType.RASENAME);
			if (RASEString == null)
				RASEString = olapValues.getOLAPValue(dataItem,
						OLAPItemType.UNIQUENAME);
			boolean isMembers = true;
			// check to see here if ResourceAwareStringExpression contains
			// members?
			String RaseStringS = RASEString.toString();
			// MEMBER.substring(1) is "MEMBERS". The test is > 0, so a match at index 0 counts as
			// absent. A later match, as in "[Geo].[City].Members", stops .MEMBERS from being
			// appended a second time.
			int indexOFMem = RaseStringS.toUpperCase().indexOf(
					MDXGenerationUtil.MEMBER.substring(1));
			if (indexOFMem > 0)
				isMembers = false;
			// now get the uniquename. Lets do parsing only on the items found
			// in the expression, using only the first one with a suffix to add
			// the .members string
			List<BusinessModelResource> resources = resourceExp
					.getResources(BusinessModelResource.class,
							BusinessModel.SEARCH_THRU_ALL);

			// With no resources the unique name is appended, and the loop below does nothing.
			if (resources.size() == 0) {
				// this is just an expression...no Units unique name...
				coreExpression.append((String) olapValues.getOLAPValue(
						dataItem, OLAPItemType.UNIQUENAME));
			}

			// The expression must be an OLAPResourceAwareStringExpression here. Its measure flag
			// suppresses .MEMBERS in the level and data item branches.
			boolean isMeasure = ((OLAPResourceAwareStringExpression) expression).isMeasure();

			// Resources are scanned in order. The first hierarchy, measure, dimension, calculated
			// member, named set, level or data item decides the output and ends the loop; any
			// other resource type appends the unique name and the scan continues.
			for (int i = 0; i < resources.size(); i++) {
				BusinessModelResource bmaResource = resources.get(i);
				if (bmaResource instanceof Hierarchy
						|| bmaResource instanceof Measure
						|| bmaResource instanceof Dimension) {
					coreExpression.append((String) olapValues.getOLAPValue(
							dataItem, OLAPItemType.UNIQUENAME));
					break;
				} else if (bmaResource instanceof CalculatedMember) {
					CalculatedMember calcMem = (CalculatedMember) bmaResource;
					try {
						// A calculated member returns its unique name at once, so the debug log
						// and the AddCalculatedMembers wrapping below are skipped.
						return calcMem.getUniqueName();
					} catch (MetadataException e1) {
						String message = e1.getLocalizedMessage();
						if (_logger.isEnabledFor(ERROR_LEVEL))
							_logger.error(message);
						throw new GenerationException(e1, message);
					}

				} else if (bmaResource instanceof NamedSet) {
					NamedSet namedSet = (NamedSet) bmaResource;
					try {
						coreExpression.append(namedSet.getUniqueName());
						break;
					} catch (MetadataException e1) {
						String message = e1.getLocalizedMessage();
						if (_logger.isEnabledFor(ERROR_LEVEL))
							_logger.error(message);
						throw new GenerationException(e1, message);
					}
				} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
					// the above match for only one level, not the entire
					// expression, includes levels, functions...
					coreExpression.append(RASEString.toString());
					// The whole RASE text is used, not just the level name. .MEMBERS is added only
					// when the text lacks it and the expression is not a measure.
					if (isMembers && !isMeasure)
						coreExpression.append(MEMBER);
					break;
				} else if (bmaResource instanceof DataItem) {
					DataItem di = (DataItem) bmaResource;
					ExpressionInterface expressionDa = di.getExpression();
					// A nested data item over a dimension, hierarchy or level is treated like a
					// level; any other nested data item falls back to the outer item's unique
					// name.
					if ((expressionDa instanceof Dimension)
							|| (expressionDa instanceof Hierarchy)
							|| (expressionDa instanceof com.ralnoro.iquery.metadata.physical.Level)) {
						coreExpression.append(RASEString.toString());
						if (isMembers && !isMeasure)
							coreExpression.append(MEMBER);
					} else
						coreExpression.append((String) olapValues.getOLAPValue(
								dataItem, OLAPItemType.UNIQUENAME));
					break;
				} else
					coreExpression.append((String) olapValues.getOLAPValue(
							dataItem, OLAPItemType.UNIQUENAME));

			}

		} else {
			// All other expression types get their unique name plus .MEMBERS.
			coreExpression.append(
					(String) olapValues
							.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME))
					.append(MEMBER);
		}
		if (_logger.isDebugEnabled())
			_logger.debug("CoreExpression from buildMembersDefinition method: "
					+ coreExpression.toString());
		// Only hierarchy expressions are checked, and a MetadataException while listing calculated
		// members is logged and treated as none, leaving the expression unwrapped. Example:
		// "[Geo].[Geo].MEMBERS" becomes "AddCalculatedMembers([Geo].[Geo].MEMBERS)".
		if (dataSelection
				.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS)) {
			// check if we have calculated members on this hierarchy
			boolean hasCalculatedMembers = false;
			if (!(expression instanceof ResourceAwareStringExpression)
					&& (expression instanceof Hierarchy)) {
				Hierarchy hierarchy = (Hierarchy) expression;
				try {
					if (hierarchy.getCalculatedMembers().size() > 0)
						hasCalculatedMembers = true;
				} catch (MetadataException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL))
						_logger.error(e.getLocalizedMessage(), e);
				}
			}
			if (hasCalculatedMembers) {
				coreExpression.insert(0, "AddCalculatedMembers(").append(")");
			}
		}
		return coreExpression.toString();
	}

	/**
	 * Executes an MDX query for the purpose of getting a Result Set.
	 * 
	 * @param memberNames
	 *            - A list of member names to generate a set from.
	 * @param model
	 *            - The businessModel the query is executed for.
	 * @param memberTrimStrings
	 *            - An empty list of Strings that will be populated with the
	 *            trimmed names of the members.
	 * @param locale
	 *            - The Locale passed on for building the query.
	 * @return The Result Set
	 * @throws GenerationException
	 */
	public static OLAPDataSet buildResultSet(
			final List<? extends ExpressionInterface> memberNames,
			final BusinessModel model, final List<String> memberTrimStrings,
			final Locale locale) throws GenerationException {
		// Resolves the cube name, then turns the member expressions into a WITH SET query through
		// getMDXString, which also fills memberTrimStrings with the trimmed values. The query is
		// run through OLAPConnectionInfoUtil and the data set returned. Missing cube metadata,
		// query failures and a null result all become GenerationException, the last two carrying
		// the query text.
		OLAPDataSet olapDataSet = null;
		String mdxSet = "";
		String cubeName = null;

		try {
			cubeName = OLAPConnectionInfoUtil.getCube(model).getCubeName();
		} catch (MetadataException me) {
			Object[] msgArgs = {
					IQDataServicesResourceBundle
							.getStringResource("MDXGenerationUtilNoCube.txt"),
					me };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException ge = new GenerationException(msF, me);
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(msF.toString(), me);
			throw ge;
		}
		mdxSet = getMDXString(memberNames, cubeName, memberTrimStrings, locale);
		// GenerationException is caught first and rethrown unchanged, so that the
		// IQueryServicesException clause does not wrap it again if it is also of that type.
		try
		{
			olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
		}
		catch(GenerationException e){
			throw e;		
		}		
		catch (IQueryServicesException e) {
			MessageFormatter msf = getArrayMessageFormatter(
					"MDXGenerationUtilQueryFail.txt", mdxSet, e);
			throw new GenerationException(msf, e);
		}
		if (olapDataSet == null) {
			GenerationException e = new GenerationException(
					getArrayMessageFormatter(
							"MDXGenerationUtilNoOLAPDataSet.txt", mdxSet, null));
			throw e;
		}
		return olapDataSet;

	}

	/**
	 * Create an MessageFormatter from for resourceKey and queryString and
	 * optional Exception e
	 * 
	 * @param resourceKey
	 * @param queryString
	 * @param e
	 *            (optional)
	 * @return MessageFormatter
	 */
	private static MessageFormatter getArrayMessageFormatter(String resourceKey,
			String queryString, Exception e) {
		// Message arguments are the resource text and the query, plus, when an exception is given,
		// its root cause if ChainedException finds one distinct from e, or else e itself. The
		// error log line joins the message and query with a colon.
		String msg = IQDataServicesResourceBundle
				.getStringResource(resourceKey);
		Object[] msgArgs = null;
		if (e == null) {
			msgArgs = new Object[] { msg, queryString };
		} else {
			Throwable t = ChainedException.getRootException(e);
			msgArgs = (e != t && t != null) ? new Object[] { msg, queryString,
					t } : new Object[] { msg, queryString, e };
		}
		MessageFormatter msF = new ArrayMessageFormatter(
				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
		if (_logger.isEnabledFor(ERROR_LEVEL))
			_logger.error(msg + ":" + queryString, e);
		return msF;

	}

	public static String buildSetQuery(String exprText, String cubeName) {
		// Example: exprText "{[Geo].[USA]}", cube "Sales" and random 7 give "With Set
		// [BIQTempSet7] as '{[Geo].[USA]}' Select {[BIQTempSet7]} on columns From [Sales]". The
		// expression's single quotes are doubled first so it stays inside the quoted definition.
		String setName = "[BIQTempSet" + getRandom() + "]";
		StringBuilder mdx = new StringBuilder("With Set ");
		exprText = repairQuotes(exprText);
		mdx.append(setName).append(" as '").append(exprText)
				.append("' Select {").append(setName)
				.append("} on columns From ").append("[" + cubeName + "]");
		return mdx.toString();
	}

	/**
	 * Checks if a given value is in a comma delimited string.
	 * 
	 * @param stringArray
	 *            : comma delimited string
	 * @param value
	 *            : value to be checked.
	 * @return
	 */
	public static boolean containsValue(String stringArray, String value) {
		boolean containsValue = false;
		// Entries are trimmed and compared ignoring case, so "USA, Canada ,Mexico" contains
		// "canada". Empty entries are kept, so "a,,b" contains the empty string.
		String[] checkArray = stringArray.split(",");
		for (int i = 0; i < checkArray.length; i++) {
			String check = checkArray[i].trim();
			if (value.equalsIgnoreCase(check))
				return true;
		}
		return containsValue;
	}

	public static String fixOrphanFilterMember(MemberTuple memberTuple) {
		StringBuilder fixedOrphans = new StringBuilder();
		// Tuples that are not orphaned give "". Each lost ancestor goes on its own line followed
		// by " , ", so ancestors A and B give a separator, "A , ", a separator and "B , ". The
		// trailing comma expects the caller to append another set element.
		if (memberTuple.isOrphaned()) {
			for (String parentName : memberTuple.getLostAncestors()) {
				// list the lost ancestor members
				fixedOrphans.append(NEWLINE).append(parentName)
						.append(" , ");
			}
		}
		return fixedOrphans.toString();
	}

	/**
	 * Builds the step for a filter expression.
	 * 
	 * @param filterExpression
	 * @return
	 * @throws GenerationException
	 */
	public static StepInterface generateStepsForFilterExpression(
			ExpressionInterface filterExpression) throws GenerationException {

		// Maps a filter expression to a step tree. Compound and multiple conditions become
		// CompoundStep nodes built recursively, and between filters become a CompoundStep of two
		// comparisons. Member and slicer filters become DataItemMemberFilter, and data-based
		// filters become DataItemDataBasedFilter. The four time filter kinds raise
		// GenerationException, and any other type, including null, returns null.
		StepInterface filterStep = null;
		if (filterExpression instanceof CompoundConditionalExpression) {
			ExpressionInterface leftExpression = ((CompoundConditionalExpression) filterExpression)
					.getLeftExpression();
			ConditionalRelationType relationType = ((CompoundConditionalExpression) filterExpression)
					.getRelationType();
			ExpressionInterface rightExpression = ((CompoundConditionalExpression) filterExpression)
					.getRightExpression();
			boolean isNegated = ((CompoundConditionalExpression) filterExpression)
					.isNegated();

			CompoundStep compoundStep = new CompoundStep();
			compoundStep.setNegated(isNegated);

			// The left child is added before the right one, so step order matches the expression.
			// The relation is set only when both sides exist, which leaves a one-sided compound
			// without a condition type.
			if (leftExpression != null) {
				compoundStep
						.addStep(generateStepsForFilterExpression(leftExpression));
			}
			if (leftExpression != null && rightExpression != null) {
				if (relationType == ConditionalRelationType.AND)
					compoundStep.setConditionType("AND");
				else if (relationType == ConditionalRelationType.OR)
					compoundStep.setConditionType("OR");
			}
			if (rightExpression != null)
				compoundStep
						.addStep(generateStepsForFilterExpression(rightExpression));
			filterStep = compoundStep;

			if (_logger.isInfoEnabled())
				_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
		} else if (filterExpression instanceof SlicerFilterExpression
				|| filterExpression instanceof MemberFilterExpression) {
			// Member and slicer filters both give a DataItemMemberFilter. With an empty member
			// list, the step is returned with neither names nor negation set.
			filterStep = new DataItemMemberFilter();
			boolean isNegate = false;
			List memberNames = null;
			if (filterExpression instanceof MemberFilterExpression) {
				isNegate = ((MemberFilterExpression) filterExpression)
						.isNegated();
				memberNames = ((MemberFilterExpression) filterExpression)
						.getMemberNames();
			} else {
				isNegate = ((SlicerFilterExpression) filterExpression)
						.isNegated();
				memberNames = ((SlicerFilterExpression) filterExpression)
						.getMemberNames();
			}

			if (memberNames.size() > 0) {
				((DataItemMemberFilter) filterStep)
						.setMemberNames(memberNames);
				((DataItemMemberFilter) filterStep).setIsNegated(isNegate);

				if (_logger.isInfoEnabled()) {
					_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
				}
				if (filterExpression instanceof MemberFilterExpression
						&& !(filterExpression instanceof BusinessGroupMemberFilterExpression))
					_logger.debug("This is a memberFilter Expression that is probably from a legacy report");
				if (filterExpression instanceof BusinessGroupMemberFilterExpression)
					_logger.debug("This is an elastic Filter that will produce a child step for query processing only.");
			}
		} else if (filterExpression instanceof BusinessGroupMemberFilterExpression) {
			// A business-group filter reaches this branch only when it is neither a slicer nor a
			// member filter expression, because those branches are tested first; it is then cast
			// to MemberFilterExpression.
			filterStep = new DataItemMemberFilter();
			boolean isNegate = ((MemberFilterExpression) filterExpression)
					.isNegated();
			List memberNames = ((MemberFilterExpression) filterExpression)
					.getMemberNames();

			((DataItemMemberFilter) filterStep).setMemberNames(memberNames);
			((DataItemMemberFilter) filterStep).setIsNegated(isNegate);

			if (_logger.isInfoEnabled())
				_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
			_logger.debug("BusinessGroupMemberFilterExpression for ");
		} else if (filterExpression instanceof MultipleConditionalExpression) {
			MultipleConditionalExpression condition = (MultipleConditionalExpression) filterExpression;
			ExpressionInterface[] expressions = condition.getExpressions();
			ConditionalRelationType relationType = condition.getRelationType();
			boolean isNegated = condition.isNegated();

			CompoundStep compoundStep = new CompoundStep();
			compoundStep.setNegated(isNegated);

			// Null entries are skipped. The condition type is set on each pass that has a later
			// element, so a one-element array leaves it unset.
			for (int count = 0; count < expressions.length; count++) {
				ExpressionInterface expression = expressions[count];
				if (expression != null)
					compoundStep
							.addStep(generateStepsForFilterExpression(expression));

				if ((count + 1) < expressions.length) {
					if (relationType.equals(ConditionalRelationType.AND))
						compoundStep.setConditionType("AND");
					else if (relationType.equals(ConditionalRelationType.OR))
						compoundStep.setConditionType("OR");
				}
			}
			filterStep = compoundStep;

			if (_logger.isInfoEnabled())
				_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
		} else if (filterExpression instanceof DataBasedFilterExpression) {
			// The left and right sides are copied as lists without inspection; DataBasedFilter
			// interprets them when the MDX is generated.
			filterStep = new DataItemDataBasedFilter();
			List leftExpression = ((DataBasedFilterExpression) filterExpression)
					.getLeftExpression();
			((DataItemDataBasedFilter) filterStep)
					.setLeftExpression(leftExpression);
			ComparisonOperator operator = ((DataBasedFilterExpression) filterExpression)
					.getComparisonOperator();
			((DataItemDataBasedFilter) filterStep).setOperator(operator);
			List rightExpression = ((DataBasedFilterExpression) filterExpression)
					.getRightExpression();
			((DataItemDataBasedFilter) filterStep)
					.setRightExpression(rightExpression);

			if (_logger.isInfoEnabled())
				_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt"));
		} else if (filterExpression instanceof DataBasedFilterExpression_Between) {
			// A between filter becomes an AND of two comparisons on the same value, with negation
			// applied to the whole compound. Between 10 and 20 yields value >= 10 AND value <= 20,
			// and a negated one excludes that range.
			DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
			List whatToCompare = condition.getWhatToCompare();
			List leftExpression = condition.getLowerBound();
			List rightExpression = condition.getUpperBound();
			boolean isNegated = condition.isNegated();

			CompoundStep compoundStep = new CompoundStep();
			compoundStep.setNegated(isNegated);

			compoundStep.setConditionType("AND");

			// left side of 'between'
			DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
			leftStep.setLeftExpression(whatToCompare);
			leftStep.setOperator(ComparisonOperator.COMPARE_GE);
			leftStep.setRightExpression(leftExpression);
			compoundStep.addStep(leftStep);

			// right side of 'between'
			DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
			rightStep.setLeftExpression(whatToCompare);
			rightStep.setOperator(ComparisonOperator.COMPARE_LE);
			rightStep.setRightExpression(rightExpression);
			compoundStep.addStep(rightStep);

			filterStep = compoundStep;

			if (_logger.isInfoEnabled())
				_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
		} else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
			// Time filters are not turned into steps; each of the four kinds raises a
			// GenerationException with the illegal-expression message.
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("MDXGenerationIllegalExpression.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(filterExpression.toString());

			GenerationException e = new GenerationException(msF);
			throw e;

		} else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("MDXGenerationIllegalExpression.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(filterExpression.toString());

			throw e;
		} else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("MDXGenerationIllegalExpression.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(filterExpression.toString());

			throw e;
		} else if (filterExpression instanceof TimeRangeFilterExpression) {
			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("MDXGenerationIllegalExpression.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(filterExpression.toString());

			throw e;
		}
		return filterStep;
	}

	/**
	 * Get the dimension expression for the first Level on the first hierarchy.
	 * 
	 * @param dimension
	 * @return MDX dimension expression
	 * @throws GenerationException
	 */
	public static String getDimensionExpression(Dimension dimension, OLAPServerUtilities olapServerUtil)
			throws GenerationException {
		// The methods used in this method throw MetadataException, so
		// Metadata
		// checked exceptions must be caught
		List hierarchies = null;
		// Measure dimensions return their own unique name. Otherwise the level comes from the
		// first hierarchy: its first level, or its second when the first is an All level and a
		// second exists. Levels [All Geo, Country, City] give Country's unique name, and a
		// hierarchy with only [All Geo] gives that level. Missing hierarchies, missing levels or
		// an empty level name raise GenerationException.
		String levelUniqueName = null;
		try {
			if (dimension.isInMeasureDimension())
				return dimension.getUniqueName();

			hierarchies = dimension.getHierarchies();
			if (null == hierarchies || hierarchies.size() == 0) {
				MessageFormatter mft = IQDataServicesResourceBundle
						.getMessageFormatter("OLAPValuesMissingHiercharyForDimension.fmt.txt",
								dimension);
				_logger.error(mft);
				throw new GenerationException(mft);
			}

			// Get the first hierarchy
			Hierarchy hierarchy = (Hierarchy) hierarchies.get(0);
			// Get the first Level on that hierarchy
			List<com.ralnoro.iquery.metadata.physical.Level> levels = hierarchy.getLevels();
			if (null == levels || levels.isEmpty()) {
				Object[] msgArgs = {
						hierarchy.toString(),
						dimension.toString(),
						IQDataServicesResourceBundle
								.getStringResource("OLAPValuesNullLevel.txt") };
				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			}

			// get the top levelUniqueName, skipping the All level if there
			// is another one
			com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);
			// A supplied OLAPServerUtilities is handed to the All level even when a lower level is
			// then chosen.
			if (topLevel instanceof AllLevel) {
				if (olapServerUtil != null) {
					((AllLevel) topLevel).setOLAPServerUtilities(olapServerUtil);
				}
				if (levels.size() >= 2)
					topLevel = levels.get(1);
			}
			levelUniqueName = topLevel.getUniqueName();
		} catch (MetadataException me) {

			Object[] msgArgs = { IQDataServicesResourceBundle
					.getStringResource("OLAPValuesMetaEDimExp.txt"),
					me.getLocalizedMessage()

			};

			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(msF.toString());
			throw new GenerationException(msF, me);

		}
		if (null == levelUniqueName || levelUniqueName.length() == 0) {
			Object[] msgArgs = {
					dimension.toString(),
					IQDataServicesResourceBundle
							.getStringResource("OLAPValuesNullLevel.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;
		}
		return levelUniqueName;
	}

	/**
	 * Extracts a value from an ExpressionInterface. An ExpressionInterface can
	 * be a StringExpression, a ConstantExpression or a Prompt.
	 * 
	 * @param expression
	 *            The ExpressionInterface to use for value extraction.
	 * @return The value from the expression or null if expression is null.
	 * @throws GenerationException
	 */
	public static String getExpressionValue(ExpressionInterface expression)
			throws GenerationException {
		// With no model no translation happens, and prompt expressions raise GenerationException.
		return getExpressionValue(expression, null, null);
	}

	/**
	 * Extracts a value from an ExpressionInterface. An ExpressionInterface can
	 * be a one of the following types: a StringExpression, a ConstantExpression,
	 * a Prompt.
	 * <p>
	 * Special Note: The DataSelection property is used as the default locale
	 * translator defaulting to the getComputationalLocale() method. Which
	 * locale is used can also be modified through the input locale.
	 * 
	 * @param expression
	 *            The ExpressionInterface to use for value extraction.
	 * @param model
	 *            The business model to use value the Computational Locale value
	 *            from. If this model is null, the translation will be skipped.
	 * @param locale
	 *            The locale property to use during the extraction. If null then
	 *            use the computational locale of the model.
	 * @return The value from the expression or null if expression is null.
	 * @throws GenerationException
	 */
	public static String getExpressionValue(ExpressionInterface expression,
			final DataSelection model, final Locale locale)
			throws GenerationException {
		if (expression == null) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(IQDataServicesResourceBundle
						.getStringResource("MDXGenerationUtilExpressionNull.txt"));
			}
			return null;
		}

		// only translate if viewer and input locales are different.
		Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale();
		// Translation is decided by comparing display countries only. The viewer locale comes from
		// the model's session, or is the default when there is no model. It is compared with the
		// given locale, or with the model's computational locale when none is given. Viewer de_DE
		// against input en_US differs and turns translation on; en_US against es_US shares the
		// country and leaves it off.
		if (model != null) {
			viewerLocale = LocaleUtilities
					.getDefaultViewerLocale(model.getSession());
		}
		boolean checkTranslation = false;
		Locale inLocale = viewerLocale;
		if (locale == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Input locale is null. Computational locale is being used.");
			}
			if (model != null)
				inLocale = model.getComputationalLocale();
		} else {
			inLocale = locale;
		}
		if (viewerLocale != null && inLocale != null) {
			if (!viewerLocale.getDisplayCountry().equalsIgnoreCase(
					inLocale.getDisplayCountry())) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Viewer and input locale are not the same. Translation will proceed.");
				}
				checkTranslation = true;
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Viewer and input locale are null.  No locale to build could be found.");
			}
			checkTranslation = false;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug(expression.toString());
		}

		if (expression instanceof StringExpression) {
			StringExpression memberName = (StringExpression) expression;
			String valueString = null;
			try {
				valueString = memberName.getText();
				// Translation needs both a model and differing countries, otherwise the raw text
				// is returned. Only the first translated entry is used, and an empty translation
				// result keeps the raw text.
				if (model == null || !checkTranslation) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("No Model was defined for the building of a MDX Expression, so no translation can occur.");
					}
				} else {
					if (_logger.isDebugEnabled()) {
						_logger.debug("A Model or data was defined for the building of a MDX Expression, translation will ccur.");
					}
					List<StringExpression> memberList = new ArrayList<StringExpression>();
					memberList.add(memberName);
					List<StringExpression> tranMembers = IOMServerUtils
							.translateOLAPMembers(model, memberList, inLocale);
					if (!tranMembers.isEmpty()) {
						StringExpression newMemberName = tranMembers.get(0);
						valueString = newMemberName.getText();
					}
				}
				return valueString;
			} catch (MetadataException me) {
				Object[] msgArgs = {
						IQDataServicesResourceBundle
								.getStringResource("MDXGenerationUtilMetaEStr.txt") };
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(memberName.toString());
				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(msF.toString());
				throw new GenerationException(msF, me);
			}

		} else if (expression instanceof ConstantExpression) {
			ConstantExpression memberName = (ConstantExpression) expression;
			ConstantExpression memberBeforeTranslation = memberName;
			if (model != null && checkTranslation) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("A Model or data was defined for the building of a MDX Expression, translation will ccur.");
				}
				List<StringExpression> memberList = new ArrayList<StringExpression>();

				// The constant's value is wrapped in a temporary StringExpression for
				// translateOLAPMembers. A translation is stored into the constant through setValue
				// and read back by the return below; if setValue fails, the constant's current
				// value is returned.
				ExpressionInterface value = new StringExpression();
				((StringExpression) value).setText(memberName.getValue());
				((StringExpression) value).setExpressionType(3);
				memberList.add((StringExpression) value);
				List<StringExpression> tranMembers = IOMServerUtils
						.translateOLAPMembers(model, memberList, inLocale);
				if (!tranMembers.isEmpty()) {
					StringExpression newMemberName = tranMembers.get(0);
					try {
						memberName.setValue(newMemberName.getText());
					} catch (MetadataException e) {
						_logger.error(e.getLocalizedMessage(), e);
						return memberBeforeTranslation.getValue();
					}
				}
			}
			return memberName.getValue();
		} else if (expression instanceof Prompt) {
			// Prompt values come from the model, so a null model is an error. Non-null values are
			// joined with "," and a line separator, so values "[Geo].[USA]" and "[Geo].[Canada]"
			// give "[Geo].[USA]," then a separator, then "[Geo].[Canada]". A prompt with no values
			// gives "".
			if (model == null) {
				MessageFormatter mft = IQDataServicesResourceBundle
						.getMessageFormatter("MDXGenerationUtilPromptNoModel.txt");
				throw new GenerationException(mft);
			}
			PromptValuesInterface promptValues = model.getPromptValues();
			PromptDefinitionInterface promptDefinition = ((Prompt) expression)
					.getPromptDefinition();
			StringBuilder promptValue = new StringBuilder();
			try {
				List pvalue = promptValues
						.getPromptValueAsList(promptDefinition);
				if (pvalue != null && !pvalue.isEmpty()) {
					for (Iterator pvit = pvalue.iterator(); pvit.hasNext();) {
						Object value = pvit.next();
						if (value != null) { // we need to check that the value
												// is not null.
							promptValue.append(value);
							if (pvit.hasNext())
								promptValue.append(",").append(NEWLINE);
						}
					}
				}

			} catch (PromptValueNotFoundException pe) {
				Object[] msgArgs = {
						expression.toString(),
						IQDataServicesResourceBundle
								.getStringResource("MDXGenerationUtilNoPrompt.txt") };

				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(msF.toString());
				throw new GenerationException(msF, pe);

			}
			return promptValue.toString();
		}

		// Any other expression type is rejected.
		Object[] msgArgs = {
				expression.toString(),
				IQDataServicesResourceBundle
						.getStringResource("MDXGenerationUtilBadExpression.txt") };

		MessageFormatter msF = new ArrayMessageFormatter(
				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

		GenerationException e = new GenerationException(msF);
		throw e;
	}

	/**
	 * get the named level unique name
	 * 
	 * @param level
	 * @return MDX string for level
	 * @throws GenerationException
	 */
	public static String getLevelExpression(
			com.ralnoro.iquery.metadata.physical.Level level) throws GenerationException {
		String levelUniqueName = null;

		try {
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException me) {
			Object[] msgArgs = { me.getLocalizedMessage(), level.toString() };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(msF.toString());
			throw new GenerationException(msF, me);

		}
		// A null unique name is reported as an error rather than returned.
		if (levelUniqueName == null) {
			Object[] msgArgs = {
					level.toString(),
					IQDataServicesResourceBundle
							.getStringResource("OLAPValuesLevelUniqueNull.txt") };

			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;
		}
		return levelUniqueName;
	}

	/**
	 * Looks up the measure dimension name in three steps. It tries the cube's measure dimension
	 * first, then the measure label for the metadata interface's locale, then the label for the
	 * model's default computational locale. The last step always returns a bracketed string, so
	 * the result is never null.
	 */
	public static String getLocalMeasure(BusinessModel model,
			MetadataInterface metadataInterface) {
		String returnValue = getLocalMeasure(model);
		if (returnValue == null && metadataInterface != null) {
			returnValue = getLocalMeasure(metadataInterface);
		}
		if (returnValue == null) {
			applyDebugStatement(
					"Getting measurename from IQ property file",
					OLAPServerUtilities.class);
			Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(model);
			returnValue = getLocalMeasure(computationalLocale);
		}
		return returnValue;
	}

	/**
	 * Returns the bracketed measure label for the interface's locale, or null when the locale
	 * cannot be read; that failure is logged at debug level under the OLAPValues category.
	 */
	private static String getLocalMeasure(MetadataInterface metadataInterface) {
		String returnValue = null;
		MetadataInterface iMetadataInterface = null;

		applyDebugStatement(
				"Getting measurename from the OLAP metadataServer",
				OLAPServerUtilities.class);
		try {
			iMetadataInterface = metadataInterface;
			Locale locale = iMetadataInterface.getLocale();
			returnValue = getLocalMeasure(locale);
		} catch (OLAPException e) {
			_ovLogger
					.debug(IQDataServicesResourceBundle
							.getStringResource("OLAPValuesNoMeasure.txt"),
							e
							);
		}
		return returnValue;
	}

	private static String getLocalMeasure(BusinessModel model) {
		String returnValue = null;
		try {
			// Returns the bracketed name of the first resolved cube dimension with the measure
			// dimension type. It returns null when there is no such dimension or when the cube
			// cannot be reached, and logs that connection failure at debug level.
			DataSourceCube cube = OLAPConnectionInfoUtil.getCube(model);
			List<Dimension> dims = cube.getDimensions();

			for (Iterator<Dimension> member = dims.iterator();member.hasNext();) {
				Object object = member.next();
				if (object instanceof Dimension) {
					Dimension dimension = (Dimension) object;
					if (!dimension.isUnresolved()) {
						// dimension type 1 is the measure dimension
						if (dimension.getDimensionType() == 1) {
							returnValue = "[" + dimension.getDimensionName()+ "]";
							break;
						}
					}
				}
			}

		} catch (IQueryServicesException e) {
			applyDebugStatement(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt"),OLAPServerUtilities.class);
			applyDebugStatement(e.getLocalizedMessage(),OLAPServerUtilities.class);
		}
		return returnValue;
	}

	/**
	 * Get the measure label for the requested locale.
	 *
	 * @param locale
	 * @return Label
	 */
	private static String getLocalMeasure(Locale locale) {
		// The label text comes from the metadata resource bundle for the given locale and is
		// wrapped in brackets, so a localised text of Measures would give "[Measures]".
		StringBuilder buffer = new StringBuilder(60);
		buffer.append("[").append(	IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPMeasure.txt",locale)).append("]");
		return buffer.toString();
	}

	/**
	 * Builds a WITH SET query from the member expressions. Each value comes from
	 * getExpressionValue with no model, so there is no translation and prompts fail. Values go
	 * into a brace-delimited list separated by ", " and a line separator, and their trimmed forms
	 * are appended to memberTrimStrings; null values are skipped. Returns null when
	 * memberTrimStrings is empty afterwards, so the caller passes an empty list for that check to
	 * mean no values.
	 */
	private static String getMDXString(
			final List<? extends ExpressionInterface> memberNames,
			String cubeName, List<String> memberTrimStrings, Locale locale)
			throws GenerationException {
		Iterator<? extends ExpressionInterface> iterator = memberNames
				.iterator();
		StringBuilder memberNamesString = new StringBuilder();
		Object member;
		String valueString;
		String mdxSet = "";

		memberNamesString.append("{");

		while (iterator.hasNext()) {
			member = iterator.next();
			valueString = member.toString();
			if (member instanceof ExpressionInterface) {
				valueString = MDXGenerationUtil
						.getExpressionValue((ExpressionInterface) member);
			}
			if (valueString != null) {
				memberNamesString.append(valueString);
				if (iterator.hasNext())
					memberNamesString.append(", ").append(NEWLINE);
				// keep the trimmed values
				memberTrimStrings.add(valueString.trim());
			}
		}
		memberNamesString.append("}");
		// build an MDX query with the set
		if (memberTrimStrings.size() == 0)
			return null; // Nothing to generate
		// Example: values "[Geo].[USA]" and "[Geo].[Canada]" form "{[Geo].[USA], " plus a
		// separator plus "[Geo].[Canada]}", which buildSetQuery wraps in a temporary named set.
		mdxSet = MDXGenerationUtil.buildSetQuery(memberNamesString.toString(),
				cubeName);

		if (null != mdxSet && mdxSet.length() != 0) {
			return mdxSet;
		}
		if (_logger.isEnabledFor(ERROR_LEVEL))
			_logger.error(memberNamesString.toString());
		MessageFormatter mft = IQDataServicesResourceBundle
				.getMessageFormatter("MemberFitlerExpressionNoMDXSet.txt");
		throw new GenerationException(mft);
	}

	/**
	 * Get the measure uniqueName.
	 * 
	 * @param measure
	 * @return measure uniqueName
	 * @throws GenerationException
	 */
	public static String getMeasureExpression(Measure measure)
			throws GenerationException {
		String measureName = null;
		try {
			measureName = measure.getUniqueName();
		} catch (MetadataException e) {
			_logger.error(e);			
			throw new GenerationException(e);
		}
		return measureName;
	}

	private static int getRandom() {
		// Each call seeds a new Random and returns a value from 0 up to one less than range.
		int range = 1431655764;
		Random rand = new Random();
		return rand.nextInt(range);
	}

	/**
	 * Returns the filter's expression unless it is a slicer filter, a business-group member filter
	 * or a member filter recognised as an old by-group. In those cases it returns null, so callers
	 * treat the filter as outside the effective set. An unreadable filter ID raises
	 * GenerationException.
	 */
	public static ExpressionInterface getRealEffectiveFilter(FilterItem filterItemDefinition, DataSelection model) throws GenerationException {
		String filterId = "";
		try {
			filterId = filterItemDefinition.getID();
		} catch (InvalidIDException iE) {
			throw new GenerationException(
					iE,
					IQDataServicesResourceBundle
							.getStringResource("DataServices.UnknownDataItemID.Message.txt"));
		}
		boolean isOldByGroup = false;
		ExpressionInterface filterExpression = filterItemDefinition.getExpression();
		if (filterExpression instanceof BaseFilterExpression	&& filterExpression instanceof MemberFilterExpression) {
			// checking if this filter is of a by Group type built out of an
			// older
			// report.
			isOldByGroup = isOldByGroupExpression(filterExpression, model,filterId, filterItemDefinition);
		}
		if (filterExpression instanceof SlicerFilterExpression) {
			filterExpression = null;
		} else if (filterExpression instanceof BusinessGroupMemberFilterExpression) {
			filterExpression = null;
		} else if (isOldByGroup) {
			filterExpression = null;
		}
		return filterExpression;
	}

	public static String getSortName(DataItem dataItem, OLAPValues olapValues,	DataSelection model) throws GenerationException {
		StringBuilder sortNameBuff = new StringBuilder();
		// Get the value of the sort using the dataItems expression.
		ExpressionInterface expression = dataItem.getExpression();
		_logger.info(expression);
		// Dimensions, hierarchies, levels and members sort by the HIERNAME value in olapValues, as
		// do named sets, and fail when that value is missing. Calculated members sort by their
		// unique name, and measures by buildCoreExpression.
		if ((expression instanceof Dimension)
				|| (expression instanceof Hierarchy)
				|| (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
				|| (expression instanceof Member)) {
			String value = (String) olapValues.getOLAPValue(dataItem,
					OLAPItemType.HIERNAME);
			if (value == null) {
				MessageFormatter mft = IQDataServicesResourceBundle
						.getMessageFormatter("DataItemSortBadMemberName.txt");
				throw new GenerationException(mft);
			} else
				sortNameBuff.append(value);

		} else if (expression instanceof CalculatedMember) {
			CalculatedMember calcMem = (CalculatedMember) expression;
			try {
				sortNameBuff.append(calcMem.getUniqueName());
			} catch (MetadataException e1) {
				String message = e1.getLocalizedMessage();
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(message);
				throw new GenerationException(e1, message);
			}
		} else if (expression instanceof NamedSet) {
			String value = (String) olapValues.getOLAPValue(dataItem,
					OLAPItemType.HIERNAME);
			if (value == null) {
				MessageFormatter mft = IQDataServicesResourceBundle
						.getMessageFormatter("DataItemSortBadMemberName.txt");
				throw new GenerationException(mft);
			} else {
				sortNameBuff.append(value);
			}

		} else if (expression instanceof Measure) {
			sortNameBuff.append(buildCoreExpression(expression, olapValues));
		} else if (expression instanceof ResourceAwareStringExpression) {
			// Resource-aware expressions use HIERNAME when olapValues has it. Otherwise the
			// hierarchy name is computed from the model in its computational locale, and a null
			// result fails.
			try {
				Object valueO = olapValues.getOLAPValue(dataItem,
						OLAPItemType.HIERNAME);
				String valueOfSortName = null;
				if (valueO == null) {
					valueOfSortName = BusinessQueryOLAPUtil.getHierarchyName(model,dataItem,model.getComputationalLocale());
					if (valueOfSortName == null) {
						MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("DataItemSortBadMemberName.txt");
						throw new GenerationException(mft);
					}
				} else {
					valueOfSortName = (String) valueO;
				}
				sortNameBuff.append(valueOfSortName);
			} catch (MetadataException me) {
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(expression.toString());
				String message = IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt");
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(message);
				throw new GenerationException(me, message);

			}

		} else {
			// Any other expression type cannot be sorted and raises GenerationException.
			MessageFormatter mft = IQDataServicesResourceBundle
					.getMessageFormatter("DataItemSortNoMemberLevelDimensionName.txt");
			throw new GenerationException(mft);
		}

		if (_logger.isInfoEnabled()) {
			_logger.info(sortNameBuff.toString());
		}
		return sortNameBuff.toString();
	}

	public static String getStartingLevel(DataItem dataItem)
			throws GenerationException {
		String startingLevel = null;
		try {
			startingLevel = dataItem.getStartingLevelName();
		} catch (MetadataException me) {
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(dataItem.toString());
			String message = IQDataServicesResourceBundle
					.getStringResource("MDXGenerationUtilMetaSL.txt");
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(message);
			throw new GenerationException(me, message);
		}
		return startingLevel;
	}

	@SuppressWarnings("deprecation")
	public static String getTypeOfSortString(
			AbstractEnumerationObject sortDirection)
			throws GenerationException {
		// Returns the tail of an MDX ORDER call, which is the direction flag and the closing
		// parenthesis, or null for no sort. Hierarchical directions give ASC and DESC, which keep
		// members under their parents; plain directions give BASC and BDESC, which break the
		// hierarchy. Constants of both action types are matched by identity, and anything else
		// raises GenerationException.
		String sortValue = null;
		if (sortDirection == DataItemActionType.SORT_NONE
				|| sortDirection == BusinessQueryActionType.SORT_NONE) {
			// no sort
		} else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING
				|| sortDirection == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) {
			sortValue = ", ASC)";
		} else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING
				|| sortDirection == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) {
			sortValue = ", DESC)";
		} else if (sortDirection == DataItemActionType.SORT_ASCENDING
				|| sortDirection == BusinessQueryActionType.SORT_ASCENDING) {
			sortValue = ", BASC)";
		} else if (sortDirection == DataItemActionType.SORT_DESCENDING
				|| sortDirection == BusinessQueryActionType.SORT_DESCENDING) {
			sortValue = ", BDESC)";
		} else {
			Object[] msgArgs = {
					sortDirection,
					IQDataServicesResourceBundle
							.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt") };
			MessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;

		}
		return sortValue;
	}

	/**
	 * build the MDX for orphan Dataitems.
	 * 
	 * @param item
	 * @param mdxFilter
	 * @return
	 * @throws GenerationException
	 */
	public static String buildMDXForOrphan(final DataItem item,
			String mdxFilter, final OLAPValues olapValues,
			final DataSelection model) throws GenerationException {
		// Time expression measures get no orphan definition.
		if (item.getExpression() instanceof TimeExpressionMeasure)
			return "";
		// Builds the item's member set and stores it as the MDX expression of the item's variable,
		// which is reused or created and labelled with its HIERNAME. That variable is registered
		// in olapValues and its MDX phrase returned. The item must already have a HIERNAME value,
		// because toString is called on it. mdxFilter is only written to the debug log.
		String asClause = buildMembersDefinition(item, olapValues, model);
		if (asClause == null)
			return "";
		applyDebugStatement("MDX constructed for Orphans: " + mdxFilter, MDXGenerationUtil.class);
		MDXVariable mdxVariable = getOrphanedMDXVariableOrCreate(item,olapValues.getOLAPValue(item, OLAPItemType.HIERNAME).toString(),olapValues, model);

		mdxVariable.setMDXExpression(asClause);
		olapValues.setOLAPValue(item, OLAPItemType.MDXVARIABLE, mdxVariable);

		return mdxVariable.getMDXPhrase();
	}

	public static MDXVariable getOrphanedMDXVariableOrCreate(DataItem resultItem,
			String hierName, OLAPValues olapValues, DataSelection model) throws GenerationException {

		MDXVariable mdxVariable = null;
		MetadataInterface metadataInterface = olapValues
				.getMetadataInterface();

		/*
		 * Reuse the item's mdxVar if there is one, otherwise build a new one.
		 */
		if (!olapValues.hasOLAPValue(resultItem)) {
			// An item without OLAP values gets a new variable whose label is not set here, since
			// hierName is applied only in the else branch. The new variable is not stored here;
			// buildMDXForOrphan stores it after setting its expression.
			mdxVariable = new MDXVariable(metadataInterface,resultItem, true, model);
		} else {
			// A missing or wrongly typed entry is replaced by a new variable.
			Object mdxVar = olapValues.getOLAPValue(resultItem,	OLAPItemType.MDXVARIABLE);
			if (mdxVar == null) {
				mdxVariable = new MDXVariable(metadataInterface,resultItem, true, model);
			} else if (mdxVar instanceof MDXVariable) {
				mdxVariable = (MDXVariable) mdxVar;
			} else {
				mdxVariable = new MDXVariable(metadataInterface,resultItem, true, model);
			}

			if (hierName != null) {
				mdxVariable.setLabel(hierName);
			}
		}
		return mdxVariable;
	}

	public static List<DataItem> getOrphanedList(
			List<DataItem> potentialOrphans, OLAPValues olapValues) throws GenerationException {
		List<DataItem> orphanedStepDataItems = new ArrayList<DataItem>();
		applyDebugStatement("Creating orphaned step List ", MDXGenerationUtil.class);
		// Items without OLAP values have their label stored by isDataItemVisibleOrOrphaned and are
		// counted as orphans.
		for (DataItem daItem : potentialOrphans) {
			if (!isDataItemVisibleOrOrphaned(daItem, olapValues)) {
				orphanedStepDataItems.add(daItem);
			}
		}
		return orphanedStepDataItems;
	}

	/**
	 * Tests if a data item is visible. An item without OLAP values gets its
	 * label stored and is treated as orphaned.
	 * 
	 * @param daItem
	 * @param olapValues
	 * @return
	 * @throws GenerationException
	 */
	public static boolean isDataItemVisibleOrOrphaned(final DataItem daItem,
			final OLAPValues olapValues) throws GenerationException {
		// An item without OLAP values is treated as orphaned. Its label in the viewer locale, with
		// quotes doubled for quoted MDX, is stored as its LABEL value, and false is returned.
		// Otherwise visibility comes from olapValues.isVisible.
		boolean isVisible = true;
		// Check to see that we have values here?
		if (!olapValues.hasOLAPValue(daItem)) {
			Locale locale = LocaleUtilities.getDefaultViewerLocale(daItem
					.getBusinessModel());
			String label = daItem.getLabel(locale);

			label = MDXGenerationUtil.repairQuotes(label);
			olapValues.setOLAPValue(daItem, OLAPItemType.LABEL, label);

			isVisible = false;

		} else {
			isVisible = olapValues.isVisible(daItem);
		}
		return isVisible;

	}

	public static boolean isHiddenGroupFilter(DataItem dataItem,
			OLAPValues olapValues) {
		boolean returnValue = false;
		Iterator<FilterItem> iteratorForFilter = olapValues
				.getFilterListForMDX().iterator();
		FilterItem filter = null;
		while (iteratorForFilter.hasNext()) {
			filter = iteratorForFilter.next();
			ExpressionInterface expression = filter.getExpression();
			// Only business-group filters count, and a match is by data item label ignoring case,
			// so a filter on "Region" hides a data item labelled "REGION". Filters that compare
			// something other than a DataItem are skipped.
			if (expression instanceof BusinessGroupMemberFilterExpression) {
				MemberFilterExpression mfe = (MemberFilterExpression) expression;
				ExpressionInterface expr = mfe.getWhatToCompare();

				// get the dataItem and compare to determine if the hidden
				// filter
				// is on the mdx.
				if (expr instanceof DataItem) {
					if (dataItem.getLabel().equalsIgnoreCase(
							((DataItem) expr).getLabel())) {
						returnValue = true;
						break;
					}
				}

			}
		}
		return returnValue;
	}

	/**
	 * hidden items may be DataItems or reference thereof
	 * 
	 * @param item
	 * @param hiddenResults
	 * @return
	 */
	public static boolean isHiddenItem(final DataItem item,
			List<DataItem> hiddenResults) {
		// A direct match uses List.contains and therefore equals. Otherwise each hidden entry's
		// reference chain is followed and each base item compared by identity, so with hidden list
		// [R], where R references B, isHiddenItem(B) is true. The item argument itself is not
		// unwrapped, so passing a reference does not match its base.
		boolean isHidden = false;
		DataItem hiddenItem;
		// first we check if this exact dataItem is in the list of hidden results
		if (hiddenResults.contains(item))
			isHidden = true;
		// if not, then we check for hidden references:
		Iterator<DataItem> it = hiddenResults.iterator();
		while (!isHidden && it.hasNext()) {
			hiddenItem = it.next();
			while (!isHidden && hiddenItem instanceof DataItemReference) { // returning
																			// referenced
																			// dataItem
				hiddenItem = ((DataItemReference) hiddenItem).getBaseDataItem();
				isHidden = hiddenItem == item;
			}
		}
		return isHidden;
	}

	/**
	 * Is the particular dataItem labelled checkLabel in the list of list (of
	 * dataItems)?
	 * 
	 * @param list
	 * @param checkLabel
	 * @return
	 */
	public static boolean isDataItemInList(List list, String checkLabel) {
		// Data items match by exact label and other elements by equals against the label string.
		// The loop stops at the first match, and a null or empty list gives false.
		boolean isInList = false;
		if (list == null || list.isEmpty())
			return false;
		Iterator<Object> dataIR = list.iterator();
		while (dataIR.hasNext()) {
			Object object = dataIR.next();
			if (object instanceof DataItem) {
				DataItem datt = (DataItem) object;
				if (datt.getLabel().equals(checkLabel))
					isInList = true;
				else
					continue;
			} else {
				if (object.equals(checkLabel))
					isInList = true;
				else
					continue;
			}
			break;
		}
		return isInList;
	}

	/**
	 * is an expression a measure?
	 * 
	 * @param expression
	 * @return
	 */
	public static boolean isMeasure(ExpressionInterface expression) {

		// Measures, time measures and fraction-of-total expressions count as measures outright,
		// and data items count by their structure. OLAP resource-aware expressions go by their own
		// flag, tested before the generic resource-aware branch. Other resource-aware expressions
		// go by the structure of the first data item they contain, and give false when they
		// contain none.
		boolean isMeasure = false;
		if ((expression instanceof Measure)
				|| (expression instanceof TimeExpressionMeasure)
				|| (expression instanceof FractionOfTotalExpression))
			isMeasure = true;
		else if (expression instanceof DataItem) {
			DataItem daItem = (DataItem) expression;
			StructureOfDataItem struct = daItem.getStructure();
			if (struct.equals(StructureOfDataItem.STRUCTURE_MEASURE))
				isMeasure = true;
		} else if (expression instanceof OLAPResourceAwareStringExpression) {
			isMeasure = ((OLAPResourceAwareStringExpression) expression)
					.isMeasure();
		} else if (expression instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression rsExpression = (ResourceAwareStringExpression) expression;
			List<DataItem> daList = rsExpression.getResources(DataItem.class,
					BusinessModel.SEARCH_THRU_ALL);
			if (daList.isEmpty()) {
				return isMeasure;
			}
			// use first dataIem in expression.
			DataItem daItem = daList.get(0);
			StructureOfDataItem struct = daItem.getStructure();
			if (struct.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				isMeasure = true;
			}
		}
		return isMeasure;

	}

	public static boolean isMultipleMemberInStep(StepInterface step,
			DataItem resultItem) {
		boolean multipleMembers = true;
		// The step must be a DataItemMemberFilter. For filter type 1, members are fetched from the
		// data services for the result item with the argument -999; otherwise the step's own
		// member names are used. The result is false only when a member list was obtained and
		// holds fewer than two entries; a failed fetch is logged and leaves the result true.
		int type = ((DataItemMemberFilter) step).getMemberFilterType();
		List members = null;
		if (type == 1) {

			try {
				IQDataServices iqDataService = IQDataServicesFactory
						.newService();
				members = iqDataService.getMembers(resultItem,	-999);
			} catch (DataServicesException e) {
				Object[] msgArgs = {
						resultItem.toString(),
						e.getLocalizedMessage(),
						IQDataServicesResourceBundle
								.getStringResource("MDXGenerationDataExcGetMetadata.txt") };

				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(msF.toString(), e);

			}
		} else {
			members = ((DataItemMemberFilter) step).getMemberNames();
		}
		if (members != null && members.size() < 2)
			multipleMembers = false;
		return multipleMembers;
	}
	
	public static boolean isOldByGroupExpression(ExpressionInterface filterExpression, BusinessQuery model, String filterId, FilterItem filter){
		boolean isOldByGroup = false;
		if (filterId == null) {

			_logger.debug("FilterId is null");

			return isOldByGroup;
		}

		// Only member filters qualify. An ID whose first seven characters equal "ByGroup" ignoring
		// case, such as "bygroup_3", marks an old by-group at once. Shorter IDs and other prefixes
		// are decided by ByGroupCreator.isByGroupFilter.
		if (filterExpression instanceof MemberFilterExpression) {
			if (filterId.regionMatches(true, 0, "ByGroup", 0, 7)) {
				isOldByGroup = true;
			} else {
				isOldByGroup = ByGroupCreator.isByGroupFilter(model,
						filter);
			}

		}
		return isOldByGroup;
	}

	public static boolean isResultItemInList(List resultItems,
			DataItem resultItem) {
		boolean inList = false;
		Iterator iterator = resultItems.iterator();
		List<String> listOfLabels = new ArrayList<String>();
		while (iterator.hasNext()) {
			Object objectInList = iterator.next();
			if (objectInList instanceof DataItem) {
				listOfLabels.add(((DataItem) objectInList).getLabel());
			}
		}
		// Membership is by exact label, and elements that are not data items are ignored.
		inList = listOfLabels.contains(resultItem.getLabel());
		return inList;
	}

	/**
	 * Checks whether the data item is based on a time dimension hierarchy or
	 * has a time expression type.
	 * 
	 * @param dataItem
	 * @return
	 * @throws GenerationException
	 */
	public static boolean isTimeDimension(DataItem dataItem)
			throws GenerationException {
		ExpressionInterface expression = dataItem.getExpression();
		boolean isTimeDimension = false;
		// Only hierarchies are checked through their owning dimension's type. Levels, dimensions
		// and other expressions are decided by their expression type alone.
		if (expression instanceof Hierarchy) {
			Hierarchy hierarchy = (Hierarchy) expression;
			try {
				Dimension owningDimension = hierarchy.getOwningDimension();
				int dimType = owningDimension.getDimensionType();
				// dimension type 0 is the time dimension
				if (dimType == 0)
					isTimeDimension = true;
			} catch (MetadataException me) {
				Object[] msgArgs = {
						IQDataServicesResourceBundle
								.getStringResource("DataItemSortBadHierarchyName.txt"),
						me.getLocalizedMessage() };
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(expression.toString());
				MessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				if (_logger.isEnabledFor(ERROR_LEVEL))
					_logger.error(msF.toString());
				throw new GenerationException(msF, me);
			}
		} else {
			// expression types 4, 5 and 6 are time types
			int isTimeIndicator = expression.getExpressionType();
			if ((isTimeIndicator == 4)
					|| (isTimeIndicator == 5)
					|| (isTimeIndicator == 6))
				isTimeDimension = true;
		}

		return isTimeDimension;
	}

	/**
	 * IOM connection exists, let's get the version.
	 *
	 * @param dataSelection
	 *            (used for logging)
	 * @param cubeName
	 *            (used for logging)
	 * @param olapConnection
	 * @return Double - version.
	 * @throws GenerationException
	 */
	public static Double getMDXVersion(final DataSelection dataSelection,
			final String cubeName, final OLAPConnectionResource olapConnection)
			throws GenerationException {

		// Starts from the default 9.02, which is returned at once when there is no connection.
		// With a connection, the first entry of the server status info replaces it. A missing
		// status interface or a GenericError is only logged as a warning, after which the default
		// is parsed and returned.
		String version = VERSION_NEW_MDXGENERATION_BEGAN;
		Double versionInt = Double.valueOf(VERSION_NEW_MDXGENERATION_BEGAN);
		if (olapConnection == null)
			return versionInt;

		org.omg.CORBA.Object corbaObject = olapConnection.getObject();

		try {
			IServerStatus isHelper = IOMServerUtils
					.GetIServerStatus(corbaObject);

			if (isHelper != null) {
				StringSeqHolder holderInfo = new StringSeqHolder();
				isHelper.ServerStatusGetInfo(holderInfo);
				String[] holderString = holderInfo.value;
				if (holderString.length > 0) {
					version = holderString[0]; // all we care about is the first
												// entry
					_logger.debug("getMDXVersion(): IOM MDX version = ["
							+ version + "]");
				}
			} else {
				MessageFormatter msF = IQDataServicesResourceBundle
						.getMessageFormatter(WARNING_GET_SERVER_VERSION);
				_logger.warn(msF);
			}
		} catch (GenericError e) {
			_logger.warn(cubeName, e);
			MDXGenerationUtil.newGenerationException(
					WARNING_GET_SERVER_VERSION, dataSelection, e);
		}
		// Keeps the leading digits plus an optional dot and the digits after it, dropping the
		// rest, so "9.04.01M0" gives "9.04" and "9.3 build" gives "9.3". The result is a Double,
		// so "9.1" parses to 9.1, which compares greater than 9.02.
		String versionParsed = version.replaceAll("^([\\d]+([.][\\d]*)?).*", "$1");
		_logger.debug("getMDXVersion(): parsing MDX version = [" + versionParsed + "]");
		versionInt = Double.parseDouble(versionParsed); // parse major.minor versions
		_logger.debug("getMDXVersion(): returning MDX version = "
				+ versionInt);
		return versionInt;
	}

	/**
	 * Builds a GenerationException and logs it.
	 *
	 * @param errorConnectingToOlapServer
	 *            - this is the bundle resource name for the method when the
	 *            call from OLAP fails.
	 * @param dataSelection
	 *            - used in log message only.
	 * @param e
	 *            - optionally, an exception to be nested.
	 * @return GenerationException
	 */
	public static GenerationException newGenerationException(
			String errorConnectingToOlapServer,
			final DataSelection dataSelection, Exception e) {
		// dataSelection must not be null, because its identity string is logged first. With a
		// resource key, the formatter is built, logged (with e when given) and used as the
		// message. With no key, only e is logged and the exception gets a null formatter. The
		// exception is returned, not thrown.
		if (_logger.isEnabledFor(ERROR_LEVEL))
			_logger.error(dataSelection.getIdentityString());
		MessageFormatter msF = null;
		if (errorConnectingToOlapServer == null) {
			if (e != null) {
				_logger.error(e);
			}
		} else {
			msF = IQDataServicesResourceBundle
					.getMessageFormatter(errorConnectingToOlapServer);
			if (e == null) {
				_logger.error(msF);
			} else {
				_logger.error(msF, e);
			}
		}
		return e == null ? new GenerationException(msF) : new GenerationException(
				msF, e);
	}

	/**
	 * Appends the VISUALTOTALS_BEHAVIOR clause that blanks disabled totals.
	 *
	 * @param mdx
	 *            -- generated until now.
	 * @param disableTotal
	 *            - whether totals are disabled
	 * @param firstHierarchy
	 *            -- hierarchy the clause applies to.
	 * @return -- completed MDX syntax.
	 */
	public static String buildDisabledTotalsClause(String mdx,
			final boolean disableTotal, final String firstHierarchy,
			final DataSelection ds, final DataItem dataItem) {

		StringBuilder clause = new StringBuilder();
		clause.append(mdx);
		// The clause is added only when totals are disabled, a hierarchy is given and the
		// lower-cased text has no "visualtotal" after its first character. The default is BLANK;
		// if exactly one totaling type is disabled for the item, SUBTOTAL selects BLANK_SUBTOTALS
		// and AXISTOTAL selects BLANK_TOTALS. For example, SUBTOTAL with "[Geo]" appends ",
		// VISUALTOTALS_BEHAVIOR=(BLANK_SUBTOTALS,{[Geo]})". The item must have an entry in the
		// disabled-totals map.
		String uncasedMDXClause = mdx.toLowerCase();
		// check to see if clause request legal entity visualTotals behaviour
		int isVisualBehaviorInClause = uncasedMDXClause
				.indexOf("visualtotal");
		if (isVisualBehaviorInClause <= 0 && disableTotal
				&& firstHierarchy != null) {
			String totalCommand = DISABLEALLTOTAL; // OLAP turn off all
													// visual totals
			// check for lower option to turn off totals.
			Map<DataItem, Set<TotalingType>> disabledItems = DisabledTotalsBuilder
					.getDisabledTotalingByItem(ds);
			Set<TotalingType> disabledType = disabledItems.get(dataItem);
			if (disabledType.size() == 1) {
				Object[] tObject = disabledType.toArray();
				TotalingType tType = (TotalingType) tObject[0];
				if (tType.equals(TotalingType.SUBTOTAL))
					totalCommand = DISABLESUBTOTAL;
				else if (tType.equals(TotalingType.AXISTOTAL))
					totalCommand = DISABLETOTAL;
			}
			// disable relative to first hierarchy
			clause.append(", ").append(totalCommand).append("{")
					.append(firstHierarchy).append("})");
		}
		return clause.toString();
	}
}
