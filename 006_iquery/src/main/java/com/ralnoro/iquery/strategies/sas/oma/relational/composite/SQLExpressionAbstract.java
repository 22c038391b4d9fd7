/*
 * Renders query-metadata expression trees as SQL text for one data selection.
 * generateExpressionSQL checks an optional map of already-rendered text, then dispatches on the
 * node's runtime type to an overloaded extractStringFromExpression. Each overload builds its
 * fragment and calls back into generateExpressionSQL for child nodes. Prompt-based predicates
 * resolve prompt values through the data selection, expand the special value ALL, and turn null
 * and simple missing values into IS NULL tests. Date, time and timestamp constants switch between
 * quoted-suffix literals and SQL99 DATE/TIME/TIMESTAMP literals depending on the processor's
 * TS-SQL mode. Data items are rendered as declarations with AS/LABEL/FORMAT suffixes, as
 * references that reuse a selected column's alias, or as short declarations, optionally wrapped in
 * PUT; all of this reads inherited state (_dataSelection, the processor, m_joinGenerator, the SQL
 * factory), which must be set before generation.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.IndependentExpressionGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FunctionCallOptimizer;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFOverriddenExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.models.FileLocationInterface;
import com.ralnoro.models.HyperlinkInterface;
import com.ralnoro.models.metadataSource.MetadataSource;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.SupportedSpecialValuesInterface;
import com.ralnoro.util.ValueItem;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for SQL components that turn expression nodes into SQL. Most per-type renderers are
 * protected overloads of extractStringFromExpression, so a subclass can replace the handling of
 * one node type and still use the shared dispatcher and prompt logic.
 */
