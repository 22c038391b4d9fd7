/*
 * Builds pieces of SAS query code from business-model data items and decides how those items are
 * formatted. Formats are chosen and checked, then rendered as format= and label= clauses, quoted
 * literals, PUT calls and aggregation wrappers, using syntax templates from the server properties
 * when they are available. Identifiers and table names are checked and escaped according to the
 * dialect picked by the LANG_ID constants; the SPDS and TSSQL dialects have their own
 * reserved-word lists. A second group of methods decides whether grouping, sorting and output use
 * formatted values. It works from the item's usage, sort direction, formatting-forced flag and the
 * result of isFormatTransforming, which nearly every formatted-value decision ends up calling.
 * There is no mutable state: the only shared data are constant word lists and a logger, so the
 * methods can be called in any order.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.AggregateDefinition;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.util.LocaleUtilities;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods; its fields are constants and a logger, so callers never create an
 * instance, and no result depends on an earlier call.
 */
public class GenerationUtil {
    
    /**
     * Used only for debug and error messages; no method's result depends on whether logging is
     * enabled.
     */
    private static final Logger _logger = LogManager.getLogger(GenerationUtil.class);
    
    /**
     * Passes true for lookupDefaultFormat, so an item with a null or blank format gets the model's
     * default format rather than an empty result; the throws clause is declared although the
     * delegate declares no checked exception.
     */
    public static String generateFormat(DataItem dataItem) throws GenerationException {
        
        return generateFormat(dataItem, true);
    }
    
    /**
     * A non-blank format is returned only if isFormatCompatibleWithType accepts it, otherwise the
     * empty string. A null or blank format is replaced by IQModelImplUtilities' default when
     * lookupDefaultFormat is true, and is otherwise returned exactly as it was, so with false the
     * result can be null.
     */
    public static String generateFormat(DataItem dataItem, boolean lookupDefaultFormat) {
        
        // determine whether the data item has a valid, non-blank format
        String format = dataItem.getFormat();
        // hasAFormatString treats null and whitespace-only text as no format, so a format of three
        // spaces takes the else-if branch, not the compatibility check.
        if (hasAFormatString(format)) {
            
            // check to see if the format that this data item has is compatible
            // with the expression's type.
            boolean isFormatCompatible = isFormatCompatibleWithType(dataItem);
            if (!isFormatCompatible) {
                // incompatible, so don't even attempt to provide a format
                format = "";
            }
            
        } else if (lookupDefaultFormat) {
            // Reached only for null or blank formats; when lookupDefaultFormat is false no branch
            // runs and the original null or blank value is what gets returned.
            format = IQModelImplUtilities.generateDefaultFormat(dataItem);
        }
        
        return format;
    }

    /**
     * Produces a clause with a leading space, ready to append after a column expression, for
     * example " format=DOLLAR12.2"; false is passed so no default format is invented, and the
     * empty string comes back when there is nothing compatible to emit.
     */
    public static String generateFormatEqStatement(DataItem dataItem) {
        
        StringBuffer code = new StringBuffer();
        
        // generate a format statement for data items that have compatible formats
        String format = generateFormat(dataItem, false);
        // Catches both the incompatible case, which generateFormat turned into "", and the null or
        // blank case that passes through unchanged because no default lookup was requested.
        if (hasAFormatString(format)) {
            code.append(" format=");
            code.append(format);
        } 
        
        return code.toString();
    }

    /**
     * Always emits a label clause, even with no label: a null label becomes " label=''". A label
     * such as It's becomes " label='It''s'" through generateQuotedLiteral.
     */
    public static String generateLabelEqStatement(DataItem dataItem) {
        
        StringBuffer code = new StringBuffer();

        String label = dataItem.getLabel();
        if (label == null) {
            label = "";
        }
        
        code.append(" label=");
        code.append(generateQuotedLiteral(label));        
        
        return code.toString();
    }

    /**
     * Order matters: quotes are doubled before hexifySpecialChars runs, because the splices that
     * method inserts contain single quotes of their own that must not be doubled. Example: a'b
     * followed by a tab and c gives 'a''b' || '09'x || 'c'. The argument must not be null, since
     * replaceAll is called on it.
     */
    public static String generateQuotedLiteral(String s) {
        StringBuffer result = new StringBuffer();
        
        result.append("'");
        
        // Replace all occurrences of ' with ''.        
        s = s.replaceAll("'", "''");
        
        s = hexifySpecialChars(s);

        result.append(s);
        result.append("'");
        
        return result.toString();
    }
    
    /**
     * Each listed control character is cut out of the quoted literal by closing it, concatenating
     * a SAS hex literal and reopening it; this only yields valid code because
     * generateQuotedLiteral wraps the whole result in single quotes. Example: x, newline, y
     * becomes x' || '0A'x || 'y, and finally 'x' || '0A'x || 'y'. Control characters other than
     * these five are left in place.
     */
    private static String hexifySpecialChars(String s) {
    
        // Replace the control characters 08, 09, 0A, 0C and 0D with
        // concatenated SAS hex literals.
        // backspace
        Pattern p1 = Pattern.compile("\b");
        Matcher m1 = p1.matcher(s);
        // The replacement text contains no dollar sign or backslash, so replaceAll inserts it
        // exactly as written; the same holds for the four replacements below.
        s = m1.replaceAll("' || '08'x || '");
        
        // tab
        Pattern p2 = Pattern.compile("\t");
        Matcher m2 = p2.matcher(s);
        s = m2.replaceAll("' || '09'x || '");
                
        // newline
        Pattern p3 = Pattern.compile("\n");
        Matcher m3 = p3.matcher(s);
        s = m3.replaceAll("' || '0A'x || '");
        
        // formfeed
        Pattern p4 = Pattern.compile("\f");
        Matcher m4 = p4.matcher(s);
        s = m4.replaceAll("' || '0C'x || '");
        
        // carriage return
        Pattern p5 = Pattern.compile("\r");
        Matcher m5 = p5.matcher(s);
        s = m5.replaceAll("' || '0D'x || '");
    
        return s;
    }

    /**
     * PUT_Q is chosen unless the system property disables it or the processor targets TSSQL, SPDS
     * or a connection-to; TSSQL additionally asks for a CAST to character. Server properties come
     * from the processor's data selection, and a MetadataException there becomes a
     * GenerationException before any code is built.
     */
    public static String generatePut(DataSelectionProcessorAbstract dsp, String text, String format) 
             throws GenerationException {
    	
    	  // Boolean.getBoolean is true only when the JVM system property exists and equals "true"
    	  // ignoring case; an absent or other value leaves PUT_Q enabled. The property is read on
    	  // every call, so changing it at run time affects later calls.
    	  boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
    	  boolean usePutQ = !disablePutQ;
        boolean isTssql = (dsp.isTSSQL() ? true : false);
        boolean isSPDS = (dsp.isSPDS() || dsp.isUseConnectionTo() ? true : false);
        // These three targets always get the plain PUT function, whatever the property says.
        usePutQ = ((isTssql || isSPDS) ? false : usePutQ);
        ServerProperties properties = null;
        try {
            properties = dsp.getDataSelection().getServerProperties();
        } catch (MetadataException e) {
            throw new GenerationException(e);
        }
        // isTssql doubles as forceCast, so only TSSQL output is wrapped as CAST (... AS CHAR).
        return generatePut(properties, text, format, usePutQ, isTssql);
    }
    
    /**
     * No dialect is known here, so the result is never cast and only the system property decides
     * between PUT_Q and PUT.
     */
    public static String generatePut(BusinessModel model, String s, String format) 
              throws GenerationException {
        ServerProperties properties = null;
        try {
            properties = model.getServerProperties();
        } catch (MetadataException e) {
            throw new GenerationException(e);
        }
        
        boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
        return generatePut(properties, s, format, !disablePutQ, false);
    }

    
    /**
     * Combines the model's server properties with the processor's dialect. A null processor is
     * accepted and takes the same property-driven path as the model-only overload.
     */
    public static String generatePut(DataSelectionProcessorAbstract dsProcessor, BusinessModel model, String s, String format) 
                         throws GenerationException {
        ServerProperties properties = null;
        try {
            properties = model.getServerProperties();
        } catch (MetadataException e) {
            throw new GenerationException(e);
        }
        
        String putSql = null;
        // For SPDS, connection-to or TSSQL, PUT_Q is switched off outright; only TSSQL passes true
        // for the cast.
        if (dsProcessor != null && (dsProcessor.isSPDS() || dsProcessor.isUseConnectionTo() || dsProcessor.isTSSQL()))
        {
            putSql = generatePut(properties, s, format, false, dsProcessor.isTSSQL());
        }
        else
        {
            // The three-argument overload reads the disable property again and never casts.
            putSql = generatePut(properties, s, format);
        }
        
        return putSql;
    }

    // variant of generatePut() that takes the server properties directly
    public static String generatePut(DataSelectionProcessorAbstract dsProcessor, ServerProperties properties, String s, String format) 
                         throws GenerationException {
        
        String putSql = null;
        if (dsProcessor != null && (dsProcessor.isSPDS() || dsProcessor.isUseConnectionTo() || dsProcessor.isTSSQL()))
        {
            putSql = generatePut(properties, s, format, false, dsProcessor.isTSSQL());
        }
        else
        {
            putSql = generatePut(properties, s, format);
        }
        
        return putSql;
    }
    
    /**
     * Passes null properties, so the function lookup is skipped and the hand-built text is always
     * used. Example: s "x" and format "DATE9." with PUT_Q enabled give PUT(x,? DATE9.).
     */
    public static String generateDataStepPut(String s, String format) {
       
      boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
      return generatePut(null, s, format, !disablePutQ, false);
   }
    
    /**
     * Null properties are allowed and lead to the hand-built PUT text; the cast is never applied.
     */
    public static String generatePut(ServerProperties properties, String s, String format) {
    
      boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
      return generatePut(properties, s, format, !disablePutQ, false);
    }
    
    /**
     * With properties, the PUT_Q or PUT function is looked up by its name ID and its two-argument
     * syntax template is filled in, with {0} as the value and {1} as the format. Without
     * properties, or if the function is absent, the call is built by hand. Either result may then
     * be wrapped in a cast. Example: fallback with usePutQ false and forceCast true gives CAST
     * (PUT(x, 8.) AS CHAR).
     */
    public static String generatePut(ServerProperties properties, String s, String format, boolean usePutQ, boolean forceCast) {
        String result = s;
        // Only the one ID chosen by usePutQ is looked up; if it is missing, the code does not try
        // the other ID but falls to the hand-built branch.
        Function function = (properties == null ? null : (usePutQ ?
           properties.getFunctionByNameID(FunctionNameID.PUT_Q) :
           properties.getFunctionByNameID(FunctionNameID.PUT)));
        
        // if the function is found in the properties file, then
        // use it to generate the 'put' code
        if (function != null) {
            // Argument order must match the template placeholders: {0} receives the expression
            // text and {1} the format.
            Object[] insertText = new Object[] { s, format };
            String syntaxTemplate = function.getSyntaxTemplateFor(2);
            // MessageFormat treats single quotes and braces in the template as syntax, so
            // templates must be written in its quoting rules; the inserted arguments themselves
            // are copied verbatim, without escaping.
            result = MessageFormat.format(syntaxTemplate, insertText);
            
        // if the function was not found in the properties file,
        // build the PUT call by hand
        } else {
            StringBuffer wingIt = new StringBuffer();
            wingIt.append("PUT(")
                .append(s)
                .append(',')
                .append(usePutQ ? "? " : " ")
                .append(format)
                .append(')');
            result = wingIt.toString();
        }
        
        // cast the result to character when requested (e.g. for TSSQL)
        if (forceCast) {
            // Applied after either branch, so the whole generated call, template-based or
            // hand-built, is wrapped.
            result = "CAST (" + result + " AS CHAR)";
        }
    
        return result;
    }
    
