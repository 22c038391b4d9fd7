/*
 * Turns the filters applied to a data selection into localized, human-readable sentences, for both
 * OLAP and relational business models. The public entry points first settle a locale: the one
 * given, else the connection's, else the model's default. They then walk the selection's filter
 * items, each result data item's steps and the row and column role steps, and dispatch on the
 * runtime class of each expression or step to a method that fills a message pattern. Patterns and
 * labels are looked up by resource key through IQUtilResourceBundle; OLAP texts also query the
 * MetadataInterface for member labels, levels and first or last members, while relational texts
 * recurse through the expression tree. Non-empty descriptions are interleaved with the localized
 * AND label, marker strings are swapped for HTML markup, and most lookup failures are logged and
 * become empty text rather than exceptions.
 */
package com.ralnoro.iquery.util.impl;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.dataselectors.filterandrank.RankOrderEnum;
import com.ralnoro.dataselectors.filterandrank.RankTypeEnum;
import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterValueFormatter;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.NonCalculatedValue;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SASScope(value="ALL")
@SubjectToChange
public class AppliedFilter {
	/**
	 * Resource keys are built as prefix + name + postfix, so CONTAINS below is the key
	 * "AppliedFiltersUtil.CONTAINS.fmt.txt". The constants hold keys, not display text, and
	 * getStringResource or getMessageString resolves them for a locale each time they are used.
	 */
	private static final String PROP_PREFIX = "AppliedFiltersUtil.";
    private static final String PROP_POSTFIX = ".fmt.txt";
    
    /**
     * Key for a measures label, built the same way as the AppliedFiltersUtil keys.
     */
    public static final String OLAP_MEASURES = PROP_PREFIX + "measures" + PROP_POSTFIX;
    /**
     * Time level label keys use their own prefix and a ".txt" suffix, e.g.
     * "OLAPTimeFilterUtil.year.txt". Each singular key has a plural partner, and
     * getReadableTextForTimeLevel adds the singular label first and the plural second.
     */
    public static final String OLAP_TIME_FILTER_PERIODS = "OLAPTimeFilterUtil" + ".periods" + ".txt";
    public static final String OLAP_TIME_FILTER_PERIOD = "OLAPTimeFilterUtil" + ".period" + ".txt";
    public static final String OLAP_TIME_FILTER_YEARS = "OLAPTimeFilterUtil" + ".years" + ".txt";
    public static final String OLAP_TIME_FILTER_YEAR = "OLAPTimeFilterUtil" + ".year" + ".txt";
    public static final String OLAP_TIME_FILTER_WEEKS = "OLAPTimeFilterUtil" + ".weeks" + ".txt";
    public static final String OLAP_TIME_FILTER_WEEK = "OLAPTimeFilterUtil" + ".week" + ".txt";
    public static final String OLAP_TIME_FILTER_SECONDS = "OLAPTimeFilterUtil" + ".seconds" + ".txt";
    public static final String OLAP_TIME_FILTER_SECOND = "OLAPTimeFilterUtil" + ".second" + ".txt";
    public static final String OLAP_TIME_FILTER_QTRS = "OLAPTimeFilterUtil" + ".quarters" + ".txt";
    public static final String OLAP_TIME_FILTER_QTR = "OLAPTimeFilterUtil" + ".quarter" + ".txt";
    public static final String OLAP_TIME_FILTER_MONTHS = "OLAPTimeFilterUtil" + ".months" + ".txt";
    public static final String OLAP_TIME_FILTER_MONTH = "OLAPTimeFilterUtil" + ".month" + ".txt";
    public static final String OLAP_TIME_FILTER_MINUTES = "OLAPTimeFilterUtil" + ".minutes" + ".txt";
    public static final String OLAP_TIME_FILTER_MINUTE = "OLAPTimeFilterUtil" + ".minute" + ".txt";
    public static final String OLAP_TIME_FILTER_HOURS = "OLAPTimeFilterUtil" + ".hours" + ".txt";
    public static final String OLAP_TIME_FILTER_HOUR = "OLAPTimeFilterUtil" + ".hour" + ".txt";
    public static final String OLAP_TIME_FILTER_HALF_YEARS = "OLAPTimeFilterUtil" + ".halfYears" + ".txt";
    public static final String OLAP_TIME_FILTER_HALF_YEAR = "OLAPTimeFilterUtil" + ".halfYear" + ".txt";
    public static final String OLAP_TIME_FILTER_DAYS = "OLAPTimeFilterUtil" + ".days" + ".txt";
    public static final String OLAP_TIME_FILTER_DAY = "OLAPTimeFilterUtil" + ".day" + ".txt";
    
    /**
     * Labels for the column and row roles. getOLAPBusinessQueryStepFilterDescription puts the
     * matching one, followed by ", ", in front of a role step's text.
     */
    public static final String COLUMNS = PROP_PREFIX + "columns" + PROP_POSTFIX;
    public static final String ROWS = PROP_PREFIX + "rows" + PROP_POSTFIX;
    
    /**
     * The AND label is inserted between separate descriptions in the result lists. Both keys are
     * also what getConditionalRelationTypeText returns for AND and OR relations, to be resolved
     * later as separators or relation labels.
     */
    public static final String UTIL_BOOLEAN_OR = "Util.Boolean.OR.Label" + ".txt";
    public static final String UTIL_BOOLEAN_AND = "Util.Boolean.AND.Label" + ".txt";
    
    /**
     * The patterns below receive their arguments in the order the builder methods pass them; for
     * the contains pair that is the compared text and then the contained text.
     */
    public static final String CONTAINS = PROP_PREFIX + "CONTAINS"
            + PROP_POSTFIX;

    public static final String DOES_NOT_CONTAIN = PROP_PREFIX + "DOES_NOT_CONTAIN"
            + PROP_POSTFIX;

    /**
     * Like patterns get the compared text and the pattern text, with any escape clause already
     * appended to the pattern text.
     */
    public static final String LIKE = PROP_PREFIX + "LIKE"
            + PROP_POSTFIX;

    public static final String NOT_LIKE = PROP_PREFIX + "NOT_LIKE"
            + PROP_POSTFIX;

    /**
     * Filled with the compared text and the list text that getTextForValueList folds from the
     * comparison list.
     */
    public static final String IS_IN_LIST_OR_EQUAL_TO = PROP_PREFIX + "IS_IN_LIST_OR_EQUAL_TO"
            + PROP_POSTFIX;

    public static final String IS_NOT_IN_LIST_OR_EQUAL_TO = PROP_PREFIX + "IS_NOT_IN_LIST_OR_EQUAL_TO"
            + PROP_POSTFIX;

    /**
     * These take a single argument, the text of the expression tested for null.
     */
    public static final String IS_NULL = PROP_PREFIX + "IS_NULL"
            + PROP_POSTFIX;

    public static final String IS_NOT_NULL = PROP_PREFIX + "IS_NOT_NULL"
            + PROP_POSTFIX;

    /**
     * Take one argument and wrap it; used for multiple-condition groups and for compound
     * conditions that have one side and no relation type.
     */
    public static final String GROUP = PROP_PREFIX + "GROUP"
            + PROP_POSTFIX;

    public static final String NOT_GROUP = PROP_PREFIX + "NOT_GROUP"
            + PROP_POSTFIX;

    /**
     * Take the left text, the localized relation label and the right text, in that order.
     */
    public static final String COMPOUND = PROP_PREFIX + "COMPOUND"
            + PROP_POSTFIX;

    public static final String NOT_COMPOUND = PROP_PREFIX + "NOT_COMPOUND"
            + PROP_POSTFIX;

    /**
     * Fold pattern used by getTextForValueList: it receives the text built so far, the resolved
     * separator and the next entry, and its output becomes the new text so far.
     */
    public static final String COMPOUND_JOIN = PROP_PREFIX + "COMPOUND_JOIN"
            + PROP_POSTFIX;

    /**
     * Outer pattern that wraps a whole folded list as its only argument.
     */
    public static final String LIST_OF_VALUES = PROP_PREFIX + "LIST_OF_VALUES"
            + PROP_POSTFIX;

    /**
     * Resolved to text once per list, before folding starts, and then passed as the middle join
     * argument.
     */
    public static final String LIST_OF_VALUES_SEPARATOR = PROP_PREFIX + "LIST_OF_VALUES_SEPARATOR"
            + PROP_POSTFIX;

    /**
     * Join pattern for value lists; getTextForValueList applies it once per entry after the first.
     */
    public static final String LIST_OF_VALUES_JOIN = PROP_PREFIX + "LIST_OF_VALUES_JOIN"
            + PROP_POSTFIX;

    /**
     * Data item patterns chosen by getDataItemText from the item's usage; each takes the label as
     * its first argument.
     */
    public static final String CHARACTER_DI = PROP_PREFIX + "CHARACTER_DI"
            + PROP_POSTFIX;

    public static final String AGGREGATE_DI = PROP_PREFIX + "AGGREGATE_DI"
            + PROP_POSTFIX;
    
    /**
     * Used instead of AGGREGATE_DI when the aggregation's syntax token is empty, so it takes only
     * the label.
     */
    public static final String AGGREGATE_DI_MISSING_FUNCTION = PROP_PREFIX + "AGGREGATE_DI_MISSING_FUNCTION"
            + PROP_POSTFIX;

    public static final String DETAIL_DI = PROP_PREFIX + "DETAIL_DI"
            + PROP_POSTFIX;
    
    /**
     * Rank type labels for sum, percent and count, resolved to text and passed as the third rank
     * argument.
     */
    public static final String RANK_SUM = PROP_PREFIX + "RANK_SUM"
            + PROP_POSTFIX;

    public static final String RANK_PERCENT = PROP_PREFIX + "RANK_PERCENT"
            + PROP_POSTFIX;

    public static final String RANK_COUNT = PROP_PREFIX + "RANK_COUNT"
            + PROP_POSTFIX;

    /**
     * Rank order labels, resolved and passed as the first rank argument.
     */
    public static final String RANK_TOP = PROP_PREFIX + "RANK_TOP"
            + PROP_POSTFIX;

    public static final String RANK_BOTTOM = PROP_PREFIX + "RANK_BOTTOM"
            + PROP_POSTFIX;

    /**
     * Three-argument OLAP rank patterns (order, value, type), used when the rank qualifiers
     * produce no text, so no "by" part is shown.
     */
    public static final String OLAP_RANK_WITH_TIES = PROP_PREFIX + "OLAP_RANK_WITH_TIES"
            + PROP_POSTFIX;

    public static final String OLAP_RANK_WITHOUT_TIES = PROP_PREFIX + "OLAP_RANK_WITHOUT_TIES"
            + PROP_POSTFIX;
    
    /**
     * Takes the escape character and is concatenated straight onto the like pattern text.
     */
    public static final String ESCAPE = PROP_PREFIX + "ESCAPE"
            + PROP_POSTFIX;

    /**
     * Filled with the compared text, the lower bound and the upper bound.
     */
    public static final String IS_BETWEEN = PROP_PREFIX + "IS_BETWEEN"
            + PROP_POSTFIX;

    public static final String IS_NOT_BETWEEN = PROP_PREFIX + "IS_NOT_BETWEEN"
            + PROP_POSTFIX;

    /**
     * Data based between patterns take four texts: what is filtered, what is compared, the lower
     * bound list and the upper bound list.
     */
    public static final String DBFE_BETWEEN = PROP_PREFIX + "DBFE_BETWEEN"
            + PROP_POSTFIX;

    public static final String DBFE_NOT_BETWEEN = PROP_PREFIX + "DBFE_NOT_BETWEEN"
            + PROP_POSTFIX;

    /**
     * Comparison patterns picked by getFormatForOperator or getOperatorString; each takes the left
     * text and then the right text.
     */
    public static final String IS_EQUAL = PROP_PREFIX + "IS_EQUAL"
            + PROP_POSTFIX;

    public static final String IS_GREATER_THAN = PROP_PREFIX + "IS_GREATER_THAN"
            + PROP_POSTFIX;

    public static final String IS_GREATER_THAN_OR_EQUAL = PROP_PREFIX + "IS_GREATER_THAN_OR_EQUAL"
            + PROP_POSTFIX;

    public static final String IS_LESS_THAN = PROP_PREFIX + "IS_LESS_THAN"
            + PROP_POSTFIX;

    public static final String IS_LESS_THAN_OR_EQUAL = PROP_PREFIX + "IS_LESS_THAN_OR_EQUAL"
            + PROP_POSTFIX;

    public static final String IS_NOT_EQUAL = PROP_PREFIX + "IS_NOT_EQUAL"
            + PROP_POSTFIX;

    /**
     * Four-argument rank patterns: order label, rank value, type label and the text naming what is
     * ranked.
     */
    public static final String RANK_WITH_TIES = PROP_PREFIX + "RANK_WITH_TIES"
            + PROP_POSTFIX;

    public static final String RANK_WITHOUT_TIES = PROP_PREFIX + "RANK_WITHOUT_TIES"
            + PROP_POSTFIX;
    
