/*
 * Turns metadata expression trees into text, either a raw form (readable flag off) or a readable
 * description that applies SAS formats, a time zone and a locale. The public factories build
 * resource-aware expressions from a model and a string. The public getText and getReadableText
 * overloads fill in scope, time zone and locale and then call one private dispatcher. That
 * dispatcher picks a type-specific overload by instanceof checks. Each overload recurses into its
 * sub-expressions and fills a MessageFormat pattern held in the constants below. Leaf values pass
 * through a fallback chain: the applied format, then a default SAS format, then a locale- and
 * zone-aware toString.
 */
package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance carries its own format time zone and format locale. The overloads that take no
 * zone or locale read these through the getters below and pass them down the whole recursion as
 * plain arguments.
 */
public class StringExpressionUtilImpl extends StringExpressionUtil{

	// Default TimeZone: We choose GMT whenever dealing with SAS TIME/DATE/DATETIME.
	//In order to eliminate any cross-timezone issues between various clients and the
	// server!
	private TimeZone _FORMAT_TimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Returns the zone used by every overload that takes no TimeZone argument. It is GMT unless
	 * setFormatTimeZone has replaced it.
	 */
	public TimeZone getFormatTimeZone(){
		return _FORMAT_TimeZone;
	}

	/**
	 * Replaces the zone for later calls only. The value is not checked, and it reaches
	 * TimeZone.setDefault and the SAS date conversions unchanged.
	 */
	public void setFormatTimeZone(TimeZone v){
		_FORMAT_TimeZone = v;
	}

	/**
	 * Because getFormatLocale resolves null on every call, a change in the default viewer locale
	 * takes effect without touching this field.
	 */
	private Locale _FORMAT_Locale = null; // indicates default viewer locale

	/**
	 * Placeholder text returned for null expressions, null IDs, null labels, null operators and
	 * null or empty lists throughout this class.
	 */
	private static final String FORMAT_NULL_OBJECT = "null"; //$NON-NLS-1$

	/**
	 * Outer pattern for member lists. The whole list is wrapped once in square brackets, so
	 * members A and B become [A;B], not [A];[B].
	 */
	private static final String FORMAT_QUALIFIED_MEMBER = "[{0}]"; //$NON-NLS-1$

	private static final String FORMAT_QUALIFIED_MEMBER_SEPR = ";"; //$NON-NLS-1$

	/**
	 * Join pattern that concatenates the accumulated text, the separator and the next item with no
	 * added spaces.
	 */
	private static final String FORMAT_QUALIFIED_MEMBER_JOIN = "{0}{1}{2}"; //$NON-NLS-1$

	/**
	 * Outer pattern for IN value lists. With the comma separator and join pattern below, values 1,
	 * 2 and 3 render as (1,2,3).
	 */
	private static final String FORMAT_LIST_OF_VALUES = "({0})"; //$NON-NLS-1$

	private static final String FORMAT_LIST_OF_VALUES_SEPR = ","; //$NON-NLS-1$

	private static final String FORMAT_LIST_OF_VALUES_JOIN = "{0}{1}{2}"; //$NON-NLS-1$

	// Group Conditional Expression

	private static final String FORMAT_CCE_GROUP = "( {0} )"; //$NON-NLS-1$

	/**
	 * Used for a compound expression that has exactly one side and no relation type, and also for
	 * every ConditionalExpressionAdapter.
	 */
	private static final String FORMAT_CCE_GROUP_NOT = "NOT ( {0} )"; //$NON-NLS-1$

	// Combined Conditional Expression

	private static final String FORMAT_CCE = "( {0} {1} {2} )"; //$NON-NLS-1$

	/**
	 * Negated two-sided compound form. The NOT wraps the whole parenthesised group, as in NOT ( a
	 * AND b ).
	 */
	private static final String FORMAT_CCE_NOT = "NOT ( {0} {1} {2} )"; //$NON-NLS-1$

	// Data-based Filter Expression

	private static final String FORMAT_DBFE = "( {0} WHERE {1} {2} {3} )"; //$NON-NLS-1$

	private static final String FORMAT_DBFE_NOT = "( {0} NOT ({1} {2} {3}) )"; //$NON-NLS-1$

	/**
	 * {0} is what is filtered, {1} the bracketed member list being compared, and {3} and {4} the
	 * bracketed lower and upper bounds.
	 */
	private static final String FORMAT_DBFE_BETWEEN = "( {0} WHERE ({1} IS {2} BETWEEN {3} AND {4}) )"; //$NON-NLS-1$

	private static final String FORMAT_DBFE_BETWEEN_NOT = "( {0} ({1} IS {2} NOT BETWEEN {3} AND {4}) )"; //$NON-NLS-1$

	// Member-Filter Expression

	private static final String FORMAT_MFE = "( {0} IN ({1}) )"; //$NON-NLS-1$

	/**
	 * The member-filter and slicer-filter patterns are textually identical; they are kept as
	 * separate constants so each expression kind can change on its own.
	 */
	private static final String FORMAT_MFE_NOT = "( {0} NOT IN ({1}) )"; //$NON-NLS-1$

	// Slicer Filter Expression
	private static final String FORMAT_SFE = "( {0} IN ({1}) )"; //$NON-NLS-1$

	private static final String FORMAT_SFE_NOT = "( {0} NOT IN ({1}) )"; //$NON-NLS-1$

	// MultipleConditionalExpression

	private static final String FORMAT_MCE = "( {0} )"; //$NON-NLS-1$

	private static final String FORMAT_MCE_NOT = "NOT ( {0} )"; //$NON-NLS-1$

	/**
	 * The separator filled in here is the relation text, AND or OR in readable mode. So three
	 * items a, b and c build up as a AND b, then a AND b AND c, and the outer pattern turns that
	 * into ( a AND b AND c ).
	 */
	private static final String FORMAT_MCE_LIST_JOIN = "{0} {1} {2}"; //$NON-NLS-1$

	// Simple Conditional Expression - Between

	private static final String FORMAT_SCE_BETWEEN = "( {0} BETWEEN {1} AND {2} )"; //$NON-NLS-1$

	private static final String FORMAT_SCE_BETWEEN_NOT = "( {0} NOT BETWEEN {1} AND {2} )"; //$NON-NLS-1$

	// Simple Conditional Expression - Comparison

	private static final String FORMAT_SCE_COMPARE = "( {0} {1} {2} )"; //$NON-NLS-1$

	/**
	 * Negated comparison puts NOT outside the parentheses, giving NOT ( x = 5 ).
	 */
	private static final String FORMAT_SCE_COMPARE_NOT = "NOT ( {0} {1} {2} )"; //$NON-NLS-1$

	// Simple Conditional Expression - Contains

	private static final String FORMAT_SCE_CONTAINS = "( {0} CONTAINS {1} )"; //$NON-NLS-1$

	private static final String FORMAT_SCE_CONTAINS_NOT = "( {0} NOT CONTAINS {1} )"; //$NON-NLS-1$

	// Simple Conditional Expression - In

	private static final String FORMAT_SCE_IN = "( {0} IN {1} )"; //$NON-NLS-1$

	private static final String FORMAT_SCE_IN_NOT = "( {0} NOT IN {1} )"; //$NON-NLS-1$

	// Simple Conditional Expression - Like

	private static final String FORMAT_SCE_LIKE = "( {0} LIKE {1} )"; //$NON-NLS-1$

	private static final String FORMAT_SCE_LIKE_NOT = "( {0} NOT LIKE {1} )"; //$NON-NLS-1$

	// Simple Conditional Expression - TestForNull

	private static final String FORMAT_SCE_ISNULL = "( {0} IS NULL )"; //$NON-NLS-1$

	private static final String FORMAT_SCE_ISNULL_NOT = "( {0} IS NOT NULL )"; //$NON-NLS-1$

	// Conditional Relation Type

	private static final String FORMAT_RELATIONAL_TYPE_AND = "AND"; //$NON-NLS-1$

	/**
	 * These relation words and the operator symbols below are used only in readable mode; raw mode
	 * uses the objects' own toString.
	 */
	private static final String FORMAT_RELATIONAL_TYPE_OR = "OR"; //$NON-NLS-1$

	// Comparison Operator

	private static final String FORMAT_COMPARISON_OPERATOR_LT = "<"; //$NON-NLS-1$

	private static final String FORMAT_COMPARISON_OPERATOR_LE = "<="; //$NON-NLS-1$

	private static final String FORMAT_COMPARISON_OPERATOR_GT = ">"; //$NON-NLS-1$

	private static final String FORMAT_COMPARISON_OPERATOR_GE = ">="; //$NON-NLS-1$

	private static final String FORMAT_COMPARISON_OPERATOR_EQ = "="; //$NON-NLS-1$

	/**
	 * Not-equal is written as <> rather than !=.
	 */
	private static final String FORMAT_COMPARISON_OPERATOR_NEQ = "<>"; //$NON-NLS-1$

	// Time Filter Expressions - N Periods

	private static final String FORMAT_TF_N_PERIODS_FORWARD = "{0} ''LASTPERIODS(-{1},{2})''"; //$NON-NLS-1$