    /**
     * Entries are upper case and isPredefinedIdentifier upper-cases its input before the lookup,
     * so matching ignores case; the trailing comma in the initializer adds no element.
     */
    private static final List<String> _SAS_PREDEFINED_IDENTIFIERS = 
       Arrays.asList(new String[] { "_N_", 
                                    "_ERROR_",
                                    "_CHARACTER_",
                                    "_NUMERIC_",
                                    "_ALL_",
                                    "_NULL_",
                                    "_DATA_",
                                    "_LAST_",
      });
    
    /**
     * Lower-case entries, read only through getReservedWords and compared with equalsIgnoreCase in
     * the escaping checks, so the case of an entry does not matter; a word added here starts
     * forcing escapes in SPDS column and table names.
     */
    private static final List<String> _SDPS_SQL_RESERVED_WORDS = 
                                      Arrays.asList(new String[] { "all",
                                                "alter",
                                                "and",
                                                "any",
                                                "append",
                                                "as",
                                                "asc",
                                                "ascending",
                                                "ascformatted",
                                                "async",
                                                "begin",
                                                "between",
                                                "both",
                                                "by",
                                                "calculated",
                                                "cascade",
                                                "case",
                                                "char",
                                                "character",
                                                "class",
                                                "clear",
                                                "column",
                                                "connect",
                                                "connection",
                                                "contains",
                                                "contents",
                                                "copy",
                                                "corr",
                                                "corresponding",
                                                "create",
                                                "cross",
                                                "data",
                                                "date",
                                                "dec",
                                                "decimal",
                                                "default",
                                                "delete",
                                                "desc",
                                                "descending",
                                                "describe",
                                                "desformatted",
                                                "dictionary",
                                                "dimension",
                                                "disconnect",
                                                "display",
                                                "distinct",
                                                "double",
                                                "drop",
                                                "dsorder",
                                                "else",
                                                "end",
                                                "engname",
                                                "engopt",
                                                "eq",
                                                "except",
                                                "execute",
                                                "exists",
                                                "false",
                                                "fileopts",
                                                "fileref",
                                                "float",
                                                "for",
                                                "format",
                                                "from",
                                                "full",
                                                "ge",
                                                "grant",
                                                "group",
                                                "gt",
                                                "having",
                                                "in",
                                                "index",
                                                "indexes",
                                                "informat",
                                                "inner",
                                                "input",
                                                "insert",
                                                "int",
                                                "integer",
                                                "intersect",
                                                "into",
                                                "is",
                                                "join",
                                                "label",
                                                "le",
                                                "leading",
                                                "left",
                                                "lib",
                                                "libref",
                                                "like",
                                                "load",
                                                "lower",
                                                "lt",
                                                "match",
                                                "mddb",
                                                "missing",
                                                "modify",
                                                "natural",
                                                "ne",
                                                "no",
                                                "not",
                                                "notin",
                                                "null",
                                                "num",
                                                "numeric",
                                                "on",
                                                "operation",
                                                "option",
                                                "or",
                                                "order",
                                                "outer",
                                                "output",
                                                "overlaps",
                                                "partial",
                                                "pgm",
                                                "precision",
                                                "privileges",
                                                "public",
                                                "real",
                                                "redirect",
                                                "references",
                                                "reset",
                                                "restrict",
                                                "revoke",
                                                "right",
                                                "select",
                                                "set",
                                                "smallint",
                                                "some",
                                                "table",
                                                "then",
                                                "to",
                                                "trailing",
                                                "trim",
                                                "true",
                                                "union",
                                                "unique",
                                                "unknown",
                                                "update",
                                                "upper",
                                                "using",
                                                "validate",
                                                "values",
                                                "var",
                                                "varchar",
                                                "verbose",
                                                "view",
                                                "weight",
                                                "when",
                                                "where",
                                                "with",
                                                "without",
                                                "yes" });

    /**
     * Upper-case entries, matched ignoring case in the TSSQL branches of the escaping checks. An
     * entry that is not a simple name, such as one with a hyphen, changes nothing, because such
     * names are escaped by the regex test anyway.
     */
    private static final List<String> _TSSQL_SQL_RESERVED_WORDS = 
    	                              Arrays.asList(new String[] { "ABORT",
                                                "ABSOLUTE",
                                                "ACCESS",
                                                "ACTION",
                                                "ADD",
                                                "AFTER",
                                                "AGGREGATE",
                                                "ALL",
                                                "ALLOCATE",
                                                "ALTER",
                                                "ANALYSE",
                                                "ANALYZE",
                                                "AND",
                                                "ANY",
                                                "ARE",
                                                "ARRAY",
                                                "AS",
                                                "ASC",
                                                "ASENSITIVE",
                                                "ASSERTION",
                                                "ASSIGNMENT",
                                                "ASYMMETRIC",
                                                "AT",
                                                "ATOMIC",
                                                "AUTORIZATION",
                                                "BACKWARD",
                                                "BEFORE",
                                                "BEGIN",
                                                "BETWEEN",
                                                "BIGINT",
                                                "BINARY",
                                                "BIT",
                                                "BLOB",
                                                "BOOLEAN",
                                                "BOTH",
                                                "BY",
                                                "CACHE",
                                                "CALL",
                                                "CALLED",
                                                "CARDINALITY",
                                                "CASCADE",
                                                "CASCADED",
                                                "CASE",
                                                "CAST",
                                                "CHAIN",
                                                "CHAR",
                                                "CHAR_LENGTH",
                                                "CHARACTER",
                                                "CHARACTER_LENGTH",
                                                "CHARACTERISTICS",
                                                "CHECK",
                                                "CHECKPOINT",
                                                "CLASS",
                                                "CLOB",
                                                "CLOSE",
                                                "CLUSTER",
                                                "COALESCE",
                                                "COLLATE",
                                                "COLLECT",
                                                "COLUMN",
                                                "COMMENT",
                                                "COMMIT",
                                                "COMMITTED",
                                                "CONDITION",
                                                "CONNECT",
                                                "CONSTRAINT",
                                                "CONSTRAINTS",
                                                "CONVERSION",
                                                "CONVERT",
                                                "COPY",
                                                "CORR",
                                                "CORRESPONDING",
                                                "COVAR_POP",
                                                "COVAR_SAMP",
                                                "CREATE",
                                                "CREATEDB",
                                                "CREATEUSER",
                                                "CROSS",
                                                "CUBE",
                                                "CUME_DIST",
                                                "CURRENT",
                                                "CURRENT_DATE",
                                                "CURRENT_DEFAULT_TRANSFORM_GROUP",
                                                "CURRENT_PATH",
                                                "CURRENT_ROLE",
                                                "CURRENT_TIME",
                                                "CURRENT_TIMESTAMP",
                                                "CURRENT_TRANSFORM_GROUP_FOR_TYPE",
                                                "CURRENT_USER",
                                                "CURSOR",
                                                "CYCLE",
                                                "DATABASE",
                                                "DAY",
                                                "DEALLOCATE",
                                                "DEC",
                                                "DECIMAL",
                                                "DECLARE",
                                                "DEFAULT",
                                                "DEFAULTS",
                                                "DEFERRABLE",
                                                "DEFERRED",
                                                "DEFINER",
                                                "DELETE",
                                                "DELIMITER",
                                                "DELIMITERS",
                                                "DENSE_RANK",
                                                "DEREF",
                                                "DESC",
                                                "DESCRIBE",
                                                "DETERMINISTIC",
                                                "DISCONNECT",
                                                "DISTINCT",
                                                "DO",
                                                "DOMAIN",
                                                "DOUBLE",
                                                "DROP",
                                                "DYNAMIC",
                                                "EACH",
                                                "ELEMENT",
                                                "ELSE",
                                                "ENCODING",
                                                "ENCRYPTED",
                                                "END",
                                                "END-EXEC",
                                                "ESCAPE",
                                                "EVERY",
                                                "EXCEPT",
                                                "EXCLUDING",
                                                "EXCLUSIVE",
                                                "EXEC",
                                                "EXECUTE",
                                                "EXISTS",
                                                "EXPLAIN",
                                                "EXTERNAL",
                                                "EXTRACT",
                                                "FALSE",
                                                "FETCH",
                                                "FILTER",
                                                "FIRST",
                                                "FLOAT",
                                                "FOR",
                                                "FORCE",
                                                "FOREIGN",
                                                "FORWARD",
                                                "FREE",
                                                "FREEZE",
                                                "FROM",
                                                "FULL",
                                                "FUNCTION",
                                                "FUSION",
                                                "GET",
                                                "GLOBAL",
                                                "GRANT",
                                                "GROUP",
                                                "GROUPING",
                                                "HANDLER",
                                                "HAVING",
                                                "HOLD",
                                                "ILIKE",
                                                "IMMEDIATE",
                                                "IMMUTABLE",
                                                "IMPLICIT",
                                                "IN",
                                                "INCLUDING",
                                                "INCREMENT",
                                                "INDEX",
                                                "INDICATOR",
                                                "INHERITS",
                                                "INITIALLY",
                                                "INNER",
                                                "INOUT",
                                                "INPUT",
                                                "INSENSITIVE",
                                                "INSERT",
                                                "INSTEAD",
                                                "INT",
                                                "INTEGER",
                                                "INTERSECT",
                                                "INTERSECTION",
                                                "INTERVAL",
                                                "INTO",
                                                "INVOKER",
                                                "IS",
                                                "ISNULL",
                                                "ISOLATION",
                                                "JOIN",
                                                "KEY",
                                                "LANCOMPILER",
                                                "LANGUAGE",
                                                "LARGE",
                                                "LAST",
                                                "LATERAL",
                                                "LEADING",
                                                "LEFT",
                                                "LEVEL",
                                                "LIKE",
                                                "LIMIT",
                                                "LISTEN",
                                                "LOAD",
                                                "LOCAL",
                                                "LOCALTIME",
                                                "LOCALTIMESTAMP",
                                                "LOCATION",
                                                "LOCK",
                                                "MATCH",
                                                "MAXVALUE",
                                                "MEMBER",
                                                "MERGE",
                                                "METHOD",
                                                "MINUTE",
                                                "MINVALUE",
                                                "MODE",
                                                "MODIFIES",
                                                "MODULE",
                                                "MONTH",
                                                "MOVE",
                                                "MULTISET",
                                                "NAMES",
                                                "NATIONAL",
                                                "NATURAL",
                                                "NCHAR",
                                                "NCLOB",
                                                "NEW",
                                                "NEXT",
                                                "NO",
                                                "NOCREATEDB",
                                                "NOCREATEUSER",
                                                "NONE",
                                                "NORMALIZE",
                                                "NOT",
                                                "NOTHING",
                                                "NOTIFY",
                                                "NOTNULL",
                                                "NULL",
                                                "NULLIF",
                                                "NUMERIC",
                                                "OF",
                                                "OFF",
                                                "OFFSET",
                                                "OIDS",
                                                "OLD",
                                                "ON",
                                                "ONLY",
                                                "OPEN",
                                                "OPERATOR",
                                                "OPTION",
                                                "OR",
                                                "ORDER",
                                                "OUT",
                                                "OUTER",
                                                "OVER",
                                                "OVERLAPS",
                                                "OVERLAY",
                                                "OWNER",
                                                "PARAMETER",
                                                "PARTIAL",
                                                "PARTITION",
                                                "PASSWORD",
                                                "PATH",
                                                "PENDANT",
                                                "PERCENT_RANK",
                                                "PERCENTILE_CONT",
                                                "PERCENTILE_DESC",
                                                "PLACING",
                                                "POLITION",
                                                "PRECISION",
                                                "PREPARE",
                                                "PRESERVE",
                                                "PRIMARY",
                                                "PRIOR",
                                                "PRIVILEGES",
                                                "PROCEDURAL",
                                                "PROCEDURE",
                                                "RANK",
                                                "READ",
                                                "READS",
                                                "REAL",
                                                "RECHECK",
                                                "RECURSIVE",
                                                "REF",
                                                "REFERENCES",
                                                "REFERENCING",
                                                "REGR_AVGX",
                                                "REGR_AVGY",
                                                "REGR_COUNT",
                                                "REGR_INTERCEPT",
                                                "REGR_R2",
                                                "REGR_SLOPE",
                                                "REGR_SXX",
                                                "REGR_SXY",
                                                "REGR_SYY",
                                                "REINDEX",
                                                "RELATIVE",
                                                "RENAME",
                                                "REPLACE",
                                                "RESET",
                                                "RESTART",
                                                "RESTRICT",
                                                "RESULT",
                                                "RETURN",
                                                "RETURNS",
                                                "REVOKE",
                                                "RIGHT",
                                                "ROLLBACK",
                                                "ROLLUP",
                                                "ROW",
                                                "ROWS",
                                                "ROW_NUMBER",
                                                "RULE",
                                                "SCHEMA",
                                                "SCOPE",
                                                "SCROLL",
                                                "SEARCH",
                                                "SECOND",
                                                "SECURITY",
                                                "SELECT",
                                                "SENSITIVE",
                                                "SPECIFIC",
                                                "SPECIFICTYPE",
                                                "SEQUENCE",
                                                "SERIALIZABLE",
                                                "SESSION",
                                                "SESSION_USER",
                                                "SET",
                                                "SETOF",
                                                "SHARE",
                                                "SHOW",
                                                "SIMILAR",
                                                "SIMPLE",
                                                "SMALLINT",
                                                "SOME",
                                                "SQLEXCEPTION",
                                                "SQLSTATE",
                                                "SQLWARNING",
                                                "STABLE",
                                                "START",
                                                "STATEMENT",
                                                "STATIC",
                                                "STATISTICS",
                                                "STDDEV_POP",
                                                "STDDEV_SAMP",
                                                "STDIN",
                                                "STDOUT",
                                                "STORAGE",
                                                "STRICT",
                                                "SUBMULTISET",
                                                "SUBSTRING",
                                                "SYMMETRIC",
                                                "SYSID",
                                                "SYSTEM",
                                                "SYSTEM_USER",
                                                "TABLE",
                                                "TABLESAMPLE",
                                                "TEMP",
                                                "TEMPLATE",
                                                "TEMPORARY",
                                                "THEN",
                                                "TIME",
                                                "TIMESTAMP",
                                                "TIMEZONE_HOUR",
                                                "TIMEZONE_MINUTE",
                                                "TO",
                                                "TOAST",
                                                "TRAILING",
                                                "TRANSACTION",
                                                "TRANSLATE",
                                                "TRANSLATION",
                                                "TREAT",
                                                "TRIGGER",
                                                "TRIM",
                                                "TRUE",
                                                "TRUNCATE",
                                                "TRUSTED",
                                                "TYPE",
                                                "UESCAPE",
                                                "UNENCRYPTED",
                                                "UNION",
                                                "UNIQUE",
                                                "UNKNOWN",
                                                "UNLISTEN",
                                                "UNNEST",
                                                "UNTIL",
                                                "UPDATE",
                                                "USAGE",
                                                "USER",
                                                "USING",
                                                "VACUUM",
                                                "VALID",
                                                "VALIDATOR",
                                                "VALUE",
                                                "VALUES",
                                                "VARCHAR",
                                                "VARYING",
                                                "VAR_POP",
                                                "VAR_SAMP",
                                                "VERBOSE",
                                                "VERSION",
                                                "VIEW",
                                                "VOLATILE",
                                                "WHEN",
                                                "WHENEVER",
                                                "WHERE",
                                                "WIDTH_BUCKET",
                                                "WINDOW",
                                                "WITH",
                                                "WITHIN",
                                                "WITHOUT",
                                                "WORK",
                                                "WRITE",
                                                "YEAR",
                                                "ZONE" });
    