    /**
     * Fallback for operators without a pattern of their own: left text, the operator's toString
     * and right text.
     */
    public static final String TEXT_FORMAT = PROP_PREFIX + "TEXT_FORMAT"
            + PROP_POSTFIX;
    
    /**
     * Takes the role label, with its trailing ", ", and the step's message text.
     */
    public static final String ROW_COLUMN_FILTER = PROP_PREFIX + "ROW_COLUMN_FILTER"
            + PROP_POSTFIX;
    
    /**
     * Takes the label, with any separator already appended, and the filter text; every labelled
     * description goes through it.
     */
    public static final String STEP_FILTER = PROP_PREFIX + "STEP_FILTER"
            + PROP_POSTFIX;
    
    /**
     * N-period patterns take the count, the level label and the member text; the relative variants
     * insert the first or last wording before the member text.
     */
    public static final String TIME_FIRST_PERIODS_FILTER = PROP_PREFIX + "TIME_FIRST_PERIODS_FILTER"
            + PROP_POSTFIX;
    
    public static final String TIME_FIRST_PERIODS_RELATIVE_FILTER = PROP_PREFIX + "TIME_FIRST_PERIODS_RELATIVE_FILTER"
                        + PROP_POSTFIX;
        
    public static final String TIME_LAST_PERIODS_FILTER = PROP_PREFIX + "TIME_LAST_PERIODS_FILTER"
                        + PROP_POSTFIX;
    
    public static final String TIME_LAST_PERIODS_RELATIVE_FILTER = PROP_PREFIX + "TIME_LAST_PERIODS_RELATIVE_FILTER"
                        + PROP_POSTFIX;
    
    /**
     * One pattern per combination of absolute or relative range ends; getOLAPTimeRangeFilterText
     * picks one and fills it with that combination's own argument list.
     */
    public static final String TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER = PROP_PREFIX + "TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER"
                        + PROP_POSTFIX;
    
    public static final String TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER = PROP_PREFIX + "TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER"
                        + PROP_POSTFIX;
    
    public static final String TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER = PROP_PREFIX + "TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER"
                        + PROP_POSTFIX;
    
    public static final String TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER = PROP_PREFIX + "TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER"
                        + PROP_POSTFIX;
    
    /**
     * Take the joined member labels as their only argument; a negated member filter uses the "not
     * equal" pattern.
     */
    public static final String OLAP_EQUAL_TO = PROP_PREFIX + "OLAP_EQUAL_TO"
            + PROP_POSTFIX;

    public static final String OLAP_IS_NOT_EQUAL_TO = PROP_PREFIX + "OLAP_IS_NOT_EQUAL_TO"
            + PROP_POSTFIX;
    
    /**
     * Plain strings, not assembled from PROP_PREFIX and PROP_POSTFIX like the keys above.
     */
    public static final String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Asolute_To_Absolute_Filter";
    public static final String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Asolute_To_Relative_Filter";
    public static final String TIME_PARALLEL_PERIODS_RELATIVE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Relative_To_Absolute_Filter";
    public static final String TIME_PARALLEL_PERIODS_RELATIVE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Relative_To_Relative_Filter";
    
    /*
     * Placeholders that encodeSpecialCharacters replaces with HTML markup
     * (span tags and non-breaking spaces).
     */
   private static final String START_SPAN_BEGIN = "XAF_#$%$#";
   /**
    * Every occurrence of these four markers in a finished description is replaced by
    * encodeSpecialCharacters, including any that arrive inside labels or values, so each marker
    * has to stay distinct from the others and from text meant to be shown unchanged.
    */
   private static final String START_SPAN_END = "XAF_!!789";
   private static final String NBSPACE = "XAF_%@$x$*";
   private static final String END_SPAN = "XAF_$$**";
	
    
    /**
     * Shared instance that renders expressions as readable text for getReadableText and
     * getReadableTextForMembers.
     */
    private static StringExpressionUtil expressionUtil = StringExpressionUtil.getInstance();
    
    /**
     * The "nothing to describe" value; callers test length, so empty texts are dropped when lists
     * are joined.
     */
    private static final String EMPTY_STRING ="";
    
    /**
     * Most caught exceptions are logged here at error level and then swallowed, so failures show
     * up in the log and as missing or shortened text, not as exceptions to the caller.
     */
    @SASScope
 	private static final Logger _logger = LogManager.getLogger("AppliedOLAPFilter.class");

    
    /**
     * Returns empty text when filterText is null. Otherwise the separator is appended only to a
     * non-empty label, so label "Region" with separator ", " becomes "Region, " before both go
     * into STEP_FILTER; a null label is passed to the pattern unchanged.
     */
    private static String addLabelTextToFilterText(String filterText, String label, String labelSeparator, Locale locale) {
 		String completeText = EMPTY_STRING;
 		if (filterText != null) {
 			if (label != null && label.length() > 0 && labelSeparator != null)  {
 				label = label + labelSeparator;
 			}
 			Object[] msgArgs = {label, filterText};
 			completeText = getMessageString(STEP_FILTER, msgArgs, locale);
 		}
 		return completeText;
 	}
    
    /**
     * Replaces the placeholders in each filter string with their HTML
     * equivalents.
     * 
     * @param filterStrings
     */
    private static List<String> encodeFilterText(
            List<String> filterStrings) {
        // Builds a new list of the same size and order; the input list is left as it was.
        ArrayList<String> encodedStrings = 
                new ArrayList<String>(filterStrings.size());
        for (String s : filterStrings) {
            encodedStrings.add(encodeSpecialCharacters(s));
        }
        return encodedStrings;
    }
    

    /**
     * Replaces the span and non-breaking space placeholders with HTML markup.
     * Returns an empty string for null or empty input.
     * 
     * @param string
     * @return
     */
    private static String encodeSpecialCharacters(String string) {
        // Null and empty input both map to the empty string, so callers never get null back.
        if (string == null || string.length() == 0) {
            return EMPTY_STRING;
        }

        int length = string.length();
        // The markers are replaced in a fixed order, span start, span end, span close, then space,
        // so START_SPAN_BEGIN + "class='x'" + START_SPAN_END + "Sales" + END_SPAN becomes "<span
        // class='x'>Sales</span>".
        string = Strings.replace(string, 0, length - 1, START_SPAN_BEGIN,
                "<span ");
        string = Strings.replace(string, 0, length - 1, START_SPAN_END, ">");
        string = Strings.replace(string, 0, length - 1, END_SPAN, "</span>");
        string = Strings.replace(string, 0, length - 1, NBSPACE, "&#160;");

        return string;
    }
    