	private static final String FORMAT_TF_N_PERIODS_BACKWARD = "{0} ''LASTPERIODS({1},{2})''"; //$NON-NLS-1$

	// Time Filter Expressions - FirstLastPeriods

	private static final String FORMAT_TF_FIRST_LAST_PERIODS_FORWARD = "{0} '''{'LASTPERIODS({1}, OPENINGPERIOD({2}, {2}.HIERARCHY.DEFAULTMEMBER))'}'''"; //$NON-NLS-1$

	private static final String FORMAT_TF_FIRST_LAST_PERIODS_BACKWARD = "{0} '''{'LASTPERIODS({1}, CLOSINGPERIOD({2}, {2}.HIERARCHY.DEFAULTMEMBER))'}'''"; //$NON-NLS-1$

	// TIme Filter Expression - Time Range Prompt

	private static final String FORMAT_PROMPTED_TIME_RANGE_NULL_PROMPT = "{0} '''{'{1}.Members'}'''"; //$NON-NLS-1$

	/**
	 * {1} is the prompt text; in readable mode target X and prompt label R give X '{(&R)}'.
	 */
	private static final String FORMAT_PROMPTED_TIME_RANGE = "{0} '''{'({1})'}'''"; //$NON-NLS-1$

	// Time Filter Expression - Time Range

	private static final String FORMAT_TIME_RANGE_NULL_STATE_AND_END = "{0} '''{'{1}.Members'}'''"; //$NON-NLS-1$

	/**
	 * {1} is the level and {3} the end member; {2}, the start, is left unused because it is null
	 * in this case.
	 */
	private static final String FORMAT_TIME_RANGE_NULL_START = "{0} '''{'(OPENINGPERIOD({1},{1}.HIERARCHY.DEFAULTMEMBER) : {3})'}'''"; //$NON-NLS-1$

	/**
	 * {2} is the start member and {1} the level; {3}, the end, is left unused because it is null
	 * in this case.
	 */
	private static final String FORMAT_TIME_RANGE_NULL_END = "{0} '''{'({2} : CLOSINGPERIOD({1},{1}.HIERARCHY.DEFAULTMEMBER))'}'''"; //$NON-NLS-1$

	private static final String FORMAT_TIME_RANGE = "{0} '''{'({2} : {3})'}'''"; //$NON-NLS-1$

	// Time Filter Expressions - N Prior Parallel Periods

	private static final String FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_FORWARD = "PARALLELPERIOD({0},-{1},{2})"; //$NON-NLS-1$

	private static final String FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_BACKWARD = "PARALLELPERIOD({0},{1},{2})"; //$NON-NLS-1$

	/**
	 * Zero-period form that lists only the date member: X '{D}'.
	 */
	private static final String FORMAT_TF_N_PARALLEL_PERIODS_ZERO = "{0} '''{'{1}'}'''"; //$NON-NLS-1$

	/**
	 * {1} is the date member and {2} the joined parallel-period list, so the current period comes
	 * first inside the braces.
	 */
	private static final String FORMAT_TF_N_PARALLEL_PERIODS = "{0} '''{'{1},{2}'}'''"; //$NON-NLS-1$

	// Time Filter Expression

	private static final String FORMAT_TIME_FILTER_EXPRESSION = "({0} Number of Periods: {1} with direction of {2})"; //$NON-NLS-1$

	/**
	 * A null field means the viewer default is resolved on each call rather than cached.
	 */
	public Locale getFormatLocale(){
		if (_FORMAT_Locale == null)
			return LocaleUtilities.getDefaultViewerLocale();
		else return _FORMAT_Locale;
	}

	public void setFormatLocale(Locale v){
		_FORMAT_Locale = v;
	}
	private static final Logger _logger = LogManager.getLogger(StringExpressionUtilImpl.class);

	// I. Format methods

	public ExpressionInterface newExpression(BusinessModel businessModel, String expr,
			int expressionType, ResourceScope scope) throws MetadataException{

		// Models whose structure reports OLAP get the OLAP-aware expression class; every other
		// model gets the plain resource-aware one.
		if (businessModel != null){

			if (businessModel.getStructure().isOLAP()){
				return new OLAPResourceAwareStringExpression(businessModel, expr, expressionType,
						scope);
			}

			return new ResourceAwareStringExpression(businessModel, expr, expressionType, scope);

		}else{

			// A null model is not rejected. The expression text and a message are logged at error
			// level, and execution falls through to build a resource-aware expression with a null
			// model.
			if (_logger.isEnabled(Level.ERROR)){

				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, //$NON-NLS-1$
						new Object[]{expr, IQMetadataResourceBundle
								.getStringResource("StringExpressionUtilNullModel.txt")}); //$NON-NLS-1$

				_logger.error(msF.toString());
			}
		}