    // characters that may not appear in an MDX identifier
    private static final String OLAP_INVALID_ID_CHARS = "'\"";

    /**
     * Dialect codes passed as plain ints. Any value not handled by a case, including
     * LANG_ID_UNSPECIFIED and LANG_ID_SAS_SQL_PROC, takes the default branches, so those two
     * behave identically in every method here.
     */
    public static final int LANG_ID_UNSPECIFIED = 0;
    public static final int LANG_ID_SAS_SQL_PROC = 1;
    public static final int LANG_ID_SAS_SQL_SPDS = 2;
    /**
     * MDX only changes the length limit and the character rules; in the escaping methods it gets
     * the default treatment.
     */
    public static final int LANG_ID_SAS_MDX = 3;
    public static final int LANG_ID_SAS_TSSQL = 4;

    /**
     * Compared against an upper-cased libref in isReservedLibref, so entries must stay upper case.
     */
    private static final List<String> RESERVED_LIBREFS = Arrays
             .asList(new String[] { "SPDTEMP" }); 

    // format type returned when the format is not a character format
    private static final int NOT_CHARACTER = -1;

    /**
     * toArray creates a new array on each call, so callers may modify the result without touching
     * the lists. Only SPDS and TSSQL have reserved words; every other ID, including PROC SQL and
     * MDX, gets an empty array.
     */
    public static String[] getReservedWords(int languageID) {
        String[] values = null;
        
        switch (languageID) {
        case LANG_ID_SAS_SQL_SPDS:
            values = _SDPS_SQL_RESERVED_WORDS.toArray(new String[0]);
            break;
            
        case LANG_ID_SAS_TSSQL:
            values = _TSSQL_SQL_RESERVED_WORDS.toArray(new String[0]);
            break;
            
        default:
            values = new String[0];
            break;
        }
        
        return values;
    }
    
    /**
     * Upper-cases before the lookup, so "spdtemp" and "SpdTemp" both match. A null libref stays
     * null, and contains(null) finds nothing in the list, so null returns false.
     */
    public static boolean isReservedLibref(@Nullable final String libref) {
        
        String temp;
        
        if (libref!=null) {
            temp = libref.toUpperCase();
        }
        else temp = libref;
        
        if (RESERVED_LIBREFS.contains(temp)) {
            return true;
        }
        else return false;
    }
    
    /**
     * Is the given identifier of a valid length? <BR>
     * This function does not perform the Length test for predefined variables.
     * 
     * @param identifier the identifier to check
     * @param languageID name validating criteria. <UL>
     * <LI>LANG_ID_SAS_MDX: name is up to 30 chars long.
     * <LI>all others: name is up to 32 chars long. </UL>
     * @return true if identifier length is valid
     */
    public static boolean isValidIdentifierLength(String identifier, int languageID) {
        
        boolean valid = true;
        
        // a null identifier is invalid
        if (identifier == null) {
            valid = false;
        }
        else {
            int len = identifier.length();
            
            switch (languageID) {
            case LANG_ID_SAS_MDX:
                // MDX allows 30 characters and the others 32; the empty string fails both. Length
                // counts UTF-16 chars, not bytes. Example: a 31-character name is valid for PROC
                // SQL and invalid for MDX.
                valid = ((len > 0) && (len <= 30));
                break;
            default:
                valid = ((len > 0) && (len <= 32));
                break;
            }
        }
        
        return valid;
    }
    
    /**
     * Is the given identifier one of the reserved SAS predefined keywords?
     * 
     * @param identifier the identifier to check
     * @param languageID name validating criteria. <UL>
     * <LI>LANG_ID_SAS_MDX: no names are predefined.
     * <LI>all others: the SAS predefined identifiers are reserved. </UL>
     * @return true if the given identifier is one of the reserved SAS
     *         predefined keywords (_N_, _Error_, etc)
     */
    public static boolean isPredefinedIdentifier(String identifier, int languageID) {
        
        boolean isReserved = false;
        
        if (identifier != null) {
            switch (languageID) {
            case LANG_ID_SAS_MDX:
                break;
            default:
                // Upper-casing lets _n_ and _Error_ match the upper-case list; a null identifier
                // never gets here and stays non-reserved.
                if (_SAS_PREDEFINED_IDENTIFIERS.contains(identifier.toUpperCase())) {
                    isReserved = true;
                }
                break;
            }
        }
        
        return isReserved;
    }

    /**
     * Is the given identifier text valid? <BR>
     * 
     * @param identifier the identifier to check
     * @param languageID name validating criteria. <UL>
     * <LI>LANG_ID_SAS_SQL_SPDS: the name must be a simple SAS name.
     * <LI>LANG_ID_SAS_MDX: MDX-type name, ie. check that the name contains no
     * quotes, control characters or whitespace.
     * <LI>all others: a name that is not a simple SAS name must not contain
     * control characters other than 0x00, 0x0E and 0x0F. </UL>
     * @return true if identifier text is valid <BR>
     */
    public static boolean isValidIdentifierText(String identifier, int languageID) {
        
        boolean valid = true;
        
        // a null identifier is invalid
        if (identifier == null) {
            valid = false;
        }
        else {
            switch (languageID) {
            case LANG_ID_SAS_MDX:
                // name containing an invalid MDX character is invalid (like: 'blabla' )
                for (int i = 0; i < identifier.length(); i++) {
                    char ch = identifier.charAt(i);
                    if ((OLAP_INVALID_ID_CHARS.indexOf(ch) != -1) || Character.isISOControl(ch) || Character.isWhitespace(ch)) {
                        valid = false;
                        break;
                    }
                }
                break;
            default:
                // A simple name is accepted for every non-MDX dialect without further checks; only
                // non-simple names go through the rules below.
                boolean simpleIdentifierName = isSimpleIdentifierName(identifier);
                
                // if it's not a simple name, check to see if it has invalid characters
                if (!simpleIdentifierName) {
                    // SPDS only accepts simple names
                    if (languageID == LANG_ID_SAS_SQL_SPDS) {
                        valid = false;
                        // The break leaves the switch, so an SPDS non-simple name is rejected
                        // before any character is examined.
                        break;
                    }
                    
                    for (int i = 0; i < identifier.length(); i++) {
                        char ch = identifier.charAt(i);
                        
                        // control characters are invalid, except 0x00, 0x0E and 0x0F
                        if (ch < 0x20 && ch != 0x0E && ch != 0x0F && ch != 0x00) {
                            valid = false;
                            break;
                        }
                    }
                }
                break;
            }
        }
        
        return valid;
    }

    /**
     * Does the identifier begin with a letter or an underscore, and contain
     * only letters, digits and underscores?
     * 
     * @param identifier
     *            an identifier string
     * @return true if name is a simple identifier name
     */
    public static boolean isSimpleIdentifierName(String identifier) {
        // The first character must be a word character that is not a digit ([\w&&\D] is a class
        // intersection), and the rest word characters; matches needs the whole string to fit.
        // Java's default \w is ASCII letters, digits and underscore, so an accented letter makes a
        // name non-simple. Examples: "_1a" is simple, "1a" is not, and "" is not. A null
        // identifier throws.
        boolean simpleIdentifierName = identifier.matches("[\\w&&\\D][\\w]*");
        return simpleIdentifierName;
    }