    /**
     * Gathers the descriptions of the filters of the model, the data item
     * steps and the row and column role steps of an OLAP model.
     * 
     * @param model
     *            Model
     * @param metadata
     *            MetadataInterface - Used to look up member labels and, if no
     *            locale is given, the connection locale. May be null.
     * @param applyPromptValues
     *            boolean - Whether or not to replace the prompt labels with the
     *            values of the prompt. If false or values not available, prompt labels
     *            will be used.
     * @param locale
     * @param showByGroupFilter
     * @return List The descriptions, separated by the localized AND label.
     *         Returns an empty List if the model is not an OLAP model or has
     *         no filters.
     */
    public static List<String> getAllOLAPAppliedFilterDescription(
            DataSelection model, MetadataInterface metadata,
            boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {
    	// Stays empty unless the model and its business model exist and the structure is OLAP.
    	List<String> filters = new ArrayList<String>();

        if (model != null && model.getBusinessModel() != null
                && model.getBusinessModel().getStructure().isOLAP()) {
        	DataSourceCube cube = null;
        	String cubeName = null;
        	
        	// A failed cube lookup is logged and leaves cubeName null; the rest of the method
        	// still runs and passes that null name to every metadata lookup.
        	try {
				cube = OLAPConnectionInfoUtil.getCube(model);
			} catch (GenerationException e) {
				_logger.error(e.getLocalizedMessage(), e);		
			}
			if (cube != null) {
				try {
					cubeName = cube.getCubeName();
				} catch (MetadataException e) {
					_logger.error(e.getLocalizedMessage(), e);		
				}
			}
			
            // Locale order: the caller's locale, else the connection locale read through metadata,
            // else the model's default computational locale. A connection failure is not logged
            // and simply moves on to the default.
            if (locale == null && metadata != null) {
            	try {
            		locale = ConnectionUtil.getConnectionLocale(metadata);
            	} catch (ExecutionException e) {
            		locale = null;
            	}
            }
            if (locale == null) {
            	locale = LocaleUtilities.getDefaultComputationalLocale(model);
            }

            // ", " is the separator placed between a data item's label and its step text; filter
            // items use no separator.
            List<String> olapFilters = getAppliedOLAPFilters(model, ", ", metadata, cubeName, applyPromptValues, locale, showByGroupFilter);
            
            String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
            
			// Empty descriptions are dropped and the AND label goes between kept ones, so ["A",
			// "", "B"] becomes ["A", AND, "B"], never with a leading or trailing AND.
			for (String obj : olapFilters) {
				if (obj.length() > 0) {
					if (filters.size() > 0) {
						filters.add(andString);
					}
					filters.add(obj);
				}
			}

            // Encoding runs last so that markers anywhere in the list, including the AND label,
            // become HTML.
            filters = encodeFilterText(filters);
        }

        return filters;
    }

    /**
     * Relational counterpart of the OLAP method: returns an empty list unless the model is
     * relational. Otherwise the list starts with the non-step filter descriptions, which come back
     * already AND-joined and encoded, then gets the texts of the row and column role steps and of
     * the result data items' steps. Because the AND check looks at the whole result list, an AND
     * label also separates the non-step part from the first step text.
     */
    public static List<String> getAllRelationalAppliedFilterDescription(DataSelection model,
            MetadataInterface metadata, boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {
        List<String> filters = new ArrayList<String>();

       
        if (model != null && model.getBusinessModel() != null
                && model.getBusinessModel().getStructure().isRelational()) {

            if (locale == null && metadata != null) {
                try {
                    locale = ConnectionUtil.getConnectionLocale(metadata);
                } catch (ExecutionException e) {
                    locale = null;
                }
            }
            if (locale == null) {
                locale = LocaleUtilities.getDefaultComputationalLocale(model);
            }

            // non-step filters
            filters.addAll(getAllNonStepRelationalAppliedFilterDescriptions(model, locale, showByGroupFilter, applyPromptValues));
            
           // row and column role steps
            List<String> olapFilters = new ArrayList<String>();

            // Row steps are described before column steps; the column steps are appended to the
            // list returned for the row role.
            List<StepInterface> rowAndColSteps = model.getSteps(Role.ROW);
            rowAndColSteps.addAll(model.getSteps(Role.COLUMN));
            for (int j = 0; j < rowAndColSteps.size(); j++) {
                String text = EMPTY_STRING;
                StepInterface step = rowAndColSteps.get(j);
                // Navigation filters leave the text empty, which the join loop below drops.
                if (step instanceof DataItemNavigationFilter) {
                    // Navigation filters are not described.
                } else if (step instanceof DataItemRankFilter) {
                	// Row and column rank filters here are described with the relational value
                	// list renderer, not with member lookups.
                	text = getRankStepText(model, (DataItemRankFilter)step, locale, applyPromptValues);
                } else if (step instanceof BusinessQueryRankFilter) {
                	text = getRankRelationalStepTextForBQRF(model, (BusinessQueryRankFilter) step, locale, applyPromptValues);
                } else {
                    // Any other step type is described by its toString.
                    text = step.toString();
                }
                olapFilters.add(text);
            }
            // data item steps
            List<DataItem> items = model.getResultItems();
            for (DataItem di : items) {
                String text = EMPTY_STRING;
                List<StepInterface> diSteps = di.getSteps();
                // Each data item's steps are walked from last to first, so their texts appear in
                // reverse step order.
                for (int j = diSteps.size()-1; j >= 0; j--) {
                    StepInterface step = diSteps.get(j);
                    if (step instanceof DataItemNavigationFilter) {
                        // Navigation filters are not described.
                    }
                       else if (step instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter) { 
            	    	text = getRankRelationalStepText(di, (com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)step, locale);
                    } else if (step instanceof DataItemRankFilter) { 
            	    	text = getRankStepText(model, (DataItemRankFilter)step, locale, applyPromptValues);
                    } else {
                    	text = step.toString();
                    }
                    // One text per step is added even when empty; empty texts are filtered out
                    // when joining.
                    olapFilters.add(text);
                }
            }
            

       
            // Same join as in the OLAP method, continuing after the non-step entries already in
            // the list.
            String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
            
    		for (String obj : olapFilters) {
    			if (obj.length() > 0) {
    				if (filters.size() > 0) {
    					filters.add(andString);
    				}
    				filters.add(obj);
    			}
    		}

      
            
            filters = encodeFilterText(filters);
        }

        return filters;
    }
    
    
    /**
     * Collects OLAP descriptions in three groups, in this order: one per shown filter item, one
     * per distinct step class of each result data item, and at most one business query step text
     * per role, columns before rows. Entries are neither AND-joined nor encoded here; the public
     * caller does both.
     */
    private static List<String> getAppliedOLAPFilters(
            DataSelection model, String labelSeparator,
            MetadataInterface metadata, String cubeName, boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {
        List<String> filters = new ArrayList<String>();

        List<FilterItem> filterItems = model.getFilters();
        for (FilterItem filter : filterItems) {
        	boolean showFilter = true;
        	// By-group filters are hidden unless the caller asks for them.
        	if (!showByGroupFilter) {
	        	if (ByGroupCreator.isByGroupFilter(model, filter)) {
	        			showFilter = false;
	        	}
        	}
        	if (showFilter) {
	            // The label comes from the first non-measure data item of the filter.
	            String expressionText = getTextForOLAPExpression(model, cubeName, filter.getExpression(), metadata, locale, applyPromptValues);
	            // Data items are gathered from subfilters as well; when every one of them is a
	            // measure, no label is found and null is passed on.
	            List<DataItem> dataItems = filter.getDataItems(BusinessModel.SEARCH_THRU_SUBFILTERS);
	            DataItem dataItem = null;
	            for (DataItem di : dataItems) {
	            	if (di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
	            		dataItem = di;
	            		break;
	            	}
	            }
	            String dataItemLabel = (dataItem != null ? dataItem
	                    .getLabel() : null);
	
	            // Filter item descriptions get an empty separator, unlike data item steps, which
	            // use the caller's labelSeparator.
	            String description = addLabelTextToFilterText(expressionText,
	            		dataItemLabel, EMPTY_STRING, locale);
	            if (description != null && description.length() > 0) {
	                filters.add(description);
	            }
        	}
        }
        
        List<DataItem> items = model.getResultItems();
        for (DataItem di : items) {
            String text = null;
            List<StepInterface> diSteps = di.getSteps();
            // Only the first step of each concrete class, counted from the last step, is
            // described: steps [rank A, member, rank B] are walked as rank B, member, rank A, and
            // rank A is skipped because its class was already seen.
            List stepTypesList = new ArrayList(4);
            for (int j = diSteps.size()-1; j >= 0; j--) {
                StepInterface step = diSteps.get(j);
                Class<?> stepClass = step.getClass();
                // Navigation filters are neither described nor recorded as a seen class.
                if (!stepTypesList.contains(stepClass) && !(step instanceof DataItemNavigationFilter)){
                	stepTypesList.add(stepClass);
           			text = getTextForStep(model, cubeName, step, metadata, locale, applyPromptValues);
           			// Blank step text, such as the empty text of a parallel period filter, adds
           			// nothing; the class still counts as seen.
           			if (text.trim().length() > 0) {
           				String completeText = addLabelTextToFilterText(text, di.getLabel(), labelSeparator, locale);
           				if (completeText != null && completeText.length() > 0) {
           					filters.add(completeText);
           				}
           			}
                }
            }
        }
        
        // Columns are added before rows, each contributing at most one entry.
        filters.addAll(getBusinessQueryFiltersForRole(model,
        		Role.COLUMN, metadata, applyPromptValues, locale));
        filters.addAll(getBusinessQueryFiltersForRole(model,
        		Role.ROW, metadata, applyPromptValues, locale));
        

        return filters;
    }

    /**
     * Returns at most one description, from the first step whose description is not empty. Since
     * getOLAPBusinessQueryStepFilterDescription falls back to the step's toString, a step with no
     * pattern of its own can still be the one picked.
     */
    private static List<String> getBusinessQueryFiltersForRole(DataSelection model, Role role, MetadataInterface metadata, boolean applyPromptValues, Locale locale) {
    	List <String> filters = new ArrayList<String>();
        List<StepInterface> steps = model.getSteps(role);
        for (StepInterface step : steps) {
            String messageText = getOLAPBusinessQueryStepFilterDescription(
				model, role, step, metadata, applyPromptValues, locale);
			if (messageText != null && messageText.length() > 0) {
				filters.add(messageText);
				break;
			}
        }
        
        return filters;
    }
    
	/**
	 * Asks the server for the opening or closing member of a level: with isFirstWanted true, level
	 * "[Time].[Year]" and cube "Sales" the MDX query is "SELECT OPENINGPERIOD([Time].[Year]) ON
	 * COLUMNS FROM [Sales]". The name of the first element of the first column tuple is returned,
	 * or null when there is none or reading the result fails.
	 */
	private static String getFirstLastMemberUniqueNameViaMDX(boolean isFirstWanted, String cubeName, String uniqueLevelName, MetadataInterface metadata) throws OLAPException {
		Object connection = metadata.getConnection();
		String firstLastMemberUniqueName = null;
		
		StringBuffer query = new StringBuffer();
		// A query is built only when the cube name and level name are non-blank and a connection
		// exists.
		if (cubeName != null && !cubeName.trim().equals(EMPTY_STRING) && uniqueLevelName != null && !uniqueLevelName.trim().equals(EMPTY_STRING) && connection != null) {
			query.append("SELECT ");
			if (isFirstWanted) {
				query.append("OPENINGPERIOD(");
			} else {
				query.append("CLOSINGPERIOD(");
			}
			query.append(uniqueLevelName).append(") ON COLUMNS FROM ").append("[").append(cubeName).append("]");
		}
		

		OLAPDataSet olapDataSet = null;
		try {
			olapDataSet = new OLAPDataSet(connection, query.toString());

			// Reads the first axis of the result; only the first tuple and its first element
			// matter.
			AxisInterface columnAxis = olapDataSet.getResultSetMetadata().getAxes(0, 1)[0];
			TupleInterface[] tempTuples = columnAxis.getTuples(0, -1);
			if (tempTuples.length > 0) {
				TupleElementInterface[] tupleElements = tempTuples[0].getElements(0, -1);
				if (tupleElements.length > 0) {
					firstLastMemberUniqueName = tupleElements[0].getName();
				}
			}
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} finally {
			if (olapDataSet != null) {
				try {
					olapDataSet.close();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
		}

		return firstLastMemberUniqueName;
	}
	
    /**
     * Maps the six comparison operators to pattern keys. Any other operator, and null, give the
     * empty string, which callers take as the signal to use TEXT_FORMAT with the operator's
     * toString.
     */
    private static String getFormatForOperator(ComparisonOperator operator) {
        String format = EMPTY_STRING;
        if (operator == ComparisonOperator.COMPARE_EQ) {
        	format = IS_EQUAL;
        } else if (operator == ComparisonOperator.COMPARE_NEQ) {
        	format = IS_NOT_EQUAL;
        } else if (operator == ComparisonOperator.COMPARE_GT) {
        	format = IS_GREATER_THAN;
        } else if (operator == ComparisonOperator.COMPARE_GE) {
        	format = IS_GREATER_THAN_OR_EQUAL;
        } else if (operator == ComparisonOperator.COMPARE_LT) {
        	format = IS_LESS_THAN;
        } else if (operator == ComparisonOperator.COMPARE_LE) {
        	format = IS_LESS_THAN_OR_EQUAL;
        }
        
        return format;
    }
    /**
     * Returns the text of the right expression of a data based filter. When
     * the left side holds a data item with a format and the right side is a
     * single value, that value is formatted with the data item's format.
     *
     * @param model
     *            BusinessModel
     * @param filter
     *            DataItemDataBasedFilter, BusinessQueryDataBasedFilter or
     *            DataBasedFilterExpression
     * @param locale
     * @return String
     */
    private static String getFormattedDataValueFromExpression(BusinessModel model,
            Object filter, Locale locale) {
        String returnValue = EMPTY_STRING;
        if (filter != null) {
            // The three accepted filter kinds expose left and right lists of the same shape; any
            // other object leaves both lists null and the result empty.
            List leftExps;
            if (filter instanceof DataItemDataBasedFilter){
                leftExps = ((DataItemDataBasedFilter) filter).getLeftExpression();
            } else if (filter instanceof BusinessQueryDataBasedFilter) {
                leftExps = ((BusinessQueryDataBasedFilter)filter).getLeftExpression();
            } else if (filter instanceof DataBasedFilterExpression){
            	leftExps = ((DataBasedFilterExpression)filter).getLeftExpression();
            } else {
            	leftExps = null;
            }
            List rightExps;
            if (filter instanceof DataItemDataBasedFilter) {
                rightExps = ((DataItemDataBasedFilter)filter).getRightExpression();
            } else if (filter instanceof BusinessQueryDataBasedFilter) {
                rightExps = ((BusinessQueryDataBasedFilter)filter).getRightExpression();
            } else if (filter instanceof DataBasedFilterExpression){
            	rightExps = ((DataBasedFilterExpression)filter).getRightExpression();
            }  else {
            	rightExps = null;
            }
            
            // The data item is either the only left expression or the second of two.
            DataItem di = null;
            if (leftExps != null) {
            	if (leftExps.size() == 1 && leftExps.get(0) instanceof DataItem) {
            		di = (DataItem)leftExps.get(0);
            	} else if (leftExps.size() == 2 && leftExps.get(1) instanceof DataItem) {
            		di = (DataItem)leftExps.get(1);
            	}
            }

            if (di != null) {
                // newSASFormat falls back to the viewer locale when locale is null and returns
                // null for a blank or unusable format name, which skips formatting.
                SASFormat sasFormat = newSASFormat(model, di.getFormat(), locale);
                if (sasFormat != null && rightExps != null
                        && rightExps.size() == 1
                        && rightExps.get(0) instanceof StringExpression) {
                    try {
                        String valueAsString = ((StringExpression) rightExps
                                .get(0)).getText();
                        // The single right value has to parse as a double: text "1234.5" becomes
                        // 1234.5 and is formatted and trimmed, while text such as "abc" throws
                        // NumberFormatException and the raw text is used further down.
                        Double doubleValue = Double.valueOf(valueAsString);
                        returnValue = sasFormat.format(doubleValue).trim();
                    } catch (MetadataException e) {
                        _logger.error(e.getLocalizedMessage(), e);
                    } catch (NumberFormatException e) {
                        // Not a plain number; the raw value is used below.
                    }
                }
            }
            
            // If we couldn't find a way to format the data value, just use what is there.
            if (rightExps != null && returnValue.length() == 0) {
            	// Raw right values are joined with ", " by getReadableText.
            	returnValue = getReadableText(rightExps, locale);
            }
        }
        
        return returnValue;
    }

    /**
     * Resolves a level either by unique level name, which wins when both names are given, or as
     * the level of the first member found for the unique member name. Returns null when both names
     * are null, the business model is missing, metadata is null, no member matches, or the lookup
     * throws.
     */
    private static LevelInterface getLevel(BusinessQuery model, MetadataInterface metadata, String cubeName, String uniqueLevelName, String uniqueMemberName) {
    	LevelInterface level = null;
        BusinessModel bm = model.getBusinessModel();
        if ((uniqueLevelName == null && uniqueMemberName == null) || bm == null) {
            return null;
        }
        	
		try {
			if (metadata != null) {
			    if (uniqueLevelName != null) {
			        Filter filter = new Filter();
			        filter.setUniqueLevelName(uniqueLevelName);
			        filter.setCubeName(cubeName);
			        level = metadata.getLevel(filter);
			    } else {
			    	Filter filter = new Filter();
			        filter.setTreeOperator(Filter.SELF_TREE_OPERATOR);
			        filter.setUniqueMemberName(uniqueMemberName);
			        filter.setCubeName(cubeName);
			        MemberInterface[] members = metadata.getMembers(filter, 0, 1);
			        if (members.length > 0) {
			        	level = members[0].getLevel();
			        }
			    }
			}
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
       
        return level;
    }
    
    /**
     * Describes one row or column business query step. Data based filters become comparison
     * sentences and rank filters rank sentences, each prefixed with the ROWS or COLUMNS label;
     * tuple filters and any other step give no message, and then, as after any caught error, the
     * step's toString is returned.
     */
    public static String getOLAPBusinessQueryStepFilterDescription(
            DataSelection model, Role role, StepInterface step, MetadataInterface metadata,
            boolean applyPromptValues, Locale locale) {
        String messageText = EMPTY_STRING;
        String filterDescriptionText = step.toString();
        DataSourceCube cube = null;
        String cubeName = EMPTY_STRING;

        try {
			cube = OLAPConnectionInfoUtil.getCube(model);
			// Needs a cube; a GenerationException or MetadataException from these lookups keeps
			// the toString fallback.
			cubeName = cube.getCubeName();
			if (locale == null && metadata != null) {
            	try {
            		locale = ConnectionUtil.getConnectionLocale(metadata);
            	} catch (ExecutionException e) {
            		locale = null;
            	}
            }
            if (locale == null) {
            	locale = LocaleUtilities.getDefaultComputationalLocale(model);
            }
            
            if (step instanceof BusinessQueryDataBasedFilter) {
                      
                // Member labels on the left are joined with "." rather than ", ".
                String leftText = getReadableTextForMembers(model, cubeName, ((BusinessQueryDataBasedFilter)step).getLeftExpression(), metadata, locale, ".", applyPromptValues);
                // The right value is formatted with the left data item's format when possible,
                // else shown raw.
                String rightText = getFormattedDataValueFromExpression(model,step, locale);
                
                ComparisonOperator operator = ((BusinessQueryDataBasedFilter)step).getOperator();
                String operatorText = ((BusinessQueryDataBasedFilter)step).getOperator().toString();
                String format = getFormatForOperator(operator);
                
                if (format != null && format.length() > 0) {
                	Object[] msgArgs = {leftText, rightText};
                	messageText = getMessageString(format, msgArgs, locale);
                }
                else {
                	Object[] msgArgs = {leftText, operatorText, rightText};
                	messageText = getMessageString(TEXT_FORMAT, msgArgs, locale);
                }
            }           
            else if( step instanceof BusinessQueryTupleFilter) {
                // Tuple filters get no description.
            }           
            else if( step instanceof BusinessQueryRankFilter) {
                // The business query rank form looks qualifiers up as member labels through
                // metadata.
                messageText = getRankStepText(model, cubeName, (BusinessQueryRankFilter)step, metadata, locale, applyPromptValues);
            }
            	
            if (messageText != null && messageText.length() > 0) {
                String label = EMPTY_STRING;
                if (role == Role.ROW) {
                    label = getStringResource(ROWS, locale);
                } else if (role == Role.COLUMN) {
                    label = getStringResource(COLUMNS, locale);
                }
                // ", " is appended even when the role is neither row nor column, in which case the
                // label is just ", ".
                label = label + ", ";
                Object[] msgArgs = {label, messageText};
                filterDescriptionText = getMessageString(ROW_COLUMN_FILTER, msgArgs, locale);
            }
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		}

        return filterDescriptionText;
    }
    

    /**
     * Describes one data item step as label plus step text and encodes the result to HTML. Returns
     * empty text when the cube name is empty, the step text is blank, or a cube lookup fails; a
     * null data item just means no label.
     */
    public static String getOLAPDataItemStepFilterDescription(
            DataSelection dataSelection, DataItem dataItem, StepInterface step, MetadataInterface metadata, boolean applyPromptValues, Locale locale) {
       
        if (locale == null && metadata != null) {
        	try {
        		locale = ConnectionUtil.getConnectionLocale(metadata);
        	} catch (ExecutionException e) {
        		locale = null;
        	}
        }
        if (locale == null) {
        	locale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
        }
        String description = EMPTY_STRING;
        DataSourceCube cube = null;
        String cubeName = EMPTY_STRING;

        try {
			cube = OLAPConnectionInfoUtil.getCube(dataSelection);
			cubeName = cube.getCubeName();
     	
     		// An empty cube name means nothing is described.
     		if (cubeName.length() > 0) {
	           	String stepText = getTextForStep(dataSelection, cubeName, step, metadata, locale, applyPromptValues);
	           	
	           	if (stepText.trim().length() > 0) {
	           		String dataItemLabel = (dataItem != null ? dataItem
	           			.getLabel()
	           			: null);
	           		description = addLabelTextToFilterText(stepText,
	           				dataItemLabel, EMPTY_STRING, locale);
	           		if (description != null && description.length() > 0) {
	           			// Reuses the list encoder on a one-element list so markers become HTML.
	           			description = encodeFilterText(Collections
	           					.singletonList(description)).get(0);
	           		}
	           	}
     		}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		}

        return description;
    }
    
    
    /**
     * Describes a parent filter only when it is a BaseFilterExpression that compares a DataItem,
     * labelled with that item; anything else gives empty text. Unlike the other entry points, a
     * null locale goes straight to the model's default computational locale without asking the
     * connection.
     */
    public static String getOLAPParentFilterDescription(DataSelection model, ExpressionInterface filter , MetadataInterface metadata, boolean applyPromptValues, Locale locale) {
       	DataSourceCube cube = null;
        String cubeName = EMPTY_STRING;
        String description = EMPTY_STRING;
        
        if (locale == null) {
        	locale = LocaleUtilities.getDefaultComputationalLocale(model);
        }

        try {
			cube = OLAPConnectionInfoUtil.getCube(model);
			cubeName = cube.getCubeName();
			if (filter instanceof BaseFilterExpression) {
				ExpressionInterface expression = ((BaseFilterExpression) filter).getWhatToCompare();
				if (expression instanceof DataItem) {            
					String expressionText = getTextForOLAPExpression(model, cubeName, filter, metadata, locale, applyPromptValues);		
					description = addLabelTextToFilterText(expressionText, ((DataItem)expression).getLabel(), EMPTY_STRING, locale);
				}
			}
    	} catch (GenerationException e) {
    		_logger.error(e.getLocalizedMessage(), e);		
    	}	catch (MetadataException e) {
    		_logger.error(e.getLocalizedMessage(), e);		
    	}
        
        return description;
    }

	/**
	 * Describes "first or last n periods" of a level relative to its first member (any direction
	 * other than "BACKWARD") or its last member ("BACKWARD"). It gathers the singular and plural
	 * level labels, the edge member's label path and first or last wording for the level type, and
	 * returns empty text when no edge member text is found.
	 */
	private static String getOLAPTimeFilterFirstLastPeriodsText(
			BusinessQuery model, String cubeName,
			MetadataInterface metadata, Locale locale, int n, String searchDirection, String levelName) {
		String text = EMPTY_STRING;
		BusinessQuery bq = model;
		
		try {
			List<String> levelTextNames = getReadableTextForTimeLevel(model, metadata, cubeName, levelName, null, locale);
			String currentMemberText = queryMetadataForRelativeMemberText(bq, metadata, cubeName, levelName, searchDirection);
					
			
			String singularLevelName = EMPTY_STRING;
			String pluralLevelName = EMPTY_STRING;
			if (levelTextNames != null && levelTextNames.size() == 2) {
				singularLevelName = levelTextNames.get(0);
				pluralLevelName = levelTextNames.get(1);
			}
			
			LevelInterface level = getLevel(model, metadata, cubeName, levelName, null);
			// 32768 is the type kept when the level or its type cannot be read; it matches none of
			// the cases in getReadableTextForTimeLevel.
			int type=32768;
			if (level != null) {
				try {
					type = level.getType();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
			
			// The second argument selects which of the formatter's two texts is returned; 0 is
			// used for the first wording and 1 for the last.
			String firstLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 0, locale);
			String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 1, locale);
			
			// n of 1, and also 0, picks the singular label; n of 3 picks the plural.
			String levelString1 = (n > 1 ? pluralLevelName : singularLevelName);
			
			Object[] args = null;
			// Any direction other than "BACKWARD", including unknown values, takes the forward
			// branch.
			if (searchDirection.equals("BACKWARD")) {
				if (currentMemberText.length() > 0) {
					Object[] firstArgs = {n, levelString1, lastLevelText, currentMemberText};
					args = firstArgs;
					text = getMessageString(TIME_LAST_PERIODS_RELATIVE_FILTER, args, locale);
				}
			} else {
				if (currentMemberText.length() > 0) {
					Object[] secondArgs = {n, levelString1, firstLevelText, currentMemberText};
					args = secondArgs;
					text = getMessageString(TIME_FIRST_PERIODS_RELATIVE_FILTER, args, locale);
				}
			}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		}
		
		
		return text;	
	}

	/**
	 * Describes "n periods before or after a member": the member becomes its label path, the level
	 * labels come from the member's level, and "BACKWARD" selects the last-periods pattern while
	 * any other direction selects first-periods.
	 */
	private static String getOLAPTimeFilterNPeriodsText(
			BusinessQuery model, String cubeName,
			MetadataInterface metadata, Locale locale, int n, String searchDirection, String dateMember, boolean applyPromptValues) {
		// A null member becomes a one-element list holding null, which matches no branch in
		// getReadableTextForMembers and gives empty member text.
		String memberText = getReadableTextForMembers(model, cubeName, Collections.singletonList(dateMember), metadata, locale, ",", applyPromptValues);
		List<String> levelTextNames = getReadableTextForTimeLevel(model, metadata, cubeName, null, dateMember, locale);
		String singularLevelName = EMPTY_STRING;
		String pluralLevelName = EMPTY_STRING;

		// The list is never null; anything but two labels, e.g. from a level that is not a time
		// level, leaves both labels empty.
		if (levelTextNames.size() == 2) {
			singularLevelName = levelTextNames.get(0);
			pluralLevelName = levelTextNames.get(1);
		}
		
		String format = (searchDirection
				.equals("BACKWARD") ? TIME_LAST_PERIODS_FILTER
				: TIME_FIRST_PERIODS_FILTER);
		String levelStringText = (n > 1 ? pluralLevelName : singularLevelName);
		Object[] args = { n, levelStringText, memberText };

		return getMessageString(format, args, locale);
	}
	
	/**
	 * A null start or end member makes that end relative: a relative start is shown as the first
	 * member of the level, a relative end as the last. The level comes from levelName when given,
	 * otherwise from whichever end member exists, and only its plural label is used.
	 */
	private static String getOLAPTimeRangeFilterText(BusinessQuery model, String cubeName, MetadataInterface metadata, Locale locale, String startDateMember, String endDateMember, String levelName, boolean applyPromptValues) {
		boolean isStartMemberRelative = (startDateMember == null);
		boolean isEndMemberRelative = (endDateMember == null);
		String text = EMPTY_STRING;
		
		try {
			String pluralLevelText = EMPTY_STRING;
			
			List levelTextNames = null;
			
			LevelInterface level = null;
	
			if (levelName != null) {
				levelTextNames = getReadableTextForTimeLevel(model, metadata, cubeName, levelName, null, locale);
				level = getLevel(model, metadata, cubeName, levelName, null);
			} else {
				String memberName = (startDateMember != null ? startDateMember : endDateMember);
				levelTextNames = getReadableTextForTimeLevel(model, metadata, cubeName, null, memberName, locale);
				level = getLevel(model, metadata, cubeName, null, memberName);
			}
			
			if (levelTextNames != null && levelTextNames.size() == 2) {
				// A list without exactly two labels leaves the plural text empty.
				pluralLevelText = levelTextNames.get(1).toString();
			}
			
			int type = 32768;
			if (level != null) {
				try {
					type = level.getType();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
			
			String firstLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type,
					0, locale);
			String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type,
					1, locale);
	
			String startDateMemberText = EMPTY_STRING;
			if (isStartMemberRelative) {
	
				// Relative ends are resolved through the level name; "FORWARD" asks for the
				// level's first member and "BACKWARD" for its last.
				startDateMemberText = queryMetadataForRelativeMemberText(
						model, metadata, cubeName, levelName,
						"FORWARD");
			} else {
				startDateMemberText = getReadableTextForMembers(model, cubeName,
						Collections.singletonList(startDateMember), metadata,
						locale, ",", applyPromptValues);
			}
			String endDateMemberText = EMPTY_STRING;
			if (isEndMemberRelative) {
				endDateMemberText = queryMetadataForRelativeMemberText(
						model, metadata, cubeName, levelName,
						"BACKWARD");
			} else {
				endDateMemberText = getReadableTextForMembers(model, cubeName,
						Collections.singletonList(endDateMember), metadata,
						locale, ",", applyPromptValues);
			}
		
		
			// Each of the four combinations has its own pattern and argument list; e.g. an
			// absolute start with a relative end passes the plural label, the start text, the last
			// wording and the last member's text.
			if (!isStartMemberRelative && !isEndMemberRelative) {
				Object[] args = { pluralLevelText, startDateMemberText,
				endDateMemberText };
				text = getMessageString(TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER, args, locale);
			} else if (isStartMemberRelative && isEndMemberRelative) {
				Object[] args = { pluralLevelText, firstLevelText, startDateMemberText, lastLevelText, endDateMemberText};
				text = getMessageString(TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER, args, locale);
			} else if (isStartMemberRelative && !isEndMemberRelative) {
				Object[] args = { pluralLevelText, firstLevelText, startDateMemberText, endDateMemberText };
				text = getMessageString(TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER, args, locale);	
			} else if (!isStartMemberRelative && isEndMemberRelative) {
				Object[] args = { pluralLevelText, startDateMemberText, lastLevelText, endDateMemberText };
				text = getMessageString(TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER, args, locale);
			}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);		
		}
	
		return text;
	}
	

	/**
	 * Case-sensitive match of "Top" and "Bottom"; anything else, including null, gives null, which
	 * leaves the order key empty in getRankStepText.
	 */
	private static RankOrderEnum getRankOrder(String iqRankOrder) {
		RankOrderEnum order;
        if ("Top".equals(iqRankOrder)) {
        	order = RankOrderEnum.TOP;
        } else if ("Bottom".equals(iqRankOrder)) {
        	order = RankOrderEnum.BOTTOM;
        } else {
        	order = null;
        }
        return order;
	}
	
    /**
     * Relational data item rank: the "by" text is the data item's label in the locale, or its
     * toString when that label is blank, so the item itself, not any rank qualifier, names what is
     * ranked.
     */
    private static String getRankRelationalStepText(DataItem di, com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter filter, Locale locale) { 
    	String rankTypeString = getRelationalRankTypeString(filter, locale);
    	// Any order value other than TOP is described as bottom.
    	String rankOrder = filter.getRankOrder() == com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.TOP ? RANK_TOP : RANK_BOTTOM;
    	rankOrder = getStringResource(rankOrder, locale);
        int rankValue = filter.getValue();
        // The ties flag chooses between the two four-argument patterns.
        String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES : RANK_WITHOUT_TIES;	
        String byRankName = di.getLabel(locale);
        if (byRankName == null || byRankName.length()==0) {
            byRankName = di.toString();
        }
        Object[] args = {rankOrder, rankValue, rankTypeString, byRankName};
        
        return getMessageString(msgPattern, args, locale);       
    }

    /**
     * Rank type strings "Sum", "Count" and "Percent" become localized labels; any other value is
     * shown raw as the type text. The order is top only for exactly "Top", and the rank qualifiers
     * are rendered as a relational value list rather than looked up as members.
     */
    private static String getRankRelationalStepTextForBQRF(BusinessQuery model, BusinessQueryRankFilter filter, Locale locale, 
    		   boolean applyPromptValues) {
    	String rankType = filter.getRankType();
        if (rankType.equals("Sum")) {
            rankType = getStringResource(RANK_SUM, locale);
        } else if (rankType.equals("Count")) {
            rankType = getStringResource(RANK_COUNT, locale);
        } else if (rankType.equals("Percent")) {
            rankType = getStringResource(RANK_PERCENT, locale);
        }
        String rankOrder = "Top".equals(filter.getRankOrder()) ? RANK_TOP : RANK_BOTTOM;
        rankOrder = getStringResource(rankOrder, locale);
        int rankValue = filter.getValue();
        String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES : RANK_WITHOUT_TIES;

        List qualifiers = filter.getRankQualifiers();
        String byRankName = getTextForValueList(qualifiers, model, locale, LIST_OF_VALUES,  LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        
        Object[] args = {rankOrder, rankValue, rankType, byRankName};
        
        return getMessageString(msgPattern, args, locale);       
    }

     /**
      * An unmatched rank type leaves the key empty, since the switch has no default.
      */
     private static String getRelationalRankTypeString(com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter filter, Locale locale) {
    	String rankTypeString = EMPTY_STRING;
        switch (filter.getRankType()) {
            case com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.COUNT:
                rankTypeString = RANK_COUNT;
                break;
            case com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.PERCENT:
                rankTypeString = RANK_PERCENT;
                break;
            case com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.SUM:
                rankTypeString = RANK_SUM;
                break;
        }
        return getStringResource(rankTypeString, locale);
    }
    
    /**
     * Rank text for an OLAP DataItemRankFilter. Qualifiers are rendered as a relational value
     * list, not looked up as members, and an unmatched rank type leaves its key empty.
     */
    private static String getRankStepText(BusinessQuery model, DataItemRankFilter filter, Locale locale, boolean applyPromptValues) {
       	String rankTypeString = EMPTY_STRING; 
       	switch(filter.getRankType()) {
    	case DataItemRankFilter.COUNT:
    		rankTypeString = RANK_COUNT;
    		break;
    	case DataItemRankFilter.PERCENT:
    		rankTypeString = RANK_PERCENT;
    		break;
    	case DataItemRankFilter.SUM:
    		rankTypeString = RANK_SUM;
    		break;
    	}
    	rankTypeString = getStringResource(rankTypeString, locale);
    	
    	// Only TOP is described as top; every other order value as bottom.
    	String rankOrder = filter.getRankOrder() == DataItemRankFilter.TOP ? RANK_TOP : RANK_BOTTOM;
    	rankOrder = getStringResource(rankOrder, locale);
        int rankValue = filter.getValue();
        String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES : RANK_WITHOUT_TIES;
        
        List<ExpressionInterface> rankQualifiers = filter.getRankQualifiers();
        String readableTextForMembers = getTextForValueList(rankQualifiers, model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        Object[] msgArgs = {rankOrder, rankValue, rankTypeString, readableTextForMembers};
        return getMessageString(msgPattern, msgArgs, locale);
    }
    
    /**
     * Rank text for a business query rank step. Order and type strings are first mapped to enums,
     * so an unknown string leaves that key empty; qualifiers are looked up as member label paths
     * joined with ".". When they give no text, the three-argument OLAP pattern is used and the
     * "by" part is left out.
     */
    private static String getRankStepText(BusinessQuery model, String cubeName, BusinessQueryRankFilter filter, MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
        String rankOrderString = EMPTY_STRING;
        String rankTypeString = EMPTY_STRING;
        RankOrderEnum roe = getRankOrder(filter.getRankOrder());
        
        if (roe == RankOrderEnum.TOP) {
            rankOrderString = RANK_TOP;
        } else if (roe == RankOrderEnum.BOTTOM) {
        	rankOrderString = RANK_BOTTOM;
        }
        rankOrderString = getStringResource(rankOrderString, locale);
        
       RankTypeEnum rte = getRankType(filter.getRankType());
       
       if (rte == RankTypeEnum.COUNT) {
    	   rankTypeString = RANK_COUNT;
       } else if (rte == RankTypeEnum.PERCENT) {
    	   rankTypeString = RANK_PERCENT;
       } else if (rte == RankTypeEnum.SUM) {
    	   rankTypeString = RANK_SUM;
       }
       rankTypeString = getStringResource(rankTypeString, locale);
       
       int rankValue = filter.getValue();
       String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES : RANK_WITHOUT_TIES;
       
       
       String readableTextForMembers = getReadableTextForMembers(model, cubeName, filter.getRankQualifiers(), metadata, locale, ".", applyPromptValues);
       // Blank, not just empty, qualifier text switches to the shorter pattern.
       if (readableTextForMembers.trim().length() == 0) {
    	   msgPattern = filter.isIncludeTies() ? OLAP_RANK_WITH_TIES : OLAP_RANK_WITHOUT_TIES;
    	   Object[] args = {rankOrderString, rankValue, rankTypeString};
           return getMessageString(msgPattern, args, locale);    
       } 

       Object[] args = {rankOrderString, rankValue, rankTypeString, readableTextForMembers};
       return getMessageString(msgPattern, args, locale);
    }
    
    /**
     * Any failure, not only a missing key, is logged and turned into empty text.
     */
    private static String getStringResource(String key, Locale locale) {
		try {
			return IQUtilResourceBundle.getStringResource(key, locale);
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage(), e);
		}

		return EMPTY_STRING;
	}
    
    /**
     * Case-sensitive counterpart of getRankOrder for rank types; unknown values and null give
     * null.
     */
    private static RankTypeEnum getRankType(String iqRankType) {
        RankTypeEnum type;
        if ("Count".equals(iqRankType)) {
        	type = RankTypeEnum.COUNT;
        } else if ("Percent".equals(iqRankType)) {
        	type = RankTypeEnum.PERCENT;
        } else if ("Sum".equals(iqRankType)) {
        	type = RankTypeEnum.SUM;
        } else {
            type = null;
        }
        return type;
    }
    
    /**
     * Joins the readable text of each entry with ", ". Every entry has to be an
     * ExpressionInterface because of the cast; entries with null text are skipped, and a
     * MetadataException on one entry is logged while the rest are still processed.
     */
    private static String getReadableText(List list, Locale locale) {
    	StringBuilder sb = new StringBuilder();
    	int kSize = list.size();
    	
    	for (int k = 0 ; k < kSize; k++) {
    		try {
    			ExpressionInterface stringExpression = (ExpressionInterface ) list.get(k);

    			String readableText = expressionUtil.getReadableText(stringExpression);
                if (readableText != null) {
                    if (k != 0) {
                        sb.append(", ");
                    }
                    sb.append(readableText);
                }
            } catch (MetadataException e) {
                _logger.error(e.getLocalizedMessage(), e);
            }
    	}
    	
    	return sb.toString();
    }


    /**
     * Retrieves the labels for the all member names given.
     *
     * @param model
     *            BusinessQuery
     * @param cubeName
     *            String
     * @param list
     *            List - A list of StringExpressions, Prompts, String unique
     *            names, ConstantExpressions or DataItems.
     * @param metadata
     *            MetadataInterface
     * @param locale
     *            Locale
     * @param separator
     *            String
     * @param applyPromptValue
     *            boolean
     * @return String
     */
    private static String getReadableTextForMembers(BusinessQuery model, String cubeName,
            List list, MetadataInterface metadata, Locale locale,
            String separator, boolean applyPromptValue) {
        StringBuilder sb = new StringBuilder();
        BusinessQuery bq = model;
        
        if (list != null) {
        	int kSize = list.size();
        	
        	for (int k = 0 ; k < kSize; k++) {
        		try {
        			String memberText = null;
                    Object obj = list.get(k);
                    // A StringExpression's readable text is treated as a unique member name and
                    // looked up for its label path.
                    if (obj instanceof StringExpression) {
                    	String readableText = expressionUtil.getReadableText((StringExpression)obj);            	
                        memberText = queryMetadataForMemberText(bq, metadata,
                                cubeName, readableText);
                    } else if (obj instanceof DataItem) {
                        // Data items need no metadata; their label is used directly.
                        memberText = ((DataItem)obj).getLabel();
                    } else if (obj instanceof String) {
                    	String uniqueMemberName = (String)obj;
                        // Empty unique names are skipped without a lookup.
                        if (uniqueMemberName.length() > 0) {
                        	memberText = queryMetadataForMemberText(bq, metadata,
                            		cubeName, uniqueMemberName);
                        }
                    } else if (obj instanceof Prompt) {
                        // A null prompt description falls back to the prompt's own label.
                        memberText = getPromptDescription((Prompt)obj, bq, locale,
                                applyPromptValue);
                        if (memberText == null) {
                        	memberText = ((Prompt) obj).getLabel();
                        }
                    } else if (obj instanceof ConstantExpression) {
                        ConstantExpression cont = (ConstantExpression) obj;
                        // The constant's value must hold a unique member
                        // name.
                        String uniqueMemberName = cont.getValue();
                        if (uniqueMemberName.length() > 0) {
                        	memberText = queryMetadataForMemberText(bq, metadata,
                            		cubeName, uniqueMemberName);
                        }
                    }
                    // Members resolving to "Europe" and "France" with separator ", " give "Europe,
                    // France"; entries with no text add nothing.
                    if (memberText != null && memberText.length() > 0) {
                        if (k != 0) {
                            sb.append(separator);
                        }
                    	sb.append(memberText);
                    }
                } catch (MetadataException e) {
                    // A failure on one entry is logged and the remaining entries are still
                    // processed.
                    _logger.error(e.getLocalizedMessage(), e);
                } catch (OLAPException e) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
        	}
        }
        
        return sb.toString();
    }
	
    /**
     * Retrieves the singular and plural labels for a Time Dimension Level. The
     * LevelInterface is looked up by the unique level name or, if that is null,
     * by the unique member name; the labels belonging to its level type are
     * then read from the resources. If the level is not found or is not a time
     * level, an empty list is returned.
     *
     * @param model
     *            BusinessQuery
     * @param metadata
     *            MetdataInterface
     * @param cubeName
     *            String
     * @param uniqueLevelName
     *            String
     * @param uniqueMemberName
     *            String
     * @param locale
     *            Locale
     * @return List The singular label followed by the plural label.
     */
    @Nonnull
    private static List<String> getReadableTextForTimeLevel(BusinessQuery model, MetadataInterface metadata,
    		String cubeName, String uniqueLevelName, String uniqueMemberName, Locale locale) {
        
    	LevelInterface level = getLevel(model, metadata, cubeName, uniqueLevelName, uniqueMemberName);
    	List<String> levelNameList = new ArrayList(2);
    
    	if (level != null) {
    		// 32768 stays when the type cannot be read and falls to the default case, so the list
    		// comes back empty.
    		int type = 32768;
    		
    		try {
    			type = level.getType();
    		} catch (OLAPException e) {
    			_logger.error(e.getLocalizedMessage(), e);
    		}
    		switch (type) {
    		case 32: // years
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_YEAR, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_YEARS, locale));
    			break;
    		case 64: // half years
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_HALF_YEAR, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_HALF_YEARS, locale));
    			break;
    		case 128: // quarters
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_QTR, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_QTRS, locale));
    			break;
    		case 256: // months
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_MONTH, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_MONTHS, locale));
    			break;
    		case 512: // weeks
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_WEEK, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_WEEKS, locale));
    			break;
    		case 1024: // days
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_DAY, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_DAYS, locale));
    			break;
    		case 2048: // hours
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_HOUR, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_HOURS, locale));
    			break;
    		case 8192: // seconds
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_SECOND, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_SECONDS, locale));
    			break;
    		case 4096: // minutes
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_MINUTE, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_MINUTES, locale));
    			break;
    		case 16384: // periods
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_PERIOD, locale));
    			levelNameList.add(getStringResource(OLAP_TIME_FILTER_PERIODS, locale));
    			break;
    		default:
				// Do nothing.
    		break;
    		}
    	}
    	
    	return levelNameList;
    }
    
	

    /**
     * Builds the description text for an OLAP filter expression: member,
     * data based, N periods, first/last periods and time range filters.
     *
     * @param model
     *            BusinessQuery
     * @param cubeName
     *            String
     * @param expression
     *            ExpressionInterface
     * @param metadata
     *            MetadataInterface
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForOLAPExpression(BusinessQuery model, String cubeName,
            ExpressionInterface expression, MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
        String text = EMPTY_STRING;
        if (expression instanceof MemberFilterExpression) {
            // Member labels are joined with ", "; a negated filter uses the "not equal" pattern.
            List members = ((MemberFilterExpression)expression).getMemberNames();
            text = getReadableTextForMembers(model, cubeName, members, metadata, locale, ", ", applyPromptValues);
            Object[] msgArgs = {text};
            if (((MemberFilterExpression)expression).isNegated()) {
            	text = getMessageString(OLAP_IS_NOT_EQUAL_TO, msgArgs, locale);
            } else {
            	text = getMessageString(OLAP_EQUAL_TO, msgArgs, locale);
            }
        } else if (expression instanceof DataBasedFilterExpression) {
            String leftText = getReadableTextForMembers(model, cubeName, ((DataBasedFilterExpression)expression).getLeftExpression(), metadata, locale, ".", applyPromptValues);
            // Unlike the step form in getTextForStep, the right side is not formatted with the
            // data item's format.
            String rightText = getReadableText(((DataBasedFilterExpression)expression).getRightExpression(), locale);
            ComparisonOperator operator = ((DataBasedFilterExpression)expression).getComparisonOperator();
            String operatorText = ((DataBasedFilterExpression)expression).getComparisonOperator().toString();
            String format = getFormatForOperator(operator);
            if (format.length() > 0) {
            	Object[] msgArgs = {leftText, rightText};
            	text = getMessageString(format, msgArgs, locale);
            }
            else {
            	Object[] msgArgs = {leftText, operatorText, rightText};
            	text = getMessageString(TEXT_FORMAT, msgArgs, locale);
            }
        } else if (expression instanceof TimeFilterNPeriodsExpression) {
        	TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) expression;
        	ExpressionInterface periods = timeFilter.getPeriods();
        	int n=0;
        	if (periods != null) {
        		// The periods expression's text has to be an integer: "3" becomes 3, while
        		// non-numeric text throws NumberFormatException out of this method. A null periods
        		// expression leaves n at 0.
        		String per = periods.toString();
        		n = Integer.parseInt(per);
        	}
        	String searchDirection = timeFilter.getSearchDirection();
        	ExpressionInterface date = timeFilter.getDate();
        	String dateMember = null;
        	if (date != null) {
        		// Names are taken from the expressions' toString; a missing date stays null.
        		dateMember = date.toString();
        	}
        	text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, n, searchDirection, dateMember, applyPromptValues);
        } else if (expression instanceof TimeFilterFirstLastPeriodsExpression) {
        	TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) expression;
        	ExpressionInterface periods = timeFilter.getPeriods();
        	int n=0;
        	if (periods != null) {
        		String per = periods.toString();
        		n = Integer.parseInt(per);
        	}  	
        	String searchDirection = timeFilter.getSearchDirection();
        	ExpressionInterface level = timeFilter.getLevel();
        	String levelName = null;
        	if (level != null) {
        		// A missing level stays null and is passed on as such.
        		levelName = level.toString();
        	} 
         	text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata, locale, n, searchDirection, levelName);
    	} else if (expression instanceof TimeFilterNParallelPeriodsExpression) {
    		// Parallel period filters get no description.
        } else if (expression instanceof TimeRangeFilterExpression) {
        	TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) expression;
        	ExpressionInterface startDate = timeFilter.getStartMember();
        	ExpressionInterface endDate = timeFilter.getEndMember();
        	ExpressionInterface level = timeFilter.getLevelName();   
        	String startDateMember = null;
        	String endDateMember = null;
        	String levelName = null;
        	// A missing start or end stays null, which getOLAPTimeRangeFilterText reads as a
        	// relative end.
        	if (startDate != null) {
        		startDateMember = startDate.toString();	
        	}
        	if (endDate != null) {
        		endDateMember = endDate.toString();
        	}
        	if (level != null) {
        		levelName = level.toString();
        	} 
        	text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale, startDateMember, endDateMember, levelName, applyPromptValues);
        }

        return text;
    }

    
    /**
     * Builds the description text for a data item step. Compound steps are
     * described recursively.
     *
     * @param model
     *            BusinessQuery
     * @param cubeName
     *            String
     * @param step
     *            StepInterface
     * @param metadata
     *            MetadataInterface
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForStep(BusinessQuery model, String cubeName,
            StepInterface step, MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
        String text = EMPTY_STRING;
        
        // Children are described recursively. With more than one child, each non-blank text is put
        // in parentheses and condition k follows child k: children A, B with conditions ["AND"]
        // give "(A) AND (B)". A blank child is skipped together with its condition.
        if(step instanceof CompoundStep) {
             List<StepInterface> steps = ((CompoundStep)step).getSteps();
             List<String> stepConditions = ((CompoundStep)step).getStepsConditions();
        
             int conditionSize = stepConditions.size();    
             int kSize = steps.size();
            for (int k = 0; k < kSize; k++) {
        		StepInterface cStep = steps.get(k);
        		String newText = getTextForStep(model, cubeName, cStep, metadata, locale, applyPromptValues);
        		if (newText != null && newText.trim().length() > 0) {
        			if(kSize > 1) {
        				newText = "(" + newText + ")";
        			}
        			if (text.length() == 0) {
        				text = newText;
        			} else {
        				text = text + newText;
        			}
        			if (conditionSize > k ) {
        				text = text + " " + stepConditions.get(k) + " ";
        			}
        		}
        	}
        }
        else if (step instanceof DataItemMemberFilter) {
            List<NonCalculatedValue> members = ((DataItemMemberFilter)step).getMemberNames();
            text = getReadableTextForMembers(model, cubeName, members, metadata, locale, ", ", applyPromptValues);
            Object[] msgArgs = {text};
            if (((DataItemMemberFilter)step).isNegated()) {
            	text = getMessageString(OLAP_IS_NOT_EQUAL_TO, msgArgs, locale);
            } else {
            	text = getMessageString(OLAP_EQUAL_TO, msgArgs, locale);
            }
        } else if (step instanceof DataItemRankFilter) { 
        	text = getRankStepText(model, (DataItemRankFilter)step, locale, applyPromptValues);
        } else if (step instanceof DataItemMemberPropertiesFilter) {
        	String propertyName = ((DataItemMemberPropertiesFilter)step).getMemberPropertyName();
        	Filter filter = new Filter();
        	filter.setPropertyName(propertyName);
        	filter.setCubeName(cubeName);
        	try {
        		String propertyLabel = EMPTY_STRING;
        		// Without metadata the property label stays empty; with metadata the first
        		// property returned supplies it.
        		if (metadata != null) {
        			PropertyInterface[] properties = metadata.getProperties(filter);
        			propertyLabel = properties[0].getLabel();
        		}
        		String rightText = getReadableText(((DataItemMemberPropertiesFilter)step).getRightExpression(), locale);
        		ComparisonOperator operator = ((DataItemMemberPropertiesFilter)step).getOperator();
        		String operatorText = ((DataItemMemberPropertiesFilter)step).getOperator().toString();
        		String format = getFormatForOperator(operator);
        		if (format.length() > 0) {
        			Object[] msgArgs = {propertyLabel, rightText};
        			text = getMessageString(format, msgArgs, locale);
        		}
        		else {
        			Object[] msgArgs = {propertyLabel, operatorText, rightText};
        			text = getMessageString(TEXT_FORMAT, msgArgs, locale);
        		}	
        	} catch (OLAPException e) {
        		_logger.error(e.getLocalizedMessage(), e);
        	}
        } else if (step instanceof DataItemDataBasedFilter) {
            String leftText = getReadableTextForMembers(model, cubeName, ((DataItemDataBasedFilter)step).getLeftExpression(), metadata, locale, ".", applyPromptValues);
            // The right value is formatted with the left data item's format when possible.
            String rightText = getFormattedDataValueFromExpression(model.getBusinessModel(), step, locale);
            ComparisonOperator operator = ((DataItemDataBasedFilter)step).getOperator();
            String operatorText = ((DataItemDataBasedFilter)step).getOperator().toString();
            String format = getFormatForOperator(operator);
           
            if (format != null && format.length() > 0) {
            	Object[] msgArgs = {leftText, rightText};
            	text = getMessageString(format, msgArgs, locale);
            }
			else {
				Object[] msgArgs = {leftText, operatorText, rightText};
            	text = getMessageString(TEXT_FORMAT, msgArgs, locale);
			}          
        } else if (step instanceof DataItemTimeNPeriodsFilter) {
        	DataItemTimeNPeriodsFilter timeFilter = (DataItemTimeNPeriodsFilter) step;
        	ExpressionInterface periods = timeFilter.getPeriods();
        	int n=0;
        	if (periods != null) {
        		String per = periods.toString();
        		n = Integer.parseInt(per);
        	}
        	String searchDirection = timeFilter.getSearchDirection();
        	// The step's member has to be non-null here, as does its level in the first or last
        	// periods branch.
        	String dateMember = timeFilter.getMember().toString();
        	text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, n, searchDirection, dateMember, applyPromptValues);
        } else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
        	DataItemTimeFirstLastPeriodsFilter timeFilter = (DataItemTimeFirstLastPeriodsFilter) step;
        	ExpressionInterface periods = timeFilter.getPeriods();
        	int n=0;
        	if (periods != null) {
        		String per = periods.toString();
        		n = Integer.parseInt(per);
        	}
        	String searchDirection = timeFilter.getSearchDirection();
        	String levelName = timeFilter.getLevel().toString();
        	text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata, locale, n, searchDirection, levelName);
        } else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
        	// Parallel period filters get no description.
        } else if (step instanceof DataItemTimeRangeFilter) {
        	DataItemTimeRangeFilter timeFilter = (DataItemTimeRangeFilter) step;
        	ExpressionInterface startDate = timeFilter.getStartMember();
        	ExpressionInterface endDate = timeFilter.getEndMember();
        	ExpressionInterface level = timeFilter.getLevelName();   
        	String startDateMember = null;
        	String endDateMember = null;
        	String levelName = null;
        	if (startDate != null) {
        		startDateMember = startDate.toString();
        	}
        	if (endDate != null) {
        		endDateMember = endDate.toString();
        	}
        	if (level != null) {
        		levelName = level.toString();
        	}
        	text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale, startDateMember, endDateMember, levelName, applyPromptValues);
        }

        return text;
    }
   

    /**
     * @param model
     *            BusinessModel
     * @param formatName
     *            The name of the format, as defined by SAS format def, ex:
     *            AMOUNT.
     * @param locale
     *            The locale used to retrieve the format style used. Will default
     *            to viewer's locale default if set to null.
     * @return SASFormat
     */
    private static SASFormat newSASFormat(final BusinessModel model,
            final String formatName, Locale locale) {
        SASFormat theSASFormat = null;
       
        // A null locale is replaced by the viewer locale before the format is created.
        if (locale == null) {
            locale = LocaleUtilities.getDefaultViewerLocale(model);
        }
        // A null or blank name gives null; a RuntimeException from getInstance is logged and also
        // gives null.
        if (formatName != null) {
            final String fmt = formatName.trim();
            if (fmt.length() > 0) {
                try {
                    theSASFormat = SASFormat.getInstance(fmt, locale);
                } catch (RuntimeException e) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
            }
        }
        
        return theSASFormat;
    }

    
    /**
     * Builds a member's label path: the member is fetched with the ancestor and self tree
     * operators, the results are sorted with MemberLevelComparator, and their trimmed labels are
     * joined with ".". For members in sorted order labelled "All", "Europe", "France" where the
     * first has type 2, the result is "Europe.France". Returns empty text when metadata is null.
     */
    private static String queryMetadataForMemberText(BusinessQuery bq, MetadataInterface metadata, String cubeName, String uniqueMemberName) throws MetadataException, OLAPException {
        String memberText = EMPTY_STRING;
        Filter filter = new Filter();
        filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
        filter.setUniqueMemberName(uniqueMemberName);
        filter.setCubeName(cubeName);
        if (metadata != null) {
            MemberInterface[] members = metadata.getMembers(filter, 0, -1);
            // Sorting fixes the joined labels to the comparator's order, whatever order getMembers
            // returns them in.
            Arrays.sort(members, MemberLevelComparator.defaultInstance);
            
            for (MemberInterface member : members) {
                // Member type 2 is skipped unless it is the only member.
                if (member.getType() != 2 || members.length == 1) {
                    String label = member.getLabel().trim();
                    if (memberText != null) {
                        if (memberText.length() > 0) {
                        	memberText +=".";
                        }
                        memberText +=label;
                    } else {
                    	memberText = label;
                    }
                }
            }
            
        }

        return memberText;
    }
    
    
    /**
     * Finds the text of a level's first or last member. "BACKWARD" fetches the member at index
     * memberCount - 1, e.g. 11 for a level of 12 members; any other direction fetches index 0. If
     * counting fails, the closing member is asked for through an MDX query; if fetching fails, the
     * opening or closing member is. Returns empty text when no member is found or metadata, the
     * level or the direction is null.
     */
    private static String queryMetadataForRelativeMemberText(BusinessQuery bq, MetadataInterface metadata, String cubeName, String uniqueLevelName, String direction) throws MetadataException, OLAPException {
    	String memberText = EMPTY_STRING;
    	String memberUniqueName = null;
    	Filter filter = new Filter();
        filter.setUniqueLevelName(uniqueLevelName);
        filter.setCubeName(cubeName);
        if (metadata != null) {
            LevelInterface level = metadata.getLevel(filter);
                if (level != null) {
                    if (direction != null) {
                        MemberInterface[] members = null;
                        int index = 0;
                        if (direction.equals("BACKWARD")) {
                            try {
                                index = level.getMemberCount()-1;
                            } catch (OLAPException e){
                            	// -1 skips the member fetch below, so the name from the query is
                            	// used.
                            	index = -1;
                            	_logger.error(e.getLocalizedMessage(), e);
                            	memberUniqueName = getFirstLastMemberUniqueNameViaMDX(false, cubeName, uniqueLevelName, metadata);
                            }
                        }
                        if (index >= 0) {
                        	try {
                        		members = metadata.getMembers(filter, index, 1);
	                        } catch (OLAPException e) {
	                 	       _logger.error(e.getLocalizedMessage(), e);
	                 	       memberUniqueName = direction.equals("BACKWARD") ?
	                           		getFirstLastMemberUniqueNameViaMDX(false, cubeName, uniqueLevelName, metadata) : 
	                           			getFirstLastMemberUniqueNameViaMDX(true, cubeName, uniqueLevelName, metadata);
	                        }
                        }
                        if (members != null && members.length > 0) {
                            memberUniqueName = members[0].getUniqueName();
                        }
                    }
                }
        }
        // The unique name is turned into a full label path, so the text includes the member's
        // ancestors.
        if (memberUniqueName != null) {
        	memberText = queryMetadataForMemberText(bq, metadata, cubeName, memberUniqueName);
        }

        return memberText;
    }
    
    

    /**
     * Retrieves the text of the prompt: its value if requested and available,
     * otherwise its label or description.
     *
     * @param prompt Prompt
     * @param businessQuery BusinessQuery
     * @param locale Locale
     * @param applyPromptValue boolean 
     * @return String
     */
    private static String getPromptDescription(Prompt prompt,
            BusinessQuery businessQuery, Locale locale, boolean applyPromptValue) {
        String promptValueString = null;
        String promptText = null;

        PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
        if (promptDefinition != null) {
            promptText = promptDefinition.getPromptLabel(locale);
            // The label wins; the description is used only when the label is null or blank.
            if (promptText == null || promptText.trim().length() == 0) {
                promptText = promptDefinition.getPromptDescription(locale);
                
            }
        }

        // The value replaces the label only when values were requested, a value is available and
        // its display string is not empty. The result is null when the prompt has no definition
        // and no value is used.
        if (applyPromptValue && businessQuery != null) {
            PromptValuesInterface promptValues = businessQuery
                    .getPromptValues();
            if (promptValues != null) {
                try {
                    if (promptValues.isPromptValueAvailable(prompt
                            .getPromptDefinition())) {
                        Object value = promptValues.getPromptValue(prompt
                                .getPromptDefinition());
                        DataTypeInterface promptDataType = prompt.getPromptDefinition().getPromptDataType();
                        promptValueString = promptDataType.getDisplayString(value, locale);
                        if (promptValueString != null
                                && promptValueString.length() > 0) {
                            promptText = promptValueString;
                        }
                    }
                } catch (PromptValueNotFoundException e) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
            }
        }

        return promptText;
    }

    /**
     * Describes a group of conditions joined by their relation type.
     *
     * @param expression
     *            MultipleConditionalExpression
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForMultipleConditionalExpression(
            MultipleConditionalExpression expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        boolean isNegated = expression.isNegated();
        String outerFormat = isNegated ? NOT_GROUP : GROUP;
        List list = expression.getExpressionList();
        // The relation type becomes a separator key (AND, OR or empty) that getTextForValueList
        // resolves. Entries are folded with COMPOUND_JOIN and wrapped in GROUP or NOT_GROUP, e.g.
        // [A, B, C] with OR becomes GROUP(JOIN(JOIN(A, or, B), or, C)).
        String seprFormat = getConditionalRelationTypeText(expression
                .getRelationType());
        return getTextForValueList(list, model, locale, outerFormat, COMPOUND_JOIN,
                seprFormat, applyPromptValues);
    }

    /**
     * @param expression
     *            SimpleConditionalExpression_Contains
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_Contains(
            SimpleConditionalExpression_Contains expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        // A negated expression uses the "does not contain" pattern.
        String msgFormat = expression.isNegated() ? DOES_NOT_CONTAIN : CONTAINS;

        String whatToCompare = getTextForRelationalExpression(expression
                .getWhatToCompare(), model, locale, applyPromptValues);
        String whatToContain = getTextForRelationalExpression(expression
                .getWhatToContain(), model, locale, applyPromptValues);
        
        Object[] args = {whatToCompare, whatToContain};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * A between condition with only one bound is described as a comparison.
     *
     * @param expression
     *            SimpleConditionalExpression_Between
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_Between(
            SimpleConditionalExpression_Between expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        boolean isNegated = expression.isNegated();
        ExpressionInterface what = expression.getWhatToCompare();
        ExpressionInterface left = expression.getLeftExpression();
        ExpressionInterface right = expression.getRightExpression();
        // Exactly one missing bound turns the condition into an equality against the other bound,
        // or an inequality when negated; with both bounds missing the between pattern is still
        // used, with empty bound texts.
        if ((left == null && right != null) || (right == null && left != null)) {
            String msgFormat = isNegated ? getFormatForOperator(ComparisonOperator.COMPARE_NEQ) : getFormatForOperator(ComparisonOperator.COMPARE_EQ);
            return getTextForComparisonExpression(what, msgFormat, left == null ? right
                    : left, model, locale, applyPromptValues);
        }
        
        return getTextForBetweenExpression(isNegated, what, left, right, model, locale, applyPromptValues);
    }

    /**
     * @param expression
     *            SimpleConditionalExpression_In
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_In(
            SimpleConditionalExpression_In expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        String msgFormat = expression.isNegated() ? IS_NOT_IN_LIST_OR_EQUAL_TO
                : IS_IN_LIST_OR_EQUAL_TO;
        String whatToCompare = getTextForRelationalExpression(expression
                .getWhatToCompare(), model, locale, applyPromptValues);
        // The comparison list is folded into one text with the list join and separator patterns.
        String comparisonList = getTextForValueList(expression
                .getComparisonList(), model, locale, LIST_OF_VALUES,
                LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        
        Object[] args = {whatToCompare, comparisonList};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * @param expression
     *            SimpleConditionalExpression_Like
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_Like(
            SimpleConditionalExpression_Like expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        String msgFormat = expression.isNegated() ? NOT_LIKE : LIKE;
        String whatToCompare = getTextForRelationalExpression(expression
                .getWhatToCompare(), model, locale, applyPromptValues);
        String likePattern = getTextForRelationalExpression(expression
                .getPatternExpression(), model, locale, applyPromptValues);
        Character escape = expression.getEscapeCharacter();
        // The escape clause is appended only when an escape character is set.
        if (escape != null) {
            Object[] args = {escape};
            likePattern = likePattern.concat(getMessageString(ESCAPE, args, locale));
        }
        
        Object[] args = {whatToCompare, likePattern};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * @param expression
     *            SimpleConditionalExpression_TestForNull
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_TestForNull(
            SimpleConditionalExpression_TestForNull expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        String msgFormat = expression.isNegated() ? IS_NOT_NULL : IS_NULL;
        String whatToCompare = getTextForRelationalExpression(expression
                .getWhatToCompare(), model, locale, applyPromptValues);
        Object[] args = {whatToCompare};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * A compound condition without relation type and with only one side is
     * described as a group.
     *
     * @param expression
     *            CompoundConditionalExpression
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForCompoundConditionalExpression(
            CompoundConditionalExpression expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {

        boolean isNegated = expression.isNegated();
        ExpressionInterface left = expression.getLeftExpression();
        ConditionalRelationType type = expression.getRelationType();
        ExpressionInterface right = expression.getRightExpression();
        // With both sides missing the code falls through to the compound pattern with empty side
        // texts.
        if (type == null && ((left == null && right != null) || (right == null && left != null))) {
            String msgFormat = isNegated ? NOT_GROUP : GROUP;
            String text = EMPTY_STRING;
            if (left != null) {
                text = getTextForRelationalExpression(left, model, locale, applyPromptValues);
            } else {
            	text = getTextForRelationalExpression(right, model, locale, applyPromptValues);
            }

            Object[] args = {text};
            return getMessageString(msgFormat, args, locale);
        }
        
        String msgFormat = isNegated ? NOT_COMPOUND : COMPOUND;       
        String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
        // The relation label is resolved here, whereas multiple-condition groups resolve theirs in
        // getTextForValueList; a null type gives an empty key.
        String typeString = getStringResource(getConditionalRelationTypeText(type), locale);
        String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);

        Object[] args = {leftExpression, typeString, rightExpression};
        return getMessageString(msgFormat, args, locale);
    }
    
    /**
     * Only a missing resource is caught and turned into empty text; any other exception from the
     * bundle reaches the caller.
     */
    private static String getMessageString(final String key,
            final Object[] args, Locale locale) {
    	try {
    		return IQUtilResourceBundle.getMessageString(key, args, locale);
       } catch (MissingResourceException e) {
            _logger.error(e.getLocalizedMessage(), e);
        }

        return EMPTY_STRING;

    }
    
    /**
     * Used for function syntax templates, read as MessageFormat patterns: {0}, {1} refer to
     * argument texts by position and single quotes start quoted text. A malformed pattern is
     * logged and gives empty text.
     */
    private static String format(final String pattern, final Object[] args) {
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            _logger.error(e.getLocalizedMessage(), e);
        }

        return EMPTY_STRING;
    }


    /**
     * Returns the resource key of the label for the ConditionalRelationType,
     * or an empty string if there is none.
     *
     * @param relType
     *            ConditionalRelationType
     * @return String
     */
    private static String getConditionalRelationTypeText(ConditionalRelationType relType) {
        if (relType == null) {
            return EMPTY_STRING;
        }
        if (relType.equals(ConditionalRelationType.AND)) {
            return UTIL_BOOLEAN_AND; 
        }
        if (relType.equals(ConditionalRelationType.OR)) {
            return UTIL_BOOLEAN_OR;
        }
        return EMPTY_STRING;
    }

    /**
     * @param expression
     *            SimpleConditionalExpression_Comparison
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression_Comparison(
            SimpleConditionalExpression_Comparison expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        // Negation is expressed by picking the opposite operator's pattern, not by wrapping the
        // text.
        return getTextForComparisonExpression(expression.getLeftExpression(),
                getOperatorString(expression.isNegated(), expression
                        .getComparisonOperator(), locale), expression
                        .getRightExpression(), model, locale, applyPromptValues);
    }

    /**
     * @param left
     *            ExpressionInterface
     * @param comparisonOperatorPattern
     *            String
     * @param right
     *            ExpressionInterface
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForComparisonExpression(ExpressionInterface left,
            String comparisonOperatorPattern, ExpressionInterface right, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
        String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);
        
        Object[] args = {leftExpression, rightExpression};
        return getMessageString(comparisonOperatorPattern, args, locale);
    }

    /**
     * @param isNegated
     *            boolean
     * @param what
     *            ExpressionInterface
     * @param left
     *            ExpressionInterface
     * @param right
     *            ExpressionInterface
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForBetweenExpression(boolean isNegated,
            ExpressionInterface what, ExpressionInterface left,
            ExpressionInterface right, BusinessQuery model, Locale locale, boolean applyPromptValues) {
        // Filled with the compared, lower and upper texts, in that order.
        String msgFormat = isNegated ? IS_NOT_BETWEEN : IS_BETWEEN;

        String whatExpression = getTextForRelationalExpression(what, model, locale, applyPromptValues);
        String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
        String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);

        Object[] args = {whatExpression, leftExpression, rightExpression};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * Returns the resource key of the format for the operator; a negated
     * operator gets the format of its opposite.
     *
     * @param isNegated
     *            boolean
     * @param operator
     *            ComparisonOperator
     * @param locale
     *            Locale
     * @return String
     */
    private static String getOperatorString(boolean isNegated,
            ComparisonOperator operator, Locale locale) {
        // A null operator, or one without a pattern, gives an empty key. A negated operator maps
        // to its complement, e.g. NOT (a > b) uses IS_LESS_THAN_OR_EQUAL.
        if (operator != null) {
            if (!isNegated) {
            	return getFormatForOperator(operator);               
            }

            if (operator == ComparisonOperator.COMPARE_EQ) {
                return IS_NOT_EQUAL;
            } else if (operator == ComparisonOperator.COMPARE_NEQ) {
                return IS_EQUAL;
            } else if (operator == ComparisonOperator.COMPARE_GT) {
                return IS_LESS_THAN_OR_EQUAL;
            } else if (operator == ComparisonOperator.COMPARE_LE) {
                return IS_GREATER_THAN;
            } else if (operator == ComparisonOperator.COMPARE_GE) {
                return IS_LESS_THAN;
            } else if (operator == ComparisonOperator.COMPARE_LT) {
                return IS_GREATER_THAN_OR_EQUAL;
            }
        }

        return EMPTY_STRING;
    }

    /**
     * Joins the texts of the list entries with the separator and wraps the
     * result with the outer format.
     *
     * @param expressionList
     *            List
     * @param locale
     *            Locale
     * @param outer
     *            String
     * @param join
     *            String
     * @param sepr
     *            String
     * @return String
     */
    private static String getTextForValueList(List expressionList, BusinessQuery model,
            Locale locale, String outer, String join, String sepr, boolean applyPromptValues) {
        // Null or empty lists give empty text without the outer pattern. Entries fold left to
        // right, [A, B, C] becoming JOIN(JOIN(A, sep, B), sep, C) and then going into the outer
        // pattern; expressions are described recursively and anything else by toString.
        if (expressionList == null || expressionList.size() == 0) {
            return EMPTY_STRING;
        }
        sepr = getStringResource(sepr, locale);
        Iterator iter = expressionList.iterator();
    	Object obj = iter.next();
    	ExpressionInterface expr = null;
    	String text = EMPTY_STRING;
    	if (obj instanceof ExpressionInterface) {
    		expr = (ExpressionInterface) obj;
    		text = getTextForRelationalExpression(expr, model, locale, applyPromptValues);
    	} else {
    		text = obj.toString();
    	}

        // The index loop and the iterator advance together, so the list must not change while it
        // is being folded.
        for (int i = 1; i < expressionList.size(); i++) {
        	obj = iter.next();
        	String temp = null;
        	if (obj instanceof ExpressionInterface) {
        		expr = (ExpressionInterface) obj;
        		temp = getTextForRelationalExpression(expr, model, locale, applyPromptValues);
        	} else {
        		temp = obj.toString();
        	}
            text = getMessageString(join, new Object[] {
                    text, sepr, temp }, locale);
        }
        return getMessageString(outer, new Object[] { text }, locale);
    }

    /**
     * Returns the column label, or the table label and SAS name if the
     * column has no label.
     *
     * @param column
     *            Column
     * @param locale
     *            Locale
     * @return String
     */
    private static String getColumnText(Column column, Locale locale) {
        // Only a null label triggers the fallback; an empty label is returned as it is. The
        // fallback is the table label, ".", then the value of getSasName, e.g. "Orders.AMOUNT"; if
        // a step throws, the text built so far is returned.
        String text = column.getLabel();
        if (text != null) {
            return text;
        }

        StringBuffer relationalText = new StringBuffer();
        try {
            Table table = column.getOwningTable();
            relationalText.append(table.getLabel());
            relationalText.append(".");
            relationalText.append(column.getSasName());
        } catch (Exception e) {
            _logger.error(e.getLocalizedMessage(), e);
        }

        return relationalText.toString();
    }

    /**
     * String constants (expression type 3) are quoted.
     *
     * @param constantExpression
     *            ConstantExpressionInterface
     * @return String
     */
    private static String getConstantExpressionText(
            ConstantExpressionInterface constantExpression) {
        if (constantExpression.getExpressionType() == 3) {
            return generateQuotedLiteral(constantExpression.getValue());
        }

        // Other constants use their toString.
        return constantExpression.toString();
    }

    /**
     * Wraps the string in single quotes, doubling any embedded quotes.
     *
     * @param s
     *            String
     * @return String
     */
    private static String generateQuotedLiteral(String s) {
        // A null string gives the unquoted text null; otherwise "it's" becomes 'it''s'.
        if (s == null) {
            return "null";
        }
        StringBuffer result = new StringBuffer();
        result.append("'");
        s = s.replaceAll("'", "''");
        result.append(s).append("'");

        return result.toString();
    }

    /**
     * Fills the syntax template of the function signature with the texts of
     * the arguments.
     *
     * @param expr
     *            FunctionCall
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForFunctionCall(FunctionCall expr, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        // Without a signature the template is empty, which gives empty text, though the arguments
        // are still described. Argument texts fill the template by position, so a template "{0} +
        // {1}" with arguments a and b yields "a + b".
        String msgFormat = EMPTY_STRING;
        List<ExpressionInterface> args = expr.getArguments();

        FunctionSignature signature = expr.getFunctionSignature();
        if (signature != null) {
            msgFormat = signature.getSyntaxTemplateFor(args);
        }

        Object[] argText = new Object[args.size()];
        int i = 0;
        Iterator<ExpressionInterface> iter = args.iterator();
        while (iter.hasNext()) {
            argText[i++] = getTextForRelationalExpression(iter.next(), model, locale, applyPromptValues);
        }

        return format(msgFormat, argText);
    }

    /**
     * Dispatches to the description method for the type of condition.
     *
     * @param cond
     *            ConditionalExpression
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForConditionalExpression(ConditionalExpression cond, BusinessQuery model,
    		Locale locale, boolean applyPromptValues) {
        // Checks run in this order and the first matching type wins; conditions of any other type
        // are described by toString.
        if (cond == null) {
            return EMPTY_STRING;
        }

        if (cond instanceof CompoundConditionalExpression) {
            return getTextForCompoundConditionalExpression((CompoundConditionalExpression) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_Comparison) {
            return getTextForConditionalExpression_Comparison(
                    (SimpleConditionalExpression_Comparison) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_Between) {
            return getTextForConditionalExpression_Between(
                    (SimpleConditionalExpression_Between) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_Contains) {
            return getTextForConditionalExpression_Contains(
                    (SimpleConditionalExpression_Contains) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_In) {
            return getTextForConditionalExpression_In(
                    (SimpleConditionalExpression_In) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_Like) {
            return getTextForConditionalExpression_Like(
                    (SimpleConditionalExpression_Like) cond, model, locale, applyPromptValues);
        } else if (cond instanceof SimpleConditionalExpression_TestForNull) {
            return getTextForConditionalExpression_TestForNull(
                    (SimpleConditionalExpression_TestForNull) cond, model, locale, applyPromptValues);
        } else if (cond instanceof MultipleConditionalExpression) {
            return getTextForMultipleConditionalExpression(
                    (MultipleConditionalExpression) cond, model, locale, applyPromptValues);
        } else if (cond instanceof DataBasedFilterExpression) {
            return getTextForDataBasedFilterExpression(
                    (DataBasedFilterExpression) cond, model, locale, applyPromptValues);
        } else if (cond instanceof DataBasedFilterExpression_Between) {
            return getTextForDataBasedFilterExpression_Between(
                    (DataBasedFilterExpression_Between) cond, model, locale, applyPromptValues);
        } else {
            return cond.toString();
        }
    }

    /**
     * @param expression
     *            DataBasedFilterExpression
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForDataBasedFilterExpression(DataBasedFilterExpression expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        // Relational form: the left side is a folded value list and the right side is joined raw
        // with ", ", without any data item format.
        String leftText = getTextForValueList(expression.getLeftExpression(), model, locale, LIST_OF_VALUES,
                LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        String rightText = getReadableText(expression.getRightExpression(), locale);
        ComparisonOperator operator = expression.getComparisonOperator();
        String operatorText = expression.getComparisonOperator().toString();
        String format = getFormatForOperator(operator);
        
        if (format.length() > 0) {
        	Object[] args = {leftText, rightText};
        	return getMessageString(format, args, locale);
        }
        else {
        	Object[] args = {leftText, operatorText, rightText};
        	return getMessageString(TEXT_FORMAT, args, locale);
        }
    }

    /**
     * @param expression
     *            DataBasedFilterExpression_Between
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForDataBasedFilterExpression_Between(
            DataBasedFilterExpression_Between expression, BusinessQuery model,
            Locale locale, boolean applyPromptValues) {
        boolean isNegated = expression.isNegated();
        String msgFormat = isNegated ? DBFE_NOT_BETWEEN : DBFE_BETWEEN;
        String outer = LIST_OF_VALUES;
        String join = LIST_OF_VALUES_JOIN;
        String sepr = LIST_OF_VALUES_SEPARATOR;

        // The pattern gets, in order, the filtered expression, the compared list, the lower bound
        // list and the upper bound list.
        String whatToFilter = getTextForRelationalExpression(expression.getWhatToFilter(), model, locale, applyPromptValues);
        String whatToCompare = getTextForValueList(expression.getWhatToCompare(), model, locale, LIST_OF_VALUES,
                LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        String lowerBound = getTextForValueList(expression.getLowerBound(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN,
                LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        String upperBound = getTextForValueList(expression.getUpperBound(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN,
                LIST_OF_VALUES_SEPARATOR, applyPromptValues);
        
        Object[] args = {whatToFilter, whatToCompare, lowerBound, upperBound};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * Describes the data item according to its usage.
     *
     * @param di
     *            DataItem
     * @param locale
     *            Locale
     * @return String
     */
    private static String getDataItemText(DataItem di, Locale locale) {
        // Aggregate items use AGGREGATE_DI with label and function token, or the missing-function
        // pattern when the token is empty; detail items use DETAIL_DI; any other usage uses
        // CHARACTER_DI with the label alone.
        String label = di.getLabel(locale);
        String msgFormat = EMPTY_STRING;
        if (di.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
            msgFormat = AGGREGATE_DI;
            String function = di.getAggregationType().getSyntaxToken();
            if (function.length() > 0) {
                Object[] args = {label, function};
                return getMessageString(msgFormat, args, locale);
            }
            Object[] args = {label};
       
            return getMessageString(AGGREGATE_DI_MISSING_FUNCTION, args, locale);
          
        }
        else if (di.getUsage() == DataItemActionType.USAGE_DETAIL) {
        	msgFormat = DETAIL_DI;
        }
        else {
        	msgFormat = CHARACTER_DI;
        }
        
        Object[] args = {label};
        return getMessageString(msgFormat, args, locale);
    }

    /**
     * Dispatches to the description method for the type of expression.
     *
     * @param expression
     *            ExpressionInterface
     * @param locale
     *            Locale
     * @return String
     */
    private static String getTextForRelationalExpression(
            ExpressionInterface expression, BusinessQuery model, Locale locale, boolean applyPromptValues) {
        // Null gives empty text. Types are tested in order and the first match wins, so an object
        // that is both a DataItem and a later type is described as a DataItem; unknown expressions
        // use toString.
        String text = EMPTY_STRING;
        
        if (expression == null) {
        	return text;
        }
        if (expression instanceof DataItem) {
            text = getDataItemText((DataItem) expression, locale);
        } else if (expression instanceof StringExpression) {
            // A failing getText is ignored and leaves the text empty.
            try {
                text = ((StringExpression) expression).getText();
            } catch (Exception e) {
            	// Do nothing
            }
        } else if (expression instanceof Prompt) {
        	// Can give null when the prompt has neither a definition nor a usable value.
        	text = getPromptDescription((Prompt) expression, model, locale, applyPromptValues);
        } else if (expression instanceof Column) {
        	text = getColumnText((Column) expression, locale);
        } else if (expression instanceof FunctionCall) {
        	text = getTextForFunctionCall((FunctionCall) expression, model, locale, applyPromptValues);
        } else if (expression instanceof ConditionalExpression) {
        	text = getTextForConditionalExpression((ConditionalExpression) expression, model, locale, applyPromptValues);
        } else if (expression instanceof ConstantExpressionInterface) {
        	text = getConstantExpressionText((ConstantExpressionInterface) expression);
        } else {
            text = expression.toString();
        }

        return text;
    }
    
    /**
     * Describes each shown filter item of a relational model as one expression text, drops empty
     * texts, interleaves the AND label and encodes the list. By-group filters are left out unless
     * showByGroupFilter is true.
     */
    private static List<String> getAllNonStepRelationalAppliedFilterDescriptions(DataSelection model, Locale locale, boolean showByGroupFilter, boolean applyPromptValues) {
   	 	List<String> filters = new ArrayList<String>();
    	List<String> relFilters = new ArrayList<String>();
    	List<FilterItem> filterItems = model.getFilters();
    	for (FilterItem filter : filterItems) {
        	boolean showFilter = true;
        	// Without braces, this if governs only the nested by-group check.
        	if (!showByGroupFilter) 
	        	if (ByGroupCreator.isByGroupFilter(model, filter)) {
	        		showFilter=false;
	        	}
        	if (showFilter) {
            relFilters.add(getTextForRelationalExpression(filter.getExpression(), model, locale, applyPromptValues));
        	}
        	}
    	String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
        
		// Same join rule as elsewhere: no AND before the first kept text or after the last.
		for (String obj : relFilters) {
			if (obj.length() > 0) {
				if (filters.size() > 0) {
					filters.add(andString);
				}
				filters.add(obj);
			}
		}

		
		return encodeFilterText(filters);
    }

}