		return new ResourceAwareStringExpression(businessModel, expr, expressionType, scope);
	}

	/**
	 * Uses business scope for callers that do not name one.
	 */
	public ExpressionInterface newExpression(BusinessModel businessModel, String expr,
			int expressionType) throws MetadataException{
		return newExpression(businessModel, expr, expressionType, ResourceScope.BUSINESS_SCOPE);
	}

	public ExpressionInterface newExpression(BusinessModel businessModel, String expr)
			throws MetadataException{
		// Uses expression type 2 and business scope.
		return newExpression(businessModel, expr, 2,
				ResourceScope.BUSINESS_SCOPE);
	}

	// Public methods for getting raw text

	public synchronized String getText(ExpressionInterface expr) throws MetadataException{
		// Raw text over business and physical scope with no model. With no model to look names up
		// in, shouldQualifyPhysicalItem's model test passes for any column or OLAP item.
		return getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null, null, false, null,
				getFormatTimeZone(), getFormatLocale());
	}

	public synchronized String getText(ExpressionInterface expr, ResourceScope scope,
			BusinessModel businessModel) throws MetadataException{
		// The caller's model lets shouldQualifyPhysicalItem add physical:: only when a business
		// item with the same ID exists.
		return getText(expr, scope, businessModel, null, false, null, getFormatTimeZone(),
				getFormatLocale());
	}

	// Methods for getting DESCRIPTION version of the text

	public synchronized String getReadableText(ExpressionInterface expr) throws MetadataException{
		// Every readable overload ends in the four-argument version. A missing format becomes
		// null, and a missing zone or locale comes from this instance's settings.
		return getReadableText(expr, null, getFormatTimeZone(), getFormatLocale());
	}

	public synchronized String getReadableText(ExpressionInterface expr, String format)
			throws MetadataException{
		return getReadableText(expr, format, getFormatTimeZone(), getFormatLocale());
	}

	public synchronized String getReadableText(ExpressionInterface expr, TimeZone timezone)
			throws MetadataException{
		return getReadableText(expr, null, timezone, getFormatLocale());
	}

	public synchronized String getReadableText(ExpressionInterface expr, String format,
			TimeZone timezone) throws MetadataException{
		return getReadableText(expr, format, timezone, getFormatLocale());
	}

	public synchronized String getReadableText(ExpressionInterface expr, Locale locale)
			throws MetadataException{
		return getReadableText(expr, null, getFormatTimeZone(), locale);
	}

	public synchronized String getReadableText(ExpressionInterface expr, String format,
			Locale locale) throws MetadataException{
		return getReadableText(expr, format, getFormatTimeZone(), locale);
	}

	public synchronized String getReadableText(ExpressionInterface expr, TimeZone timezone,
			Locale locale) throws MetadataException{
		return getReadableText(expr, null, timezone, locale);
	}

	public synchronized String getReadableText(ExpressionInterface expr, String format,
			TimeZone timezone, Locale locale) throws MetadataException{
		// Readable mode runs with the readable flag set, combined scope, and no model or resource
		// map, so physical items are never prefixed in descriptions.
		return getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null, null, true, format,
				timezone, locale);
	}

	public synchronized String getText(ResourceAwareStringExpression expr,
			Map<BusinessModelResource, String> resourceMap) throws MetadataException{

		// The resource map lets the caller substitute its own text for business resources; see the
		// ResourceIdentifier overload for the lookup order.
		return getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null, resourceMap, false,
				null, getFormatTimeZone(), getFormatLocale());
	}

	// II. Private helpers for complex expressions
	// II.1 Generic string-expression
	private String getText(ExpressionInterface expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		// may return null

		if (expr == null){
			// Null input gives null here, unlike most typed overloads, which give the null
			// placeholder text.
			return null;
		}

		// returns raw text if appropriate

		String text = null;

		// Branch order decides the rendering. An object that matches several of these types is
		// rendered only by the first matching branch, so more specific types must stay above the
		// general ones when branches are added.
		if (expr instanceof ResourceAwareStringExpression){

			text = getText((ResourceAwareStringExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof StringExpression){

			// A plain string expression is returned verbatim in both modes, with no format or
			// locale applied.
			text = ((StringExpression) expr).getText();

		}else if (expr instanceof BusinessModelObject){

			text = getText((BusinessModelObject) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof Member){

			text = getText((Member) expr, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);

		}else if (expr instanceof Column){

			text = getText((Column) expr, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);

		}else if (expr instanceof OlapItem){

			text = getText((OlapItem) expr, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);

		}else if (expr instanceof MemberFilterExpression){

			text = getText((MemberFilterExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof TimeFilterNPeriodsExpression){

			text = getText((TimeFilterNPeriodsExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof TimeFilterFirstLastPeriodsExpression){

			text = getText((TimeFilterFirstLastPeriodsExpression) expr, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof PromptedTimeRangeFilterExpression){

			text = getText((PromptedTimeRangeFilterExpression) expr, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof TimeRangeFilterExpression){

			text = getText((TimeRangeFilterExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof TimeFilterNParallelPeriodsExpression){

			// Any object that is also a TimeFilterExpression but matched one of the time-filter
			// branches above keeps that rendering; this branch handles only the rest.
			text = getText((TimeFilterNParallelPeriodsExpression) expr, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof TimeFilterExpression){

			text = getText((TimeFilterExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}
		else if (expr instanceof SlicerFilterExpression){
			text = getText((SlicerFilterExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}
		else if (expr instanceof FunctionCall){

			// Function calls are tested before conditional expressions, so an object that is both
			// is rendered through its signature template.
			text = getText((FunctionCall) expr, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);

		}else if (expr instanceof ConditionalExpression){

			text = getText((ConditionalExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof ConstantExpressionInterface){

			text = getText((ConstantExpressionInterface) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (expr instanceof AbstractTimeValueExpression){

			text = getText((AbstractTimeValueExpression) expr, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}
		// punt and return string from toString(Locale)
		else{
			// Types not listed fall back to the locale- and zone-aware toString, which never
			// yields null for a non-null object.
			text = _toStringWithLocalAndTimeZone(expr, timezone, locale);
		}

		return text;

	} // getText

	// II.2 ResourceAwareStringExpression
	private String getText(ResourceAwareStringExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		String tmp;

		// Walks the parsed identifiers in order and concatenates their text. An identifier of none
		// of the four kinds leaves tmp null, and StringBuffer.append writes the four characters
		// null for a null String.
		Iterator<ExpressionIdentifier> exprIter = expr.getExpressionIdentifiers().iterator();
		while (exprIter.hasNext()){
			tmp = null;
			ExpressionIdentifier identifier = exprIter.next();
			if (identifier.isString()){
				tmp = getText((StringIdentifier) identifier, scope, businessModel, resourceMap,
						isDescription, applyFormat, timezone, locale);
			}else if (identifier.isResource()){
				if (resourceMap != null){
					tmp = getText((ResourceIdentifier) identifier, scope, businessModel, resourceMap,
							isDescription, applyFormat, timezone, locale);

				}else{
					tmp = getText((ResourceIdentifier) identifier, scope, businessModel, resourceMap,
							isDescription, applyFormat, timezone, locale);
				}
			}else if (identifier.isOlapMember()){
				tmp = getText((OlapMemberIdentifier) identifier, scope, businessModel, resourceMap,
						isDescription, applyFormat, timezone, locale);

			}
			// return comment-surrounded text to avoid converting into member
			// during OLAP drilling
			else if (identifier.isEscape()){
				// An escape string abc becomes <!--abc-->, in both raw and readable mode.
				tmp = getText((EscapeIdentifier) identifier, scope, businessModel, resourceMap,
						isDescription, applyFormat, timezone, locale);
			}
			buffer.append(tmp);
		}

		return buffer.toString();

	} // getText

	// II.3 String Identifier
	private String getText(StringIdentifier stringIdentifier, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		// Literal segments are copied as parsed; format, zone and locale do not touch them.
		return stringIdentifier.getString();
	}

	// II.4 Olap Member Identifier
	private String getText(OlapMemberIdentifier identifier, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		// Member references keep the exact member string from parsing.
		return identifier.getMemberString();
	}

	// II.4 Escape Identifier
	private String getText(EscapeIdentifier escapeIdentifier, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		StringBuffer buf = new StringBuffer();
		buf.append("<!--").append(escapeIdentifier.getEscapeString()) //$NON-NLS-1$
		.append("-->"); //$NON-NLS-1$

		return buf.toString();
	}

	// II.5 Resource Identifier
	private String getText(ResourceIdentifier resourceIdentifier, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// get resource

		String text = null;

		// Resolution order: the caller's map, then the resource's own expression or object text,
		// and finally the original resource string when the resource or its business object cannot
		// be rendered.
		Resource resource = resourceIdentifier.getResource();

		if (resource != null){
			BusinessModelResource bmr = resource.getBusinessModelResource();

			if (resourceMap != null){

				// A mapped entry wins. An unmapped DataItem whose expression is resource-aware is
				// expanded recursively with the same map, so data items nested inside it can also
				// be substituted.
				text = resourceMap.get(bmr);

				if (text == null && bmr instanceof DataItem){
					ExpressionInterface expr = ((DataItem) bmr).getExpression();
					if (expr instanceof ResourceAwareStringExpression){
						text = getText((ResourceAwareStringExpression) expr, scope, businessModel,
								resourceMap, isDescription, applyFormat, timezone, locale);
					}
				}

			}else if (bmr instanceof ExpressionInterface){

				text = getText((ExpressionInterface) bmr, scope, businessModel, resourceMap,
						isDescription, applyFormat, timezone, locale);

			}else if (bmr instanceof BusinessModelObject){

				text = getText((BusinessModelObject) bmr, scope, businessModel, resourceMap,
						isDescription, applyFormat, timezone, locale);

			}else{
				// A business resource that is neither an expression nor a model object keeps the
				// text it was parsed from.
				text = resourceIdentifier.getResourceString();
			}

		}else{
			// An identifier whose resource was not resolved also keeps its parsed text.
			text = resourceIdentifier.getResourceString();
		}

		return text;
	}

	// Business model

	private String getText(BusinessModel model, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		// A model is identified by its ID alone; a null ID gives the placeholder text.
		String returnValue = model.getID();
		if (returnValue == null){
			returnValue = FORMAT_NULL_OBJECT;
		}
		return returnValue;
	}

	// Business model object

	private String getText(BusinessModelObject bmo, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// only data source tables are allowed in a purely physical scope
		if (ResourceScope.PHYSICAL_SCOPE == scope && !(bmo instanceof DataSourceTable)){
			// Purely physical scope admits only DataSourceTable. Any other business object throws
			// ResourceIdentificationException, with both position arguments set to -1.
			Object[] args = {"Business Object", scope.toString()}; //$NON-NLS-1$
			throw new ResourceIdentificationException(IQMetadataResourceBundle.getMessageFormatter(
					"StringExpressionUtil.ExprInvalidInScope.fmt.txt", args), scope, -1, -1); //$NON-NLS-1$
		}

		String text = null;

		if (bmo instanceof Prompt){
			text = getText((Prompt) bmo, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);
		}else{
			StringBuffer temp = new StringBuffer();
			// Non-prompt objects render as <<modelID.intraModelID>>, for example <<M.X>> for model
			// M and object X, in both modes.
			temp.append("<<") //$NON-NLS-1$
			.append(getText(bmo.getBusinessModel(), scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale)).append('.')
			.append(bmo.getIntraModelID()).append(">>"); //$NON-NLS-1$
			text = temp.toString();
		}

		return text;
	}

	// Prompt

	private String getText(Prompt prompt, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer temp = new StringBuffer();
		if (!isDescription){
			// Raw form prompt::<<id>> keeps the prompt's internal ID. Readable form &label shows
			// the label, so a prompt labelled Region reads &Region.
			temp.append("prompt::").append("<<").append(prompt.getIntraModelID()).append(">>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}else{
			String label = prompt.getLabel();
			temp.append("&").append(label); //$NON-NLS-1$
		}
		return temp.toString();
	}

	// OLAP physical items

	private String getText(Member member, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		// The unique member name is used unchanged, with the placeholder text when it is null.
		String returnValue = member.getMemberUniqueName();
		if (returnValue == null){
			returnValue = FORMAT_NULL_OBJECT;
		}
		return returnValue;
	}

	private String getText(Hierarchy hierarchy, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer temp = new StringBuffer();
		// Produces DimensionLabel.HierarchyLabel by reusing the Dimension overload.
		temp.append(getText(hierarchy.getOwningDimension(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale)).append('.').append(hierarchy.getLabel());
		return temp.toString();
	}

	private String getText(Measure measure, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer temp = new StringBuffer();
		Dimension dimension = null;

		// An unresolved measure has no usable owning dimension, so one is looked up in its cube.
		// The cube is searched only if it is present and resolved itself.
		if (measure.isUnresolved()){
			// look for the first resolved dimension of type 1 in the owning cube
			Cube cube = measure.getOwningCube();
			if (cube != null && !cube.isUnresolved()){
				List<Dimension> dimensions = cube.getDimensions();
				Iterator<Dimension> iter = dimensions.iterator();
				while (iter.hasNext() && dimension == null){
					Dimension iterDimension = iter.next();
					// The loop stops once dimension is set, so the first resolved dimension of
					// type 1 in list order wins.
					if (!iterDimension.isUnresolved() && iterDimension.getDimensionType() == 1){
						dimension = iterDimension;
					}
				}
			}
		}else{
			dimension = measure.getOwningDimension();
		}

		// With no dimension found, the prefix is the literal Measures, giving Measures.Sales for a
		// measure labelled Sales.
		if (dimension == null){
			temp.append("Measures"); //$NON-NLS-1$
		}else{
			// The prefix is taken from the first hierarchy's first level other than ALL, giving
			// Dim.Hier.Level.Measure. If there are no hierarchies or no levels other than ALL, the
			// dimension label alone is used, giving Dim.Measure.
			List<Hierarchy> hierarchies = dimension.getHierarchies();
			if (hierarchies.size() > 0){
				Hierarchy hierarchy = hierarchies.get(0);
				List<com.ralnoro.iquery.metadata.physical.Level> levels = hierarchy.getLevels();
				// Rejects an empty level list and one holding only the ALL level. When ALL is
				// first, the second level is used. Levels [All, Year, Month] in dimension D and
				// hierarchy H give D.H.Year, because the Level overload adds the hierarchy path.
				if (levels.size() > 0 && !(levels.size() == 1 && levels.get(0) instanceof AllLevel)){
					com.ralnoro.iquery.metadata.physical.Level level = levels.get(0);
					// skip the ALL level
					if (level instanceof AllLevel){
						level = levels.get(1);
					}
					temp.append(getText(level, scope, businessModel, resourceMap, isDescription,
							applyFormat, timezone, locale));
				}else{
					temp.append(getText(dimension, scope, businessModel, resourceMap, isDescription,
							applyFormat, timezone, locale));
				}
			}else{
				temp.append(getText(dimension, scope, businessModel, resourceMap, isDescription,
						applyFormat, timezone, locale));
			}
		}

		// The measure label is always the last segment, whichever prefix branch ran.
		temp.append('.').append(measure.getLabel());
		return temp.toString();
	}

	private String getText(Dimension dimension, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		// Base case of the OLAP path: the dimension label, with no further prefix.
		String returnValue = dimension.getLabel();
		if (returnValue == null){
			returnValue = FORMAT_NULL_OBJECT;
		}
		return returnValue;
	}

	private String getText(NamedSet namedSet, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer temp = new StringBuffer();
		// Named sets read Dim.Hier.SetLabel through their owning hierarchy.
		temp.append(getText(namedSet.getOwningHierarchy(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale));
		temp.append('.').append(namedSet.getLabel());
		return temp.toString();
	}

	private String getText(CalculatedMember calMember, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		StringBuffer temp = new StringBuffer();
		// Calculated members use the same Dim.Hier.Label shape as named sets.
		temp.append(getText(calMember.getOwningHierarchy(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale));
		temp.append('.').append(calMember.getLabel());
		return temp.toString();
	}

	private String getText(com.ralnoro.iquery.metadata.physical.Level level, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		StringBuffer temp = new StringBuffer();
		// A qualified level names its own hierarchy and gives Dim.Hier.Level.
		if (level instanceof QualifiedLevel){
			temp.append(getText(((QualifiedLevel) level).getOwningHierarchy(), scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale));
		}else{
			// unqualified levels use the first hierarchy of their dimension
			Dimension dimension = level.getOwningDimension();
			// Requires the dimension to have at least one hierarchy; with none, get(0) throws
			// IndexOutOfBoundsException.
			Hierarchy hierarchy = dimension.getHierarchies().get(0);
			temp.append(getText(hierarchy, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale));
		}
		temp.append('.').append(level.getLabel());
		return temp.toString();
	}

	// Relational column

	private String getText(Column column, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer text = new StringBuffer();
		StringBuffer relationalText = new StringBuffer();

		// A DataSourceTable is named by its intra-model ID and any other table by its label. The
		// column part is the SAS name in raw mode and the label in readable mode. Table T and
		// column C give <<T.C>>, or physical::<<T.C>> when qualification applies.
		Table table = column.getOwningTable();
		if (table instanceof DataSourceTable){
			relationalText.append(((DataSourceTable) table).getIntraModelID());
		}else{
			relationalText.append(table.getLabel());
		}

		relationalText.append('.');

		if (!isDescription){
			relationalText.append(column.getSasName());
		}else{
			relationalText.append(column.getLabel());
		}

		// Qualification is decided on the text without angle brackets, for example T.C, and
		// applies only in raw mode.
		if (!isDescription && shouldQualifyPhysicalItem(relationalText.toString(), businessModel, scope)){
			text.append("physical::"); //$NON-NLS-1$
		}

		text.append("<<").append(relationalText).append(">>"); //$NON-NLS-1$ //$NON-NLS-2$
		return text.toString();
	}

	// OLAP item

	private String getText(OlapItem olapItem, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		StringBuffer text = new StringBuffer();
		String olapText;

		// OLAP items are dispatched by kind to build the inner text, and then wrapped in << >> the
		// same way as columns.
		if (olapItem instanceof Dimension){
			olapText = getText((Dimension) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}else if (olapItem instanceof Measure){
			olapText = getText((Measure) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}else if (olapItem instanceof Hierarchy){
			olapText = getText((Hierarchy) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}else if (olapItem instanceof com.ralnoro.iquery.metadata.physical.Level){
			olapText = getText((com.ralnoro.iquery.metadata.physical.Level) olapItem, scope,
					businessModel, resourceMap, isDescription, applyFormat, timezone, locale);
		}else if (olapItem instanceof Member){
			olapText = getText((Member) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}else if (olapItem instanceof NamedSet){
			olapText = getText((NamedSet) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}else{
			// Anything not matched above must be a CalculatedMember; any other OlapItem subtype
			// throws ResourceIdentificationException naming its class.
			if (!(olapItem instanceof CalculatedMember)){
				Object[] args = {olapItem.getClass()};
				throw new ResourceIdentificationException(IQMetadataResourceBundle.getMessageFormatter(
						"StringExpressionUtil.UnsupportedExpressionType.fmt.txt", args), scope, -1, -1); //$NON-NLS-1$
			}
			olapText = getText((CalculatedMember) olapItem, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}

		if (!isDescription && shouldQualifyPhysicalItem(olapText, businessModel, scope)){
			text.append("physical::"); //$NON-NLS-1$
		}

		text.append("<<").append(olapText).append(">>"); //$NON-NLS-1$ //$NON-NLS-2$
		return text.toString();
	}

	// Function call

	private String getText(FunctionCall functionCall, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		// Starts from the placeholder text, so a call with no signature formats as null and its
		// arguments are never substituted.
		String syntaxTemplate = FORMAT_NULL_OBJECT;
		List<ExpressionInterface> args = functionCall.getArguments();

		if (functionCall != null){
			FunctionSignature signature = functionCall.getFunctionSignature();
			if (signature != null){
				// The signature chooses a template for these argument objects. Argument texts fill
				// {0}, {1} and so on in list order, each rendered in the same mode, format, zone
				// and locale.
				syntaxTemplate = signature.getSyntaxTemplateFor(args);
			}
		}

		Object[] argText = new Object[args.size()];
		int i = 0;
		for (ExpressionInterface expr : args){
			argText[i++] = getText(expr, scope, businessModel, resourceMap, isDescription,
					applyFormat, timezone, locale);
		}

		try{
			// An IllegalArgumentException from a malformed template or argument is logged at debug
			// with the template and arguments, then rethrown unchanged.
			String text = MessageFormat.format(syntaxTemplate, argText);
			return text;
		}catch (IllegalArgumentException e){
			if (_logger.isDebugEnabled()){
				_logger.debug("Failed to getText. " + e + "\nsyntaxTemplate=" + syntaxTemplate //$NON-NLS-1$ //$NON-NLS-2$
						+ "\ntemplate=[" + syntaxTemplate + "] args=" //$NON-NLS-1$ //$NON-NLS-2$
						+ new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, argText), e);
			}
			throw e;
		}
	}

	// Physical items need a "physical::" prefix when a business item could be confused with them
	private boolean shouldQualifyPhysicalItem(String id, BusinessModel businessModel,
			ResourceScope scope) throws MetadataException{
		// Returns true only in the combined business-and-physical scope, and only when there is no
		// model to check or the model has a business item whose ID equals the physical text. A
		// column T.C is prefixed only if a business item T.C exists.
		boolean rval = false;
		if (scope.isBusinessAndPhysical()
				&& (businessModel == null || doesExistBusinessItemWithSameID(id, businessModel))){
			rval = true;
		}
		return rval;
	}

	private boolean doesExistBusinessItemWithSameID(String id, BusinessModel businessModel)
			throws MetadataException{
		// The lookup is by exact ID string; any MetadataException from the model propagates to the
		// caller.
		return businessModel.getBusinessItemByID(id) != null;
	}

	// II.6 Conditional Expression

	private String getText(ConditionalExpression cond, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		// Raw mode returns the condition's own toString. Only readable mode is built from the
		// patterns in this class.
		if (cond == null){
			return FORMAT_NULL_OBJECT;
		}

		if (!isDescription){
			return cond.toString();
		}
		String text = ""; //$NON-NLS-1$

		// Each subtype has its own pattern; anything unlisted falls back to the locale-aware
		// toString.
		if (cond instanceof CompoundConditionalExpression){
			text = getText((CompoundConditionalExpression) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof DataBasedFilterExpression){
			text = getText((DataBasedFilterExpression) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof DataBasedFilterExpression_Between){
			text = getText((DataBasedFilterExpression_Between) cond, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof MemberFilterExpression){
			text = getText((MemberFilterExpression) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SlicerFilterExpression){
			text = getText((SlicerFilterExpression) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}
		else if (cond instanceof MultipleConditionalExpression){
			text = getText((MultipleConditionalExpression) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_Between){
			text = getText((SimpleConditionalExpression_Between) cond, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_Comparison){
			text = getText((SimpleConditionalExpression_Comparison) cond, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_Contains){
			text = getText((SimpleConditionalExpression_Contains) cond, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_In){
			text = getText((SimpleConditionalExpression_In) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_Like){
			text = getText((SimpleConditionalExpression_Like) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof SimpleConditionalExpression_TestForNull){
			text = getText((SimpleConditionalExpression_TestForNull) cond, scope, businessModel,
					resourceMap, isDescription, applyFormat, timezone, locale);

		}else if (cond instanceof ConditionalExpressionAdapter){
			text = getText((ConditionalExpressionAdapter) cond, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);
		}
		// punt and get text locale-sensitively
		else{
			text = _toStringWithLocalAndTimeZone(cond, timezone, locale);
		}

		return text;
	}

	// II.6 (a) Compound Conditional Expression

	private String getText(CompoundConditionalExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		ExpressionInterface left = expr.getLeftExpression();
		ConditionalRelationType type = expr.getRelationType();
		ExpressionInterface right = expr.getRightExpression();

		ArrayList<Object> values = new ArrayList<Object>();

		String saveApplyFormat = applyFormat;

		// The group form applies only when the relation type is null and exactly one side is
		// present. In every other case, including both sides null, the three-part form is used,
		// and a null side shows as null.
		if ((type == null) && (((left == null) && (right != null)) || ((right == null) && (left != null)))){

			msgFormat = (isNegated) ? FORMAT_CCE_GROUP_NOT : FORMAT_CCE_GROUP;

			if (left != null){
				values.add(
						getText(left, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale));
			}else{
				values.add(
						getText(right, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale));
			}

		}else{

			msgFormat = (isNegated) ? FORMAT_CCE_NOT : FORMAT_CCE;

			// if both the lhs and rhs (or both legs) are DataItems with Format, use the left
			// item's format
			String itemFormat = applyFormat;

			if (left instanceof DataItem){
				String checkFormat = ((DataItem) left).getFormat();
				if (checkFormat != null && checkFormat.length() > 0){
					itemFormat = checkFormat;
				}
			}

			values.add(
					getText(left, scope, businessModel, resourceMap, isDescription, itemFormat, timezone, locale));
			values.add(
					getText(type, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale));
			values.add(
					getText(right, scope, businessModel, resourceMap, isDescription, itemFormat, timezone, locale));
		}

		applyFormat = saveApplyFormat;

		String text = MessageFormat.format(msgFormat, values.toArray());

		return text;
	}

	// II.6 (b) Data-based Filter Expression

	private String getText(DataBasedFilterExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		// In readable mode, a target X, left member list [A], operator > and right list [B] give (
		// X WHERE [A] > [B] ).
		msgFormat = (isNegated) ? FORMAT_DBFE_NOT : FORMAT_DBFE;

		String val1, val2, val3, val4;

		val1 = getText(expr.getWhatToFilter(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		// Both comparison sides are member lists, each wrapped once in brackets with ; between
		// members.
		val2 = getTextForMemberList(expr.getLeftExpression(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);
		val3 = getText(expr.getComparisonOperator(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		val4 = getTextForMemberList(expr.getRightExpression(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2, val3, val4);

		return text;
	}

	// II.6 (c) Data-based Filter Expression (BETWEEN)

	private String getText(DataBasedFilterExpression_Between expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		msgFormat = (isNegated) ? FORMAT_DBFE_BETWEEN_NOT : FORMAT_DBFE_BETWEEN;

		String val1, val2, val3, val4;

		val1 = getText(expr.getWhatToFilter(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		// Compared item and both bounds are all rendered as bracketed member lists; what is
		// filtered is rendered as a plain expression.
		val2 = getTextForMemberList(expr.getWhatToCompare(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);
		val3 = getTextForMemberList(expr.getLowerBound(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);
		val4 = getTextForMemberList(expr.getUpperBound(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2, val3, val4);

		return text;
	}

	// II.6 (d) Member-Filter Expression

	private String getText(MemberFilterExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		// The member list becomes ( X IN ([A;B]) ), with brackets inside the pattern's own
		// parentheses.
		msgFormat = (isNegated) ? FORMAT_MFE_NOT : FORMAT_MFE;

		String val1, val2;

		val1 = getText(expr.getWhatToCompare(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		val2 = getTextForMemberList(expr.getMemberNames(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}


	// II.6 (d2) Slicer-Filter Expression
	private String getText(SlicerFilterExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		// Same rendering as member filters, but kept as a separate overload so slicers reach it
		// even though the ConditionalExpression dispatch tests them separately.
		msgFormat = (isNegated) ? FORMAT_SFE_NOT : FORMAT_SFE;

		String val1, val2;

		val1 = getText(expr.getWhatToCompare(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		val2 = getTextForMemberList(expr.getMemberNames(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}
	

	// II.6 (e) MultipleConditionalExpression

	private String getText(MultipleConditionalExpression expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat, subFormat, seprSubFormat;

		boolean isNegated = expr.isNegated();
		// A null list gives null, but an empty list gives ( null ), because only non-null lists
		// are wrapped in the outer pattern.
		List<ExpressionInterface> list = expr.getExpressionList();

		msgFormat = (isNegated) ? FORMAT_MCE_NOT : FORMAT_MCE;
		subFormat = FORMAT_MCE_LIST_JOIN;
		seprSubFormat = getText(expr.getRelationType(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		String text = getText(list, msgFormat, subFormat, seprSubFormat, scope, businessModel,
				resourceMap, isDescription, applyFormat, timezone, locale);
		return text;
	}

	// II.6 (f) Simple Conditional Expression - Between

	private String getText(SimpleConditionalExpression_Between expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{
		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		boolean isNegated = expr.isNegated();
		ExpressionInterface what = expr.getWhatToCompare();
		ExpressionInterface left = expr.getLeftExpression();
		ExpressionInterface right = expr.getRightExpression();

		String text = null;

		// With exactly one bound present, BETWEEN becomes an equality on that bound, so x BETWEEN
		// 5 with no upper bound reads ( x = 5 ), or NOT ( x = 5 ) when negated. Both bounds
		// present, or both missing, keep the BETWEEN pattern.
		if ((left == null) && (right != null) || (right == null) && (left != null)){
			text = this.getText(isNegated, what, ComparisonOperator.COMPARE_EQ, (left == null) ? right
					: left, scope, businessModel, resourceMap, isDescription, applyFormat, timezone,
					locale);
		}else{
			text = this.getText(isNegated, what, left, right, scope, businessModel, resourceMap,
					isDescription, applyFormat, timezone, locale);

		}

		return text;
	}

	private String getText(boolean isNegated, ExpressionInterface what, ExpressionInterface left,
			ExpressionInterface right, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{

		String msgFormat;

		msgFormat = (isNegated) ? FORMAT_SCE_BETWEEN_NOT : FORMAT_SCE_BETWEEN;

		String itemFormat = applyFormat;

		// A non-empty format on the compared DataItem is applied to the value and to both bounds,
		// so date bounds print the way the column does.
		if (what instanceof DataItem){
			String checkFormat = ((DataItem) what).getFormat();
			if (checkFormat != null && checkFormat.length() > 0){
				itemFormat = checkFormat;
			}
		}

		String val1, val2, val3;

		val1 = getText(what, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);
		val2 = getText(left, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);
		val3 = getText(right, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);

		String text = MessageFormat.format(msgFormat, val1, val2, val3);
		return text;
	}

	// II.6 (g) Simple Conditional Expression - Comparison

	private String getText(SimpleConditionalExpression_Comparison expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		boolean isNegated = expr.isNegated();

		ExpressionInterface left = expr.getLeftExpression();
		ComparisonOperator operator = expr.getComparisonOperator();
		ExpressionInterface right = expr.getRightExpression();

		return getText(isNegated, left, operator, right, scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);
	}

	private String getText(boolean isNegated, ExpressionInterface left, ComparisonOperator operator,
			ExpressionInterface right, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{

		String msgFormat;

		msgFormat = (isNegated) ? FORMAT_SCE_COMPARE_NOT : FORMAT_SCE_COMPARE;

		String val1, val2, val3;

		String itemFormat = applyFormat;

		// As with compound expressions, the left DataItem's format is applied to both operands,
		// while the operator keeps the original applyFormat.
		if (left instanceof DataItem){
			String checkFormat = ((DataItem) left).getFormat();
			if (checkFormat != null && checkFormat.length() > 0){
				itemFormat = checkFormat;
			}
		}

		val1 = getText(left, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);
		val2 = getText(operator, scope, businessModel, resourceMap, isDescription, applyFormat,
				timezone, locale);
		val3 = getText(right, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);

		String text = MessageFormat.format(msgFormat, val1, val2, val3);
		return text;
	}

	// II.6 (h) Simple Conditional Expression - Contains

	private String getText(SimpleConditionalExpression_Contains expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		msgFormat = (isNegated) ? FORMAT_SCE_CONTAINS_NOT : FORMAT_SCE_CONTAINS;

		String val1, val2;

		// Neither side takes a DataItem format here; both use the applied format as passed.
		val1 = getText(expr.getWhatToCompare(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
		val2 = getText(expr.getWhatToContain(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}

	// II.6 (i) Simple Conditional Expression - In

	private String getText(SimpleConditionalExpression_In expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		msgFormat = (isNegated) ? FORMAT_SCE_IN_NOT : FORMAT_SCE_IN;

		String val1, val2;

		ExpressionInterface what = expr.getWhatToCompare();

		String itemFormat = applyFormat;

		// The compared item's format is also passed into the value list, so each IN value is
		// formatted like the column.
		if (what instanceof DataItem){
			String checkFormat = ((DataItem) what).getFormat();
			if (checkFormat != null && checkFormat.length() > 0){
				itemFormat = checkFormat;
			}
		}

		val1 = getText(what, scope, businessModel, resourceMap, isDescription, itemFormat, timezone,
				locale);
		val2 = getTextForValueList(expr.getComparisonList(), scope, businessModel, resourceMap,
				isDescription, itemFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}

	// II.6 (j) Simple Conditional Epxression - Like

	private String getText(SimpleConditionalExpression_Like expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		msgFormat = (isNegated) ? FORMAT_SCE_LIKE_NOT : FORMAT_SCE_LIKE;

		String val1, val2;

		val1 = getText(expr.getWhatToCompare(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);

		// A non-null escape character adds ESCAPE and the quoted character after the pattern text.
		// Pattern 'A%' with escape # gives ( x LIKE 'A%' ESCAPE '#' ).
		Character escape = expr.getEscapeCharacter();

		String likePattern = getText(expr.getPatternExpression(), scope, businessModel, resourceMap,
				isDescription, applyFormat, timezone, locale);

		val2 = (escape != null) ? likePattern.concat(" ESCAPE '" + escape.toString() + "'") //$NON-NLS-1$
						: likePattern;

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}

	// II.6 (k) Simple Conditional Expression - TestForNull

	private String getText(SimpleConditionalExpression_TestForNull expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		String msgFormat;

		boolean isNegated = expr.isNegated();
		// Negation moves into the phrase, IS NOT NULL, rather than wrapping it in NOT.
		msgFormat = (isNegated) ? FORMAT_SCE_ISNULL_NOT : FORMAT_SCE_ISNULL;

		String val1;

		val1 = getText(expr.getWhatToCompare(), scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1);
		return text;
	}

	// II.6 (l) ConditionalExpressionAdapter

	private String getText(ConditionalExpressionAdapter expr, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (expr == null){
			return FORMAT_NULL_OBJECT;
		}

		boolean isNegated = expr.isNegated();
		ExpressionInterface innerExpr = expr.getExpression();

		String msgFormat;

		// An adapter has only an inner expression, so it reuses the single-operand group patterns:
		// ( inner ) or NOT ( inner ).
		msgFormat = (isNegated) ? FORMAT_CCE_GROUP_NOT : FORMAT_CCE_GROUP;

		String val1;

		val1 = getText(innerExpr, scope, businessModel, resourceMap, isDescription, applyFormat,
				timezone, locale);

		String text = MessageFormat.format(msgFormat, val1);
		return text;
	}

	// II.6.1 Private helpers

	private String getTextForMemberList(List<ExpressionInterface> list, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// Member lists read [a;b;c].
		return getText(list, FORMAT_QUALIFIED_MEMBER, FORMAT_QUALIFIED_MEMBER_JOIN,
				FORMAT_QUALIFIED_MEMBER_SEPR, scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
	}

	private String getTextForValueList(List<ExpressionInterface> list, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// Value lists read (a,b,c).
		return getText(list, FORMAT_LIST_OF_VALUES, FORMAT_LIST_OF_VALUES_JOIN,
				FORMAT_LIST_OF_VALUES_SEPR, scope, businessModel, resourceMap, isDescription,
				applyFormat, timezone, locale);
	}

	/**
	 * Builds the text left to right: the first item, then join(text, separator, next) for each
	 * remaining item, and finally the outer pattern around the whole. Entries that are not
	 * expressions use the locale-aware toString. A null list yields null, and an empty list yields
	 * the outer pattern around null.
	 */
	private String getText(List<ExpressionInterface> list, String outer, String join, String sepr,
			ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{
		String temp;
		String text = ""; //$NON-NLS-1$

		if (list == null){
			text = FORMAT_NULL_OBJECT;
		}else{
			if (list.size() == 0){
				text = FORMAT_NULL_OBJECT;
			}else{
				Object obj;
				ExpressionInterface expr;
				Iterator<ExpressionInterface> iter = list.iterator();

				obj = iter.next();
				expr = null;

				if (obj instanceof ExpressionInterface){
					expr = (ExpressionInterface) obj;
					text = getText(expr, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);
				}else{
					text = _toStringWithLocalAndTimeZone(obj, timezone, locale);
				}

				while (iter.hasNext()){
					obj = iter.next();
					temp = null;

					if (obj instanceof ExpressionInterface){
						expr = (ExpressionInterface) obj;
						temp = getText(expr, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);
					}else{
						temp = _toStringWithLocalAndTimeZone(obj, timezone, locale);
					}

					// Item texts are MessageFormat arguments, not pattern text, so braces or
					// quotes inside them are copied literally.
					text = MessageFormat.format(join, text, sepr, temp);
				}
			}

			text = MessageFormat.format(outer, text);
		}

		return text;
	}

	// II.7 Conditional relation type

	private String getText(ConditionalRelationType relType, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// Raw mode uses the type's toString. Readable mode maps AND and OR to the words above, and
		// any other type falls back to the locale-aware toString.
		if (relType == null){
			return FORMAT_NULL_OBJECT;
		}

		if (!isDescription){
			return relType.toString();
		}

		String text;

		if (relType.equals(ConditionalRelationType.AND)){
			text = FORMAT_RELATIONAL_TYPE_AND;
		}else if (relType.equals(ConditionalRelationType.OR)){
			text = FORMAT_RELATIONAL_TYPE_OR;
		}else{
			text = _toStringWithLocalAndTimeZone(relType, timezone, locale);
		}

		return text;
	}

	// II.8 Comparison Operator

	private String getText(ComparisonOperator oper, ResourceScope scope, BusinessModel businessModel,
			Map<BusinessModelResource, String> resourceMap, boolean isDescription,
			String applyFormat, TimeZone timezone, Locale locale) throws MetadataException{

		// Readable mode maps the six known operators to their symbols. Any other operator falls
		// back to the locale-aware toString; raw mode uses its own toString.
		if (oper == null){
			return FORMAT_NULL_OBJECT;
		}

		if (!isDescription){
			return oper.toString();
		}

		String text;

		if (oper.equals(ComparisonOperator.COMPARE_LT)){
			text = FORMAT_COMPARISON_OPERATOR_LT;

		}else if (oper.equals(ComparisonOperator.COMPARE_LE)){
			text = FORMAT_COMPARISON_OPERATOR_LE;

		}else if (oper.equals(ComparisonOperator.COMPARE_GT)){
			text = FORMAT_COMPARISON_OPERATOR_GT;

		}else if (oper.equals(ComparisonOperator.COMPARE_GE)){
			text = FORMAT_COMPARISON_OPERATOR_GE;

		}else if (oper.equals(ComparisonOperator.COMPARE_EQ)){
			text = FORMAT_COMPARISON_OPERATOR_EQ;

		}else if (oper.equals(ComparisonOperator.COMPARE_NEQ)){
			text = FORMAT_COMPARISON_OPERATOR_NEQ;

		}else{
			text = _toStringWithLocalAndTimeZone(oper, timezone, locale);

		}

		return text;
	}

	// II.9 Literal
	/**
	 * Method to properly quote a string literal for reports
	 *
	 * @param s
	 *            the value to quote (perhaps null)
	 * @return the value quoted properly
	 */
	public String generateQuotedLiteral(String s){

		// Null gives the bare unquoted word null. Otherwise each embedded quote is doubled and the
		// result wrapped, so O'Neil becomes 'O''Neil'.
		if (s == null){
			return "null"; //$NON-NLS-1$
		}

		StringBuffer result = new StringBuffer();
		result.append("'"); //$NON-NLS-1$
		s = s.replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append(s).append("'"); //$NON-NLS-1$
		return result.toString();
	}

	private String getText(ConstantExpressionInterface constantExpression, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		if (!isDescription){
			String text = null;
			// In raw mode only expression type 3 is quoted as a literal; every other constant type
			// uses the constant's own toString.
			if (constantExpression.getExpressionType() == 3){
				text = generateQuotedLiteral(constantExpression.getValue());
			}else{
				text = constantExpression.toString();
			}

			return text;
		}

		// Return readable version of text
		// Prefer the applied RPE format first
		// Otherwise use the default Sas format
		//
		int type = constantExpression.getExpressionType();

		// The default SAS format for this expression type comes from the inherited
		// getDefaultSASFormatText and is tried only if the applied format fails.
		String defaultSASFormatText = getDefaultSASFormatText(type);

		Object value = constantExpression.getValue();

		// String values other than a lone dot are parsed as Double for types other than 3 and 11,
		// so numeric formats can apply. The string 12.5 becomes the number 12.5, while abc stays a
		// string because the parse failure is ignored.
		if (value instanceof String){
			if (!((String) value).equals(".") && //$NON-NLS-1$
					type != 3 && type != 11){
				try{
					value = Double.valueOf((String) value);
				}catch (NumberFormatException e){
					// leave as is
				}
			}
		}

		return this.getText(value, defaultSASFormatText, isDescription, applyFormat, timezone, locale);
	}

	private String getText(AbstractTimeValueExpression abstractTimeValue, ResourceScope scope,
			BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// raw text
		if (!isDescription) return abstractTimeValue.toString();

		// Raw mode has already returned above, so everything below builds readable text only.
		int type = abstractTimeValue.getExpressionType();

		String defaultSASFormatText = getDefaultSASFormatText(type);

		Object value = null;

		// readable text

		// Convert the explict double value only
		// else convert the given java date/time

		Double explicit = abstractTimeValue.getExplicitDoubleValue();

		// An explicit double is converted by type: 5 through convertSASTimeToJavaTime, 4 through
		// convertSASDateToJavaDate, 6 through convertSASDateTimeToJavaTimestamp, each in the given
		// zone. Any other type, or a null conversion result, keeps the Double itself.
		if (explicit != null){

			double sasValue = explicit.doubleValue();

			if (type == 5){
				value = convertSASTimeToJavaTime(sasValue, timezone);

			}else if (type == 4){
				value = convertSASDateToJavaDate(sasValue, timezone);

			}else if (type == 6){
				value = convertSASDateTimeToJavaTimestamp(sasValue, timezone);
			}

			// conversion failed, use value
			if (value == null){
				value = explicit;
			}
		}else{
			// Without an explicit double, the stored Java value is used. TimeValueExpression
			// values are first passed through newTimeOnlyValue, whose result is what gets
			// formatted.
			value = abstractTimeValue.getValue();
			if (abstractTimeValue instanceof TimeValueExpression){
				value = TimeValueExpression.newTimeOnlyValue((Date) value);
			}
		}

		return this.getText(value, defaultSASFormatText, isDescription, applyFormat, timezone, locale);
	}

	private String getText(TimeFilterNPeriodsExpression nPeriodsExpression, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {

		// The period count is rendered without applyFormat, so a plain number stays parseable by
		// Integer.parseInt below. searchDirection must not be null, because equalsIgnoreCase is
		// called on it.
		String searchDirection = nPeriodsExpression.getSearchDirection();
		ExpressionInterface periods = nPeriodsExpression.getPeriods();
		String strPeriods = this.getText(periods, scope, businessModel, resourceMap, isDescription, null, timezone, locale).trim();

		boolean nPeriodsNonZero = true;     // defaults to not prompted

		// A prompted count is treated as non-zero. Any other count must parse as an int, or
		// NumberFormatException is thrown. FORWARD with 3 periods gives X 'LASTPERIODS(-3,D)'.
		// FORWARD with 0 uses the backward pattern, X 'LASTPERIODS(0,D)', avoiding a -0.
		if (!(periods instanceof Prompt)) {
			if (strPeriods == null)
				nPeriodsNonZero = false;     // is not prompted and zero periods
			else
				nPeriodsNonZero = (Integer.parseInt(strPeriods) != 0);
		}
		String msgFormat = null;

		if (searchDirection.equalsIgnoreCase("FORWARD") && nPeriodsNonZero) //$NON-NLS-1$
			msgFormat = FORMAT_TF_N_PERIODS_FORWARD;
		else
			msgFormat = FORMAT_TF_N_PERIODS_BACKWARD;

		String val1 = this.getText(nPeriodsExpression.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String val2 = strPeriods;

		String val3 = this.getText(nPeriodsExpression.getDate(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String text = MessageFormat.format(msgFormat, val1, val2, val3);

		return text;
	}

	private String getText(TimeFilterNParallelPeriodsExpression nParallelPeriods, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {
		String searchDirection = nParallelPeriods.getSearchDirection();

		String whatToCompare = this.getText(nParallelPeriods.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		ExpressionInterface periods = nParallelPeriods.getPeriods();
		// As with N periods, the count is rendered without a format. Target and date texts are
		// computed first because both zero and non-zero forms need them.
		String strPeriods = this.getText(periods, scope, businessModel, resourceMap, isDescription, null, timezone, locale).trim();

		String dateMember = this.getText(nParallelPeriods.getDate(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		int nPeriods = 0;
		boolean nPeriodsPrompted = false;
		if (periods instanceof Prompt)
			nPeriodsPrompted = true;
		else if (strPeriods != null)
			nPeriods = Integer.parseInt(strPeriods);

		String result = null;
		// Zero periods that are not prompted skip the level lookup entirely and list only the date
		// member: X '{D}'.
		if (nPeriods == 0 && !nPeriodsPrompted) {
			result = MessageFormat.format(FORMAT_TF_N_PARALLEL_PERIODS_ZERO, whatToCompare, dateMember);
		} else {
			String levelName = this.getText(nParallelPeriods.getLevel(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

			String msgFormat = null;
			if (searchDirection.equalsIgnoreCase("FORWARD")) //$NON-NLS-1$
				msgFormat = FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_FORWARD;
			else
				msgFormat = FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_BACKWARD;

			ArrayList<String> subMessages = new ArrayList<String>();

			// One PARALLELPERIOD is built for each counter from 1 to |n|, so the sign of n is
			// ignored and only the direction adds a minus. n=2, FORWARD, level L and date D give
			// PARALLELPERIOD(L,-1,D) and PARALLELPERIOD(L,-2,D).
			if (!nPeriodsPrompted) {
				int absNPeriods = Math.abs(nPeriods);

				for (int pctr = 1; pctr <= absNPeriods; pctr++) {
					String subMessage = MessageFormat.format(msgFormat, levelName, pctr, dateMember);
					subMessages.add(subMessage);
				}
			} else {
				// A prompted count cannot be expanded, so a single sub-pattern carries the prompt
				// text as the period argument.
				String subMessage = MessageFormat.format(msgFormat, levelName, strPeriods, dateMember);
				subMessages.add(subMessage);
			}

			// The sub-messages are joined by ArrayMessageFormatter in short list style, and that
			// text fills {2} after the date member inside the braces.
			MessageFormatter embeddedPPs = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_SHORT, subMessages.toArray());
			result = MessageFormat.format(FORMAT_TF_N_PARALLEL_PERIODS, whatToCompare, dateMember, embeddedPPs);
		}
		return result;
	}

	private String getText(TimeFilterFirstLastPeriodsExpression lastPeriodsExpression, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {
		String searchDirection = lastPeriodsExpression.getSearchDirection();
		ExpressionInterface periods = lastPeriodsExpression.getPeriods();
		String strPeriods = this.getText(periods, scope, businessModel, resourceMap, isDescription, null, timezone, locale).trim();
		if (strPeriods == null)
			strPeriods = "0"; //$NON-NLS-1$

		String msgFormat = null;

		// Forward counts are made negative: 3 becomes -3, while 0 or -2 stay as they are. A
		// prompted count is left untouched. A non-numeric count that is not a prompt throws
		// NumberFormatException.
		if (searchDirection.equalsIgnoreCase("FORWARD")) { //$NON-NLS-1$
			//if first is selected, we're searching for future, so we count backward, which number needs to be negative
				if (!(periods instanceof Prompt))
					strPeriods = Integer.parseInt(strPeriods) <= 0 ? strPeriods : ("-" + strPeriods);
			msgFormat = FORMAT_TF_FIRST_LAST_PERIODS_FORWARD;
		} else
			msgFormat = FORMAT_TF_FIRST_LAST_PERIODS_BACKWARD;

		String val1 = this.getText(lastPeriodsExpression.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String val2 = strPeriods;

		// The level text fills {2}, which the pattern uses twice, for OPENINGPERIOD or
		// CLOSINGPERIOD and for its default-member argument.
		String val3 = this.getText(lastPeriodsExpression.getLevel(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		return MessageFormat.format(msgFormat, val1, val2, val3);
	}

	private String getText(PromptedTimeRangeFilterExpression promptRangeExpression, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {
		String msgFormat;
		String val2;

		String val1 = this.getText(promptRangeExpression.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		Prompt rPrompt = promptRangeExpression.getRangePrompt();
		// A prompt with a definition renders through the Prompt overload, as &label in readable
		// mode or prompt::<<id>> in raw mode. Otherwise the filter falls back to all members of
		// the level.
		if (rPrompt != null && rPrompt.getPromptDefinition() != null) {
			msgFormat = FORMAT_PROMPTED_TIME_RANGE;
			val2 = this.getText(rPrompt, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);
		} else {
			msgFormat = FORMAT_PROMPTED_TIME_RANGE_NULL_PROMPT;
			val2 = this.getText(promptRangeExpression.getLevelName(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);
		}

		String text = MessageFormat.format(msgFormat, val1, val2);
		return text;
	}

	private String getText(TimeRangeFilterExpression rangeFilterExpression, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {
		ExpressionInterface sMember = rangeFilterExpression.getStartMember();
		ExpressionInterface eMember = rangeFilterExpression.getEndMember();

		String msgFormat = null;

		// Each missing end is replaced in the pattern by OPENINGPERIOD or CLOSINGPERIOD on the
		// level's default member, and both missing gives all members of the level. All four values
		// are computed regardless; a null member renders as null but sits in a slot the chosen
		// pattern ignores.
		if (sMember == null && eMember == null)
			msgFormat = FORMAT_TIME_RANGE_NULL_STATE_AND_END;
		else if (sMember != null && eMember == null)
			msgFormat = FORMAT_TIME_RANGE_NULL_END;
		else if (sMember == null && eMember != null)
			msgFormat = FORMAT_TIME_RANGE_NULL_START;
		else msgFormat = FORMAT_TIME_RANGE;

		String val1 = this.getText(rangeFilterExpression.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String val2 = this.getText(rangeFilterExpression.getLevelName(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String val3 = this.getText(sMember, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String val4 = this.getText(eMember, scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		String formatted = MessageFormat.format(msgFormat, val1, val2, val3, val4);

		return formatted;
	}

	private String getText(TimeFilterExpression timeFilterExpression, ResourceScope scope, BusinessModel businessModel, Map<BusinessModelResource, String> resourceMap, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale) throws MetadataException {
		String val1, val2, val3;
		String msgFormat = FORMAT_TIME_FILTER_EXPRESSION;

		val1 = this.getText(timeFilterExpression.getWhatToCompare(), scope, businessModel, resourceMap, isDescription, applyFormat, timezone, locale);

		// Periods are rendered without a format and trimmed, as in the dedicated time-filter
		// overloads.
		val2 = this.getText(timeFilterExpression.getPeriods(), scope, businessModel, resourceMap, isDescription, null, timezone, locale).trim();

		val3 = timeFilterExpression.getSearchDirection();

		String text = MessageFormat.format(msgFormat, val1, val2, val3);
		return text;
	}

	/**
	 * Solely responsible for producing raw text or readable text
	 * Can return null here but will default to "to_string".
	 *
	 */
	private synchronized String getText(Object value, String defaultSasFormatText,
			boolean isDescription, String applyFormat, TimeZone timezone, Locale locale)
					throws MetadataException{

		// Readable mode tries the applied format first. It then tries the default SAS format,
		// unless that is the same text just tried, and finally the locale-aware toString. A format
		// result that is null or made only of asterisks counts as a failure.
		String result = null;

		if (value == null){
			result = FORMAT_NULL_OBJECT;
		}
		// return raw text
		else if (!isDescription){
			result = _toStringWithLocalAndTimeZone(value, timezone, locale);
		}
		// return readable text
		else{
			// Use the RPE Format if specified
			// Dont use it if it produces overflow ******
			//
			if (applyFormat != null){

				// Fix-up a char format with a blank field ie: ' ' which will default to the value
				applyFormat = fixupFormatIfNeeded(value, applyFormat);

				// getSASFormat is inherited; a null result makes the formatting helper return
				// null, so the next fallback is tried.
				Format format = getSASFormat(applyFormat, locale);

				String result1 = this.getText(value, format, timezone, locale);

				if (result1 != null && !isOverflowString(result1))//$NON-NLS-1$
				result = result1;
			}

			// try S4TS format if we failed or if applyFormat was null
			if (result == null){

				// No S4TS format or apply-format is the same as we already tried
				if (defaultSasFormatText != null
						&& (applyFormat == null || !defaultSasFormatText.equals(applyFormat))){

					// The dollar-dot fixup is also applied to the default format, sizing it to
					// this value in the same way.
					defaultSasFormatText = fixupFormatIfNeeded(value, defaultSasFormatText);

					Format format = getSASFormat(defaultSasFormatText, locale);

					String result2 = this.getText(value, format, timezone, locale);

					if (result2 != null && !isOverflowString(result2))//$NON-NLS-1$
					result = result2;
				}
			}

			// return with to_str if both failed
			//
			if (result == null){
				result = _toStringWithLocalAndTimeZone(value, timezone, locale);
			}

		}

		return result;
	}

	// Overflow value should fallback.
	private boolean isOverflowString(String str){
		// True for any string made only of asterisks, including the empty string, so an empty
		// formatted result also falls back.
		int len = str.length();

		for (int i = 0; i < len; i++){
			if (str.charAt(i) != '*')
				return false;
		}
		return true;

	}

	// If the user specified a defaulted size, then let's default it.
	// ie: '$.' needs to be replaced with '$10.' (for example) using the length of the
	// string itself.
	// WARNING: it is not legal to run this method if the user explicitly specified the
	// length!!!
	private String fixupFormatIfNeeded(Object value, String sasFormatText){

		// A dollar-dot format becomes a dollar sign, n and a dot, where n is the trimmed length of
		// the value's text capped at 80; the value abc gives a width of 3. A value whose trimmed
		// text is empty keeps the original format.
		if (sasFormatText.equals("$.")){//$NON-NLS-1$

			int len = (value + "").trim().length();//$NON-NLS-1$

			// limit to 80
			len = Math.min(len, 80);
			if (len > 0)
			// Let's create a reasonable format with only the needed length
				sasFormatText = "$" + len + ".";//$NON-NLS-1$//$NON-NLS-2$

		}
		return sasFormatText;
	}

	private String getText(Object value, Format format, TimeZone timezone, Locale locale)
			throws MetadataException{

		String result = null;

		// A null format signals failure to the caller rather than an error.
		if (format == null) return null;

		// java.sql.Time and Timestamp both extend java.util.Date, so they must be tested before
		// Date or they would be converted as plain dates. Each becomes a SAS number in the given
		// zone before formatting.
		if (value instanceof Time){
			// swap out the time value for the sasTime value
			double seconds = convertJavaTimeToSASTime((Time) value, timezone);
			value = seconds;
		}else if (value instanceof Timestamp){
			// swap out the timestamp value for the double seconds value
			// note this will lose any nanos value but thats ok since we will
			// have a format to produce the nanos for example if it was ".000000000"
			double seconds = convertJavaTimestampToSASDateTime((Timestamp) value, timezone);
			value = seconds;
		}else if (value instanceof Date){
			// swap out the date value for the double days value
			double seconds = convertJavaDateToSASDate((Date) value, timezone);
			value = seconds;
		}

		// Note: the default format allows NO position such as "datetime."

		if (format instanceof SASDateTimeFormat){

			// A SASDateTimeFormat allows NO NULL timezone, it resets it to
			// the machine default it seems. So we have no choice here but
			// to sync on it.

			synchronized (SASDateTimeFormat.class){
				// The zone argument was already applied by the conversion above; the format's own
				// zone is saved and put back in finally so this call leaves the shared format
				// unchanged.
				TimeZone save = ((SASDateTimeFormat) format).getTimeZone();
				try{
					// Any formatting exception leaves the result null, which makes the caller try
					// its next fallback.
					result = format.format(value);
				}catch (Exception e){
					// no-op
				}finally{
					((SASDateTimeFormat) format).setTimeZone(save);
				}
			}

		}else{
			try{
				// Same rule for other formats: a failure yields null, not an exception.
				result = format.format(value);
			}catch (Exception e){
				// no-op
			}
		}

		return result;
	}

	/*
	 * Our way to call toString with locale & timezone
	 * Trap all our other exceptions, keeping it private.
	 * The caller should not worry that we can return null...
	 */
	private String _toStringWithLocalAndTimeZone(Object obj, TimeZone timezone, Locale locale){
		// do not ever return null here, it causes nullpointers at the entities!!
		String text = null;

		if (obj == null){
			text = FORMAT_NULL_OBJECT;
		}else{
			// The default TimeZone is switched to the requested zone while toString or the
			// transform runs, so zone-dependent output uses it, and is restored in finally. The
			// lock on TimeZone.class serialises this swap with any other code that takes the same
			// lock.
			synchronized (TimeZone.class){

				TimeZone saveTZ = TimeZone.getDefault();

				try{

					TimeZone.setDefault(timezone);

					// Objects that can localise themselves get the locale directly; all others go
					// through ObjectToStringTransform with the same locale.
					if (obj instanceof LocalizableToStringInterface){
						text = ((LocalizableToStringInterface) obj).toString(locale);
					}else{

						// Note, you cant use a Localizing toString due to a LocaleDominator
						// in the ObjectToStringTransform the CalendarToString transform
						// 'dominates' all Calendars and Dates to be the Calendar transform
						// which in turn, uses a LocalizeFormatter we cant control the timezone
						// or locale so we have to use Strings to be safe

						ObjectToStringTransform transform = new ObjectToStringTransform(locale);
						Object ret = transform.transform(obj);
						text = ret.toString();
					}
				}catch (Exception e){

				}finally{
					TimeZone.setDefault(saveTZ);
				}
				// An exception or a null result falls back to plain toString, still under the
				// swapped-then-restored zone lock.
				if (text == null) text = obj.toString();
			}
		}

		return text;
	}

} // StringExpressionUtilImpl