    /**
     * Is the given identifier name valid? <BR>
     * Checks the length, the predefined identifiers and the text.
     * 
     * @param identifier the identifier to check
     * @param languageID the language whose naming rules apply
     * @return true if identifier Name is valid
     */
    public static boolean isValidIdentifierName(String identifier, int languageID) {
        // Checks run in this order and stop at the first failure: a null identifier fails the
        // length test before the text test is reached.
        boolean valid = isValidIdentifierLength(identifier, languageID)
            && !isPredefinedIdentifier(identifier, languageID)
            && isValidIdentifierText(identifier, languageID);
        return valid;
    }

    /**
     * Returns true at the first aggregation or function named in the lists below, false when none
     * is found. Aggregate and category items are judged only by their aggregation function's name
     * ID; internal aggregations are checked through their leaf items. Any other item has its
     * expression rendered to text, parsed, and its function and aggregate nodes walked. A parse
     * error only skips that item, while a MetadataException aborts the whole check.
     */
    public static boolean isInvalidTSSQL(DataSelection dataSelection, DataItem dataItem)
        throws GenerationException {

        // Compared with List.contains, which uses equals, so a keyword from the parse tree must
        // match the spelling listed here exactly.
        final List<String> invalidTSSQLAggregateFunctions = Arrays.asList(new String[] {
                "NMISS", "FREQ", "N", "CSS", "CV", "PRT", "RANGE", "STD", "STDERR",
                "SUMWGT", "T", "USS", "VAR" });

        final List<String> invalidTSSQLFunctions = Arrays.asList(new String[] { "Time",
                "Contains", "NotContains", "LikeEscape", "NotLikeEscape", "IsMissing",
                "IsNotMissing", "Eqt", "Net", "Ltt", "Let", "Gtt", "Get", "DHMS",
                "DATEPART" });

        final List<FunctionNameID> invalidTSSQLAggregateFunctionNameIDs = Collections
            .unmodifiableList(Arrays.asList(new FunctionNameID[] { FunctionNameID.FREQ,
                    FunctionNameID.FREQ_DISTINCT, FunctionNameID.N,
                    FunctionNameID.N_DISTINCT, FunctionNameID.NMISS,
                    FunctionNameID.NMISS_DISTINCT, FunctionNameID.COUNT_PLUS_NMISS,
                    FunctionNameID.COUNT_PLUS_NMISS_DISTINCT, FunctionNameID.CV,
                    FunctionNameID.CV_DISTINCT, FunctionNameID.CSS,
                    FunctionNameID.CSS_DISTINCT, FunctionNameID.PRT,
                    FunctionNameID.PRT_DISTINCT, FunctionNameID.RANGE,
                    FunctionNameID.RANGE_DISTINCT, FunctionNameID.STD,
                    FunctionNameID.STD_DISTINCT,
                    FunctionNameID.STDERR_DISTINCT, FunctionNameID.STDERR,
                    FunctionNameID.T, FunctionNameID.T_DISTINCT, FunctionNameID.USS,
                    FunctionNameID.USS_DISTINCT, FunctionNameID.VAR,
                    FunctionNameID.VAR_DISTINCT }));
        
        for (String s:invalidTSSQLAggregateFunctions) s = s.toUpperCase();
        for (String s:invalidTSSQLFunctions) s = s.toUpperCase();
           
        // An explicit stack replaces recursion; the loop ends when every pushed item has been
        // popped, or earlier at the first invalid function.
        Stack<DataItem> diStack = new Stack<DataItem>();
        diStack.push(dataItem);
        DataItem di;

        while (diStack.size() > 0) {
            di = diStack.pop();

            DataItemActionType usage = di.getUsage();

            // Category usage is handled like aggregation here: only the aggregation type is
            // checked and the expression text is never parsed.
            boolean isAggregate =
                (usage != null)
                    && ((usage == DataItemActionType.USAGE_AGGREGATE) || (usage == DataItemActionType.USAGE_CATEGORY));

            if (isAggregate) {
                Function function = di.getAggregationType();
                FunctionNameID functionNameID = null;

                // With no aggregation function the name ID stays null; contains(null) and
                // equals(null) are both false, so such an item is accepted and its children are
                // not visited.
                if (function != null) {
                    functionNameID = function.getFunctionNameID();
                }

                if (invalidTSSQLAggregateFunctionNameIDs.contains(functionNameID)) {
                    return true;
                }
                else if (FunctionNameID.INTERNAL_AGGREGATION.equals(functionNameID)
                    || FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE
                        .equals(functionNameID)) {
                    // The item's own expression is not parsed; its leaf items are pushed instead
                    // and each one is checked by the same loop.
                    List<DataItem> subItems = di.getLeafDataItems();

                    // leafDataItems list may include this DataItem plus a few others,
                    // so remove this item from the stack before adding the rest.
                    subItems.remove(di);
                    diStack.addAll(subItems);
                }
            }
            else {
                // Parsing options: tuples on, comments, sets and object references off. The same
                // variables are printed in the debug messages below, so these messages stay
                // accurate if the options change.
                boolean keepComments = false;
                boolean enableTuples = true;
                boolean enableSets = false;
                boolean enableObjRefs = false;
                String expressionText = null;
                ExpressionInterface expression = di.getExpression();

                if (expression != null) {
                    try {
                        // The expression text is resolved against both business and physical
                        // resources of the data selection, then parsed as a predicate.
                        expressionText = StringExpressionUtil.getInstance().getText(
                            expression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
                            dataSelection);
                        ParsedNode parent =
                            ParserUtil.parsePredicate(expressionText, keepComments,
                                enableTuples, enableSets, enableObjRefs);
                        Stack<ParsedNode> nodeStack = new Stack<ParsedNode>();
                        
                        if (parent != null) {
                            nodeStack.push(parent);
                            
                            while (nodeStack.size() > 0) {
                                ParsedNode node = nodeStack.pop();
                                
                                // A null can come from a child array pushed by an earlier node; it
                                // is skipped, not dereferenced.
                                if (node == null) {
                                    continue;
                                }
                                
                                // Only function calls, lists and aggregate nodes have their
                                // children pushed; every other node type ends the walk along that
                                // branch, so functions beneath it are not examined.
                                int type = node.getType();
                                switch (type) {
                                case ParsedNode.FUNCTION_CALL:
                                    Object[] keywords = node.getKeywords();
                                    // The first keyword of a function-call node is taken as its
                                    // name and compared with the function list.
                                    String functionName = (String) keywords[0];
                                    if (invalidTSSQLFunctions
                                        .contains(functionName)) {
                                        return true;
                                    }
                                    nodeStack.addAll(
                                        Arrays.asList(node.getChildren()));
                                    break;
                                    
                                case ParsedNode.LIST:
                                     nodeStack.addAll(
                                             Arrays.asList(node.getChildren()));
                                     break;
                                     
                                // aggregation nodes
                                case ParsedNode.AGGREGATE:
                                case ParsedNode.AGGREGATE_ALL:
                                case ParsedNode.AGGREGATE_DISTINCT:
                                    // For aggregate nodes, the keyword of the AggregateDefinition,
                                    // when one is present in the second slot, replaces the raw
                                    // first keyword, so the comparison uses the definition's
                                    // function keyword.
                                    keywords = node.getKeywords();
                                    functionName = (String) keywords[0];
                                    if (keywords.length > 1) {
                                        AggregateDefinition aggregateDefinition = (AggregateDefinition) keywords[1];
                                        if (aggregateDefinition != null) {
                                            functionName = aggregateDefinition.getFunctionKeyword();
                                        }
                                    }
                                    // Aggregate nodes are checked against the aggregate-name list,
                                    // not the function list used for plain calls.
                                    if (invalidTSSQLAggregateFunctions.contains(functionName)) {
                                        return true;
                                    }
                                    nodeStack.addAll(Arrays.asList(node.getChildren()));
                                    break;                               
                                    
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    catch (MetadataException e) {
                        // Metadata failures cannot be worked around here and abort the whole check
                        // for the caller.
                        throw new GenerationException(e);
                    }
                    catch (TokenError e) {
                        // a parse failure is not fatal; log it and go on with the next item
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("TokenError: "
                                + e.getMessage()
                                + "\n Parsing Options = {Perserve Comments: "
                                + (keepComments ? "enabled" : "disabled")
                                + ", Tuples Syntax: "
                                + (enableTuples ? "enabled" : "disabled")
                                + ", Sets Syntax "
                                + (enableSets ? "enabled" : "disabled")
                                + ", Object References: "
                                + (enableObjRefs ? "enabled" : "disabled")
                                + "}\n*** COULD NOT PARSE [" + expressionText
                                + "]", e);
                        }
                        // The continue resumes the outer item loop, so an expression that cannot
                        // be parsed counts as acceptable for TSSQL.
                        continue;
                    }
                    catch (ParseError e) {
                        // a parse failure is not fatal; log it and go on with the next item
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("ParseError: "
                                + e.getMessage()
                                + "\n Parsing Options = {Perserve Comments: "
                                + (keepComments ? "enabled" : "disabled")
                                + ", Tuples Syntax: "
                                + (enableTuples ? "enabled" : "disabled")
                                + ", Sets Syntax "
                                + (enableSets ? "enabled" : "disabled")
                                + ", Object References: "
                                + (enableObjRefs ? "enabled" : "disabled")
                                + "}\n*** COULD NOT PARSE [" + expressionText
                                + "]", e);
                        }
                        // Same handling as the TokenError case: logged at debug level only, and
                        // the item is treated as acceptable.
                        continue;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Determine whether this is an SPDS library, i.e. a resolved, not
     * preassigned library using the SASSPDS engine.
     * 
     * @return true if the library uses the SASSPDS engine
     * @throws MetadataException 
     */
    public static boolean isSPDS(SASLibrary sasLibrary) throws MetadataException {
        // Unresolved and preassigned libraries are never reported as SPDS. The engine name is
        // upper-cased first, so "sasspds" also matches.
        boolean isSPDS = false;
        if (!sasLibrary.isUnresolved() && !sasLibrary.isPreassigned()) {
            String engineName = sasLibrary.getEngine().toUpperCase();
            if (engineName.equals("SASSPDS")) {
                isSPDS = true;
            }
        }
        return isSPDS;
    }

    /**
     * Determine whether any resolved column referenced by the expression
     * comes from an SPDS library.
     * 
     * @return true if one of the columns lives in an SPDS library
     * @throws MetadataException 
     */
    public static boolean isSPDS(ExpressionInterface expression) throws MetadataException {
        boolean isSPDS = false;

        // The expression itself is added when it is a qualified column, so a bare column reference
        // is examined as well as any columns found inside it.
        List<QualifiedColumn> qcolumns =
            expression.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
        if (expression instanceof QualifiedColumn) {
            qcolumns.add((QualifiedColumn) expression);
        }
        Iterator<QualifiedColumn> iter = qcolumns.iterator();

        while (iter.hasNext()) {
            QualifiedColumn qcolumn = iter.next();

            // Unresolved columns, columns without a data source and columns whose schema is not a
            // SAS library are skipped, which counts them as not SPDS.
            if (qcolumn.isUnresolved()) {
                continue;
            }

            DataSourceTable dstable = qcolumn.getDataSource();

            if (dstable == null) {
                continue;
            }

            AccessPath path = dstable.getAccessPath();

            Schema accessingSchema = path.getSchema();

            if (!(accessingSchema instanceof SASLibrary)) {
                continue;
            }

            SASLibrary sasLibrary = (SASLibrary) accessingSchema;

            if (isSPDS(sasLibrary)) {
                isSPDS = true;
                // The first SPDS column decides the answer; the remaining columns are not
                // examined.
                break;
            }
        }

        return isSPDS;
    }

    /**
     * Use the SASQueryServices.useTSSQL system property to determine whether
     * we should generate TSSQL-guided code
     */
    public static boolean useTSSQL() {
        // Same Boolean.getBoolean rule as the PUT_Q switch: true only when the property equals
        // "true" ignoring case, false when it is absent.
        boolean useTSSQL = Boolean.getBoolean("SASQueryServices.useTSSQL");
        return useTSSQL;
    }
    
    /**
     * This checks to see whether the given column is a name that needs to
     * be escaped in order to be placed in a query and returned from the 
     * server properly. The language ID provided indicates which parameters
     * to use when considering the acceptable contents:
     * <ul>
     * <li>LANG_ID_SAS_SQL_SPDS = name can be anything except for reserved words
     *     which always need to be escaped.</li>
     * <li>LANG_ID_SAS_TSSQL = reserved words and names that are not simple
     *     identifiers need to be escaped.</li>
     * <li>All other language IDs = name cannot contain blanks or reserved
     *     characters, and must start with an _ or a letter.</li>
     * </ul>
     * 
     * @param identifier column name to be checked
     * @param langID The language ID for the specific name parameters
     * 
     * @return true if this name needs to be escape characters placed inserted
     *         on each side of it (such as single quotes) when used in the
     *         query.
     */
    public static boolean columnNeedsEscaping(String identifier, int langID) {
        
        // SPDS escapes only reserved words, so "my col" needs no escaping there. TSSQL escapes
        // reserved words and anything that is not an ASCII simple name. Every other ID escapes
        // only non-simple names and ignores reserved words. Examples: "order" is true for SPDS and
        // TSSQL but false for PROC SQL; "my col" is false for SPDS and true for the others. Null
        // is always false.
        boolean needsEscaping = false;
        
        if (identifier != null) {
            switch (langID) {
            case LANG_ID_SAS_SQL_SPDS:
                // getReservedWords builds a new array on each call, and the scan compares every
                // entry ignoring case until a match.
                String[] reservedWords = getReservedWords(langID);
                
                for (int i = 0; i < reservedWords.length; i++) {
                    if (identifier.equalsIgnoreCase(reservedWords[i])) {
                        needsEscaping = true;
                        break;
                    }
                }             
                break;            
            case LANG_ID_SAS_TSSQL:
                reservedWords = getReservedWords(langID);
                
                for (int i = 0; i < reservedWords.length; i++) {
                    if (identifier.equalsIgnoreCase(reservedWords[i])) {
                        needsEscaping = true;
                        break;
                    }
                }
                
                if (!needsEscaping) {
                    // Any string matching ([_A-Za-z][A-Za-z0-9_])* does not
                    // need to be escaped. All others are escaped.
                    needsEscaping = !identifier
                        .matches("[_A-Za-z][A-Za-z0-9_]*");
                }

                break;
            default:
                // Same pattern as isSimpleIdentifierName; MDX and PROC SQL both land here, and
                // reserved words are not considered.
                needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*");
                break;
            }
        }
        
        return needsEscaping;

    }
    
    /**
     * This checks to see whether the given table name needs to
     * be escaped in order to be placed in a query and returned from the 
     * server properly. The language ID provided indicates which parameters
     * to use when considering the acceptable contents:
     * <ul>
     * <li>LANG_ID_SAS_SQL_SPDS = name can be anything except for reserved words
     *     which always need to be escaped.</li>
     * <li>LANG_ID_SAS_TSSQL = reserved words and names that are not simple
     *     identifiers need to be escaped.</li>
     * <li>All other language IDs = name cannot contain blanks or reserved
     *     characters, and must start with an _ or a letter.</li>
     * </ul>
     * 
     * @param identifier table name to be checked
     * @param langID The language ID for the specific name parameters
     * 
     * @return true if this name needs to be escape characters placed inserted
     *         on each side of it (such as single quotes) when used in the
     *         query.
     */
    public static boolean tableNeedsEscaping(String identifier, int langID) {
        
        // Applies exactly the same rules and gives the same results as columnNeedsEscaping for
        // every language ID; the two are separate code, so a change to one does not reach the
        // other.
        boolean needsEscaping = false;
        
        if (identifier != null) {
            switch (langID) {
            case LANG_ID_SAS_SQL_SPDS:
                String[] reservedWords = getReservedWords(langID);
                
                for (int i = 0; i < reservedWords.length; i++) {
                    if (identifier.equalsIgnoreCase(reservedWords[i])) {
                        needsEscaping = true;
                        break;
                    }
                }             
                break;            
            case LANG_ID_SAS_TSSQL:
                reservedWords = getReservedWords(langID);
                
                for (int i = 0; i < reservedWords.length; i++) {
                    if (identifier.equalsIgnoreCase(reservedWords[i])) {
                        needsEscaping = true;
                        break;
                    }
                }
                
                if (!needsEscaping) {
                    // Any string matching ([_A-Za-z][A-Za-z0-9_])* does not
                    // need to be escaped. All others are escaped.
                    needsEscaping = !identifier
                        .matches("[_A-Za-z][A-Za-z0-9_]*");
                }

                break;
            default:
                needsEscaping = !identifier.matches("[\\w&&\\D][\\w]*");
                break;
            }
        }
        
        return needsEscaping;

    }
    
    /**
     * Always escapes; callers decide beforehand whether escaping is needed. SPDS puts only a
     * backslash in front, so order becomes \order. TSSQL double-quotes and doubles inner double
     * quotes, so my"col becomes "my""col". Every other ID builds a SAS name literal, so it's
     * becomes 'it''s'n.
     */
    public static String generateEscapedIdentifier(String identifier, int langID) {
        
        StringBuffer result = new StringBuffer();
        
        if (langID == LANG_ID_SAS_SQL_SPDS) {
            result.append('\\')
                  .append(identifier);
        }
        else {
            String identifierQuoteStart = null;
            String identifierQuoteEnd = null;
            
            if (langID == LANG_ID_SAS_TSSQL) {
                identifierQuoteStart = "\"";
                identifierQuoteEnd = "\"";
            }
            else {
                identifierQuoteStart = "'";
                identifierQuoteEnd = "'n";
            }
            
            // Neither quote character is special in a regex or a replacement, so replaceAll
            // doubles them literally. For the name-literal form only the opening quote character
            // is doubled; the n of the closing 'n is not part of the search.
            String escaped = identifier.replaceAll(identifierQuoteStart, identifierQuoteStart + identifierQuoteStart);
            result.append(identifierQuoteStart)
                .append(escaped)
                .append(identifierQuoteEnd);
        } 
        
        return result.toString();
    }
    
    /**
     * The format must first pass DataItemImpl's check against the expression, usage and
     * aggregation function. If it does and the item is a reference, the format is also rejected
     * when the reference's modified aggregation changed the expression type. Unresolved metadata
     * during lookup counts as compatible, so the format is kept.
     */
    public static boolean isFormatCompatibleWithType(DataItem item) {
        boolean isFormatCompatible = true;
        
        String format = item.getFormat();
        ExpressionInterface expression = null;
        DataItemActionType usage = null;
        Function aggregationFunction = null;
        
        try {
            expression = item.getExpression();
            usage = item.getUsage();
            aggregationFunction = item.getAggregationType();
        }
        catch (MetadataUnresolvedException e) {
            // unresolved metadata: treat the format as compatible
            return isFormatCompatible;
        }
        
        // generateFormat only calls this with a non-blank format; other callers pass the item's
        // format as it is.
        boolean valid = DataItemImpl.isValidFormatForType(format,
                                                          expression,
                                                          usage,
                                                          aggregationFunction);
        
        if (!valid) {
            isFormatCompatible = false;
            if (_logger.isDebugEnabled()) {
                _logger.debug("The data item's (" 
                        + item.getLabel() + ") expression type is incompatible with the given format.  No format will be " +
                        "provided in the query.");
            }
        }
        // check that if this is a data item reference that the aggregation function is compatible
        // with the type of the parent's expression.
        else if (item instanceof DataItemReference) {
            // the format is incompatible when the aggregation type was modified
            // and that changed the expression type away from the format's type
            DataItemReference dir = (DataItemReference) item;

            // Both conditions below must hold: a reference whose aggregation was modified but
            // whose new type still matches the format keeps its format.
            boolean typeChanged = isTypeChanged(dir);
            
            if (dir.isAggregationTypeModified() && typeChanged) {
                isFormatCompatible = false;
                if (_logger.isDebugEnabled()) {
                    _logger.debug("The data item reference's (" 
                            + dir.getLabel() + ") expression type is incompatible with the given format.  No format will be " +
                            "provided in the query.");
                }
            }
        }
        
        return isFormatCompatible;
    }

    /**
     * Computes the expression's type under the base item's usage and function and under the
     * reference's own, but only when usage moved into or out of aggregation, or both are aggregate
     * and one function is count-based while the other is not. The result is true only when the two
     * types differ and the format's type does not match the new one. Unresolved metadata or a
     * format that cannot be described gives false.
     */
    public static boolean isTypeChanged(DataItem di) {
        boolean typeChanged = false;
        try {
            // The base usage and function are found separately by walking the reference chain, so
            // they can come from different levels of the chain.
            DataItemActionType oldUsage = getParentUsage(di);
            Function oldAggFunction = getParentFunction(di);
            
            DataItemActionType newUsage = di.getUsage();
            ExpressionInterface expression = di.getExpression(); 
            
            Function newAggFunction = di.getAggregationType();
            
            // if the usages have changed and at least one is an aggregation usage,
            // perform the below checks
            // or
            // if the usages have not changed but are aggregation usage, then check to see
            // if whether or not the count vs non-count functions have changed which could
            // result in a type difference
            boolean isCheckNeeded = false;
            
            // Example: category to aggregate triggers the check; detail to category does not,
            // because neither side is an aggregate usage.
            if (oldUsage != newUsage && 
                    (oldUsage == DataItemActionType.USAGE_AGGREGATE || newUsage == DataItemActionType.USAGE_AGGREGATE)) 
            {
                isCheckNeeded = true;
            }
            
            // both analysis: compare counting vs not counting functions
            if (oldUsage == DataItemActionType.USAGE_AGGREGATE &&
                    newUsage == DataItemActionType.USAGE_AGGREGATE &&
                    isCountBased(oldAggFunction) != isCountBased(newAggFunction)) 
            {
                isCheckNeeded = true;
            }
            
            if (isCheckNeeded) {
                // Both types come from the same expression; only the usage and aggregation
                // function differ between the two calls.
                int oldType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, oldUsage, oldAggFunction);
                int newType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, newUsage, newAggFunction);
                
                if (oldType != newType) {
                    // Even when the type changes, a format whose own type equals the new type
                    // stays valid.
                    boolean isFormatConsistent = isFormatTypeEqExprType(di, newType);

                    if (!isFormatConsistent) {
                        typeChanged = true;
                    } 
                }
            }
            
            return typeChanged;
        }
        catch (MetadataUnresolvedException e) {
            // An unresolved lookup is reported as no type change, so the caller keeps the format.
            if (_logger.isDebugEnabled()) {
                String msg = "Cannot determine whether the format [" + di.getFormat() + "] is compatible with the expression.  " 
                            + e.getLocalizedMessage();
                _logger.debug(msg, e);
            }
            return typeChanged;
        } catch (SASFormatException e) {
            if (_logger.isDebugEnabled()) {
                String msg = "Cannot determine whether the format [" + di.getFormat() + "] is compatible with the expression.   " 
                        + e.getLocalizedMessage();
                _logger.debug(msg, e);
            }
            return typeChanged;
        }
        
    }
    
    /**
     * Computes the expression's type twice: as an aggregate using the item's own aggregation
     * function, and as detail with no function. It returns true when the two types differ and
     * false when they match. Unresolved metadata returns false.
     */
    public static boolean isMeasureAndDetailTypeSame(DataItem di) {
        boolean typeChanged = false;
        int measureType = 0;
        int detailType = 0;
        
        try {
            // Aggregate usage is assumed here whatever the item's real usage is.
            DataItemActionType measureUsage = DataItemActionType.USAGE_AGGREGATE;
            Function measureAggFunction = di.getAggregationType();
            
            ExpressionInterface expression = di.getExpression(); 
            
            Function nullAggFunction = null;
            
            DataItemActionType detailUsage = DataItemActionType.USAGE_DETAIL;

            measureType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, measureUsage, measureAggFunction);
            detailType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, detailUsage, nullAggFunction);
        }
        catch (MetadataUnresolvedException e) {
            return typeChanged;
        }
           
            if (measureType != detailType) {
               typeChanged = true;
            }
         return typeChanged;
    }

    /**
     * A null function is not count-based; otherwise only the CAT_COUNTING_AGGREGATE category
     * counts.
     */
    private static boolean isCountBased(Function function) {
        boolean isCountBased = false;
        if (function != null) {
            Category category = function.getCategory();
            isCountBased = category == Category.CAT_COUNTING_AGGREGATE;
        }
        
        return isCountBased;
    }

    /**
     * A null or empty format cannot contradict any type and counts as matching. Otherwise the
     * format's attributes and category are resolved and getFormatType's code is compared with the
     * expression type passed in.
     */
    private static boolean isFormatTypeEqExprType(DataItem di, int newType) throws SASFormatException {
        boolean isFormatEqual = false;
        String sasFormatText = di.getFormat();
        
        if (sasFormatText != null && sasFormatText.length() != 0){
        	SASFormatAttributes formatAttrs = 
        		SASFormatDescriptionUtil.getFormatAttributes(sasFormatText);
        
        	SASFormatCategory formatCategory = null;    
        	if (formatAttrs != null){ 		  
        		formatCategory = formatAttrs.getType();   	   
        	}
        
        	int formatType = getFormatType(sasFormatText, formatAttrs,
        			formatCategory);
        	if (newType == formatType) {
        		isFormatEqual = true;
        	}
        }else {
        	isFormatEqual = true;
        }

        return isFormatEqual;
    }

    /** Returns the expression type that matches the format */    
    private static int getFormatType(String format, SASFormatAttributes attrs, SASFormatCategory formatCategory) {

    	int returnValue = NOT_CHARACTER;
    	// A known category that matches none of the branches below leaves NOT_CHARACTER in place.
    	if (attrs != null && formatCategory != null ){	    	   
    		if (formatCategory.equals(SASFormatCategory.CHARACTER_CATEGORY)) {
    			returnValue = 3; // character
    		}
    		else if (formatCategory.equals(SASFormatCategory.CURRENCY_CONVERSION_CATEGORY)) {
    			// currency conversion formats are numeric
    			returnValue = 2;
    		}	  
    		else if (formatCategory.equals(SASFormatCategory.USER_DEFINED_CATEGORY)) {
    			if (format.startsWith("$")) {
    				returnValue = 3;
    			}
    			else {
    				returnValue = NOT_CHARACTER;
    			}
    		}
    		else if (formatCategory.equals(SASFormatCategory.NUMERIC_CATEGORY)) {
    			returnValue = 2; // numeric
    		}
    		else if (formatCategory.equals(SASFormatCategory.DATE_TIME_CATEGORY)) {
    			// to handle the date time category format, we need to see
    			// if the format is one of the following: date, datetime, or time.
    			String baseFormatName = attrs.getBaseFormatName();
    			// The base format's description decides: date gives 4, otherwise time gives 5, and
    			// anything else in this category is taken as datetime, 6.
    			SASFormatDescription formatDescription = SASFormatDescriptionUtil.getFormatDescription(baseFormatName);		
    			
    			if (formatDescription.isDate()){
    				returnValue = 4; // date
    			}
    			else if (formatDescription.isTime()){
    				returnValue = 5; // time
    			}
    			else{
    				returnValue = 6; // datetime
    			}		
    		}
    	}
    	else if (format.startsWith("$")) {
			returnValue = 3;
		}
		else {
			returnValue = NOT_CHARACTER;
		}

    	return returnValue;
    }

    /**
     * Walks up the reference chain and stops at the first base item whose aggregation function
     * differs from the starting item's; that function is returned. If none differs, the starting
     * item's own function is returned. Functions are compared by reference, so two distinct but
     * equal Function objects count as a change. Example: a SUM reference over a SUM reference over
     * an AVG item yields AVG.
     */
    private static Function getParentFunction(DataItem di) {
        Function parentAggFunction = di.getAggregationType();
        DataItem parentItem = di;
        
        while (parentItem instanceof DataItemReference) {
            DataItemReference dir = (DataItemReference) parentItem;
            parentItem = dir.getBaseDataItem();
            
            // check to see if there's a difference between the aggregation
            // function of the current item and its parent.  If there is,
            // then stop and use the parent's agg function.  
            Function aggFunctForItemInChain = parentItem.getAggregationType();
            if (parentAggFunction != aggFunctForItemInChain) {
                parentAggFunction = aggFunctForItemInChain;
                break;
            }
        }
        return parentAggFunction;
    }
    
    /**
     * Same walk as getParentFunction, but for usage: it returns the usage of the nearest base item
     * whose usage differs, or the item's own when none does.
     */
    private static DataItemActionType getParentUsage(DataItem di) {
        DataItemActionType parentUsage = di.getUsage();
        DataItem parentItem = di;
        
        while (parentItem instanceof DataItemReference) {
            DataItemReference dir = (DataItemReference) parentItem;
            parentItem = dir.getBaseDataItem();
            
            // check to see if there's a difference between the usage of the 
            // current item and the parent.  If there is, then stop
            // and use the parent's usage.  
            DataItemActionType usageForItemInChain = parentItem.getUsage();
            if (parentUsage != usageForItemInChain) {
                parentUsage = usageForItemInChain;
                break;
            }
            
        }
        return parentUsage;
    }

    /**
     * trim drops leading and trailing characters at or below the space, so text made only of
     * spaces or tabs is not a format.
     */
    private static boolean hasAFormatString(String format) {
        boolean hasFormat = false;
        if (format != null && !format.trim().equals(""))  {
            hasFormat = true;
        }
        return hasFormat;
    }
    
    /**
     * Uses the type ignoring formatting forced, so the decision reflects the underlying data
     * rather than the forced formatted type.
     */
    public static boolean isFormatTransforming(DataItem item) {
        String format = item.getFormat();
        ExpressionInterface expression = item.getExpression();
        int unformattedType = item.getExpressionTypeIgnoringFormattingForced();
        boolean isTransforming = isFormatTransforming(format, expression, unformattedType);
        return isTransforming;
    }
    
    /**
     * Only a character type (3) can be non-transforming; every other type is reported as
     * transforming, even with no format at all. A null format becomes "" so the character check
     * can upper-case it.
     */
    public static boolean isFormatTransforming(String format, 
                                        ExpressionInterface expression,
                                        int unformattedType) 
    {
        boolean isTransforming = true;

        if (format == null) {
            format = "";
        }

        // character expression
        if (unformattedType == 3) {
            isTransforming = isCharacterFormatTransforming(isTransforming,
                                                    format,
                                                    expression);
        }
        
        return isTransforming;
    }
    
    /**
     * The incoming isTransforming is returned unchanged unless a non-transforming case applies;
     * the caller passes true. Blank, "$." and "$CHAR." never transform, and a sized $n. or $CHARn.
     * on a column does not transform when it is at least as wide as the column. Example: a column
     * with lengths 10 and 12 is not transformed by "$15." but is transformed by "$8.".
     * Upper-casing lets "$char." match.
     */
    public static boolean isCharacterFormatTransforming(boolean isTransforming, 
                                                 String format,
                                                 ExpressionInterface expression) 
    {
        format = format.toUpperCase();

        // a blank format and the default character formats are non-transforming
        if (format.trim().length() == 0 
                        || format.equals("$.")
                        || format.equals("$CHAR.")) 
        {
            isTransforming = false;
        }
        // for a column with a sized character format ($n. or $CHARn.), the
        // format is non-transforming when its size is at least the column's length.
        else if (expression instanceof Column &&
                (Pattern.matches("\\$\\d+.", format) || Pattern.matches("\\$CHAR\\d+.", format))) 
        {
            int length = 0;

            try {
                if (format.indexOf("$CHAR") == 0) {
                    // Cuts the five-character "$CHAR" prefix and the final character, so
                    // "$CHAR20." yields 20; the other branch cuts the dollar sign and the final
                    // character, so "$20." also yields 20.
                    length = Integer.parseInt(format.substring(5, format.length() -1));
                }
                else {
                    length = Integer.parseInt(format.substring(1, format.length() -1));
                }

                Column column = (Column) expression;
                // The larger of the DBMS and SAS lengths is the width the format must reach.
                int columnLength = Math.max(column.getDbmsLength(), column.getSasLength());
                if (length == columnLength ||
                        length > columnLength)
                {
                    isTransforming = false;
                }
            }
            catch (NumberFormatException nfe) {
                // After either logged failure the value passed in is returned, which for the
                // caller means the format counts as transforming.
                _logger.error("The format could not be parsed properly. ", nfe);
            }
            catch (MetadataException me) {
                _logger.error("Exception while getting the DBMS length of the dataitem. ", me);
            }
        }
        
        return isTransforming;
    }
    
    
    /**
     * A non-blank format that passes DataItemImpl's type check is returned as it is. Otherwise a
     * plain format is chosen from the type ignoring formatting forced. Example: a date-typed item
     * with an incompatible format gets "DATE.", and a time-typed item falls to the default "$.".
     * Unlike generateFormat, there is no model default lookup and no reference-chain check.
     */
    public static String getSqlOutputFormat(DataItem item) throws GenerationException {
        
        // if the format that is provided on this data item is valid, return it.
        // Otherwise, calculate a non-format-function format based off the column's
        // type.
        
        // get the type of the data item's backing column
        String format = item.getFormat();
        ExpressionInterface expression = item.getExpression();
        DataItemActionType usage = item.getUsage();
        Function aggregationFunction = item.getAggregationType();
        
        boolean hasFormat = format != null && !format.trim().equals(""); 
        boolean valid = hasFormat && DataItemImpl.isValidFormatForType(format,
                                                          expression,
                                                          usage,
                                                          aggregationFunction);
        

        if (!valid) {
            // find the type of the data item without format function in mind
            int type = item.getExpressionTypeIgnoringFormattingForced();
            
            // depending on the type, find an applicable format that should be rendered
            // for this column when no format is specified.
            switch (type) {
            // Codes 0 and 3 and the default all yield "$.", so only codes 2, 4 and 6 produce a
            // different format.
            case 0:
                format = "$.";
                break;
            case 2:
                format = "BEST.";
                break;
            case 3:
                format = "$.";
                break;
            case 4:
                format = "DATE.";
                break;
            case 6:
                format = "DATETIME.";
                break;
                
                // all other types, including time, fall back to $.
            default:
                format = "$.";
                break;
            }
        }
        
        return format;
    }
    
    /**
     * Returns the item's format only when the item sorts ascending or descending, the format is
     * non-blank and valid for the type, the expression is character, and the format is
     * transforming; otherwise null, meaning the raw values are sorted. Example: "$5." on a column
     * of length 10 is returned, while "$CHAR." gives null.
     */
    public static String getSortFormat(DataItem item) throws GenerationException {
        String sortFormat = null;
        
        // check to see if this data item has a sort direction
        DataItemActionType sort = item.getSortDirection();
        boolean hasSortDirection = (sort == DataItemActionType.SORT_ASCENDING ||
                        sort == DataItemActionType.SORT_DESCENDING);
        
        if (hasSortDirection) {
            // determine whether the data item has a valid, non-blank format
            String format = item.getFormat();
            boolean hasFormat = format != null && !format.trim().equals(""); 
        
            if (hasFormat) {
                // determine whether the format is compatible with the type of
                // the expression
                ExpressionInterface expression = item.getExpression();
                DataItemActionType usage = item.getUsage();
                Function aggregationFunction = item.getAggregationType();
                boolean valid = DataItemImpl.isValidFormatForType(format,
                        expression, usage, aggregationFunction);
                
                if (valid) {
                    // only character values are sorted by a format; for other
                    // types null is returned, indicating that the natural
                    // ordering of the expression's type is sufficient.
                    boolean isCharacter = item.getExpression().getExpressionType() == 3;
                    if (isCharacter) {
                        
                        // If the format is transforming, return this format since
                        // sorting should take place on formatted values.
                        int expressionTypeIgnoringFormattingForced = item.getExpressionTypeIgnoringFormattingForced();
                        boolean isTransforming = isFormatTransforming(format, 
                                                               expression, 
                                                               expressionTypeIgnoringFormattingForced);
                        if (isTransforming) {
                            sortFormat = format;
                        }
                    }
                }
            }
        } 
       
        return sortFormat;
    }

    /**
     * When the item has aggregate usage and an aggregation function, sql is placed into that
     * function's one-argument template; otherwise sql is returned unchanged. Example: if the
     * template were AVG({0}), sql x would become AVG(x).
     */
    public static String generateAnalysisFunction(DataItem item, String sql) throws GenerationException {

        if (_logger.isDebugEnabled()) {
            _logger.debug("generateAnalysisFunction: item=" + item);
        }
        Function function = getAnalysisFunction(item);
        // wrap the sql in the aggregation function's syntax template
        if (function != null) {
            Object[] insertText = new Object[] { sql };
            String syntaxTemplate = function.getSyntaxTemplateFor(1);
            // MessageFormat's quote and brace rules apply to the template; the sql argument is
            // inserted verbatim.
            sql = MessageFormat.format(syntaxTemplate, insertText);
        } 
        return sql;
    }
    
    /**
     * Category items return null even when an aggregation type is set, so generateAnalysisFunction
     * leaves their sql unwrapped.
     */
    public static Function getAnalysisFunction(DataItem item) {
        Function returnValue = null;
        DataItemActionType usage = item.getUsage();
        Function function = item.getAggregationType();
        if (usage == DataItemActionType.USAGE_AGGREGATE && function != null ) {
            returnValue = function;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("returnAnalysisFunction: usage=" + usage);
            _logger.debug("returnAnalysisFunction: function=" + function);
        }
        return returnValue;
    }

    public static boolean useFormattedValueForReference(DataItem item) {
        boolean formattingForced = item.isFormattingForced();
        boolean formatTransforming = isFormatTransforming(item);

        // Both conditions are required: a forced item whose format does not transform the data, or
        // a transforming format that is not forced, yields the raw value.
        return formattingForced && formatTransforming;
    }
    /**
     * Returns the computational locale of the given object; if that is null,
     * the default computational locale of the query's business model is used.
     */
    public static Locale getEffectiveComputationalLocale(BusinessQuery businessQuery,
        OverrideLocaleInterface computationalLocaleObject) {
        // The object must not be null. Its own locale takes priority, and the helper falls back to
        // the model default only when that locale is null.
        Locale overrideLocale = computationalLocaleObject.getComputationalLocale();
        Locale effectiveComputationalLocale = getEffectiveComputationLocale(businessQuery, overrideLocale);
        return effectiveComputationalLocale;
    }


    // falls back to the business model's default computational locale when
    // no override locale is given
    private static Locale getEffectiveComputationLocale(BusinessQuery businessQuery,
                                                        Locale overrideLocale) {

        // The model is the query itself when it is a BusinessModel, otherwise the query's business
        // model. With no model, the null locale is returned unchanged.
        if (overrideLocale == null) {
            // if not set, then get the BusinessQuery's model and use its
            // default computational locale.

            BusinessModel model = null;
            
            if (businessQuery instanceof BusinessModel) 
            {
                model = (BusinessModel)  businessQuery;
            }
            else {
                model = businessQuery.getBusinessModel();
            }

            if (model != null) {
                overrideLocale = LocaleUtilities.getDefaultComputationalLocale(model);
            }
        }
        return overrideLocale;
    }

    /*
     * Grouping uses formatted values only for category items, according to
     * the item's group formatting property or the default behavior.
     */
    public static boolean useFormattedValueForGrouping(DataItem item) throws GenerationException {
        // Only category items can group by formatted values; for any other usage the answer is
        // false without looking at the item's properties.
        DataItemActionType usage = item.getUsage();

        boolean isGroupBy = (usage == DataItemActionType.USAGE_CATEGORY);

        boolean useFormattedValueForGrouping;

        if (!isGroupBy) {
            useFormattedValueForGrouping = false; // N/A anyway, only applies to
                                                  // analysis/grouping
        }
        else {
            // For category items the explicit group-formatting property wins, and the default rule
            // applies only when that property is unset.
            useFormattedValueForGrouping = _isGroupFormatted(item);
        }

        return useFormattedValueForGrouping;
    }

    /**
     * Determines the default grouping behavior, ignoring any group
     * formatting property that has been set.
     * 
     * @param item
     *            the grouping data item
     * @return true if a category item is grouped by formatted values by default
     */
    public static boolean useFormattedValueForGroupingDefault(DataItem item) {
        // Same usage gate as useFormattedValueForGrouping, but the group-formatting property is
        // ignored and only the default rule applies.
        DataItemActionType usage = item.getUsage();
        boolean isGroupBy = (usage == DataItemActionType.USAGE_CATEGORY);

        boolean useFormattedValueForGrouping;

        if (!isGroupBy) {
            useFormattedValueForGrouping = false; // N/A anyway, only applies to
                                                  // analysis/grouping
        }
        else {
            useFormattedValueForGrouping = _isDefaultGroupFormatted(item);
        }

        return useFormattedValueForGrouping;
    }

    /**
     * The two explicit property values decide directly; any other value, including null, falls
     * back to the default rule. A MetadataException reading the property becomes a
     * GenerationException.
     */
    private static boolean _isGroupFormatted(DataItem item) throws GenerationException {
        
        DataItemActionType groupFormatting;
        
        try {
            groupFormatting = item.getGroupFormatting();
        } catch (MetadataException e) {
            throw new GenerationException(e);
        }

        boolean useFormattedValueForGrouping;

        if (groupFormatting == DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES) {
            useFormattedValueForGrouping = true;
        }
        else if (groupFormatting == DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES) {
            useFormattedValueForGrouping = false;
        }
        else {
            useFormattedValueForGrouping = _isDefaultGroupFormatted(item);
        }

        return useFormattedValueForGrouping;
    }

    /**
     * True only when the format transforms the data and formatting is forced, which is the same
     * result useFormattedValueForReference gives.
     */
    private static boolean _isDefaultGroupFormatted(DataItem item) {
        boolean formatTransformsData = isFormatTransforming(item);

        boolean useFormattedValueForGrouping;

        if (!formatTransformsData) {
            useFormattedValueForGrouping = false;
        }
        else {
            if (item.isFormattingForced()) {
                useFormattedValueForGrouping = true;
            }
            else {
                useFormattedValueForGrouping = false;
            }
        }

        return useFormattedValueForGrouping;
    }

    /**
     * Unlike grouping, there is no usage or sort-direction gate: the sort-formatting property, or
     * the default rule, is applied to every item.
     */
    public static boolean useFormattedValueForSorting(DataItem item) throws GenerationException {
        return _isSortFormatted(item);
    }

    /**
     * Determines the default sorting behavior, ignoring any sort formatting
     * property that has been set.
     * 
     * @param item
     *            the sorting data item
     * @return true if an item with a sort direction is sorted by formatted
     *         values by default
     */
    public static boolean useFormattedValueForSortingDefault(DataItem item) {
        DataItemActionType sort = item.getSortDirection();
        // Any non-null direction other than SORT_NONE counts, which is broader than
        // getSortFormat's test for exactly ascending or descending.
        boolean hasSortDirection = (sort != null && sort != DataItemActionType.SORT_NONE);

        boolean useFormattedValueForSorting;

        if (!hasSortDirection) {
            useFormattedValueForSorting = false;
        }
        else {
            useFormattedValueForSorting = _isDefaultSortFormatted(item);
        }

        return useFormattedValueForSorting;
    }

    /**
     * Same pattern as _isGroupFormatted: explicit property values win, anything else falls back to
     * the default rule, and metadata errors are wrapped.
     */
    private static boolean _isSortFormatted(DataItem item) throws GenerationException {
        DataItemActionType sortFormatting;
        
        try {
            sortFormatting = item.getSortFormatting();
        } catch (MetadataException e) {
            throw new GenerationException(e);
        }

        boolean useFormattedValueForSorting;

        if (sortFormatting == DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES) {
            useFormattedValueForSorting = true;
        }
        else if (sortFormatting == DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES) {
            useFormattedValueForSorting = false;
        }
        else {
            useFormattedValueForSorting = _isDefaultSortFormatted(item);
        }

        return useFormattedValueForSorting;
    }

    /**
     * A non-transforming format never sorts by formatted values. With formatting forced, aggregate
     * and detail items sort formatted, and category items sort formatted unless their underlying
     * type is numeric (2), date (4), time (5) or datetime (6). Without formatting forced, only
     * character (3) items sort formatted. Example: a forced category date item sorts by its raw
     * date, so chronological order is kept.
     */
    private static boolean _isDefaultSortFormatted(DataItem item) {
        // the default value is false unless the data item's format is transforming
        boolean formatTransformsData = isFormatTransforming(item);

        boolean useFormattedValueForSorting;

        if (!formatTransformsData) {
            useFormattedValueForSorting = false;
        }
        else {
            int typeWithoutFF = item.getExpressionTypeIgnoringFormattingForced();

            if (item.isFormattingForced()) {
                // aggregate formatting forced columns always use formatted
                // sort
                if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                    useFormattedValueForSorting = true;
                }
                // category columns w/ formatting forced sort by formatted
                // value, unless the column was a numeric, date, time or
                // datetime type
                else if (item.getUsage() == DataItemActionType.USAGE_CATEGORY) {

                    switch (typeWithoutFF) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        useFormattedValueForSorting = false;
                        break;
                    default:
                        useFormattedValueForSorting = true;
                    }
                }
                // detail formatting forced columns always use formatted sort
                else {
                    useFormattedValueForSorting = true;
                }
            }
            else {
                // without formatting forced only character columns sort formatted
                if (typeWithoutFF == 3) {
                    useFormattedValueForSorting = true;
                }
                else {
                    useFormattedValueForSorting = false;
                }
            }
        }

        return useFormattedValueForSorting;
    }
    
    // always false
    public static boolean useFormattedValueForSelect(DataItem item) throws GenerationException {
        // Returns false for every item, so select lists never switch to formatted values through
        // this check; the throws clause is never exercised.
        return false;
    }

    public static boolean isOutputDataFormatted(BusinessQuery query,
                                                SelectedItem selectedItem,
                                                boolean isChildQuery) {

        // Delegates with the selected item's own format type, which isOutputUnformatted reads when
        // deciding for forced numeric category items.
        DataItem dataItem = selectedItem.getItem();
        int formatType = selectedItem.getFormatType();
        
        return isOutputDataFormatted(query, dataItem, formatType, isChildQuery);
    }
    
    public static boolean isOutputDataFormatted(BusinessQuery query,
            DataItem dataItem,
            int formatType,
            boolean isChildQuery) 
    {
        // Output is formatted only when the reference itself yields formatted data. Then a forced
        // category item whose underlying type is numeric, date, time or datetime is formatted only
        // if unformatted output was not requested. Every other formatted item is always formatted.
        // Example: a forced category date item in a top-level query with RETURN_UNFORMATTED_DATA
        // set gives false, while the same item in a child query gives true.
        boolean dataItemIsFormatted = useFormattedValueForReference(dataItem);

        boolean formatOutput;

        // if the data item would not return format data no matter what, then
        // return false
        if (!dataItemIsFormatted) {
            formatOutput = false;
        }
        else {
            // if it generates formatted data, then if the format forcing is for
            // a category and the type without formatting forced is numeric,
            // the output is only formatted when the query and the format type
            // do not ask for unformatted data.
            boolean isFFCategory = dataItem.isFormattingForced() &&
                    dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY;

            if (!isFFCategory) {
                formatOutput = true;
            }
            else {
                int typeWithoutFF = dataItem.getExpressionTypeIgnoringFormattingForced();

                // date, time, datetime or numeric
                boolean isNumericTypeWithoutFF =
                    typeWithoutFF == 4
                        || typeWithoutFF == 5
                        || typeWithoutFF == 6
                        || typeWithoutFF == 2;
                
                if (!isNumericTypeWithoutFF) {
                    formatOutput = true;
                }
                else {
                    boolean isUnformattedData = isOutputUnformatted(query,
                                                                    isChildQuery,
                                                                    formatType);
                    if (isUnformattedData) {
                        formatOutput = false;
                    }
                    else {
                        formatOutput = true;
                    }
                }
            }
        }
        return formatOutput;
    }

    /**
     * Child queries always get false here, whatever the query property or format type says.
     */
    private static boolean isOutputUnformatted(BusinessQuery query,
                                               boolean isChildQuery,
                                               int formatType)
    {
        boolean isOutputUnformatted;
        
        // only calculate attribute unformattable value when the query is not
        // a child query of some other query.  Otherwise, it is false.
        
        isOutputUnformatted = false;
        if (!isChildQuery) {
            // The query-level property takes precedence; the selected item's format type is read
            // only when the property is false.
            boolean isUnformattedDataBQ = query.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
            
            // only need to check the formatType when RETURN_UNFORMATTED_DATA has not been set.
            // When RETURN_UNFORMATTED_DATA is set to true, ignore the value.
            isOutputUnformatted = isUnformattedDataBQ;
            if (!isOutputUnformatted) {
                // format type 1 means the output is unformatted
                isOutputUnformatted = formatType == 1;
            }
        }
        return isOutputUnformatted;
    }

    public static boolean isOutputDataFormatted(BusinessQuery query, SelectedItem selectedItem) {
        // Treats the query as top level, so the query property and format type are both
        // considered.
        return isOutputDataFormatted(query, selectedItem, false);
    }
    
    /**
     * Builds a one-line debug description of the item. A GenerationException from the
     * fraction-of-total check does not propagate; its text is shown in place of the flag. The type
     * ignoring formatting forced is added only when formatting is forced.
     */
    public static String toString(DataItem item) {
    	String isFoT = null;
    	try {isFoT = String.valueOf(FractionOfTotalUtilImpl.isFractionOfTotalItem(item));}
    	                catch (GenerationException e) {isFoT = e.toString();}
        return 
        		"Rsid="+item.getResultSetID()+", "+
				item.getIdentityString()+
        		", Usage="+item.getUsage()+
        		", Aggr="+item.getAggregationType()+
        		", ExprType="+item.getExpressionType()+
        		", Format="+item.getFormat()+
        		", isFF="+item.isFormattingForced()+
        		(item.isFormattingForced() ? 
        				" (ExprType w/o FF="+item.getExpressionTypeIgnoringFormattingForced()+")" :
        					"")+
				", isFoT="+isFoT
        ;
    }
    
    
    /**
     * Replaces each match of the regex pattern in code with the table name. When the bare name
     * needs escaping under PROC SQL rules, each match together with any word characters touching
     * it on both sides becomes one name literal. Example: code "from &T", pattern "&T", table "my
     * tab" gives "from 'my tab'n", and "x_&T_y" gives "'x_my tab_y'n". A null table name leaves
     * code unchanged.
     */
    public static String replaceTableName(String code, String pattern, String tableName) {
   	 
    	if (tableName != null) {
    		
    		 // if table name is a quoted name literal ('...'n), unquote it before proceeding
    		 
    		boolean isQuotedLiteral = tableName.length() > 2 && tableName.charAt(0) == '\''
					&& tableName.charAt(tableName.length() - 2) == '\'' && tableName.charAt(tableName.length()-1) == 'n';
    		
    		String unwrapped = isQuotedLiteral ? tableName.substring(1, tableName.length() - 2) : tableName;
    		// Backslashes and $ are escaped, since the regex replacement below would otherwise read a
    		// backslash as an escape and $ as a group reference.
    		String rawTableName = Matcher.quoteReplacement(unwrapped);
    		
    		// Only the unwrapped name is tested, so a name-literal input whose inner part is
    		// simple takes the plain branch below.
    		boolean needsQuoting = tableNeedsEscaping(rawTableName, LANG_ID_SAS_SQL_PROC);

    		if (needsQuoting) {
    			Pattern p = null;
    			
    			try {
    				// The pattern is inserted as a regex and is not quoted, so callers must pass
    				// valid regex text. $1 and $3 carry the word characters touching the match
    				// into the literal.
    				p = Pattern.compile("(\\w*)(" + pattern + ")(\\w*)");
    				Matcher m = p.matcher(code);	  				 
    				String replacedString = m.replaceAll("'$1" + rawTableName
    						+ "$3'n");
    				code = replacedString;
    			}
    			catch (IllegalArgumentException ise) {
    				// in case of a regex pattern match issue, fall back to
    				// the plain replaceAll.
    				code = code.replaceAll(pattern, tableName);
    				_logger.debug("regex pattern match failed in GenerationUtil. Pattern was \"" + p + "\".");
    			}
    		}
    		else {
    			 // The original tableName is the replacement, so an input like 'abc'n keeps its
    			 // literal form, and a plain simple name has no dollar sign or backslash to be
    			 // misread.
    			 code = code.replaceAll(pattern, tableName);
    		}
    	 }
	 return code;
	}
    
    /**
     * Only the identifier is escaped, under PROC SQL rules; the qualifier is used exactly as
     * given. Example: ("lib", "my col") gives lib.'my col'n, and ("lib", "sales") gives lib.sales.
     */
    public static String generateFullyQualifiedIdentifier(String qualifier, String identifier) {
        String escapedIdentifier = generateEscapedIdentifier(identifier);
        StringBuffer sb = new StringBuffer(qualifier);
        sb.append(".")
          .append(escapedIdentifier);
        
        return sb.toString();
    }
    
    public static String generateEscapedIdentifier(String identifier) {
        // PROC SQL rules escape only non-simple names, so reserved words pass unchanged here.
        boolean needsEscaping = GenerationUtil.columnNeedsEscaping(identifier, LANG_ID_SAS_SQL_PROC);
        String escapedIdentifier;
        
        if (needsEscaping) {
            escapedIdentifier = GenerationUtil.generateEscapedIdentifier(identifier, LANG_ID_SAS_SQL_PROC);
        }
        else {
            escapedIdentifier = identifier;
        }
        
        return escapedIdentifier;
    }
    /**
     * Generates a result set ID based on the data item's resources: for OLAP
     * items the unique name of the first OLAP resource (or the label) is
     * turned into an identifier; otherwise the SAS name of the first qualified
     * column is used, falling back to a new intra-model ID.
     * @throws MetadataException 
     */
    public static String generateResourceBasedRSID(
      final BusinessModel model,
      DataItem dataItem) throws MetadataException {
    	
      String rsid = dataItem.getIntraModelID(); // Default
      dataItem.getExpression();
      
      // OLAP items are named from the unique name of their first OLAP resource. Other items use
      // the SAS name of their first qualified column. Items with neither a resource nor an OLAP
      // structure fall back to the intra-model ID.
      if (dataItem.getStructure().isOLAP()) {
        OlapItem useForName = null;
         
        List<OlapItem> resources = dataItem.getResources(
          OlapItem.class,
          BusinessModel.SEARCH_THRU_ALL
        );
        if ( resources.size() > 0) useForName = resources.get(0);
        // Without any OLAP resource the label is used; a null label would make the cleanup below
        // throw.
        if (useForName != null) rsid = useForName.getUniqueName();
        else rsid = dataItem.getLabel();
        // A leading measures member prefix becomes M_. Example: "[Measures].[Sales Amount]"
        // becomes "M_[Sales Amount]", then "M__Sales_Amount_" after the bracket step, then
        // "M_Sales_Amount" after the underscore steps.
        rsid = rsid.replaceAll( "^\\[Measures\\]\\.", "M_" );
        // Each run of brackets, dots, quotes or whitespace becomes a single underscore. Example:
        // "[Time].[Year]" becomes "_Time_Year_" and then, after the trim steps below, "Time_Year".
        rsid = rsid.replaceAll( "[\\[\\.\\]'\\s\"]+", "_" );
        // Collapses repeated underscores, including ones already present in the source name,
        // before the leading and trailing ones are removed.
        rsid = rsid.replaceAll( "_+", "_" );
        rsid = rsid.replaceAll( "^_", "" );
        rsid = rsid.replaceAll( "_$", "" );
        // Names longer than 30 characters are cut to their first 29 characters before the model
        // turns them into an ID.
        if (rsid.length() > 30) rsid = rsid.substring(0,29);
        // The cleaned base name is handed to the model, and whatever the model returns becomes the
        // result set ID.
        rsid = model.generateIntraModelID(rsid);
      }
      else {
        QualifiedColumn useForName = null;
        List<QualifiedColumn> resources = dataItem.getResources(
          QualifiedColumn.class,
          BusinessModel.SEARCH_THRU_ALL
        );
        if ( resources.size() > 0) useForName = resources.get(0);
        // The column's SAS name is returned as is, without truncation and without going through
        // the model's generateIntraModelID.
        if (useForName != null) rsid = useForName.getSasName();
        else {
          rsid = dataItem.getIntraModelID(); // Default
          // Applies the same truncation rule as the OLAP branch to the fallback ID before the
          // model builds the final one.
          if (rsid.length() > 30) rsid = rsid.substring(0,29);
          rsid = model.generateIntraModelID(rsid);
        }
      }
      
      return rsid;
    }
}