public abstract class SQLExpressionAbstract extends SQLComponentAbstract {
/**
 * Each thread gets its own formatter because SimpleDateFormat holds mutable parse and format
 * state. The pattern writes a two-digit-year literal with a D suffix, e.g. 5 Jan 2021 becomes
 * '05Jan21'D. Locale.US keeps the month abbreviations in English whatever the JVM default is.
 */
static private ThreadLocal<SimpleDateFormat> SAS_DATE7_SDF = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
       SimpleDateFormat sdf = new SimpleDateFormat("''ddMMMyy'''D'",Locale.US);
       // Non-lenient parsing rejects impossible fields such as 31FEB instead of rolling them into
       // the next month, so a bad literal comes back as a ParseException.
       sdf.setLenient(false);
       return sdf;
    }
   };
    /**
     * Four-digit-year form of the quoted D literal, e.g. '05Jan2021'D. It is a parse fallback for
     * text literals, and the output form when SQL99 DATE literals are converted back (the result
     * is then upper-cased to '05JAN2021'D).
     */
    static private ThreadLocal<SimpleDateFormat> SAS_DATE9_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("''ddMMMyyyy'''D'",Locale.US);
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };
    /**
     * Time literal with a T suffix, e.g. '13:45:30'T. It parses the rebuilt time text in TS-SQL
     * mode and formats SQL99 TIME values back into this form.
     */
    static private ThreadLocal<SimpleDateFormat> SAS_TIME_LITERAL_SDF = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
       SimpleDateFormat sdf = new SimpleDateFormat("''HH:mm:ss'''T'",Locale.US);
       sdf.setLenient(false); // very important
       return sdf;
    }
    };
    /**
     * Datetime literal with a two-digit year and a DT suffix, e.g. '05Jan21:13:45:30'DT. It is the
     * first pattern tried when a datetime literal is converted for TS-SQL.
     */
    static private ThreadLocal<SimpleDateFormat> SAS_DATETIME17_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("''ddMMMyy:HH:mm:ss'''DT'",Locale.US);
       sdf.setLenient(false); // very important
       return sdf;
    }
    };
    /**
     * Four-digit-year datetime literal, e.g. '05Jan2021:13:45:30'DT. It is the output form when
     * SQL99 TIMESTAMP literals are converted back.
     */
    static private ThreadLocal<SimpleDateFormat> SAS_DATETIME19_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("''ddMMMyyyy:HH:mm:ss'''DT'",Locale.US);
       sdf.setLenient(false); // very important
       return sdf;
    }
    };
    /**
     * SQL99 date literal, e.g. DATE'2021-01-05'. The doubled apostrophes in the pattern write
     * literal quotes around the value. Formatting uses the JVM default time zone, the same zone
     * used when the text literals were parsed.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_DATE_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("'DATE'''yyyy-MM-dd''",Locale.US);
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };
    /**
     * SQL99 time literal, e.g. TIME'13:45:30', used in both directions between the T-suffixed form
     * and SQL99.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_TIME_SDF = new ThreadLocal<SimpleDateFormat>(){
        protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("'TIME'''HH:mm:ss''",Locale.US);
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };
    /**
     * SQL99 timestamp literal, e.g. TIMESTAMP'2021-01-05 13:45:30'. It has no fraction field, so
     * callers add any fractional seconds back by string editing.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_TIMESTAMP_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("'TIMESTAMP'''yyyy-MM-dd HH:mm:ss''",Locale.US);
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };

    /**
     * GMT version of the SQL99 date formatter. Numeric constants are turned into epoch
     * milliseconds by arithmetic, so formatting in GMT keeps a local zone offset from moving the
     * value to the previous or next day.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_DATE_GMT_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	   SimpleDateFormat sdf = new SimpleDateFormat("'DATE'''yyyy-MM-dd''",Locale.US);
	   sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	   sdf.setLenient(false); // very important
	   return sdf;
	}
    };
    /**
     * GMT SQL99 time formatter for numeric time constants converted to milliseconds. Without GMT
     * the rendered hour would shift by the local offset.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_TIME_GMT_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf =new SimpleDateFormat("'TIME'''HH:mm:ss''",Locale.US);
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };
    /**
     * GMT SQL99 timestamp formatter for numeric timestamp constants converted to milliseconds.
     */
    static private ThreadLocal<SimpleDateFormat> SQL99_TIMESTAMP_GMT_SDF = new ThreadLocal<SimpleDateFormat>() {
	protected SimpleDateFormat initialValue() {
	    SimpleDateFormat sdf = new SimpleDateFormat("'TIMESTAMP'''yyyy-MM-dd HH:mm:ss''",Locale.US);
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    sdf.setLenient(false); // very important
	    return sdf;
	}
    };

    /**
     * Matches a quoted token of word characters and colons followed by a single D, e.g.
     * '05JAN2021'D. matches() needs the whole string, so a DT suffix does not match and datetime
     * literals fall through to the later tests.
     */
    static private final Pattern SAS_DATE_PATTERN = Pattern.compile("['\"]\\s*[\\w:]*['\"]\\s*[Dd]");
    /**
     * Matches quoted digits, colons and dots followed by T, e.g. '13:45:30.25'T.
     */
    static private final Pattern SAS_TIME_PATTERN = Pattern.compile("['\"][\\d\\:\\.]*['\"]\\s*[Tt]");
    /**
     * Broadest of the text patterns: both suffix letters are optional, so even a quoted string
     * with no suffix matches. It must stay after the date and time tests, or those literals would
     * be handled as datetimes.
     */
    static private final Pattern SAS_DATETIME_PATTERN = Pattern.compile("['\"][\\w\\s\\:\\.]*['\"]\\s*[Dd]*[Tt]*");
    /**
     * Matches DATE, optional spaces, then a quoted run of digits and dashes, e.g. DATE
     * '2021-01-05'. The closing quote is written '*, so it is optional.
     */
    static private final Pattern SQL99_DATE_PATTERN = Pattern.compile("DATE\\s*'[\\d-]*'*");
    /**
     * Matches TIME, optional spaces, then quoted digits, colons and dots, e.g. TIME '13:45:30.25'.
     */
    static private final Pattern SQL99_TIME_PATTERN = Pattern.compile("TIME\\s*'[\\d:.]*'*");
    /**
     * Matches TIMESTAMP followed by a quoted date-time that may contain spaces, dashes, colons and
     * dots.
     */
    static private final Pattern SQL99_TIMESTAMP_PATTERN = Pattern.compile("TIMESTAMP\\s*'[\\s\\d\\:\\-\\.]*'*");

    /**
     * Line separator used both when joining IN-list values and by smartAppend, which measures the
     * current line from the last one of these.
     */
    static private final String NEWLINE = "\n";

    /**
     * When true, function calls and relative time values are offered to the processor's
     * IndependentExpressionGeneration for mapping at the end of generateExpressionSQL.
     */
    private boolean _executeMacroExpressions;

    /**
     * When true, date-typed function calls are rewritten to build a quoted date literal at run
     * time, and independent expressions are mapped just as with _executeMacroExpressions.
     */
    private boolean _useAltSyntaxForRelDate;


    public SQLExpressionAbstract() {
	super();
	// Both flags are read from configuration once per instance. Boolean.getBoolean is true only
	// when the JVM system property equals "true", ignoring case. The setters below can override
	// either flag later.
	_executeMacroExpressions = IQSystemProperties.isBooleanPropertyEnabled("SASQueryServices.EnableMacroExecOfExpressions");
	_useAltSyntaxForRelDate = Boolean.getBoolean("SASQueryServices.AltRelDateSyntax");
    }

    private static final Logger _logger = LogManager.getLogger(SQLExpressionAbstract.class);

    /**
     * MessageFormat patterns. Quote characters are special only inside the pattern, so arguments
     * holding quoted literals are inserted unchanged, e.g. {0}=t.x, {1}==, {2}='A' gives t.x =
     * 'A'.
     */
    private static final String COMPARISON_PATTERN = "{0} {1} {2}";
    private static final String BETWEEN_PATTERN = "{0} BETWEEN {1} AND {2}";
    /**
     * The negated between is written as NOT ( ... ) around the whole predicate, not as NOT
     * BETWEEN.
     */
    private static final String NOT_BETWEEN_PATTERN = "NOT ( {0} BETWEEN {1} AND {2} )";

    /**
     * Standard SQL LIKE wildcards. generatePatternSQL maps user-chosen wildcard characters onto
     * these.
     */
    public static final char SQL_LIKE_MATCH_MANY_CHAR = '%';
    public static final char SQL_LIKE_MATCH_ONE_CHAR = '_';
    /**
     * Escape character used in the ESCAPE clause when the LIKE expression names none.
     */
    public static final char SQL_DEFAULT_LIKE_ESCAPE_CHAR = '\\';

    /**
     * Main dispatcher. declareOrReference is passed on to most child renderers, and exprValues
     * maps nodes to text already produced for them. The instanceof chain is tested top to bottom,
     * so a subtype of a listed type must appear above it to get its own handling. A
     * MetadataException from any renderer comes out wrapped in a GenerationException.
     */
    public String generateExpressionSQL(ExpressionInterface expression, int declareOrReference, Map<ExpressionInterface,String>exprValues) throws GenerationException {

	 // Set only for relative time values and function calls, the two cases that can go through the
	 // independent-expression mapping at the end.
	 boolean independentExpression = false;
	 if (_logger.isDebugEnabled()) {
	  _logger.debug("_generateExpressionSQL("+expression+", "+declareOrReference+")");
	 }


	 try {

	  String returnSQL = null;

	  // A null node is reported as a GenerationException with a message, not a
	  // NullPointerException from the type checks below.
	  if (expression == null) {
	  _logger.debug("In if condition: expresssion == null");
	   MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt");
	   throw new GenerationException(mft);
	  }


	  // Precomputed text wins over all type handling. Such a node is never treated as independent,
	  // so it is returned exactly as supplied.
	  if (exprValues != null && exprValues.containsKey(expression) ) {
	      returnSQL = exprValues.get(expression);
	  } else if (expression instanceof AbstractTimeValueExpression) {
	      _logger.debug("In if condition: AbstractTimeValueExpression");
	      AbstractTimeValueExpression abstractTimeValue = (AbstractTimeValueExpression) expression;
	      // Absolute time values render themselves; see the AbstractTimeValueExpression overload
	      // for how the dialect is chosen.
	      returnSQL = extractStringFromExpression(abstractTimeValue);
	  } else if (expression instanceof AbstractRelativeTimeValueExpression) {
	      _logger.debug("In if condition: AbstractRelativeTimeValueExpression");
	      independentExpression = true;
	      AbstractRelativeTimeValueExpression abstractRelativeTimeValue = (AbstractRelativeTimeValueExpression) expression;
	      // Relative time values need their shift-from base rendered first, so they recurse
	      // through the dispatcher before building their own text.
	      returnSQL = extractStringFromExpression(abstractRelativeTimeValue,
	      declareOrReference, exprValues);
	  } else if (expression instanceof SimpleConditionalExpression_Comparison) {
	      _logger.debug("In if condition: SimpleConditionalExpression_Comparison");
	      SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, comparison, exprValues);
	  } else if (expression instanceof SimpleConditionalExpression_Between) {
	      _logger.debug("In if condition: SimpleConditionalExpression_Between");
	      SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, between, exprValues);
	  } else if (expression instanceof SimpleConditionalExpression_Like)	{
	      _logger.debug("In if condition: SimpleConditionalExpression_Like");
	      SimpleConditionalExpression_Like comparison = (SimpleConditionalExpression_Like) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, comparison, exprValues);
	   } else if (expression instanceof SimpleConditionalExpression_Contains) {
	      _logger.debug("In if condition: SimpleConditionalExpression_Contains");
	      SimpleConditionalExpression_Contains comparison = (SimpleConditionalExpression_Contains) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, comparison, exprValues);
	   } else if (expression instanceof SimpleConditionalExpression_In) {
	      _logger.debug("In if condition: SimpleConditionalExpression_In");
	      SimpleConditionalExpression_In in = (SimpleConditionalExpression_In) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, in, exprValues);
	   } else if (expression instanceof SimpleConditionalExpression_TestForNull) {
	      _logger.debug("In if condition: SimpleConditionalExpression_TestForNull");
	      SimpleConditionalExpression_TestForNull testForNull = (SimpleConditionalExpression_TestForNull) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, testForNull, exprValues);
	   } else if (expression instanceof Prompt) {
	      _logger.debug("In if condition: Prompt");
	      Prompt prompt = (Prompt) expression;
	      returnSQL = extractStringFromExpression(prompt);
	   } else if (expression instanceof ConstantExpression) {
	      _logger.debug("In if condition: ConstantExpression");
	      ConstantExpression constant = (ConstantExpression) expression;
	      returnSQL = extractStringFromExpression(constant);
	   } else if (expression instanceof CompoundConditionalExpression) {
	      _logger.debug("In if condition: CompoundConditionalExpression");
	      CompoundConditionalExpression conditional = (CompoundConditionalExpression) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, conditional, exprValues);
	   } else if (expression instanceof MultipleConditionalExpression) {
	      _logger.debug("In if condition: MultipleConditionalExpression");
	      MultipleConditionalExpression conditional = (MultipleConditionalExpression) expression;
	      returnSQL = extractStringFromExpression(declareOrReference, conditional, exprValues);
	   } else if (expression instanceof ResourceAwareStringExpression) {
	      _logger.debug("In if condition: ResourceAwareStringExpression");
	      ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expression;
	      // Mode 4 is passed through unchanged. Every other mode is replaced by
	      // EXP_GEN_DECLARATION_SHORT for the resources embedded in the string.
	      if (declareOrReference == 4) {
	       returnSQL = extractStringFromExpression(rase, exprValues, 4);
	      } else {
	       returnSQL = extractStringFromExpression(rase, exprValues, EXP_GEN_DECLARATION_SHORT);
	      }
	   }
	   else if (expression instanceof ConditionalExpressionAdapter) {
	       _logger.debug("In if condition: StringConditionalExpression");
	       ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter) expression;
	       returnSQL = extractStringFromExpression(declareOrReference, cea, exprValues);
	    } else if (expression instanceof StringExpression) {
	       _logger.debug("In if condition: StringExpression");
	       StringExpression string = (StringExpression) expression;
	       returnSQL = extractStringFromExpression(string);
	   } else if (expression instanceof FunctionCall) {
	       _logger.debug("In if condition: FunctionCall");
	       // Function calls are independent expressions and may be mapped to other text when one
	       // of the two flags is set.
	       independentExpression = true;
	       FunctionCall call = (FunctionCall) expression;
	       returnSQL = extractStringFromExpression(call, exprValues);
	       // Type 4 is date. With the alternate syntax, a date function's SQL f becomes a string
	       // expression that builds a quoted date literal at run time, e.g. f(x) becomes "'" ||
	       // put(f(x),date9.) || "'d".
	       if (expression.getExpressionType() == 4 && _useAltSyntaxForRelDate) {
	        returnSQL = "\"'\" || put(" + returnSQL + ",date9.) || \"'d\"";
	       }
	   } else if (expression instanceof DataItem)	{
	       _logger.debug("In if condition: DataItem");
	       DataItem item = (DataItem) expression;
	       returnSQL = extractStringFromExpression(declareOrReference, item, exprValues);
	    } else if (expression instanceof Column) {
	       _logger.debug("In if condition: Column");
	       Column column = (Column) expression;
	       returnSQL = extractStringFromExpression(column, declareOrReference);
	   } else if (expression instanceof DataItemFormattingExpression) {
	       _logger.debug("In if condition: DataItemFormattingExpression");
	       DataItemFormattingExpression itemExpression = (DataItemFormattingExpression) expression;
	       returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
	    } else if (expression instanceof CompareWithQueryResultsExpression) {
	       _logger.debug("In if condition: CompareWithQueryResultsExpression");
	       CompareWithQueryResultsExpression itemExpression = (CompareWithQueryResultsExpression) expression;
	       returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
	    } else if (expression instanceof InQueryResultsExpression) {
	       _logger.debug("In if condition: InQueryResultsExpression");
	       InQueryResultsExpression itemExpression = (InQueryResultsExpression) expression;
	       returnSQL = extractStringFromExpression(declareOrReference, itemExpression, exprValues);
	   } else if (expression instanceof FractionOfTotalExpression) {
	       // A fraction-of-total can only be a data item's own expression; generateDataItemSql and
	       // generateDataItemDeclarationSQL handle it there. Reaching it as a nested node is an
	       // error.
	       _logger.debug("In if condition: Invalid FractionOfTotalExpression usage");
	       MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ExpressionNotDataItem.fmt.txt", expression);
	       throw new GenerationException(mft);
	   } else {
	       _logger.debug("In if condition: GenerationException");
	       // The error names the unhandled class, so a new expression type shows up clearly until
	       // a branch is added above.
	       throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLComponentAbstract._generateExpressionSQL.UnknownExpression.fmt.txt", expression.getClass().getName()));
	   }

	  // Mapping step: IndependentExpressionGeneration may replace the text with whatever
	  // addMapping returns. isMappedTo keeps text that is already a mapping result from being
	  // mapped again when it passes through here a second time. A missing processor or generator
	  // only logs and returns the unmapped SQL.
	  if ( (_executeMacroExpressions || _useAltSyntaxForRelDate) && independentExpression ) {
	      DataSelectionProcessorAbstract dsproc = getDataSelectionProcessor();
	      if (dsproc != null) {
	       IndependentExpressionGeneration ieg = dsproc.getIndependentExpressionGenerator();
	       if (ieg != null) {
	        if (ieg.isReplaceable(expression) && ! ieg.isMappedTo(returnSQL)) {
	        	 returnSQL = ieg.addMapping(expression, returnSQL);
				}
	       } else {
	        _logger.debug("Null IndependentExpressionGeneration specified");
	       }
	      } else {
	       _logger.debug("Null DataSelectionProcessor specified");
	      }
	  }


     return returnSQL;


 } catch (MetadataException e) {
	     _logger.debug("The following exception was found while trying to generate SQL", e);
	     throw new GenerationException(e);
	 }
 }


    /**
     * Used for a SimpleConditionalExpression_Comparison when one of the expressions is a FunctionCall
     **/
    protected String extractStringFromExpression(FunctionCall call, Map<ExpressionInterface,String> exprValues) throws GenerationException, MetadataException {
        // Functions the optimizer recognises are rendered by FunctionCallOptimizer, which gets
        // this component and may call extractString back for the plain form. All others go
        // straight to signature-based rendering.
        Function function = call.getFunction();
        if (FunctionCallOptimizer.isReplaceable(function)) {
            FunctionCallOptimizer optimizer = new FunctionCallOptimizer(this, call);
            return optimizer.extractString(exprValues);
        } else {
            return extractString(call,exprValues);
        }
    }

    /**
     * Extract String from FunctionCall
     */
    public String extractString(FunctionCall call, Map<ExpressionInterface,String> exprValues) throws GenerationException, MetadataException {
        // Public entry for plain rendering of a call. Forced formatting is never applied to the
        // first argument on this path.
        List<ExpressionInterface> args = call.getArguments();
	Function function = call.getFunction();
        return extractString(function, args, exprValues, false, false);
    }

    private String extractString(Function function, List<? extends ExpressionInterface> args, Map<ExpressionInterface,String> exprValues,
								boolean applyForcedFormattingToFirstParmAsNeeded,
								boolean formattingForcedOverrideValue)
																throws GenerationException, MetadataException {
	// The signature is chosen from the actual argument list, so the same function can have
	// different templates for different argument types or counts. A null signature or a null
	// template both end in the error below.
	FunctionSignature signature = function.getCompatibleSignature(args);

        if ( signature != null ) {

	    // The signature decides whether the rendered template is wrapped in parentheses, e.g. a
	    // template {0} + {1} becomes ({0} + {1}).
	    boolean canWrap = signature.canParenWrap();

            String template = signature.getSyntaxTemplateFor(args);

            if ( template != null ) {

                String dbmsString = extractString(function, template, args, exprValues, applyForcedFormattingToFirstParmAsNeeded, formattingForcedOverrideValue, canWrap);

                //If for TS-SQL and the function name is called "put", enclose it in a cast to aChar. This is a special case
                //for TSSQL.
                DataSelectionProcessorAbstract dsp=getDataSelectionProcessor();
                // In TS-SQL mode, a function whose name ID is Put is wrapped as CAST (... AS CHAR)
                // so that the result is character typed.
                if (dsp !=null && dsp.isTSSQL() && function.getNameID().equals("Put")){
                    dbmsString = "CAST (" + dbmsString + " AS CHAR)";
                }
                return dbmsString;
            }
        }

        // The error lists the argument expressions in short form to show which combination had no
        // matching signature.
        MessageFormatter argsMsg = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_SHORT, args.toArray(new Object[args.size()]) );
        throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractString.NoFunctionSignature.fmt.txt", function, argsMsg));
    }

    /**
     * Fills a MessageFormat template with the SQL of each argument: argsSQL[i] replaces
     * placeholder {i}. context is used only in error messages. Because MessageFormat treats
     * apostrophes in the template as quoting, a template must double them to write a literal
     * quote.
     */
    private String extractString(Object context, String template, List<? extends ExpressionInterface> args, Map<ExpressionInterface,String> exprValues,
								boolean applyForcedFormattingToFirstParmAsNeeded,
								boolean formattingForcedOverrideValue, boolean canWrap)
																throws GenerationException, MetadataException {
        // A Prompt argument with no values leaves its slot null.
        String[] argsSQL = new String[args.size()];

        for ( int index = 0; index < args.size(); index++ ) {
            ExpressionInterface expr = args.get(index);

			// Only the first argument, and only when forced formatting is requested and it is a
			// DataItem, is rendered through the formatting override. A missing format is then
			// treated as character formatting (last argument true).
			if ( index == 0 && applyForcedFormattingToFirstParmAsNeeded && expr instanceof DataItem) {
				argsSQL[ index ] = generateFormattingForcedOverriddenSQL((DataItem) expr,
											  EXP_GEN_DECLARATION_SHORT,
											  exprValues, applyForcedFormattingToFirstParmAsNeeded,
											  formattingForcedOverrideValue, true);
			} else {
				if (expr instanceof Prompt) {

					// A prompt set to the special value ALL stands for no single value, so it
					// cannot be a function argument. Generation fails and names the context.
					if (ExpressionUtil.returnsSpecialValuesALL(expr, _dataSelection)) {
						Object[] msgArgs = {context};
						MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs);
						throw new GenerationException(msg);
					}
					// A prompt argument takes only its first value, and date periods are not split
					// here (supportsDatePeriod is false). Extra prompt values are ignored.
					List<String> promptValues = extractString((Prompt) expr, false);
					if (promptValues.size() >= 1) {
						argsSQL[index] = promptValues.get(0);
					}


				}
				 else {
					// Non-prompt arguments are always rendered in short-declaration mode, whatever
					// mode the enclosing call was in.
					argsSQL[ index ] = generateExpressionSQL(expr, EXP_GEN_DECLARATION_SHORT, exprValues);
				}
			}
        }
	String pattern = canWrap ? "(" + template + ")" : template;
        String dbmsString = MessageFormat.format( pattern, (Object[])argsSQL );

        return dbmsString;
    }


    /**
     * Renders a free-text expression that refers to business-model resources. Each direct resource
     * is rendered to SQL and handed back to the expression, which places the text into its own
     * string. Resources that are neither expressions nor data source tables get no entry in the
     * map.
     */
    protected String extractStringFromExpression(ResourceAwareStringExpression expression, Map<ExpressionInterface,String>  exprValues, int declareOrReference) throws GenerationException, MetadataException {
        Map<BusinessModelResource, String> resourceMap = new HashMap<BusinessModelResource, String>();

        for ( final BusinessModelResource resource : expression.getResources(BusinessModelResource.class, BusinessModel.SEARCH_NONRECURSIVELY) ) {

            if ( resource instanceof ExpressionInterface ) {
                final ExpressionInterface expr = (ExpressionInterface)resource;
		// Expression resources recurse through the dispatcher with the caller's mode, so nested
		// data items, prompts and constants follow their usual rules.
		resourceMap.put(resource, generateExpressionSQL(expr, declareOrReference, exprValues));
		continue;

			}

			if ( resource instanceof DataSourceTable ) {
				final DataSourceTable table = (DataSourceTable)resource;
				// Table resources become the correlated name from the join generator, then the
				// processor's identifier form, so the text matches the aliases used in the FROM
				// clause.
				String tableName = m_joinGenerator.getCorrelatedTableName(table);
				String tableIdentifier = getDataSelectionProcessor().generateTableIdentifier(tableName);
				resourceMap.put( resource, tableIdentifier );
                continue;
            }

        }

        String text = expression.getText(resourceMap);

	boolean hasAll = ExpressionUtil.returnsSpecialValuesALL(expression, _dataSelection);

	String s;
	// expression type 9: logical
	if (hasAll && expression.getExpressionType() == 9) {
		s = "(1=1 " +generateSQLComment(text)+")";
	} else {
		s = " ( " + text + " ) ";
	}

	// TS-SQL rewrite: double-quoted strings become single-quoted, and apostrophes inside them are
	// doubled. A double quote that follows a dot is kept, so qualified identifiers stay
	// double-quoted.
	if (getDataSelectionProcessor().isTSSQL()){
		// Convert the string to a char array.
		char srcArray[] = s.toCharArray() ;
		// Each source character writes at most two characters, so an array twice the source length
		// cannot overflow.
		char destArray[] = new char[s.length() * 2];

		// Check to see if we are inside a string literal.  This can happen when nested quotes are defined.
		boolean bInsideStringLiteral=false;
		// Keep track of if the LAST NON-BLANK character was a period character(.).
		// Example inputs
		//     "Column"."R1"."STRING1"'"'"  
		//     "Column"  . "R1"."STRING1"'"'"
		//     "Column"  . "R1"  .  "STRING1"'"'"
		// WARNING: Using lastNonBlankWasDot can cause problems if clients were to define string literals
		// with certain leading characters.   If client is REALLY expecting a string literal like: `.`.`.`.`'Hi there'   --> <no problem>
		//                                   If client is REALLY expecting a string literal like: """"  ."'Hi there'   --> <PROBABLY GOING TO BREAK>
		// Nested quotes starting with the double quote are not supported.
		boolean bLastNonBlankWasDot = false;
		int tempIndex = 0;
		// Trace: "t"."c" = "O'Neil" becomes 't'."c" = 'O''Neil'. The first quote opens a literal
		// and becomes an apostrophe. The quotes after the dot stay double. Inside the last
		// literal, the apostrophe is written twice.
		for (char c : srcArray) {
			if (!bInsideStringLiteral) {
				// The dot flag changes only outside literals. Blanks and double quotes leave it as
				// it is, so "a"  .  "b" still sees the dot before the second quote.
				if (c=='.') {
					 bLastNonBlankWasDot = true;
				} else if (c!=' ' && c!='"') {
					bLastNonBlankWasDot = false;
				}
			}
			// Every double quote toggles the literal state, whether it is rewritten or kept, so a
			// kept identifier quote also opens and closes a region.
			if (c=='"') {
				// We started a new string literal OR
				// We are nesting the double quotes inside a string literal.
				if (!bLastNonBlankWasDot) { //Note: bLastNonBlankWasDot could be true then false but this must be the START a string literal
					destArray[tempIndex++] = '\'';
				} else {
					destArray[tempIndex++] = c;
				}
				if (bInsideStringLiteral) {
					bInsideStringLiteral=false;
				} else {
					bInsideStringLiteral=true;
				}
				
			} else if (c=='\'' && bInsideStringLiteral) {
				// The apostrophe character was found inside of another string literal.
				// We need to replicate it in TS-SQL
				destArray[tempIndex++] = c;
				// The second apostrophe turns the embedded apostrophe into a literal one in the
				// single-quoted string.
				destArray[tempIndex++] = '\'';
			} else {
				destArray[tempIndex++] = c;
			}
		}

		// Only the filled part of the doubled buffer is used; the unused tail is dropped.
		s = new String(destArray,0,tempIndex);
		return s;
	} else {
		return s;
	}
    }

    /**
     * Renders a wrapped conditional and adds optional negation as NOT ( ... ).
     */
    protected String extractStringFromExpression(int declareOrReference, ConditionalExpressionAdapter expression, Map<ExpressionInterface,String>  exprValues) throws GenerationException {
        StringBuffer dbmsStringStringBuffer = new StringBuffer();
        boolean isNegated = expression.isNegated();
        ExpressionInterface innerExpr = expression.getExpression();

        String text = generateExpressionSQL( innerExpr, declareOrReference, exprValues);

        if (!( innerExpr instanceof ResourceAwareStringExpression
        		|| innerExpr instanceof SimpleConditionalExpression_TestForNull
			|| innerExpr instanceof SimpleConditionalExpression_Between
			|| innerExpr instanceof SimpleConditionalExpression_Comparison
			|| innerExpr instanceof SimpleConditionalExpression_In
        ) ) {

  	   boolean hasAll = ExpressionUtil.returnsSpecialValuesALL(innerExpr, _dataSelection);

  	   if (hasAll) {
  		  text = "(1=1 " +generateSQLComment(text)+")";
  	   }

        }

        dbmsStringStringBuffer.append( text);

        if (isNegated) {
            dbmsStringStringBuffer.insert( 0, "NOT ( ");
            dbmsStringStringBuffer.append(" )");
        }

        return dbmsStringStringBuffer.toString();
    }

    /**
     * With a processor, the time value renders for that processor's dialect. Without one it falls
     * back to the data selection with the IOM connection type.
     */
    protected String extractStringFromExpression(AbstractTimeValueExpression abstractTimeValue) throws MetadataException {
        String dbmsString = null;
        if (_dataSelectionProcessor != null) {
            dbmsString = abstractTimeValue.generateQueryText(_dataSelectionProcessor);
        } else {
            dbmsString = abstractTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM);
        }
        return dbmsString;
    }

    /**
     * Renders the shift-from base first, always in short-declaration mode, then lets the relative
     * time expression build its text around that string.
     */
    protected String extractStringFromExpression(   AbstractRelativeTimeValueExpression abstractRelativeTimeValue, int declareOrReference, Map<ExpressionInterface,String>
exprValues) throws MetadataException, GenerationException {
        ExpressionInterface shiftFromExpr =  abstractRelativeTimeValue.getShiftingFrom();

        //we need to evaluate what the shift from expr is
        String shiftFromValue = generateExpressionSQL(shiftFromExpr, EXP_GEN_DECLARATION_SHORT, exprValues);

        String dbmsString = abstractRelativeTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM, shiftFromValue);
        return dbmsString;

    }

    /**
     * Builds a comparison predicate. The left side is rendered with any forced-formatting
     * override. The right side is either a plain expression, the special value ALL, a range prompt
     * (rendered as a between for = and <>), or a value prompt with one or more values. Negation
     * and null/missing prompt values are applied last.
     */
    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Comparison comparison, Map<ExpressionInterface,String>  exprValues) throws MetadataException, GenerationException {

        StringBuffer dbmsStringStringBuffer = new StringBuffer();

        ExpressionInterface left = comparison.getLeftExpression();
        ExpressionInterface right = comparison.getRightExpression();
        ComparisonOperator operator = comparison.getComparisonOperator();

        // A range prompt cannot be the left side, since a range has no single value to compare.
        if (isPromptedRange(left)) {
            MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
            throw new GenerationException(mft);
         }

        // The override flags are used only when the left side is a DataItem; see the five-argument
        // generateExpressionSQL.
        boolean ffOverriden = comparison.isFormattingForcedOverridden();
		boolean ffValue = comparison.getFormattingForcedOverrideValue();

		String strLeft = generateExpressionSQL(  left, declareOrReference, exprValues, ffOverriden, ffValue);


        // The operator is checked only after the left side is rendered, so a left-side failure is
        // reported first.
        if (operator == null) {
            throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt"));
        }
        StringBuffer addMissingValueNote = new StringBuffer();
        boolean addMissingValue = false;

        if (ExpressionUtil.returnsSpecialValuesALL(right, _dataSelection)) {
           if (!operator.equals(ComparisonOperator.COMPARE_EQ)) {
        	   MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", comparison);
              throw new GenerationException(msg);
           }
           dbmsStringStringBuffer.append("1=1");
           dbmsStringStringBuffer.append(generateSQLComment(""+strLeft+" = ALL"));

        }else
        {
        boolean usesRangePrompts = isPromptedRange(right);
        boolean usesValuePrompts = isPromptedValue(right);
        if ( ! (usesRangePrompts || usesValuePrompts) ) {
		   // Plain right side, e.g. t.x > 5. The operator is written through its toString.
		   dbmsStringStringBuffer.append( MessageFormat.format(COMPARISON_PATTERN,strLeft,operator,generateExpressionSQL(right, declareOrReference, exprValues)) );
	} else {
	    List<String> rangeValues = new ArrayList<String>();
            // Fills rangeValues with literal SQL text. Null values and simple missing values are
            // left out of the list and reported through the return flag, and a note is recorded
            // once.
            addMissingValue = extractValues((Prompt) right, usesRangePrompts, rangeValues, addMissingValueNote, true);
	    // list could be empty but addMissingValue might be true!!!
	    if (usesRangePrompts && (operator.equals(ComparisonOperator.COMPARE_EQ) ||
		     operator.equals(ComparisonOperator.COMPARE_NEQ)) ) {

        String lowerBounds;
        String	upperBounds;

        // One value gives equal bounds, and generateBetweenPredicate turns equal bounds into = or
        // <>.
        if (rangeValues.size() == 1) {
            lowerBounds = rangeValues.get(0);
            upperBounds = rangeValues.get(0);
        } else if (rangeValues.size() >= 2) {
            // For type 3 (string), the bounds are the first and last entries, e.g. 'A','M','Z'
            // gives lower 'A' and upper 'Z'. For other types, two values are used as given, and
            // three or more are reduced with Min and Max functions, e.g. BETWEEN Min(a,b,c) AND
            // Max(a,b,c).
            int expressionType = right.getExpressionType();
            // expression type 3: string
            if (expressionType == 3) {
                lowerBounds = null;
                upperBounds = null;
                for (int index = 0; index < rangeValues.size(); index++) {
                    // take the first non-null value from each end of the list
                    String value = rangeValues.get(index);
                    if (value != null && lowerBounds == null) {
                        lowerBounds = value;
                    }
                    value = rangeValues.get(rangeValues.size() - (index + 1));
                    if (value != null && upperBounds == null) {
                        upperBounds = value;
                    }
                    if (lowerBounds != null && upperBounds != null) {
                        // we found the first two
                        break;
                    }
                }
            } else {
                if (rangeValues.size() == 2) {
                    lowerBounds = rangeValues.get(0);
                    upperBounds = rangeValues.get(1);
                } else {
                    List<ExpressionInterface> exprs = promptValuesToExprs(rangeValues, expressionType);
                    lowerBounds = generateNonAggregateFunction( "Min", "DescripStatMin", declareOrReference, exprValues, exprs);
                    upperBounds = generateNonAggregateFunction( "Max", "DescripStatMax", declareOrReference, exprValues, exprs);
                }
            }
        } else {
            // No usable values: both bounds null. This is allowed only when a missing value was
            // seen, and then the IS NULL test is the whole predicate.
            lowerBounds = null;
            upperBounds = null;
        }

        // Without a missing value, an empty range has nothing to test, so generation fails.
        if ( ! addMissingValue) {
                        if (lowerBounds == null && upperBounds == null) {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.generateExpressionSQL.InvalidNull.txt"));
                           }
        }

		// <> passes true as the negation flag, so it yields NOT ( ... BETWEEN ... ), or <> when
		// the bounds are equal.
		String generateBetweenPredicate = generateBetweenPredicate(
		   operator.equals(ComparisonOperator.COMPARE_NEQ), strLeft, lowerBounds, upperBounds);
		   dbmsStringStringBuffer.append(generateBetweenPredicate);

	    	    	// 	addMissingValue binary logic
	    	    	// 	IS      T -> x = searchvalue OR x IS NULL
	    	    	// 	IS      F -> x = searchvalue
	    	    	// 	IS NOT  T -> x <> searchvalue AND x IS NOT NULL
	    	    	// 	IS NOT  F -> x <> searchvalue
	    } else {
                        // Other operators against prompt values; see generateComparisonPredicate
                        // for how many values collapse to one predicate.
                        String generateComparisonPredicate = generateComparisonPredicate(declareOrReference, strLeft, operator, right.getExpressionType(), rangeValues, exprValues);
			dbmsStringStringBuffer.append(generateComparisonPredicate);
			}
	     }
        } 
        boolean isNegated = comparison.isNegated();
		// Negation is skipped for an empty buffer, so a predicate built only from missing values
		// does not become NOT (  ).
		if (isNegated && dbmsStringStringBuffer.length()>0) {
		 dbmsStringStringBuffer.insert(0, "NOT ( ");
		 dbmsStringStringBuffer.append(" )");
		}
		
        String dbmsString = dbmsStringStringBuffer.toString();
        // Missing values are added after negation. For example, x = 'A' with a blank value
        // selected gives (x = 'A' OR x IS NULL). Negated, it gives (NOT ( x = 'A' ) AND x IS NOT
        // NULL).
        if (addMissingValue) {
            dbmsString = addMissingValue(dbmsString, isNegated, strLeft, addMissingValueNote);
        }
        return dbmsString;
    }

    /**
     * Renders a data item through a SQLSASFFOverriddenExpression that shares this component's
     * factory, processor, data selection and join generator. Only the formatting decision differs
     * from normal rendering.
     */
    private String generateFormattingForcedOverriddenSQL(DataItem item, int declareOrReference, 
							 Map<ExpressionInterface,String>exprValues,
							 boolean isFormattingForcedOverridden,
							 boolean formattingForcedOverrideValue,
							 boolean isCharacterFormattedWhenNoFormat) throws GenerationException, MetadataException {
		SQLSASFFOverriddenExpression overridden = new SQLSASFFOverriddenExpression(isFormattingForcedOverridden, formattingForcedOverrideValue, isCharacterFormattedWhenNoFormat);
	 overridden.setSQLFactory(this.getSQLFactory());
	 overridden.setDataSelectionProcessor(this.getDataSelectionProcessor());
	 overridden.setDataSelection(this._dataSelection);
	 overridden.setJoinGenerator(this.m_joinGenerator);
	 StringBuffer sql = new StringBuffer();

	 // In reference mode, this component's declaration and the override component's reference may
	 // disagree about using PUT. The mode then switches to short declaration when an override is
	 // requested, or whenever the reference itself uses PUT.
	 if (declareOrReference == EXP_GEN_REFERENCE) {
	          //force both to be either based on which one we want to override
	              boolean usedPutInDecl = forceFormatItemDeclaration(item);
	              boolean usePutInRef = overridden.forceFormatItemReference(item);
	              if (usedPutInDecl != usePutInRef) {
		   if (isFormattingForcedOverridden) {
		    declareOrReference = EXP_GEN_DECLARATION_SHORT;
		   }
	          } else if (usePutInRef) {
			  declareOrReference = EXP_GEN_DECLARATION_SHORT;
		 }
	 	}

		// The override component renders the item with its own formatting rules and the possibly
		// changed mode.
		String text = overridden.generateExpressionSQL(item, declareOrReference, exprValues);
		sql.append(text);
	
		String dbmsString = sql.toString();
		return dbmsString;
	}

    /**
     * Builds a between predicate. It falls back to equality when only one bound is given, uses the
     * plain string form when neither bound is prompted, and hands prompted bounds to the
     * value-based generateBetweenPredicate.
     */
    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Between between, Map<ExpressionInterface,String>  exprValues) throws MetadataException, GenerationException {

        String dbmsString;
        ExpressionInterface whatToCompare = between.getWhatToCompare();
        // As for comparisons, a range prompt cannot be the value under test.
        if (isPromptedRange(whatToCompare)) {
            MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
            throw new GenerationException(mft);
        }

        String strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, between.isFormattingForcedOverridden(),
												  between.getFormattingForcedOverrideValue());
        ExpressionInterface left = between.getLeftExpression();
        ExpressionInterface right = between.getRightExpression();

	// ALL in either bound turns off value-prompt handling. So ALL with no range prompt reaches
	// either the equality path or the unprompted branch, which rejects it.
	boolean specialValueAll = ExpressionUtil.returnsSpecialValuesALL(left, _dataSelection) || ExpressionUtil.returnsSpecialValuesALL(right, _dataSelection);
	boolean usesRangePrompts = isPromptedRange(left) || isPromptedRange(right);
        boolean usesValuePrompts = specialValueAll ? false : (isPromptedValue(left) || isPromptedValue(right));

        // One missing bound with no prompts reduces to equality. For example, a between on x with
        // only the lower bound 5 renders as x = 5.
        boolean simplifyToComparison = (left == null || right == null) && ! usesRangePrompts &&
            ! usesValuePrompts;

        if (simplifyToComparison) {
            ExpressionInterface rightOfEq = null;
            if (left != null) {
               rightOfEq = left;
            } else { // right != nulls
               rightOfEq = right;
            }
            SimpleConditionalExpression_Comparison sceq = new SimpleConditionalExpression_Comparison();
            // The synthesized comparison keeps the between's negation and formatting flags, so it
            // renders as the between would have.
            sceq.setIsNegated( between.isNegated());
            sceq.setLeftExpression( whatToCompare);
            sceq.setComparisonOperator( ComparisonOperator.COMPARE_EQ);
            sceq.setRightExpression( rightOfEq);
		sceq.setFormattingForcedOverridden(between.isFormattingForcedOverridden());
		sceq.setFormattingForcedOverrideValue(between.getFormattingForcedOverrideValue());
            // Because it goes through the dispatcher, the comparison rules apply: a bound that
            // yields ALL becomes 1=1 with a comment instead of failing.
            dbmsString = generateExpressionSQL( sceq, declareOrReference, exprValues);

        } else  if (! usesRangePrompts && ! usesValuePrompts ) {
            // Both bounds are present and unprompted here, so ALL cannot be expanded into values,
            // and generation fails.
            if (specialValueAll) {
                // these are non prompted
                Object[] msgArgs = {between};
                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs);
                throw new GenerationException(msg);
            }
            String lowerBounds = generateExpressionSQL(left, declareOrReference, exprValues);
            String upperBounds = generateExpressionSQL(right, declareOrReference, exprValues);


            // Equal bounds collapse to equality, e.g. bounds 5 and 5 give x = 5, and 1 and 9 give
            // x BETWEEN 1 AND 9.
            dbmsString = generateBetweenPredicate(between.isNegated(), strWhatToCompare, lowerBounds, upperBounds);

        } else {
            // The value type comes from the left bound, else the right. It stays 0 when both are
            // null, which the prompted path treats as non-string.
            int expressionType = 0;
            if (left != null) {
                expressionType = left.getExpressionType();
            } else if (right != null) {
                expressionType = right.getExpressionType();
            }
            boolean isNegated = between.isNegated();
            dbmsString = generateBetweenPredicate(declareOrReference, exprValues, expressionType,
						  isNegated, strWhatToCompare, left, right, usesRangePrompts);
        }
        return dbmsString;
    }

	/**
	 * Uses the formatting override only for DataItems when an override is requested. Any other
	 * case takes the normal dispatcher.
	 */
	private String generateExpressionSQL(ExpressionInterface expression, int declareOrReference, Map<ExpressionInterface,String>  exprValues, boolean formattingForcedOverridden,
				      boolean formattingForcedOverrideValue) throws GenerationException, MetadataException {
		String strWhatToCompare;
		if (formattingForcedOverridden && (expression instanceof DataItem)) {
			strWhatToCompare = generateFormattingForcedOverriddenSQL((DataItem) expression, declareOrReference, exprValues, formattingForcedOverridden, formattingForcedOverrideValue, true);
		} else {
			strWhatToCompare = generateExpressionSQL(expression, declareOrReference, exprValues);
		}
		return strWhatToCompare;
	}

	/**
	 * Bounds are already SQL text. A null bound or equal bounds give a comparison on the other
	 * value, e.g. (false, "x", "5", null) gives x = 5. Two null bounds give an empty string.
	 */
	private String generateBetweenPredicate(boolean isNegated, String left, String lowerBound, String upperBound) {
	String result = "";
        // if the bounds are the same then its an equal, use equal
            if (lowerBound == null || upperBound == null || lowerBound.equals(upperBound)) {
            //generate an equal
            String useValue = lowerBound;
            if (lowerBound == null) {
               useValue = upperBound;
            }
            if (useValue != null) {
                ComparisonOperator operator = isNegated ? ComparisonOperator.COMPARE_NEQ : ComparisonOperator.COMPARE_EQ;
                 result = MessageFormat.format(COMPARISON_PATTERN,left,operator,useValue);
            }
         } else {
            // Distinct bounds give x BETWEEN lo AND hi, or NOT ( x BETWEEN lo AND hi ) when
            // negated.
            String msgFormat = isNegated ? NOT_BETWEEN_PATTERN : BETWEEN_PATTERN;
            result = MessageFormat.format(msgFormat,left,lowerBound,upperBound);
        }
        return result;
    }


    /**
     * LIKE predicate: the tested value is rendered with any forced-formatting override, and the
     * pattern is rewritten so custom wildcard characters become standard ones.
     */
    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Like like, Map<ExpressionInterface,String>  exprValues) throws GenerationException, MetadataException {

        StringBuffer dbmsStringStringBuffer = new StringBuffer();
        boolean isNegated = like.isNegated();
        Character escapeChar = like.getEscapeCharacter();
        ExpressionInterface whatToCompare = like.getWhatToCompare();
        ExpressionInterface patternExpr = like.getPatternExpression();
        Character matchManyChar = like.getMatchManyCharacter();
        Character matchOneChar = like.getMatchOneCharacter();


        dbmsStringStringBuffer.append( generateExpressionSQL(whatToCompare, declareOrReference, exprValues, like.isFormattingForcedOverridden(),
								like.getFormattingForcedOverrideValue()));
        dbmsStringStringBuffer.append(" LIKE ");
        String patternString = generatePatternSQL( patternExpr, declareOrReference, exprValues, escapeChar, matchManyChar, matchOneChar);
        dbmsStringStringBuffer.append(patternString);

        if (isNegated) {
            dbmsStringStringBuffer.insert( 0, "NOT ( ");
            dbmsStringStringBuffer.append(" )");
        }

        String dbmsString = dbmsStringStringBuffer.toString();
        return dbmsString;
    }

    private String generatePatternSQL(ExpressionInterface patternExpr, int declareOrReference, Map<ExpressionInterface,String>  exprValues, Character escapeChar, Character matchManyChar, Character matchOneChar) throws GenerationException {
        String pattern = generateExpressionSQL(patternExpr, declareOrReference, exprValues);

	if (_logger.isDebugEnabled()) {
	    _logger.debug("LIKE: orig pattern ["+pattern+"] escape="+escapeChar+", many="+matchManyChar+", one="+matchOneChar);
	}

        // optimize for the normal case
        boolean replaceMatchMany = (matchManyChar != null && matchManyChar.charValue() != SQL_LIKE_MATCH_MANY_CHAR);
        // Replacement is needed only when a custom character differs from the standard one; with
        // the defaults the text is mostly copied unchanged.
        boolean replaceMatchOne = (matchOneChar != null && matchOneChar.charValue() != SQL_LIKE_MATCH_ONE_CHAR);


	boolean needsEscapeClause = false;

	// The escape character is needed even with the default wildcards, so that existing escape
	// sequences can be kept or doubled.
	char useEscapeCh = escapeChar == null ? SQL_DEFAULT_LIKE_ESCAPE_CHAR : escapeChar.charValue();
	char patternMatchManyCh = replaceMatchMany ? matchManyChar.charValue() : SQL_LIKE_MATCH_MANY_CHAR;
	char patternMatchOneCh = replaceMatchOne ? matchOneChar.charValue() : SQL_LIKE_MATCH_ONE_CHAR;

	StringBuffer result = new StringBuffer();


	boolean inQuote = false;
	boolean inComment = false;
	char quoteChar = 0;
	int len = pattern.length();
	for (int i = 0; i < len; i++) {
	    char ch = pattern.charAt(i);
	    // Trace with many=*, one=?: 'A*B%?' becomes 'A%B\%_' ESCAPE '\'. The * becomes %, the bare
	    // % gets an escape in front, and ? becomes _.
	    if (inQuote) {
		if (ch == quoteChar) {
		    inQuote = false;
		    quoteChar = 0;
		} else if (replaceMatchMany && ch == matchManyChar.charValue()) {
		    // convert the custom match-many char to '%'
		    ch = SQL_LIKE_MATCH_MANY_CHAR;
		} else if (replaceMatchMany && ch == SQL_LIKE_MATCH_MANY_CHAR) {
		    // handle a bare '%' with our new escape character
		    result.append(useEscapeCh);
		    needsEscapeClause = true;
		} else if (replaceMatchOne && ch == matchOneChar.charValue()) {
		    // convert the custom match-one char to '_'
		    ch = SQL_LIKE_MATCH_ONE_CHAR;
		} else if (replaceMatchOne && ch == SQL_LIKE_MATCH_ONE_CHAR) {
		    // handle a bare '_' with our new escape character
		    result.append(useEscapeCh);
		    needsEscapeClause = true;
		} else if (ch == useEscapeCh) {
		    // handle <escape><escapablechar> by inlining the escape char
		    // handle <escape><escape> by inlining the escape char
		    // handle all other <escape> by inlining a new escape char
		    //
		    boolean notAtEnd = (len > i + 1);
		    char next = 0;
		    if (notAtEnd) {
			next = pattern.charAt(i + 1);
		    }

		    boolean inlineEscapeCh = true;
		    boolean inlineNextCh = false;
		    if (notAtEnd && next == patternMatchManyCh) {
			inlineEscapeCh = ! replaceMatchMany;
			inlineNextCh = true;
		    } else if (notAtEnd && next == patternMatchOneCh) {
			inlineEscapeCh = ! replaceMatchOne;
			inlineNextCh = true;
		    } else if (notAtEnd && next == useEscapeCh) {
			inlineNextCh = true;
		    }

		    if (inlineEscapeCh) {
			result.append(useEscapeCh);
			needsEscapeClause = true;
		    }
		    if (inlineNextCh) {
			// inline both escape and next char
			i++; // increment i to next char
			ch = next;
		    }
		}
	    } else if (inComment) {
		if (ch == '*' && len > (i + 1) && pattern.charAt(i+1) == '/') {
		    inComment = false;
		}
	    } else if (ch == '/' && len > (i + 1) && pattern.charAt(i+1) == '*') {
		inComment = true;
	    } else if (ch == '\'' || ch == '"') {
		// The opening character is remembered, so only the same kind of quote ends the literal and
		// the other kind inside it is plain text.
		inQuote = true;
		quoteChar = ch;
	    }

	    // Every character is copied once, possibly converted; an escape added above comes before
	    // it.
	    result.append(ch);
	}


	if (_logger.isDebugEnabled()) {
	    _logger.debug("LIKE: processing vars: needsEscapeClause="+needsEscapeClause+", patternMatchManyCh="+patternMatchManyCh+", patternMatchOneCh="+patternMatchOneCh+", useEscapeCh="+useEscapeCh);
	}

	// finish the bare escape clause with a space and the escape expr (escape char char-literal)
	if (needsEscapeClause) {
	    // The clause follows the whole rewritten pattern, e.g. 'A%B\%_' ESCAPE '\'.
	    result.append(" ESCAPE '"+useEscapeCh+"'");
	}

	if (_logger.isDebugEnabled()) {
	    _logger.debug("LIKE: result=["+result.toString()+"]");
	}

	return result.toString();
    }

    /**
     * CONTAINS goes through the server's CONTAINS function with the tested value and the search
     * value as its two arguments. The tested value may get forced formatting as the first
     * argument, and negation wraps the result in NOT ( ... ).
     */
    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_Contains contains, Map<ExpressionInterface,String>  exprValues) throws GenerationException, MetadataException {
	StringBuffer dbmsStringStringBuffer = new StringBuffer();

	boolean isNegated = contains.isNegated();
	ExpressionInterface left = contains.getWhatToCompare();
	ExpressionInterface right = contains.getWhatToContain();

       ServerProperties srvProps;
    try {
      // Without server properties the function cannot be looked up; both a metadata failure and a
      // null result give the same message.
      srvProps = _dataSelection.getServerProperties();
    } catch (MetadataException e) {
       throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.noServerProperties.txt"),e);
    }
    if (srvProps == null) {
    throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.noServerProperties.txt"));
    }
	Function function = srvProps.getFunctionByNameID(FunctionNameID.CONTAINS);

	   // A server without CONTAINS support cannot render this predicate, so generation fails.
	   if (function == null) {
		if (_logger.isDebugEnabled()) {
		    _logger.debug("Could not find "+FunctionNameID.CONTAINS+" in the server properties");
		}
		throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ContainsNotSupportedByQueryServer.txt"));
	    }
	   boolean isFormattingForcedOverriden = contains.isFormattingForcedOverridden();
	   boolean formattingForcedOverrideValue = contains.getFormattingForcedOverrideValue();
	   String sqlText = extractString(function, Arrays.asList(left, right), exprValues, isFormattingForcedOverriden, formattingForcedOverrideValue);
	   dbmsStringStringBuffer.append(sqlText);

	if (isNegated) {
	    dbmsStringStringBuffer.insert( 0, "NOT ( ");
	    dbmsStringStringBuffer.append(" )");
	}

	String dbmsString = dbmsStringStringBuffer.toString();
	return dbmsString;
    }

    /**
     * Builds an IN predicate. Range prompts in the list become equality terms joined by OR, a
     * value of ALL makes the whole predicate always true, and prompted values are expanded into
     * the list. Null and simple missing values add an IS NULL test at the end.
     */
    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_In in, Map<ExpressionInterface,String>  exprValues) throws GenerationException, MetadataException {

        boolean addMissingValue = false;
        StringBuffer addMissingValueNote = new StringBuffer();
        String strWhatToCompare = null;

        ExpressionInterface whatToCompare = in.getWhatToCompare();
        if (isPromptedRange(whatToCompare)) {
            MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ComparisonGeneration.InvalidLeftExpressionDatePeriod.txt");
            throw new GenerationException(mft);
        }

        boolean ignoreExpression = false;
        List<ExpressionInterface> comparisonList = in.getComparisonList();

        List<ExpressionInterface> prComparisonValues = new ArrayList<ExpressionInterface>(); // get the prompted values for the between


        // Range prompts are taken out of the list returned by getComparisonList and collected
        // separately. Any ALL entry marks the predicate as unrestricted.
        Iterator<ExpressionInterface> it = comparisonList.iterator();
        while (it.hasNext()) {
            ExpressionInterface expression =  it.next();
            if (isPromptedRange(expression)) {
                prComparisonValues.add(expression);
                it.remove();
            }
            else if (ExpressionUtil.returnsSpecialValuesALL(expression, _dataSelection)) {
                ignoreExpression = true;
			}
        }

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	// handle the special value ALL
	   if (ignoreExpression) {

	      dbmsStringStringBuffer.append("1=1");
	      strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(),
					     in.getFormattingForcedOverrideValue());
		  dbmsStringStringBuffer.append(generateSQLComment(strWhatToCompare+" IN ALL"));
	    }

        else if ( prComparisonValues.isEmpty()) { // no ranged prompts, just generate the list

            // Prompt values are joined with a bare comma, and smartAppend breaks long lines. Other
            // entries are joined with ", " and a newline.
            StringBuffer valuesBuffer = new StringBuffer();
            for ( int index = 0; index < comparisonList.size(); ++index) {
                ExpressionInterface right = comparisonList.get( index);
                if (right instanceof Prompt) {
                    List<String> extractedStrings = new ArrayList<String>();
                    addMissingValue |= extractValues((Prompt) right, false, extractedStrings, addMissingValueNote, true);
                    for (String valueStr : extractedStrings) {
                        // new lines are added in place of extra spaces so no need to special case here
	    			    int length = valuesBuffer.length();
	    			    if (length > 0)
	    			    	valuesBuffer.append(",");
	    			    smartAppend(valuesBuffer, valueStr);
                    } // for each value in rangedValues
                } else if ( right != null ) {
                    String valueStr = generateExpressionSQL( right, declareOrReference, exprValues);
                    if ( valuesBuffer.length() > 0 ) {
                        valuesBuffer.append( ", ");
		       valuesBuffer.append(NEWLINE);
                    }
                    valuesBuffer.append( valueStr);
                }
            }

            // When every value was dropped as missing, no IN list is written and the IS NULL test
            // below is the whole predicate.
            if ( valuesBuffer.length() > 0 || ! addMissingValue) {
		strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(),
							in.getFormattingForcedOverrideValue());
		dbmsStringStringBuffer.append( strWhatToCompare);
                dbmsStringStringBuffer.append( " IN ");
		 dbmsStringStringBuffer.append( " ( ");
		 dbmsStringStringBuffer.append( valuesBuffer);
		 dbmsStringStringBuffer.append( " ) ");
            }
        } else {

            // Mixed list: each range prompt becomes x = prompt, which the comparison renderer
            // turns into a between. Remaining entries become a nested IN, and all parts are joined
            // with OR and rendered recursively, e.g. " ( x BETWEEN 1 AND 5 OR x IN  ( 7, 9 ) ) ".
            MultipleConditionalExpression mConditionalExpr = new MultipleConditionalExpression();
            mConditionalExpr.setRelationType( ConditionalRelationType.OR);
            it = prComparisonValues.iterator();
            while (it.hasNext()) {
                SimpleConditionalExpression_Comparison sceq = new SimpleConditionalExpression_Comparison();
                sceq.setLeftExpression(whatToCompare);
                sceq.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		    	sceq.setRightExpression( it.next());
		    	sceq.setFormattingForcedOverridden(in.isFormattingForcedOverridden());
				sceq.setFormattingForcedOverrideValue(in.getFormattingForcedOverrideValue());
		    	mConditionalExpr.addExpression( sceq);
            }
            if ( ! comparisonList.isEmpty()) {
                SimpleConditionalExpression_In scin = new SimpleConditionalExpression_In();
                scin.setWhatToCompare(whatToCompare);
                scin.setComparisonList(comparisonList);
				scin.setFormattingForcedOverridden(in.isFormattingForcedOverridden());
				scin.setFormattingForcedOverrideValue(in.getFormattingForcedOverrideValue());
				mConditionalExpr.addExpression(scin);
            }

            dbmsStringStringBuffer.append(generateExpressionSQL(mConditionalExpr, declareOrReference, exprValues));

        }

        boolean isNegated = in.isNegated();
		// An empty predicate is not negated, for the same reason as in the comparison renderer.
		if (isNegated && dbmsStringStringBuffer.length()>0) {
		 dbmsStringStringBuffer.insert(0, "NOT ( ");
		 dbmsStringStringBuffer.append(" )");
		}

        String dbmsString = dbmsStringStringBuffer.toString();
        if (addMissingValue) {
        	// The range and ALL branches may not have rendered the tested expression yet, so it is
        	// rendered here for the IS NULL test.
        	if (strWhatToCompare == null) {
        		strWhatToCompare = generateExpressionSQL(whatToCompare, declareOrReference, exprValues, in.isFormattingForcedOverridden(),
 							in.getFormattingForcedOverrideValue());
        	}
            dbmsString = addMissingValue(dbmsString, isNegated, strWhatToCompare, addMissingValueNote);
        }
        return dbmsString;
    }

    protected String extractStringFromExpression(int declareOrReference, SimpleConditionalExpression_TestForNull testForNull, Map<ExpressionInterface,String>  exprValues) throws GenerationException, MetadataException {
        ExpressionInterface whatToCompare = testForNull.getWhatToCompare();
	// ALL has no single value to test for null, so it is rejected.
	if (ExpressionUtil.returnsSpecialValuesALL(whatToCompare, _dataSelection)) {
	      Object[] msgArgs = {testForNull};
	      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesNotSupported.fmt.txt", msgArgs);
	   throw new GenerationException(msg);
	}

	StringBuffer dbmsStringStringBuffer = new StringBuffer();
	dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues, testForNull.isFormattingForcedOverridden(),
									testForNull.getFormattingForcedOverrideValue()));
	// Negation is written as IS NOT NULL, not as a NOT ( ... ) wrapper.
	boolean isNegated = testForNull.isNegated();
		if (isNegated) {
		dbmsStringStringBuffer.append(" IS NOT NULL");
	} else {
	    dbmsStringStringBuffer.append(" IS NULL");
	}

        String dbmsString = dbmsStringStringBuffer.toString();
    return dbmsString;
    }

    /**
     * Soft limit for one line of prompt values; smartAppend starts a new line before a value that
     * would pass it.
     */
    private int MAX_LINE_SIZE = 600; // do not include newline size
    /**
     * Renders a prompt as its values joined by commas, e.g. 1,2,3. No values gives an empty
     * string. Date periods are split into start and end values here.
     */
    protected String extractStringFromExpression(Prompt prompt) throws MetadataException, GenerationException {
        List<String> values = extractString(prompt, true);
        String result;
        if (values.size() == 0) {
            result = "";
        } else if (values.size() == 1) {
            result = values.get(0);
        } else {
            StringBuffer buffer = new StringBuffer();
            Iterator<String> it = values.iterator();
            while (it.hasNext()) {
                String value = it.next();
                //check to see if the prompted value will cause the sql statement to be longer than the newline character size
                smartAppend(buffer, value);
                if (it.hasNext()) {
                    smartAppend(buffer, ",");
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Measures the current line as the characters from the last newline onward, or the whole
     * buffer if there is none. For example, 590 characters plus a 15-character value reaches 600,
     * so a newline comes first. A value is never split, so one longer than the limit sits on its
     * own line.
     */
    private void smartAppend(StringBuffer dbmsStringStringBuffer, String value) throws MetadataException {
    	// check to see if the prompted value will cause the sql statement to be longer than the newline character size
    	int sbLen = dbmsStringStringBuffer.length();
    	int valueLen = value.length();
    	int lastIndex = dbmsStringStringBuffer.lastIndexOf(NEWLINE);
    	if (lastIndex != -1) {
    		sbLen -= lastIndex;
    	}
    	if ( sbLen+valueLen >= MAX_LINE_SIZE) dbmsStringStringBuffer.append( NEWLINE);
    	dbmsStringStringBuffer.append(value);
	}

    public List<String> extractString(Prompt prompt, boolean supportsDatePeriod) throws MetadataException, GenerationException {
        // Resolves the prompt's values, then turns each into literal SQL text in the data
        // selection's default computational locale, keeping their order.
        PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
        int eType = prompt.getExpressionType();
        List<Object> pValues = extractPromptValues(supportsDatePeriod, pdefinition, eType);
        Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(_dataSelection);
        ArrayList<String> texts = new ArrayList<String>(pValues.size());
        for (Object pValue : pValues) {
            String text = extractPromptValueText(pValue, pdefinition, eType,computationalLocale);
            texts.add(text);
        }
        return texts;
    }

    public List<Object> extractPromptValues(boolean supportsDatePeriod, PromptDefinitionInterface pdefinition, int eType)
	throws GenerationException,MetadataException {
	// Gets the current value for a prompt definition. It fails when no value is set and none is
	// available, expands ALL, and flattens the value into a list; see extractValues.
	Object valueObject;
	List<Object> pValues = null;
	PromptValuesInterface promptValues = _dataSelection.getPromptValues();
	try {
	    valueObject = promptValues.getPromptValue(pdefinition);
	    boolean isAvail = promptValues.isPromptValueAvailable(pdefinition);
	    // A null value is accepted when the prompt reports a value as available. It then becomes a
	    // one-element list holding null, which later turns into an IS NULL test.
	    if (valueObject == null && !isAvail) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrNoValue.fmt.txt", pdefinition.getPromptName(), pdefinition, _dataSelection);
            throw new GenerationException(msg);
        }

	    valueObject = processSpecialValues(pdefinition, valueObject);

	    pValues = extractValues(pdefinition, eType, valueObject, supportsDatePeriod);

	    return pValues; 
    } catch (PromptValueNotFoundException re) {
        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", pdefinition.getPromptName(), pdefinition, _dataSelection);
        throw new GenerationException(msg, re);
    } catch (NoSuchElementException re) {
        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrNoAttr.fmt.txt", pdefinition.getPromptName(), pdefinition, _dataSelection);
        throw new GenerationException(msg, re);
    }
    }
    /**
     * Normalizes a list, an array or a single value into a new list. When supportDatePeriod is
     * set, a date period whose type is not DATE, TIMESTAMP or TIME is replaced by its start and
     * end, e.g. a month period gives [start, end].
     */
    @SuppressWarnings("unchecked")
	public  List<Object> extractValues (PromptDefinitionInterface pdefinition,  int eType, Object valueObject,
			boolean supportDatePeriod) throws MetadataException,PromptValueNotFoundException,NoSuchElementException{
        	List<Object> values;
        	if (valueObject instanceof List) {
        		List<Object> objList = (List<Object>)valueObject;
        		values = new ArrayList<Object>(objList);
        	} else if (valueObject instanceof Object[]) {
        		values = new ArrayList<Object>(Arrays.asList((Object[]) valueObject));
        	} else {
        		values = new ArrayList<Object>(Arrays.asList(new Object[] { valueObject }));
        	}

        	List<Object> pValues = new ArrayList<Object>();
        	for (Object value: values) {
		    if ( supportDatePeriod && (value instanceof DatePeriod)) {
		        DatePeriod dp = (DatePeriod) value;
		        DateTypes dts = dp.getPeriodType();
		        // these need to be honored by the prompt generation. We can generate sql for prompted values
		        // that have these PeriodTypes but not the DatePeriods in general
		        if (dts != null && dts != DateTypes.DATE && dts != DateTypes.TIMESTAMP && dts !=DateTypes.TIME) {
		           pValues.add(dp.getStartOfPeriod());
		           pValues.add(dp.getEndOfPeriod());
		        } else {
		           pValues.add(value);
		        }
		    } else {
		            pValues.add(value);
		    }
        	}

        	return pValues;
	    }

    /**
     * Expands the special value ALL for prompts backed by a static value provider. It is replaced
     * by every value the provider lists, plus a missing value when missing values are supported.
     * Any other special value is rejected. Without a provider, ALL cannot be expanded and
     * generation fails. Values with no special entries are returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public Object  processSpecialValues(PromptDefinitionInterface pdefinition, Object value)
               throws GenerationException{
        	Object result = null;
        	if (pdefinition instanceof ValueProviderDefinitionInterface) {
        	    ValueProviderDefinitionInterface vpdefinition = (ValueProviderDefinitionInterface)pdefinition;
        	    ValueProviderInterface valueProvider = vpdefinition.getValueProvider();
        	    if ((Object) valueProvider instanceof StaticValueProvider) {
        		boolean isSpecialValuesALL = false;
        		boolean isValueSupported = true;
        		if (value instanceof List<?>) {
        		    List<Object> objList = (List<Object>)value;
        		    Iterator<Object> it = objList.iterator();
        		    // The scan stops at the first ALL or the first unsupported special value; an
        		    // array is scanned until ALL is found.
        		    while (it.hasNext() && !isSpecialValuesALL && isValueSupported)  {
        			Object  itValue =  it.next();
        			if (itValue instanceof SpecialValues ) {
        			    if (itValue.equals(SpecialValues.ALL)) {
        				isSpecialValuesALL = true;
        			    } else {
        				isValueSupported = false;
        			    }
        			}
        		    }
        		} else if (value instanceof Object[]) {
        		    Object[] arrayValues = (Object[]) value;
        		    int length = arrayValues.length;
        		    for (int i = 0; i < length && !isSpecialValuesALL; i++) {
        			Object av = arrayValues[i];
        			if (av instanceof SpecialValues) {
        			    if (av.equals(SpecialValues.ALL)) {
        				isSpecialValuesALL = true;
        			    } else {
        				isValueSupported = false;
        			    }
        			}
        		    }
        		} else if (value instanceof SpecialValues ) {
        		    if (value.equals(SpecialValues.ALL)) {
        			isSpecialValuesALL = true;
        		    } else {
        			isValueSupported = false;
        		    }
        		}

        		if (!isValueSupported) {
        		    Object[] msgArgs = { pdefinition.getPromptName(), pdefinition, _dataSelection};
        		    MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALLOnlySupported.fmt.txt", msgArgs);
        		    throw new GenerationException(msg);
        		}

        		if (isSpecialValuesALL) {
			    List<Object> values = new ArrayList<Object>();
			    try {
				StaticValueProvider staticValueProvider = (StaticValueProvider) (Object) valueProvider;
				Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(_dataSelection);
				// The provider's values are listed in the data selection's default computational
				// locale. Only each item's underlying value is kept, not its display form.
				List<ValueItem> valueItems = (List) staticValueProvider.getValues(computationalLocale);
				for (ValueItem item : valueItems) {
						values.add(item.getValue());
					}
			    } catch (ValueProviderException e) {
				Object[] msgArgs = {pdefinition.getPromptName(), pdefinition,_dataSelection};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs);
				throw new GenerationException(msg, e);
	            	    }
        		    if (pdefinition instanceof SupportedSpecialValuesInterface) {
				SupportedSpecialValuesInterface svDefinition = (SupportedSpecialValuesInterface)pdefinition;
				SupportedSpecialValues supportedSpecialValues = svDefinition.getSupportedSpecialValues();
		    		// The added missing value depends on the definition: a blank for text prompts,
		    		// a dot for the others. Both are later turned into IS NULL tests.
		    		if ((supportedSpecialValues != null) && supportedSpecialValues.isMissingValuesSupported()){
		    		    if (pdefinition instanceof TextDefinitionInterface) {
		    			values.add(MissingValues._BLANK_);
		    		    } else {
		    			values.add(MissingValues.Dot);
		    		    }
		    		}
        		    }
        		    //we have at least the missing values if supported, check the empty case
        		    if (values.isEmpty()) {
        			// Even after adding a missing value the list may be empty, and ALL over an
        			// empty list cannot be rendered.
        			Object[] msgArgs	= {pdefinition.getPromptName()};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALL.ListEmpty.fmt.txt", msgArgs);
				throw new GenerationException(msg);
        		    }
        		    result = values;
        		} else {
        		    result = value;
        		}
        	    //non-user define providers
        	    } else if (valueProvider == null && ExpressionUtil.containsSpecialValuesALL(value)) {
            		// A definition with no provider cannot list its possible values, so ALL has
            		// nothing to expand into.
            		Object[] msgArgs = {pdefinition.getPromptName()};
    			MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.SpecialValuesALL.ListEmpty.fmt.txt", msgArgs);
    			throw new GenerationException(msg);
        	    } else {
        		result = value;
        	    }
        	} else {
        	    result = value;
        	}
        	return result;
            }

        	// supplied objects can be Date, MissingValues, Hyperlink, Filelocation, MetadataSource,
	    // everything else is a string
    public String extractPromptValueText(Object value, PromptDefinitionInterface pdefinition, int expressionType,
    		Locale computationalLocale) throws MetadataException {
    	// Turns one resolved prompt value into literal SQL. Dates render as time literals for the
    	// processor's dialect. Missing values, hyperlinks, file locations and metadata sources use
    	// their own text, and each is quoted when the prompt type is 3 (string). Other values use
    	// toString, and strings get the prompt's text transforms before quoting.
    	String result;
        if ( value == null) { // this shouldn't happen
            result = null;
        } else if ( value instanceof Date) {
            AbstractTimeValueExpression abstractTimeValue = AbstractTimeValueExpression.newValue((Date) value,expressionType);
            // The assert runs only when assertions are enabled. It requires TS-SQL to be off when
            // the SQL factory is a SQLSASROLAPViewFactory; the checked exception from isTSSQL is
            // rethrown as a MetadataException.
            if (getSQLFactory() instanceof SQLSASROLAPViewFactory) {
            	try {
					assert(!_dataSelectionProcessor.isTSSQL());
				} catch (GenerationException e) {
					throw new MetadataException(e);
				}
            }
            result = abstractTimeValue.generateQueryText(_dataSelectionProcessor);
        } else if ( value instanceof MissingValues) {
            // Missing values use their own query text, e.g. a dot for numbers, and string prompts
            // get it as a quoted literal.
            result = MissingValues.toQueryString( (MissingValues) value);
            if ( expressionType == 3) {
                result = GenerationUtil.generateQuotedLiteral(result);
            }
        } else if ( value instanceof HyperlinkInterface) {
            result = ((HyperlinkInterface) value).getLinkLocation();
            if ( expressionType == 3) {
                result = GenerationUtil.generateQuotedLiteral(result);
            }
        } else if ( value instanceof FileLocationInterface) {
            result = ((FileLocationInterface) value).getFileLocation();
            if ( expressionType == 3) {
                result = GenerationUtil.generateQuotedLiteral(result);
            }
        } else if ( value instanceof MetadataSource) {
            result = ((MetadataSource) value).getMetadataSourceURL();
            if ( expressionType == 3) {
                result = GenerationUtil.generateQuotedLiteral(result);
            }
        } else if ( expressionType == 3) {
            String valueString = value.toString();
            // Text transforms such as TRIM or UPPERCASE run before quoting, so they change the
            // value and not the quotes.
            valueString = applyPromptTransforms( pdefinition, valueString, computationalLocale);
            result = GenerationUtil.generateQuotedLiteral( valueString);
        } else {
            result = value.toString();
        }

        return result;

    }


    public String extractStringFromExpression(ConstantExpression constant) throws GenerationException {
        // Renders a constant. Numbers pass through. In TS-SQL mode, numeric date, time and
        // timestamp values become GMT SQL99 literals. Text literals are converted between the
        // quoted-suffix and SQL99 forms depending on TS-SQL mode, and anything unrecognised is
        // returned as stored.
        String dbmsString = constant.getValue();

        // A constant with no value renders as null text, not as an error.
        if (dbmsString == null) {
            return null;
        }

        int expType = constant.getExpressionType();

        // expression types: 2 number, 3 string, 4 date, 5 time, 6 timestamp
        if (expType == 3) {
            // String constants (type 3) are always quoted, even when their text looks like a
            // number.
            dbmsString = GenerationUtil.generateQuotedLiteral(dbmsString);
            return dbmsString;
        }

        //Numeric, Date, Datetime, or Time
        try {
            // A value that parses as a double is a numeric form. A NumberFormatException sends it
            // on to the text literal checks below.
            double d = Double.parseDouble(dbmsString);

	    if (expType==2) {
	       return dbmsString;
	    } else if (expType==4) {
                if (getDataSelectionProcessor().isTSSQL()) {
                    // Date: floor(d) minus 3653, times 86400 seconds, times 1000, in milliseconds
                    // from the Java epoch, formatted in GMT. For example, d=3660.7 floors to 3660,
                    // 3660 - 3653 = 7, and 7*86400*1000 = 604800000, which formats as
                    // DATE'1970-01-08'.
                    long l = (((long)Math.floor(d)-3653)*86400)*1000; // really a float
                    dbmsString = SQL99_DATE_GMT_SDF.get().format(Long.valueOf(l));
                    return dbmsString;
                } else {
                    return dbmsString;
                }
            } else if (expType == 5) {
                if (getDataSelectionProcessor().isTSSQL()) {
                    // Time: d minus 315619200 is cut to whole seconds before scaling to
                    // milliseconds. For example, d = 315619200 + 3600.9 gives 3600 seconds, i.e.
                    // 3600000 ms, which formats as TIME'01:00:00'.
                    long l = (((long)(d-315619200)))*1000; // really a float
                    dbmsString = SQL99_TIME_GMT_SDF.get().format(Long.valueOf(l));
                    return dbmsString;
                } else {
                    return dbmsString;
                }
            } else if (expType == 6) {
            	if (getDataSelectionProcessor().isTSSQL()) {
                    // Timestamp: the difference is scaled before truncation, so milliseconds
                    // survive the arithmetic, but the SQL99 pattern prints only whole seconds. For
                    // example, 315619200 + 86400.5 formats as TIMESTAMP'1970-01-02 00:00:00'.
                    long l = (long)((d-315619200)*1000.0); // really a double
                    dbmsString = SQL99_TIMESTAMP_GMT_SDF.get().format(Long.valueOf(l));
                    return dbmsString;
                } else {
                    return dbmsString;
                }
            } else {
               return dbmsString;
            }
        } catch (NumberFormatException e) {
            // OK
            // Continue
        }

        // Must be a date, datetime, or time
        dbmsString = dbmsString.trim().toUpperCase(Locale.US);

        // The trimmed, upper-cased copy is used only for matching and converting; paths that need
        // no conversion return the stored value unchanged. Date literals are already right outside
        // TS-SQL. In TS-SQL, '05JAN2021'D becomes DATE'2021-01-05'.
        if (SAS_DATE_PATTERN.matcher(dbmsString).matches()) {
            if (!getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            // Double quotes are turned into single ones because the formatters expect apostrophes
            // around the value.
            dbmsString = dbmsString.replace("\"", "'");
            //First try 2 digit year
			java.util.Date dt = null;
			// The two-digit-year pattern is tried first and the four-digit pattern only if it
			// fails. When both fail, generation stops with the type and the original value.
			try {
            	dt = SAS_DATE7_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException e) {
                    // OK
                    // Continue
            }
            if (dt == null) {
            	   //Then try 4 digit year
    			try {
                	dt = SAS_DATE9_SDF.get().parse(dbmsString);
                } catch (java.text.ParseException e) {
                        // OK
                        // Continue
                }
            }

            if (dt == null) {
            	throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), constant.getValue()));
			}

        	dbmsString = SQL99_DATE_SDF.get().format(dt);

            return dbmsString;
        }

        // Time literal: the leading quote and the trailing 'T are cut off, the fraction is set
        // aside, and HH:mm gets :00. The rest is parsed and formatted as SQL99. For example,
        // '13:45:30.25'T becomes TIME'13:45:30.25'.
        if (SAS_TIME_PATTERN.matcher(dbmsString).matches()) {
            if (!getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            dbmsString = dbmsString.replace("\"", "'");
            dbmsString = dbmsString.substring(1, dbmsString.length() - 2);

            int dotPos = dbmsString.indexOf('.');
            String fractional = null;
            if (dotPos != -1) {
                fractional = dbmsString.substring(dotPos + 1);
                dbmsString = dbmsString.substring(0, dotPos);
            }

            // Five characters means HH:mm, e.g. 13:45 becomes 13:45:00 to fit the seconds field of
            // the parser.
            if (dbmsString.length() == 5) {
                dbmsString = dbmsString + ":00";
            }

            java.util.Date dt = null;
            try {
            	dbmsString = "'"+dbmsString+"'T";
                dt = SAS_TIME_LITERAL_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException pe) {
                _logger.debug(pe.getMessage(), pe);
            }

            if (dt == null) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), constant.getValue()));
            }

            dbmsString = SQL99_TIME_SDF.get().format(dt);

            // The fraction goes back in front of the closing quote, because the SQL99 time pattern
            // has no fractional field.
            if (fractional != null) {
                dbmsString = dbmsString.substring(0, dbmsString.length() - 1);
                dbmsString = dbmsString + "." + fractional + "'";
            }

                return dbmsString;

        }

        // Datetime literal: the leading quote and the trailing 'DT are cut off and the fraction is
        // set aside. Spaces become colons, so '05JAN2021 13:45'DT is read like
        // '05JAN2021:13:45'DT.
        if (SAS_DATETIME_PATTERN.matcher(dbmsString).matches()) {
            if (!getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            dbmsString = dbmsString.replace("\"", "'");
            dbmsString = dbmsString.substring(1, dbmsString.length() - 3);
            int dotPos = dbmsString.indexOf('.');
            String fractional = null;
            if (dotPos != -1) {
                fractional = dbmsString.substring(dotPos + 1);
                dbmsString = dbmsString.substring(0, dotPos);
            }

            dbmsString = dbmsString.replace(" ", ":");
            char[] dbmsArray = dbmsString.toCharArray();
            int colonCount = 0;
            for (char element : dbmsArray) {
                if (element == ':') {
                    colonCount++;
                }
            }

            // Two colons means date, hour and minute with no seconds, e.g. 05JAN2021:13:45 gets
            // :00 appended.
            if (colonCount == 2) {
                dbmsString = dbmsString + ":00";
            }

            java.util.Date dt = null;
            try {
            	dbmsString = "'"+dbmsString+"'"+"DT";
				dt = SAS_DATETIME17_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException pe) {
                _logger.debug(pe.getMessage(), pe);
            }
            if (dt == null) {
                try {
                    dbmsString = "'"+dbmsString+"'"+"DT";
                    dt = SAS_DATETIME19_SDF.get().parse(dbmsString);
                } catch (java.text.ParseException pe) {
                    _logger.debug(pe.getMessage(), pe);
                }
            }

            if (dt == null) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), dbmsString));
            }

            // For example, '05JAN2021:13:45:30.5'DT comes out as TIMESTAMP'2021-01-05 13:45:30.5'
            // once the fraction is added back.
            dbmsString = SQL99_TIMESTAMP_SDF.get().format(dt);

            if (fractional != null) {
                dbmsString = dbmsString.substring(0, dbmsString.length() - 1);
                dbmsString = dbmsString + "." + fractional + "'";
            }

                return dbmsString;

        }

        // The reverse conversions apply outside TS-SQL only; in TS-SQL the SQL99 literals are
        // returned as written. Spaces are removed first, so DATE '2021-01-05' becomes
        // '05JAN2021'D.
        if (SQL99_DATE_PATTERN.matcher(dbmsString).matches()) {
            if (getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            dbmsString = dbmsString.replaceAll("\\s*", "");

            java.util.Date dt = null;
            try {
                dt = SQL99_DATE_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException pe) {
                _logger.debug(pe.getMessage(), pe);
            }

            if (dt == null) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), constant.getValue()));
            }

            dbmsString = SAS_DATE9_SDF.get().format(dt).toUpperCase();

                return dbmsString;

        }

        if (SQL99_TIME_PATTERN.matcher(dbmsString).matches()) {
            if (getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            dbmsString = dbmsString.replaceAll("\\s*", "");
            // After spaces are removed, the first five characters TIME' and the closing quote are
            // cut off, leaving e.g. 13:45:30.25.
            dbmsString = dbmsString.substring(5, dbmsString.length() - 1);
            int dotPos = dbmsString.indexOf('.');
            String fractional = null;
            if (dotPos != -1) {
                fractional = dbmsString.substring(dotPos + 1);
                dbmsString = dbmsString.substring(0, dotPos);
            }

            if (dbmsString.length() == 5) {
                dbmsString = dbmsString + ":00";
            }

            java.util.Date dt = null;
            try {
            	dbmsString = "TIME'"+dbmsString+"'";
                dt = SQL99_TIME_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException pe) {
            	pe.toString();
            }
            // A fraction with no digits, including an empty one from a trailing dot as in
            // 13:45:30., is rejected like an unparsable time.
            if (dt == null || (fractional != null && fractional.matches("\\D*"))) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), constant.getValue()));
            }

            dbmsString = SAS_TIME_LITERAL_SDF.get().format(dt);

            if (fractional != null) {
                // The two characters 'T are cut off so the fraction can go before them, e.g.
                // '13:45:30.25'T.
                dbmsString = dbmsString.substring(0, dbmsString.length() - 2);
                dbmsString = dbmsString + "." + fractional + "'T";
            }

            dbmsString = dbmsString.toUpperCase();

                return dbmsString;

        }

        if (SQL99_TIMESTAMP_PATTERN.matcher(dbmsString).matches()) {
            if (getDataSelectionProcessor().isTSSQL()) {
                return constant.getValue();
            }

            // Only the spaces after the keyword are removed, because the space between date and
            // time must stay for the parser. Cutting the first ten characters TIMESTAMP' and the
            // last quote leaves the date-time.
            dbmsString = dbmsString.replaceAll("TIMESTAMP\\s*", "TIMESTAMP");
            dbmsString = dbmsString.substring(10, dbmsString.length() - 1);
            int dotPos = dbmsString.indexOf('.');
            String fractional = null;
            if (dotPos != -1) {
                fractional = dbmsString.substring(dotPos + 1);
                dbmsString = dbmsString.substring(0, dotPos);
            }

            char[] dbmsArray = dbmsString.toCharArray();
            int colonCount = 0;
            for (char element : dbmsArray) {
                if (element == ':') {
                    colonCount++;
                }
            }

            // One colon means the seconds are missing, e.g. 2021-01-05 13:45 becomes 2021-01-05
            // 13:45:00. The result is then written as '05JAN2021:13:45:00'DT.
            if (colonCount == 1) {
                dbmsString = dbmsString + ":00";
            }

            java.util.Date dt = null;
            try {
            	dbmsString = "TIMESTAMP'"+dbmsString+"'";
                dt = SQL99_TIMESTAMP_SDF.get().parse(dbmsString);
            } catch (java.text.ParseException pe) {
            	pe.toString();
            }

            if (dt == null) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",
                                constant.getExpressionType(), dbmsString));
            }

            dbmsString = SAS_DATETIME19_SDF.get().format(dt);

            if (fractional != null) {
                // The three characters 'DT are cut off so the fraction can go before them.
                dbmsString = dbmsString.substring(0, dbmsString.length() - 3);
                dbmsString = dbmsString + "." + fractional + "'DT";
            }

                dbmsString = dbmsString.toUpperCase();

                return dbmsString;

        }

        // In TS-SQL mode, a date, time or timestamp constant that matched no known form is only
        // logged as a warning, and the stored value is returned.
        if ((getDataSelectionProcessor().isTSSQL()) && (expType == 4 ||
                                                         expType == 5 ||
                                                         expType == 6)) {
            if (_logger.isEnabled(Level.WARN)) {
                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.extractStringFromExpression.ParseException.fmt.txt",constant.getExpressionType(),dbmsString);
                _logger.warn(msg.toString());
            }

        }

        return (constant.getValue());
    }

    /**
     * Writes " NOT (left AND right) " or the OR form. A missing side is left out, and with no
     * relation type the two sides are written next to each other with no operator, e.g. " (t.x = 1
     * OR t.y = 2) ".
     */
    protected String extractStringFromExpression(int declareOrReference, CompoundConditionalExpression conditional, Map<ExpressionInterface,String>  exprValues) throws GenerationException {

        StringBuffer dbmsStringStringBuffer = new StringBuffer();

        boolean isNegated = conditional.isNegated();
        ExpressionInterface left = conditional.getLeftExpression();
        ExpressionInterface right = conditional.getRightExpression();
        ConditionalRelationType type = conditional.getRelationType();

        if (isNegated) {
            dbmsStringStringBuffer.append( " NOT");
        }

        dbmsStringStringBuffer.append(" (");

        if (left != null) {
            dbmsStringStringBuffer.append(generateExpressionSQL(left, declareOrReference, exprValues));
        }

        if (type != null) {
            dbmsStringStringBuffer.append(type == ConditionalRelationType.AND ? " AND " : " OR ");
        }

        if (right != null) {
            dbmsStringStringBuffer.append(generateExpressionSQL(right, declareOrReference, exprValues));
        }

        dbmsStringStringBuffer.append(") ");

        String dbmsString = dbmsStringStringBuffer.toString();
    return dbmsString;
    }

    /**
     * Joins any number of conditions with the relation keyword, e.g. three terms with AND give "
     * (a AND b AND c) ". No terms give " () ". With a null relation type the terms are written
     * with no separator between them.
     */
    protected String extractStringFromExpression(int declareOrReference, MultipleConditionalExpression conditional, Map<ExpressionInterface,String> exprValues) throws GenerationException {

        StringBuffer dbmsStringStringBuffer = new StringBuffer();

        boolean isNegated = conditional.isNegated();
        ExpressionInterface[] expressions = conditional.getExpressions();
        ConditionalRelationType type = conditional.getRelationType();
        String typeString = type == ConditionalRelationType.AND ? " AND " : " OR ";

        int count = expressions.length;

        if (isNegated) {
            dbmsStringStringBuffer.append(" NOT");
        }

        dbmsStringStringBuffer.append(" (");

        for (int i = 0; i < count; ++i) {
            String expressionSQL = generateExpressionSQL(expressions[i], declareOrReference, exprValues);
            dbmsStringStringBuffer.append(expressionSQL);

            if (type != null && ((i + 1) < count) ) {
                dbmsStringStringBuffer.append(typeString);
            }
        }

        dbmsStringStringBuffer.append(") ");

        String dbmsString = dbmsStringStringBuffer.toString();
        return dbmsString;
    }


    protected String extractStringFromExpression(StringExpression string) throws MetadataException {
        // The text is used exactly as stored: no quoting or escaping.
        String dbmsString = string.getText();
	    return dbmsString;
    }


    protected String extractStringFromExpression(Column column, int declareOrReference ) throws GenerationException, MetadataException
    {
        // Renders a column by its name, qualified with the correlated table identifier when it
        // belongs to a DataSourceTable and the mode is not 4, e.g. t1.amount.
        StringBuffer dbmsStringStringBuffer = new StringBuffer();

        Table table = column.getOwningTable();
        String columnName = column.getSasName();

        if (table instanceof DataSourceTable) {
            if (declareOrReference != 4) {
                String tableName = m_joinGenerator.getCorrelatedTableName((DataSourceTable)table);
                String tableIdentifier = getDataSelectionProcessor().generateTableIdentifier(tableName);
                dbmsStringStringBuffer.append( tableIdentifier);
                dbmsStringStringBuffer.append(".");
            }
	}

        // TS-SQL is turned off for ROLAP view generation
        if (_dataSelectionProcessor.isTSSQL() && getSQLFactory() instanceof SQLSASROLAPViewFactory) {
            _dataSelectionProcessor.disableTSSQL();
        }
        dbmsStringStringBuffer.append( getDataSelectionProcessor().generateColumnIdentifier(columnName, table));

        String dbmsString = dbmsStringStringBuffer.toString();
        return dbmsString;

    }

    protected String extractStringFromExpression(int declareOrReference, DataItemFormattingExpression itemExpression, Map<ExpressionInterface,String>  exprValues) throws GenerationException,
														MetadataException {

        // Always renders through the formatting override. The expression decides whether the item
        // is formatted and whether a missing format counts as character formatting.
        StringBuffer dbmsStringStringBuffer = new StringBuffer();
        DataItem item = itemExpression.getDataItem();
        boolean isFormatted = itemExpression.isFormatted();
	 boolean isCharacterFormattedWhenNoFormat = itemExpression.isCharacterFormattedWhenNoFormat();
        dbmsStringStringBuffer.append(generateFormattingForcedOverriddenSQL(item, declareOrReference, exprValues, true, isFormatted, isCharacterFormattedWhenNoFormat));
        String dbmsString = dbmsStringStringBuffer.toString();
    return dbmsString;

    }

    protected String extractStringFromExpression(int declareOrReference, CompareWithQueryResultsExpression itemExpression, Map<ExpressionInterface,String>  exprValues) throws GenerationException {

       // Writes value, operator, an optional ALL or ANY, then the subquery, e.g. t.x > ALL (
       // Select c1 from ... ). Negation wraps the whole predicate.
       StringBuffer dbmsStringStringBuffer = new StringBuffer();

       ExpressionInterface whatToCompare = itemExpression.getWhatToCompare();
       ComparisonOperator operator = itemExpression.getComparisonOperator();

       DataSelection query = itemExpression.getQuery();


       dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues));
       dbmsStringStringBuffer.append(" ");
       dbmsStringStringBuffer.append(operator.toString());

       //Insert the ALL or ANY if necessary
       CompareWithQueryResultsExpression.ComparisonType type = itemExpression.getComparisonType();

       if (type == CompareWithQueryResultsExpression.ComparisonType.COMPARE_WITH_ALL_QUERY_RESULT_VALUES) {
          dbmsStringStringBuffer.append(" ALL ");
       } else if (type == CompareWithQueryResultsExpression.ComparisonType.COMPARE_WITH_ANY_QUERY_RESULT_VALUE) {
          dbmsStringStringBuffer.append(" ANY ");
       }

       createInlineSubqueryColumn(dbmsStringStringBuffer, query);

      if (itemExpression.isNegated()) {
       dbmsStringStringBuffer.insert( 0, "NOT ( ");
       dbmsStringStringBuffer.append(" )");
      }

      String dbmsString = dbmsStringStringBuffer.toString();
      return dbmsString;

   }


    protected String extractStringFromExpression(int declareOrReference, InQueryResultsExpression itemExpression, Map<ExpressionInterface,String>  exprValues) throws GenerationException {

       // Writes value IN followed by the subquery text, negated as NOT ( ... ) when needed.
       StringBuffer dbmsStringStringBuffer = new StringBuffer();

       ExpressionInterface whatToCompare = itemExpression.getWhatToCompare();

       DataSelection query = itemExpression.getQuery();

       dbmsStringStringBuffer.append(generateExpressionSQL(whatToCompare, declareOrReference, exprValues));
       dbmsStringStringBuffer.append(" IN ");

       createInlineSubqueryColumn(dbmsStringStringBuffer, query);

      if (itemExpression.isNegated()) {
       dbmsStringStringBuffer.insert( 0, "NOT ( ");
       dbmsStringStringBuffer.append(" )");
      }

      String dbmsString = dbmsStringStringBuffer.toString();
      return dbmsString;

 }

 private String extractStringFromExpression(int declareOrReference, FractionOfTotalExpression itemExpression, Map<ExpressionInterface,String> exprValues, DataItemActionType usage) throws GenerationException {

	  // Only the numerator's expression is rendered. The analysis function is added unless the
	  // usage is detail. Declaration mode, or the use of an analysis function, switches the inner
	  // rendering to short declaration so no alias is written inside the expression.
	  DataItem numerator = itemExpression.getNumerator();

	  boolean applyAnalysisFunction = isAnalysisFunctionApplicable(numerator) && (usage != DataItemActionType.USAGE_DETAIL);

	  int exprDoR = declareOrReference;
	  if (applyAnalysisFunction || declareOrReference == EXP_GEN_DECLARATION) {
	      exprDoR = EXP_GEN_DECLARATION_SHORT;
	  }

       String dbmsString = generateExpressionSQL(numerator.getExpression(), exprDoR, exprValues);

	  if (applyAnalysisFunction) {
	      dbmsString = GenerationUtil.generateAnalysisFunction(numerator, dbmsString);
	  }

	  return dbmsString;
    }

    private void createInlineSubqueryColumn(StringBuffer sqlString, DataSelection dataSelection) throws GenerationException {

       // Writes the subquery. For a temp table it is ( Select <first output column> from <temp
       // table SQL> ), optionally with a label comment after the parenthesis. Otherwise the
       // sub-select column's SQL is written directly. In both cases the column object gets this
       // processor and is prepared before writeSQL.
       DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
       boolean createTable = dsProcessor.isTempTable(dataSelection);

       SQLComponentAbstract sqlColumn;

	    if (createTable) {

	       sqlString.append("( ");
	       if (IQSystemProperties.isVerboseProcCommentsEnabled(this)) {
	          String label = dataSelection.getLabel();
	          if (label == null || label.trim().length() == 0) {
	              label = dataSelection.getID();
	          }
	          label = label.replaceAll("[*][/]", "* /");
	          sqlString.append("\n/* " + label + " */\n");
	       }
	       sqlString.append("Select ");


	       // select the first output result item of the subquery
	       for ( SelectedItem si : dataSelection.getSelectedItems() ) {

	           // Only the first selected item with an output-result role is selected from the temp
	           // table; later items are ignored.
	           Role role = si.getRole();
	           if ( Role.isOutputResultRole( dataSelection, role) ) {
	     	   DataItem di = si.getItem();
	     	   String alias = dsProcessor.generateColumnIdentifier(di.getResultSetID());
	     	   sqlString.append(alias);
	     	   break;
	     	  }
	        }

	       sqlString.append(" from ");
	       sqlColumn = getSQLFactory().createTempTableSASColumn(dataSelection);
	   } else {
	       sqlColumn = getSQLFactory().createSubSelectSASColumn(dataSelection);
	   }
	     sqlColumn.setDataSelectionProcessor(dsProcessor);
	     sqlColumn.prepareSQL();
	     sqlString.append(sqlColumn.writeSQL());
	     if (createTable) {
	       sqlString.append(")");
	    }
    }

    protected String extractStringFromExpression(int declareOrReference, DataItem item,  Map<ExpressionInterface,String>  exprValues)
            throws InvalidIDException, MetadataException, GenerationException {

           StringBuffer sql = new StringBuffer();
       // Declaration mode gives the full select-list form with suffixes. Short declaration and
       // mode 4 give the bare expression. Any other mode is a reference, which can reuse an alias.
       if (declareOrReference == EXP_GEN_DECLARATION) {
           boolean inlineFF = forceFormatItemDeclaration(item);
           String declarationSql = generateDataItemDeclarationSQL( item, exprValues, inlineFF);
           sql.append(declarationSql);
       } else if (declareOrReference != EXP_GEN_DECLARATION_SHORT &&
	  declareOrReference != 4) {
           boolean inlineFF = forceFormatItemReference(item);
           String referenceSql = generateDataItemReferenceSQL( item, exprValues, EXP_GEN_REFERENCE, inlineFF);
           sql.append(referenceSql);
       } else {
           boolean inlineFF = forceFormatItemReference(item);
           String shortDeclarationSql = generateDataItemSql(item, exprValues,
						  declareOrReference, inlineFF);
           sql.append(shortDeclarationSql);
       }

       String dbmsString = sql.toString();
       return dbmsString;
    }

    protected String generateDataItemReferenceSQL(DataItem item, Map<ExpressionInterface,String>  exprValues, int declareOrReference, boolean inlineFF) throws GenerationException {

       boolean droppedRefToPut = false;
       // Looks for an alias first. With inline forced formatting, an aggregate's alias is wrapped
       // in PUT with the item's format. For a calculated item the alias is dropped and the
       // expression is rendered again, so the PUT applies to the raw expression.
       String strAlias = getAliasMatching(item, exprValues);
	  if (strAlias != null && inlineFF){
	     if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
	        // inline FF aggregate: wrap the alias in a put
		    String format = GenerationUtil.generateFormat(item);
		    boolean useFormat = (format!=null && format.trim().length()>0);
		    if (useFormat) {
		       DataSelectionProcessorAbstract dsp=getDataSelectionProcessor();
		       strAlias = GenerationUtil.generatePut(dsp, strAlias, format);
		       if (_logger.isDebugEnabled()) {
		          strAlias = "/* biq-014: put on agg ref */ "+strAlias;
		       }
		    }
	     } else { // FF Calculation
	         droppedRefToPut = true;
	         strAlias = null;
	     }
       }

       String referenceSql;
       if (strAlias != null) {
    	  // A selected item is referenced by its output column alias instead of repeating its
    	  // expression.
    	  referenceSql = strAlias; // it is selected, so use the existing alias
       } else {
    	  referenceSql = generateDataItemSql(item, exprValues,
						  declareOrReference, inlineFF);

          }
	     if (_logger.isDebugEnabled() && droppedRefToPut) {
	        referenceSql = "/* biq-015: no ref to ff */ "+referenceSql;
	     }
	     return referenceSql;
    }

	public String getAliasMatching(DataItem dataItem, Map<ExpressionInterface,String>  exprValues) throws GenerationException {
	 // Finds the column alias to use for a data item. The first pass looks for the same item
	 // selected with an output-result role and uses its result-set ID. The second pass compares
	 // the item's comparable SQL with that of each selected item needed for post-processing, and
	 // takes the first match. Null means no alias.
	 DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();

       List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();

       String alias = null;
       boolean isResultItem = false;

	     for (SelectedItem selectedItem: selectedItems) {
             DataItem resultItem = selectedItem.getItem();
             Role role = selectedItem.getRole();
             // Items are matched with equals, so the same item selected under a non-output role is
             // skipped in the first pass.
             if (!dataItem.equals(resultItem)) continue;

	        boolean isOutputResultItem = Role.isOutputResultRole(_dataSelection, role);

	        if ( isOutputResultItem ) {
	           isResultItem = true;
	           break;
	        }
	    }
	    boolean nonHiddenResultItem = isResultItem;
	    if (nonHiddenResultItem) {
	    	alias = dsProcessor.generateColumnIdentifier(dataItem.getResultSetID());
	    }

	    if (alias == null) {
		    // if we still didn't find it, match the generated SQL against the selected items
	            String itemSQL = generateComparableExpressionSQL(dataItem, exprValues);


	            Iterator<SelectedItem> it = selectedItems.iterator();
	            while (it.hasNext() && (alias == null)) {
	            SelectedItem selectedItem = it.next();
	            DataItem resultItem = selectedItem.getItem();
	            Role role = selectedItem.getRole();

	   	        boolean isNeededForPostProcess = dsProcessor.isNeededForPostProcess(_dataSelection, resultItem, role);

	   	        if (isNeededForPostProcess) {
	   	            // Matching is by exact text, so two items whose expressions render to the same
	   	            // SQL share an alias.
	   	            String resultItemSql = generateComparableExpressionSQL(resultItem, exprValues);

	   	            if (itemSQL.equals(resultItemSql)) {
	   	                alias = dsProcessor.generateColumnIdentifier(resultItem.getResultSetID());
	   	            }
	    	   }
	   	 }
	    }
      return alias;
    }


    public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException {
        // True when the item is referenced by its formatted value, which decides whether
        // applyPUTFunction wraps it.
        return GenerationUtil.useFormattedValueForReference(item);
    }

    public boolean isAnalysisFunctionApplicable(DataItem item) {
        return GenerationUtil.getAnalysisFunction(item) != null;
    }

    public Function returnAnalysisFunction(DataItem item) {
        return GenerationUtil.getAnalysisFunction(item);
    }

    /** Wraps the text in the item's analysis function, if it has one. */
    public void applyAnalysisFunction(DataItem item, StringBuffer sql) throws GenerationException {
        // Replaces the whole buffer with the wrapped text, so anything already in the buffer
        // becomes the function's argument.
        sql.replace(0, sql.length(), GenerationUtil.generateAnalysisFunction(item, sql.toString()));
    }

    /** Wraps the text in a PUT with the item's format, where the item is referenced by its formatted value. */
    public void applyPUTFunction(DataItem item, StringBuffer sql) throws GenerationException {
        // Wraps only when the item is referenced by its formatted value and has a non-blank
        // format; otherwise the buffer is left as is.
        String format = isPUTFunctionApplicable(item) ? GenerationUtil.generateFormat(item) : null;
        if (format != null && format.trim().length() > 0) {
            sql.replace(0, sql.length(), GenerationUtil.generatePut(getDataSelectionProcessor(), sql.toString(), format));
        }
    }

    public void createColumnSuffix( StringBuffer sql, DataItem item, String strAlias, String strFormat, boolean enforceFormat) throws GenerationException {
	// Works out label and format applicability from the processor and the item, then writes the
	// suffix.
	boolean labelApplicable = isLabelApplicable();
	boolean formatApplicable = isFormatApplicable(item);
	    createColumnSuffix( sql, item, strAlias, labelApplicable, formatApplicable, strFormat, enforceFormat);
    }

    public void createColumnSuffix( StringBuffer sql, DataItem item, String strAlias, boolean labelApplicable, boolean formatApplicable, String
strFormat, boolean stripStrFormat)
	throws GenerationException {

	 // Writes the suffix in order: alias, label, format, e.g. " AS total LABEL=<quoted label>
	 // FORMAT=COMMA12.". Each part is left out when not applicable or blank.
	 if (strAlias != null) {
	   sql.append(" AS ");
	   sql.append(getDataSelectionProcessor().generateColumnIdentifier(strAlias));
	}
	   //For TS SQL, don't generate the LABEL property or Format Specification
	if (labelApplicable) {
	    String strLabel=item.getLabel();
	    if (strLabel!=null){//this can be null
	        sql.append(" LABEL=");
		sql.append(GenerationUtil.generateQuotedLiteral(strLabel));
	    }

	}
	if (formatApplicable) {
	    if (strFormat != null && (strFormat.trim().length()!=0)) {
		sql.append(" FORMAT=");
		sql.append(strFormat);
	    } else if (stripStrFormat) {
    		// With no explicit format, a forced-formatted item whose underlying type is string (3)
    		// gets FORMAT=$. when stripStrFormat is set.
    		boolean isInlineFormatted = item.isFormattingForced();
    		if (isInlineFormatted && item.getExpressionTypeIgnoringFormattingForced() == 3) {
    		     sql.append(" FORMAT=$.");
    		}
    	    }
    	}
    }


    public boolean isLabelApplicable() throws GenerationException {
    // TS-SQL output has no LABEL= property, so labels are left out there.
    return !getDataSelectionProcessor().isTSSQL();

	}

    public boolean isFormatApplicable(DataItem item) throws GenerationException {
	// A column selected by its formatted value already holds formatted text, and TS-SQL has no
	// FORMAT= property; either case turns the format off.
	boolean notFF =  !GenerationUtil.useFormattedValueForSelect(item);
	boolean notTSSQL = !getDataSelectionProcessor().isTSSQL();
	return notFF && notTSSQL;
    }

     public String generateComparableExpressionSQL(DataItem dataItem, Map<ExpressionInterface,String>  exprValues)
                throws GenerationException {
        // Builds text used only for equality tests in getAliasMatching. It should match what the
        // select list would hold: the analysis function first, then PUT with the output format
        // when the declaration is forced-formatted.
        String itemSql = "";
        ExpressionInterface expr = dataItem.getExpression();

        if (expr instanceof FractionOfTotalExpression) {
           // A fraction-of-total cannot go through generateExpressionSQL, which rejects it, so its
           // toString is used as the comparison key.
           itemSql = expr.toString();
        } else {
            itemSql = generateExpressionSQL(expr, EXP_GEN_DECLARATION_SHORT,
					exprValues);
            if (isAnalysisFunctionApplicable(dataItem)) {
                itemSql = GenerationUtil.generateAnalysisFunction(dataItem, itemSql);
            }
        }

	  if (forceFormatItemDeclaration(dataItem)) {
	     String format = GenerationUtil.getSqlOutputFormat(dataItem);
		 boolean useFormat = (format != null && format.trim().length()>0);
		 if (useFormat) {
		        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
		        itemSql = GenerationUtil.generatePut(dsp, itemSql, format);
		 }
	 }
        return itemSql;
    }


    private boolean isPromptedRange (ExpressionInterface expression) throws GenerationException{
       // True for a range prompt, or for a prompt whose current value is a date period whose type
       // is not DATE, TIMESTAMP or TIME. These are the same periods extractValues splits into
       // start and end.
       boolean result = false;
       if (expression instanceof Prompt) {
           if (ExpressionUtil.isRangePrompt((Prompt)expression)) {
               result = true;
           } else {
                PromptDefinitionInterface definition = ((Prompt) expression).getPromptDefinition();
                PromptValuesInterface promptValues = _dataSelection.getPromptValues();
                try {
                    Object definitionValue = promptValues.getPromptValue(definition);
                    if (definitionValue instanceof DatePeriod) {
                        DatePeriod dp = (DatePeriod) definitionValue;
                        DateTypes dts = dp.getPeriodType();
                        // these do not have to be honored by the prompt generation. We can generate sql for prompted values
                        // that have these PeriodTypes but not the DatePeriods in general
                        if (dts != null && dts != DateTypes.DATE && dts != DateTypes.TIMESTAMP && dts !=DateTypes.TIME) {
                            result = true;
                        }
                    }
                } catch (PromptValueNotFoundException e) {
		     Object[] msgArgs = {definition.getPromptName(), definition, _dataSelection};
		     MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs);
                    throw new GenerationException(msg, e);
                }
            }
        }
        return result;
    }



    private String applyPromptTransforms(PromptDefinitionInterface promptDef, String value, Locale locale) {
     // Applies a text prompt's value transforms in list order, e.g. TRIM then UPPERCASE turns " ab
     // " into "AB". Unknown names are skipped. With no transforms, the definition's user-info flag
     // promptValueUpperCased (a String "true" or a Boolean true) upper-cases the value.
     String result = value;

     if (promptDef != null && promptDef instanceof TextDefinitionInterface) {
  	   TextDefinitionInterface textDef = (TextDefinitionInterface) promptDef;

  	   // Apply the transformations
  	   List<String> valueTransforms = textDef.getValueTransforms();
  	   if (valueTransforms != null && !valueTransforms.isEmpty()) {

  	      int i, numOfTransforms = valueTransforms.size();
  	      for (i = 0; i < numOfTransforms; i++) {
  	         Object objTransform = valueTransforms.get(i);
  	            if (objTransform instanceof String) {
  	               String transform = (String) objTransform;

  	               if (transform.equals("UPPERCASE")) {
  	                  result = result.toUpperCase(locale);
  	               } else if (transform.equals("LOWERCASE")) {
  	                  result = result.toLowerCase(locale);
  	               } else if (transform.equals("TRIM")) {
  	                  result = result.trim();
  	               }
  	            } else if (_logger.isDebugEnabled()) {
  	               _logger.debug("The prompt transform is not of type string (" + objTransform.toString() + ")");
  	            }
  	         }
  	      } else {
  	      // Fall back to the promptValueUpperCased user info entry
  	      Object upcasedObject = promptDef.getUserInfo().get("promptValueUpperCased");
  	      if (_logger.isDebugEnabled()) {
  	         _logger.debug("[pre v920] Prompt-upcasedObject = " + upcasedObject);
  	      }
  	      if (upcasedObject != null) {
  	         boolean upcase = false;
  	         if (upcasedObject instanceof String) {
  	            upcase = Boolean.valueOf((String) upcasedObject).booleanValue();
  	         } else if (upcasedObject instanceof Boolean) {
  	            upcase = ((Boolean) upcasedObject).booleanValue();
  	         } else {
  	            _logger.debug("The object returned from UserInfo map on the prompt definition is not a String or a Boolean object");
  	         }
  	         if (upcase) {
  	            result = value.toUpperCase(locale);
  	        		}
  	      }
  	   }
  	}
  	    return result;
  	    }

	public void setExecuteMacroExpressions(boolean executeMacroExpressions) {
	   // Overrides the setting read from configuration in the constructor.
	   _executeMacroExpressions = executeMacroExpressions;
	}

	/**
	 * @param useAltSyntaxForRelDate alternate syntax for relative date
	 */
	public void setUseAltSyntaxForRelDate(boolean useAltSyntaxForRelDate) {
	   // Overrides the system-property value read in the constructor; affects date function calls
	   // in generateExpressionSQL.
	   _useAltSyntaxForRelDate = useAltSyntaxForRelDate;
	}

	private String generateSQLComment(String comment) {
	    StringBuffer sqlComment = new StringBuffer();
	    if (comment!=null && comment.length()>0) {
	        String tComment = comment.replaceAll("/\\*", "/_");
	    	tComment = tComment.replaceAll("\\*/", "_/");
	        sqlComment.append("/*").append(tComment).append("*/");
	    }
	    return sqlComment.toString();
	}

	private String generateNonAggregateFunction( String functionTokenText, String svrPropsFuncID, int declareOrReference, Map<ExpressionInterface,String>  exprValues,
		List<? extends ExpressionInterface> rangeValues) throws GenerationException, MetadataException {
	    String sql;
	    // Renders a Min or Max over several expressions. It prefers the server function with the
	    // given ID and otherwise builds a plain call, e.g. Min({0},{1},{2}) for three values. For
	    // one value the template is ({0}).
	    ServerProperties srvProps = _dataSelection.getServerProperties();
	    Function function = srvProps == null ? null : srvProps.getFunctionByID(svrPropsFuncID);
	    if (function == null) {
	        StringBuffer template = new StringBuffer();
	        if (rangeValues != null && rangeValues.size() > 1) {
	           template.append(functionTokenText).append('(');
	           for (int index = 0; index < rangeValues.size(); index++) {
	               if (index != 0) {
	                   template.append(',');
	               }
	               template.append( "{"+index+"}" );
	           }
	           template.append(')');
	        } else {
	           template.append( "({0})" );
	        }

	        // No need to check the formatting overridden as false
	        sql = extractString(functionTokenText, template.toString(), rangeValues, exprValues, false, false, false);
	        } else {
	        // The server function is wrapped in a new FunctionCall and sent through the
	        // dispatcher, so signature templates and independent-expression mapping apply.
	        sql = generateExpressionSQL(new FunctionCall(function, rangeValues), declareOrReference, exprValues);
	        }
	    return sql;
	}

	public String generateDataItemSelectSQL(DataItem item, Object object) throws GenerationException{

	    // inline ff if necessary
        boolean inlineFF = forceFormatItemDeclaration(item);
        // Select-list form: a full declaration that inlines PUT when the item is selected by its
        // formatted value. No precomputed values are used.
        return generateDataItemDeclarationSQL(item, null, inlineFF);
	}


	public String generateDataItemGroupBySQL(DataItem item) throws GenerationException {
	    // GROUP BY form: the short declaration, with PUT inlined when grouping is by formatted
	    // value. A debug comment marks which of the two was chosen.
	    StringBuffer strColumn = new StringBuffer();

	    boolean groupByFormattedValue = GenerationUtil.useFormattedValueForGrouping(item);

	    if (_logger.isDebugEnabled()) {
	        if (groupByFormattedValue) {
	            strColumn.append("/* biq-025: group by formatted value */ ");
	        } else {
	           strColumn.append("/* biq-025: group by unformatted value */ ");
	        }
	    }

	    String sql = generateDataItemShortDeclarationSQL(item, null, groupByFormattedValue);
        strColumn.append(sql);

        return strColumn.toString();
    }

	public String generateDataItemOrderBySQL(DataItem item, SQLOrderAbstract sqlSortDirection) throws GenerationException {
	    // ORDER BY form followed by the direction SQL. A matching alias is used when there is one;
	    // otherwise the item is rendered in reference mode, with PUT when sorting is by formatted
	    // value.
	    StringBuffer strColumn = new StringBuffer();

	    String strAlias = getAliasMatching(item, null);

	    DataItemActionType sort = item.getSortDirection();
	    boolean hasSortDirection = (sort != null && sort != DataItemActionType.SORT_NONE);
	    boolean sortByFormattedValue = GenerationUtil.useFormattedValueForSorting(item);

	    String dbmsString;
	    if (strAlias != null) {
	        if (_logger.isDebugEnabled()) {
	            if (sortByFormattedValue) {
		      strColumn.append("/* biq-026: sort by formatted values using alias */ ");
		   } else {
		      strColumn.append("/* biq-026: sort by unformatted values using alias */ ");

		   }
	        }
	        // the SQL alias is enough to sort it
	        dbmsString = strAlias;
	        boolean aliasIsFormatted = forceFormatItemDeclaration(item);
	        // Wraps the alias in PUT only when a direction is set, sorting is by formatted value
	        // and the alias column is not already formatted; this avoids applying the format
	        // twice.
	        if (hasSortDirection && sortByFormattedValue && (!aliasIsFormatted) ) {
	           // we want to sort by formatted values and the alias is unformatted,
	           // so wrap the alias in a put
		  String format = GenerationUtil.generateFormat(item);
	           boolean useFormat = (format!=null && format.trim().length()>0);
		  if (useFormat) {
	              DataSelectionProcessorAbstract dsp=getDataSelectionProcessor();
	              dbmsString = GenerationUtil.generatePut(dsp, dbmsString, format);
		  }
	        }
	    } else {//no strAlias
	        if (_logger.isDebugEnabled()) {
		 if (sortByFormattedValue) {
		    strColumn.append("/* biq-027: sort by formatted values */ ");
	           } else {
		    strColumn.append("/* biq-027: sort by unformatted values */ ");

	           }
	        }
	        dbmsString = generateDataItemSql(item, null, EXP_GEN_REFERENCE, sortByFormattedValue);
	    } // strAlias

	    strColumn.append(dbmsString);

	    String sqlSortDirectionString = sqlSortDirection.writeSQL();
	    strColumn.append(sqlSortDirectionString);

	    return strColumn.toString();
	}

    public boolean forceFormatItemDeclaration(DataItem item) throws GenerationException {
	// Declarations inline PUT when the item is selected by its formatted value.
	return GenerationUtil.useFormattedValueForSelect(item);
    }

    public boolean forceFormatItemReference(DataItem item) throws GenerationException {
	// References inline PUT when the item is referenced by its formatted value; this can differ
	// from the declaration rule.
	return GenerationUtil.useFormattedValueForReference(item);
    }

    public String generateDataItemShortDeclarationSQL( DataItem item, Map<ExpressionInterface,String>  exprValues, boolean inlineItemFF)
            throws GenerationException {
        // Short declaration: the bare expression with the analysis function and optional PUT,
        // without alias or suffix.
        String shortDeclarationSql =
	    generateDataItemSql( item, exprValues, EXP_GEN_DECLARATION_SHORT,
					  inlineItemFF);
        return shortDeclarationSql;
    }

    private String generateDataItemSql( DataItem item, Map<ExpressionInterface,String>  exprValues, int childExprDoR, boolean inlineItemFF)
            throws GenerationException {

        // Declarations need the alias and format suffix that only generateDataItemDeclarationSQL
        // writes, so this mode is refused.
        if (childExprDoR == EXP_GEN_DECLARATION) {
            throw new IllegalArgumentException("Generation does not allow calls to generateDataItemSql() with childExprDoR set to EXP_GEN_DECLARATION");
        }
       String dataItemSql;
       ExpressionInterface expression = item.getExpression();
       // A fraction-of-total is rendered from its numerator using the item's usage. The steps
       // below run only for other expressions: the analysis function wraps the expression first,
       // then PUT wraps that result.
       if (expression instanceof FractionOfTotalExpression) {
           dataItemSql = extractStringFromExpression(childExprDoR,
						    (FractionOfTotalExpression) expression,
						    exprValues, item.getUsage());
       } else {

           dataItemSql = generateDataItemsExpressionSQL(item, childExprDoR, exprValues);

           boolean applyAnalysisFunction = isAnalysisFunctionApplicable(item);

           if (applyAnalysisFunction) {
               dataItemSql = GenerationUtil.generateAnalysisFunction(item, dataItemSql);
           }

	      if (inlineItemFF) {
	          String format = GenerationUtil.generateFormat(item);
	          boolean useFormat = (format!=null && format.trim().length()>0);
	          if (useFormat) {
                  DataSelectionProcessorAbstract dsp=getDataSelectionProcessor();
                  dataItemSql = GenerationUtil.generatePut(dsp, dataItemSql, format);
	             if (_logger.isDebugEnabled()) {
	                 dataItemSql = "/* biq-023: inline put in expr */ "+dataItemSql;
	              }
	          }
	      }
       }
       return dataItemSql;
    }




    protected String generateDataItemsExpressionSQL(DataItem item, int exprDoR, Map<ExpressionInterface,String>  exprValues)
	throws GenerationException{
	ExpressionInterface expression = item.getExpression();
	return generateExpressionSQL(expression, exprDoR, exprValues);
    }

    protected String generateDataItemDeclarationSQL(DataItem item, Map<ExpressionInterface,String>  exprValues, boolean inlineItemFF)
                throws GenerationException {
       // enforceFormat starts as the inline flag and is also set for category items grouped by
       // formatted value. It controls how the suffix format is produced.
       boolean enforceFormat = inlineItemFF;

            StringBuffer sql = new StringBuffer();
        ExpressionInterface expression = item.getExpression();
        if (expression instanceof FractionOfTotalExpression) {
            // Fraction-of-total declarations are rendered in declaration mode, which the helper
            // changes to short declaration for the inner expression.
            String fotSql = extractStringFromExpression(EXP_GEN_DECLARATION,
							  (FractionOfTotalExpression) expression,
							  exprValues, item.getUsage());
            sql.append(fotSql);
        } else {
           String dataItemSql = generateDataItemsExpressionSQL( item, EXP_GEN_DECLARATION_SHORT, exprValues);

            boolean applyAnalysisFunction = isAnalysisFunctionApplicable(item);

            if (applyAnalysisFunction) {
                dataItemSql = GenerationUtil.generateAnalysisFunction(item, dataItemSql);
            }

        // Inline forced formatting puts PUT around the expression. Otherwise a category item
        // grouped by formatted value is wrapped in MIN, e.g. MIN(t.region), so one value per group
        // is selected.
        if (inlineItemFF) {
               String format = GenerationUtil.generateFormat(item);
               boolean useFormat = (format!=null && format.trim().length()>0);
               if (useFormat) {
                 if (_logger.isDebugEnabled()) {
                     sql.append("/* biq-011: inline ff */ ");
                  }
                 DataSelectionProcessorAbstract dsp=getDataSelectionProcessor();
                 dataItemSql = GenerationUtil.generatePut(dsp, dataItemSql, format);
               }
           } else if ( item.getUsage() == DataItemActionType.USAGE_CATEGORY ) {
                // wrap the group by expression in a Min function for the select
                if (GenerationUtil.useFormattedValueForGrouping(item)) {
                    dataItemSql = MessageFormat.format("MIN({0})", dataItemSql);
                    enforceFormat = true;
                }
            }
            sql.append(dataItemSql);
        }

            String strAlias = item.getResultSetID();
                // The alias is always the item's result-set ID, and the format is worked out with
                // enforceFormat.
                String strFormat = GenerationUtil.generateFormat(item, enforceFormat);
	        // the original format is stripped if the item is inline formatted
            createColumnSuffix( sql, item, strAlias, strFormat, true);
            if (_logger.isDebugEnabled()) {
	        if (inlineItemFF) {
	            sql.append(" /* biq-003: no format for inline ff */");
		   } else if (enforceFormat ) {
		   sql.append(" /* biq-003: added format for groupby ff */");
                } else if ((item.isFormattingForced()) && (item.getExpressionTypeIgnoringFormattingForced() == 3)) {
                    sql.append(" /* biq-002: FORMAT=$. */");

                   }
           }

            return sql.toString();
    }

    private boolean isPromptedValue (ExpressionInterface expression){
       // True only for prompts that allow single or multiple value selection; range prompts are
       // tested separately by isPromptedRange.
       boolean result = false;
       if (expression instanceof Prompt) {
           result = ExpressionUtil.isMultiSelectionPrompt((Prompt)expression) ||

               ExpressionUtil.isSingleSelectionPrompt((Prompt)expression);
           }
           return result;
       }

    private String generateComparisonPredicate(int declareOrReference, String strLeft, ComparisonOperator operator, int expressionType, List<String> promptValues, Map<ExpressionInterface,String>	exprValues) throws GenerationException, MetadataException {
        // One value gives left op value. Several non-string values collapse to one bound: Min for
        // < and >=, Max for the others. Several strings expand into one comparison per value,
        // joined with OR for =, <= and >= and with AND otherwise, e.g. (x > 'A' AND x > 'C'). No
        // values give an empty string.
        String text = "";
	    if (promptValues.size() == 1) {
	                 String strRight = promptValues.get(0);
	        if (strRight != null) {
	            text = MessageFormat.format(COMPARISON_PATTERN,strLeft,operator,strRight);
	        }
	    } else if (promptValues.size() >= 2) {
                if ( expressionType != 3) {
                    String strRight = null;

		    List<ExpressionInterface> exprs = promptValuesToExprs(promptValues, expressionType);

	            if (operator.equals(ComparisonOperator.COMPARE_LT) || operator.equals(ComparisonOperator.COMPARE_GE) ) {
                        // we use the min expression as the comparison,
                        strRight = generateNonAggregateFunction("Min", "DescripStatMin", declareOrReference, exprValues, exprs);
                    } else {
                        // we use the max expression as the comparisopn
                        strRight = generateNonAggregateFunction( "Max", "DescripStatMax", declareOrReference, exprValues, exprs);

                    }
                    if (strRight != null) {
                        text = MessageFormat.format(COMPARISON_PATTERN,strLeft,operator,strRight);
                    }
                } else { // is String
                    // expand out the predicate against all of the values
                    boolean inclusive = operator.equals(ComparisonOperator.COMPARE_EQ)
                        || operator.equals(ComparisonOperator.COMPARE_LE)
                        || operator.equals(ComparisonOperator.COMPARE_GE);

                    // Parentheses are added only when two or more terms were joined, so a single
                    // term stays bare.
                    boolean wrap = false;
                    StringBuffer buffer = new StringBuffer();
                      Iterator<String> it = promptValues.iterator();
                      while (it.hasNext()) {
                         String strRight = it.next();
                               if (strRight != null) {
                           if (buffer.length() > 0) {
                              buffer.append(inclusive ? " OR " : " AND ");
                            wrap = true;
                                  }
                                  buffer.append(MessageFormat.format(COMPARISON_PATTERN,strLeft,operator,strRight));
                               }
                    }
                    //we wrap this with paren
                    if (wrap) {
                           buffer.insert(0, '(');
                      buffer.append(')');
                    }
                    text = buffer.toString();
                }
            }
            return text;
    }

    private List<ExpressionInterface> promptValuesToExprs(List<?> promptValues,  int expressionType) {
          // Turns raw values into constants of the prompt's type, skipping nulls. Missing values
          // use their query text. Rendering these constants later applies quoting and the TS-SQL
          // date conversions.
          List<ExpressionInterface> exprs = new ArrayList<ExpressionInterface>(promptValues.size());
           for (int index = 0; index < promptValues.size(); index++) {
               Object value = promptValues.get(index);
               if (value != null) {
                   String text;
                   if (value instanceof MissingValues) {
                       text = MissingValues.toQueryString( (MissingValues) value);
                   } else if (value instanceof String) {
                       text = (String) value;
                   } else {
                       text = String.valueOf(value);
                   }
                   ConstantExpression cExp = new ConstantExpression(text, expressionType);
                    exprs.add(cExp);
                }
            }
                return exprs;
        }

    private boolean extractValues(Prompt prompt, boolean usesRangePrompts, List<String> extractedStrings, StringBuffer note,
            boolean dropSimpleMissingValues) throws GenerationException, MetadataException {
        // Fills extractedStrings with literal SQL in order and returns whether a null or simple
        // missing value was seen. Date periods are split into start and end. The note is written
        // only for the first null.
        boolean addMissingValue = false;
        PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
        Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(_dataSelection);
        int eType = prompt.getExpressionType();
        List<Object> pValues = extractPromptValues(true, pdefinition, eType);
        for (Object pValue : pValues) {
            if (pValue == null) {
                addMissingValue = true;
                if (note.length() == 0) {
                    note.append(usesRangePrompts ? " /* null in prompted range values */" : " /* null in prompted value */");
                }
                continue;
            }
            // simple SAS missing values become an IS NULL test instead of a value
            if (dropSimpleMissingValues && (pValue.equals(MissingValues._BLANK_) || pValue.equals(MissingValues.Dot))) {
                addMissingValue = true;
                continue;
            }
            extractedStrings.add(extractPromptValueText(pValue, pdefinition, eType, computationalLocale));
        }
        return addMissingValue;
    }

    // Adds the SQL text of one between bound (prompted or not) to rangeValues;
    // returns true if a null prompt value was found.
    private boolean collectBetweenBounds(ExpressionInterface bound, boolean useDefaultLocale, int declareOrReference,
            Map<ExpressionInterface,String> exprValues, boolean usesRangePrompts, List<Object> rangeValues,
            StringBuffer note) throws GenerationException, MetadataException {
        // Missing values are kept as objects until the bounds are chosen. Dates are rendered for
        // the IOM connection type. The left bound's strings use the default computational locale,
        // the right bound's the data selection's own locale.
        boolean addMissingValue = false;
        if (bound instanceof Prompt) {
            Prompt prompt = (Prompt) bound;
            PromptDefinitionInterface pdefinition = prompt.getPromptDefinition();
            int eType = prompt.getExpressionType();
            List<Object> pValues = extractPromptValues(true, pdefinition, eType);
            for (Object pValue : pValues) {
                if (pValue == null) {
                    addMissingValue = true;
                    if (note.length() == 0) {
                        note.append(usesRangePrompts ? " /* null in prompted range values */" : " /* null in prompted value */");
                    }
                    continue;
                }
                Object extract;
                if (pValue instanceof MissingValues) {
                    // converted once the bounds are known
                    extract = pValue;
                } else if (pValue instanceof Date) {
                    AbstractTimeValueExpression abstractTimeValue = AbstractTimeValueExpression.newValue((Date) pValue, eType);
                    extract = abstractTimeValue.generateQueryText(_dataSelection, ConnectionType.IOM);
                } else if (eType == 3) {
                    Locale computationalLocale = useDefaultLocale
                            ? LocaleUtilities.getDefaultComputationalLocale(_dataSelection)
                            : _dataSelection.getComputationalLocale();
                    String valueString = applyPromptTransforms(pdefinition, pValue.toString(), computationalLocale);
                    extract = GenerationUtil.generateQuotedLiteral(valueString);
                } else {
                    extract = pValue.toString();
                }
                rangeValues.add(extract);
            }
        } else if (bound != null) {
            rangeValues.add(generateExpressionSQL(bound, declareOrReference, exprValues));
        }
        return addMissingValue;
    }

    /**
     * Turns a MissingValues bound into its query text, quoted for type 3; any other value is
     * returned unchanged.
     */
    private Object missingValueToQueryText(Object value, int expressionType) {
        if (!(value instanceof MissingValues)) {
            return value;
        }
        String text = MissingValues.toQueryString((MissingValues) value);
        return expressionType == 3 ? GenerationUtil.generateQuotedLiteral(text) : text;
    }

    private String generateBetweenPredicate(int declareOrReference, Map<ExpressionInterface,String> exprValues, int expressionType,
            boolean isNegated, String strWhatToCompare, ExpressionInterface left, ExpressionInterface right,
            boolean usesRangePrompts) throws GenerationException, MetadataException {
        // Bounds from the left side are collected before those from the right, so the list ends
        // give lower and upper. For type 3 the first and last entries are used, two values are
        // used directly, and more values are reduced with Min and Max. For example, [10, 20] gives
        // x BETWEEN 10 AND 20.
        StringBuffer addMissingValueNote = new StringBuffer();
        List<Object> rangeValues = new ArrayList<Object>();
        boolean addMissingValue = collectBetweenBounds(left, true, declareOrReference, exprValues, usesRangePrompts,
                rangeValues, addMissingValueNote);
        addMissingValue |= collectBetweenBounds(right, false, declareOrReference, exprValues, usesRangePrompts,
                rangeValues, addMissingValueNote);

        Object lowerBounds = null;
        Object upperBounds = null;
        if (rangeValues.size() == 1) {
            lowerBounds = rangeValues.get(0);
            upperBounds = lowerBounds;
        } else if (rangeValues.size() >= 2) {
            if (expressionType == 3) {
                // take the first non-null value from each end of the list
                for (int index = 0; index < rangeValues.size() && (lowerBounds == null || upperBounds == null); index++) {
                    if (lowerBounds == null) {
                        lowerBounds = rangeValues.get(index);
                    }
                    if (upperBounds == null) {
                        upperBounds = rangeValues.get(rangeValues.size() - (index + 1));
                    }
                }
            } else if (rangeValues.size() == 2) {
                lowerBounds = rangeValues.get(0);
                upperBounds = rangeValues.get(1);
            } else {
                List<ExpressionInterface> exprs = promptValuesToExprs(rangeValues, expressionType);
                lowerBounds = generateNonAggregateFunction("Min", "DescripStatMin", declareOrReference, exprValues, exprs);
                upperBounds = generateNonAggregateFunction("Max", "DescripStatMax", declareOrReference, exprValues, exprs);
            }
        }

        // Fails only when there is no bound and no missing value. With a missing value, the IS
        // NULL test is the whole predicate.
        if (!addMissingValue && lowerBounds == null && upperBounds == null) {
            MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.BetweenGeneration.RequireTwoArguments.txt");
            throw new GenerationException(mft);
        }
        // A one-sided range also gets an IS NULL test, since only one value can be compared.
        addMissingValue |= (lowerBounds == null || upperBounds == null);

        String result = "";
        if (lowerBounds != null && upperBounds != null && !lowerBounds.equals(upperBounds)) {
            lowerBounds = missingValueToQueryText(lowerBounds, expressionType);
            upperBounds = missingValueToQueryText(upperBounds, expressionType);
            String msgFormat = isNegated ? NOT_BETWEEN_PATTERN : BETWEEN_PATTERN;
            result = MessageFormat.format(msgFormat, strWhatToCompare, lowerBounds, upperBounds);
        } else {
            Object useValue = lowerBounds != null ? lowerBounds : upperBounds;
            if (useValue != null) {
                // A single bound that is a simple missing value becomes a null test, e.g. [.] on a
                // numeric item gives x IS NULL, and IS NOT NULL when negated.
                boolean isSimpleNumericMissing = expressionType != 3 && useValue.equals(MissingValues.Dot);
                boolean isSimpleCharacterMissing = expressionType == 3 && useValue.equals(MissingValues._BLANK_);
                if (isSimpleNumericMissing || isSimpleCharacterMissing) {
                    result = strWhatToCompare + (isNegated ? " IS NOT NULL" : " IS NULL");
                } else {
                    useValue = missingValueToQueryText(useValue, expressionType);
                    ComparisonOperator operator = isNegated ? ComparisonOperator.COMPARE_NEQ : ComparisonOperator.COMPARE_EQ;
                    result = MessageFormat.format(COMPARISON_PATTERN, strWhatToCompare, operator, useValue);
                }
            }
        }

        if (addMissingValue) {
            // The IS NULL test is joined to the predicate; see addMissingValue for the result
            // form.
            result = addMissingValue(result, isNegated, strWhatToCompare, addMissingValueNote);
        }
        return result;
    }

    // Combines the predicate with an IS NULL (or, negated, IS NOT NULL) test on the compared expression.
    private String addMissingValue(final String result, boolean isNegated, String strWhatToCompare, StringBuffer note) {
        boolean notEmpty = result != null && result.length() > 0;
        StringBuffer buffer = new StringBuffer();
        if (notEmpty) {
            buffer.append('(').append(result).append(isNegated ? " AND " : " OR ");
        }
        buffer.append(strWhatToCompare);
        buffer.append(isNegated ? " IS NOT NULL" : " IS NULL");
        if (note != null && note.length() != 0) {
            buffer.append(note);
        }
        if (notEmpty) {
            buffer.append(')');
        }
        return buffer.toString();
    }

} // class SQLExpressionAbstract
