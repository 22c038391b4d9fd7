/*
 * Builds SQL text for the warranty data tables, runs it over JDBC and maps column values back into
 * domain types. Statements start from keys that getSqlString resolves through Schema for the
 * session. Arguments go in either as quoted literals (constructSqlString, executeSql,
 * createSqlInOpValueList) or as JDBC markers bound by setSqlArgs, and both paths share
 * convertJavaArg2SqlArg to turn domain objects into the stored codes that the get...ColumnValue
 * readers map back. Table-view queries come from constructSelectSQL and the count variants, whose
 * parseTableFilter appends each "?" to the SQL and its value to the caller's sqlArgs list in the
 * same order, so that list must be bound in order. All execute methods except executeTableCopy run
 * through the executeStatementInSpinLock retry loops, whose try count and sleep are static and
 * shared by every instance, while each instance keeps its session and an optional task used for
 * SQL logging.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.NumericInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeLevel;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.VariableSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageImportanceType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRow;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportAdhocTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Row;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.SortDirection;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.text.SASDateTimeFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/** Contains SQL utilities used for interacting with the database.
  *
 */
public final class SQLUtil {

    /** Logger. */
    private static Logger _logger = Logger.getLogger(SQLUtil.class.getName());

    /** Maximum number of tries of the retry loop (or spin lock) around
     *  calls to 'java.sql.PreparedStatement.execute()' and
     *  'java.sql.Statement.execute(String sql)'. A try that raises a
     *  SQLException is retried after a sleep.
     *  The system default for jdbcSpinLock max tries is 5.
     */
    private static int jdbcSpinLockMaxTries = 5;

    /** This controls the sleep duration (in milliseconds) between
     *  JDBC spinlock retries. The default is 200 (Java timers may
     *  be inaccurate so sleep duration may be more
     *  or less than the value set).
     */
    private static int jdbcSpinLockSleepMilliseconds = 200;

    /** Method to set jdbcSpinLockMaxTries value. */
    public static void setJDBCSpinLockMaxTries(int maxTries) {
        // Static, so the value applies to every SQLUtil in the JVM, and both
        // executeStatementInSpinLock loops read it on each call. The loops run while the try index
        // is at most this value. With 1, a failing statement is rethrown at once. With 0 or less,
        // the loop body never runs, so the statement is not executed at all and no exception is
        // raised.
        jdbcSpinLockMaxTries = maxTries;
    }

    /** Method to set jdbcSpinLockSleepMilliseconds value. */
    public static void setJDBCSpinLockSleepMilliseconds(int milliseconds) {
        // Static and shared by every instance; both retry loops read it before each retry sleep.
        // With the default 5 tries, a statement that keeps failing waits four times, about 800 ms
        // at the default 200, before the last error is rethrown. A negative value makes
        // Thread.sleep throw IllegalArgumentException at the first retry.
        jdbcSpinLockSleepMilliseconds = milliseconds;
    }

    /** Consistently handle creating Warranty boolean SQL values as Strings. */
    public static String createBooleanSQLColumnValue(boolean b) {
        // Produces the same "1"/"0" codes that convertJavaArg2SqlArg writes for a Boolean
        // argument. getBooleanColumnValue reads back only "1" as true, so these three must stay in
        // step.
        return (b ? BOOLEAN_TRUE_STR : BOOLEAN_FALSE_STR);
    }


    /** Name for the standard SAS 'WORK' library. */
    public static final String WORK_LIB_NAME = "WORK";

    /** String for the SQL 'NULL' value. */
    public static final String SQL_NULL = "NULL";

    /** Delimiter for items in lists. */
    public static final String LIST_ITEM_DELIM = ",";

    /** Delimiter for items in IN op values. */
    public static final String IN_OP_ITEM_DELIM = ",";

    /** Regex for SQL argument delimiter. */
    public static final String SQL_ARG_DELIM_REGEX = "\\?";


    /**
     * The SQL keyword constants carry a space on each side so the builders can append them
     * straight after names and values without adding separators. For example SELECT, "A", COMMA,
     * "B", FROM, "L.T" yields " SELECT A, B FROM L.T". The doubled spaces this produces do not
     * change the meaning of the SQL.
     */
    public static final String SELECT = " SELECT ";
    public static final String DISTINCT = " DISTINCT ";
    public static final String COUNT = " COUNT ";
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";
    public static final String SCHEMA_TABLE_SEPARATOR = ".";
    public static final String TABLE_COLUMN_SEPARATOR = ".";
    /**
     * The JDBC parameter marker. The builders append it for values bound later, and
     * constructSqlString, constructWhereClauseString and replaceArgDelimAt search for it again to
     * substitute literals. A "?" in template text is therefore always taken as a marker.
     */
    public static final String SQL_ARG_DELIM = "?";

    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String IN = " IN ";
    public static final String LIKE = " LIKE ";
    public static final String LIKE_WILDCARD = "%";
    /**
     * Placed between a column expression and LIKE by the NOT_CONTAINING search options, giving "
     * NOT  LIKE ".
     */
    public static final String NOT = " NOT ";

    public static final String COMMA = ", ";
    public static final String ASTERISK = "*";

    /**
     * LPAREN has a leading space and RPAREN a trailing one, so UPCASE + LPAREN + name + RPAREN
     * reads " UPCASE  (name) ".
     */
    public static final String LPAREN = " (";
    public static final String RPAREN = ") ";
    public static final String SINGLE_QUOTE = "'";

    public static final String EQ = " = ";
    /**
     * Written as the word NE rather than a symbol; appendSql emits it for the NOT_EQUAL_TO search
     * option.
     */
    public static final String NE = " NE ";
    public static final String LT = " < ";
    public static final String GT = " > ";
    public static final String LE = " <= ";
    public static final String GE = " >= ";
    public static final String UPCASE = " UPCASE ";

    public static final String ORDER_BY = " ORDER BY ";
    public static final String DESC = " DESC ";
    public static final String ASC = " ASC ";

    /**
     * Table aliases. L1 names the lookup table and L2 its linked label table in the joins built by
     * executeValidateInputFieldValuesSQL and constructSelectSQLUsingLabelTable. ColumnNameMap
     * prefixes label table columns with L2.
     */
    public static final String L1 = "L1";
    public static final String L2 = "L2";
    /**
     * Alias given to the derived table in the COUNT(*) wrappers built by the
     * constructSelectCountSQL overloads that take column metadata.
     */
    public static final String AS_NUMOBS = " AS NUMOBS";

    /**
     * Never true, so a query whose WHERE clause is this predicate returns its columns but no rows.
     */
    public static final String NO_ROWS_TO_RETURN_WHERE_CLAUSE = " 0 = 1 ";
    public static final String CREATE = " CREATE ";
    public static final String TABLE = " TABLE ";
    public static final String LABEL = " LABEL ";
    public static final String FORMAT = " FORMAT ";
    public static final String NUM = " NUM ";
    public static final String CHAR = " CHAR ";
    public static final String FORMAT_WIDTH_DOT = ".";
    public static final String INSERT_INTO = " INSERT INTO ";
    public static final String VALUES = " VALUES ";


    /** {0} = schema, {1} = table name
     */
    public static final String SELECT_COUNT_FROM_SQL = "SELECT COUNT(*) FROM {0}.{1} ";

    /** For making a copy of a table.
     *  {0} = target schema, {1} = target table name, {2} = source schema, {3} = source table name.
     */
    public static final String COPY_TABLE_SQL = "CREATE TABLE {0}.{1} SELECT * FROM {2}.{3}";

    /** {0} = Id string (an analysis, data selection, or subsetting filter ID).
     */
    public static final String DATA_FILTER_VARIABLES_TABLE_FORMAT = "{0}_options";
    /**
     * The DATA_FILTER_VARIABLES, PBOC and ANALYSIS formats all yield the same name: the ID's
     * internal form followed by "_options". createAOChildTableName and createDSChildTableName both
     * use this one.
     */
    public static final String PBOC_OPTIONS_TABLE_FORMAT = "{0}_options";
    public static final String ANALYSIS_OPTIONS_TABLE_FORMAT = "{0}_options";
    /**
     * Subsetting option tables differ by selection type: createSubsettingChildTableName uses the
     * psc form for PRODUCT and the esc form for CLAIM.
     */
    public static final String SUBSETTING_PSC_OPTIONS_TABLE_FORMAT = "{0}_psc_options";
    public static final String SUBSETTING_ESC_OPTIONS_TABLE_FORMAT = "{0}_esc_options";

    /** {0} = Id string (a subsetting filter ID).
     */
    public static final String SUBSETTING_DRILLINFO_TABLE_FORMAT = "{0}_drillinfo";

    /** {0} = schema, {1} = Id string (a subsetting filter ID).
     */
    public static final String SUBSETTING_DRILLINFO_SCHEMA_AND_TABLE_FORMAT = "{0}.{1}_drillinfo";
    /** {0} = Id for EI Run group string.
     */
    public static final String ALERT_NOTES_TABLE_FORMAT_AUTOMATED = "Eialertnotestatus_{0}";
    /**
     * createAlertNotesTableName picks among these by EIType. The threshold name has no {0}, so
     * MessageFormat returns it unchanged and every run group shares one threshold notes table.
     */
    public static final String ALERT_NOTES_TABLE_FORMAT_ANALYTIC = "{0}_alertnotestatus";
    public static final String ALERT_NOTES_TABLE_FORMAT_THRESHOLD = "eithreshold_notes";

    /** {0} = Id string (a run group Id).
     */
    public static final String ALERTS_TABLE_FORMAT_AUTOMATED = "Eialerts_{0}";
    /**
     * When getEmergingIssuesAlertNotesTableSQL fills its second placeholder, ANALYTICAL run groups
     * use the analytic alerts format and all other types use the automated one.
     */
    public static final String ALERTS_TABLE_FORMAT_ANALYTIC = "{0}_alertstable";
    public static final String ALERTS_AND_NOTES_TABLE_FORMAT = "Eialertnotestatus_{0}";

    /**
     * Codes for ProjectNodeType columns. convertJavaArg2SqlArg writes them and
     * getProjectNodeTypeColumnValue reads them back with a case-sensitive match.
     */
    public static final String PROJECT_DATA_NODE_TYPE = "D";
    public static final String PROJECT_ANALYSIS_NODE_TYPE = "A";

    /**
     * Booleans are stored as these one-character strings, not as SQL boolean values.
     */
    public static final String BOOLEAN_TRUE_STR = "1";
    public static final String BOOLEAN_FALSE_STR = "0";

    /**
     * Status codes stored in analysis rows. convertJavaArg2SqlArg writes them and
     * getAnalysisStatusForCode reads them back case-insensitively, so adding a status means
     * editing both.
     */
    public static final String NOT_READY_STATUS = "NR";
    public static final String SUBMITTED_STATUS = "S";
    public static final String UPDATING_STATUS = "U";
    public static final String READY_STATUS = "R";
    public static final String ERROR_STATUS = "E";

    /**
     * Batch type codes, written by convertJavaArg2SqlArg and read by
     * getAnalysisBatchTypeColumnValue.
     */
    public static final String NOW_BATCHTYPE = "N";
    public static final String LATER_BATCHTYPE = "L";
    public static final String SAVE_ONLY_BATCHTYPE = "S";

    /**
     * Execution type codes for PARENT and CHILD analyses, converted both ways by
     * convertJavaArg2SqlArg and getAnalysisExecutionTypeColumnValue.
     */
    public static final String PARENT_EXEC_TYPE = "P";
    public static final String CHILD_EXEC_TYPE = "C";

    public static final String DATA_NODE_TYPE = "D";
    public static final String ANALYSIS_NODE_TYPE = "A";

    /**
     * Data selection codes: PRODUCT is stored as "P" and CLAIM as "E".
     */
    public static final String PRODUCT_DATA_TYPE_GROUP = "P";
    public static final String EVENT_DATA_TYPE_GROUP = "E";

    /**
     * Header and detail data type level codes, read by getDataTypeLevelColumnValue.
     */
    public static final String DATA_TYPE_LEVEL_HEADER = "H";
    public static final String DATA_TYPE_LEVEL_DETAIL = "D";

    /**
     * Workspace flag codes. In both directions "P" corresponds to
     * WorkspaceFlag.PROJECT_WORKSPACE_COMP, not to a plain project workspace value.
     */
    public static final String WORKSPACE_FLAG_FILTER_WORKSPACE = "F";
    public static final String WORKSPACE_FLAG_FILTER_WORKSPACE_HIDDEN = "H";
    public static final String WORKSPACE_FLAG_PROJECT_WORKSPACE_DN = "D";
    public static final String WORKSPACE_FLAG_PROJECT_WORKSPACE = "P";
    public static final String WORKSPACE_FLAG_REPORT_WORKSPACE = "R";
    public static final String WORKSPACE_FLAG_REPORT_WORKSPACE_COMP = "C";
    public static final String WORKSPACE_FLAG_EI_WORKSPACE = "E";
    public static final String WORKSPACE_FLAG_EI_WORKSPACE_COMP = "I";

    /**
     * Auto-update type codes, converted both ways by convertJavaArg2SqlArg and
     * getAutoUpdateTypeColumnValue.
     */
    public static final String AUTO_UPDATE_NONE = "N";
    public static final String AUTO_UPDATE_REPLACE = "R";
    public static final String AUTO_UPDATE_CREATE_NEW = "C";
    public static final String AUTO_UPDATE_STATIC = "S";

    /**
     * Variable source codes, matched case-insensitively by getVariableSourceColumnValue.
     */
    public static final String VARIABLE_SOURCE_FACT = "FACT";
    public static final String VARIABLE_SOURCE_CALCULATED = "CALC";


    /** Session Info object encapsulating session attributes,
     *  like: user name, action, locale, etc.
     */
    private final SessionInfo _si;


    /**
     * Optional. When null, logSql skips the job comment and writes "?" as the job ID in timing
     * entries.
     */
    private TaskInterface _taskIfc;

    /**
     * Constructor.
     */
    public SQLUtil(SessionInfo si, TaskInterface taskIfc) {
        // Keeps the session used for SQL key lookup, schema names, locales and the user name in
        // timing logs; taskIfc may be null.
        _si = si;
        _taskIfc = taskIfc;
    }  // end ctor().




    /**
     * Method for getting the session info object.
     *
     * @return The session info object for this session.
     */
    public final SessionInfo getSessionInfo() {
        return _si;
    }  // end getSessionInfo().





    /** Method to output a SQL query string to the log file.
     */
    public void logSql(String sql) {
        // Two independent switches control logging. SQL capture writes the statement to the owning
        // job's comments, with ";<br>" appended, and to the logger. Job timings add it to the
        // summary index under the session user and job. With both switches off, nothing is logged.
        if (LogCaptureUtil.isCaptureSQLQueriesEnabled()) {
            if (_taskIfc != null) {
                _taskIfc.getOwningJob().logJobComment(sql + ";<br>");
            }
            _logger.info(sql);
        }

        if (LogCaptureUtil.isJobTimingsEnabled()) {
            // Without a task there is no owning job to ask, so "?" is written as the job ID.
            String jobId = (_taskIfc != null ? _taskIfc.getOwningJob().getJobId() : "?");
            QueueUtil.writeCommentToSummaryIndex(_si.getUserUniqueName(), jobId, "SQL", sql);
        }
    }



    public AttributeFilterUtil newAttributeFilterUtil(AttributeFilter af) {
        // The new helper receives this instance, so it shares this session and this logging.
        return new AttributeFilterUtil(this, af);
    }




    public String getSqlString(String sqlKey) {
        // Every build and execute method passes its SQL through here, so callers supply keys that
        // Schema.getSqlString resolves with this session. executeValidateInputFieldValuesSQL also
        // passes SQL text it built itself along this path.
        return Schema.getSqlString(sqlKey, getSessionInfo());
    }




    public String constructSqlString(String sql, Object[] sqlArgs, String whereClause, Object[] whereArgs)
    {
        // Both parts are resolved from keys first. A null where key stays null, so no where text
        // is added.
        sql = getSqlString(sql);
        whereClause = (whereClause != null ? getSqlString(whereClause) : null);

        // Inline substitution: each converted argument replaces the first remaining "?" from left
        // to right, so args must be in marker order. quoteReplacement is needed because
        // replaceFirst treats "$" and "\" in a replacement specially. Example: "UPDATE T SET A =
        // ?, B = ?" with {"O'Brien", null} becomes "UPDATE T SET A = 'O''Brien', B = NULL".
        // Surplus arguments change nothing, and missing ones leave "?" in the text.
        if (sqlArgs != null) {
            String[] converted = convertSqlStatementArgsArray(sqlArgs);
            int len = converted.length;
            for (int i=0; i<len; i++) {
                sql = sql.replaceFirst(SQL_ARG_DELIM_REGEX, Matcher.quoteReplacement(converted[i]));
            }
        }


        // The where clause is filled only when it has arguments; without them its markers are kept
        // as they are.
        if (whereClause != null && whereArgs != null) {
            whereClause = constructWhereClauseString(whereClause, whereArgs);
        }


        // The two parts are joined by one space; with a null where clause the statement text is
        // returned alone.
        String combinedSql = combineSqlStrings(sql, whereClause);
        return combinedSql;
    }

    /**
     * Unlike constructSqlString, the clause here is already text, not a key. Collections become IN
     * value lists and other values become quoted literals, each replacing the next "?". For
     * example, "A = ? AND B IN (?)" with {"x", ["p","q"]} gives "A = 'x' AND B IN ('p','q')".
     */
    public String constructWhereClauseString(String whereClause, Object[] whereArgs) {
        String[] converted = convertWhereClauseArgsArray(whereArgs);
        int len = whereArgs.length;

        for (int i=0; i<len; i++) {
            whereClause = whereClause.replaceFirst(SQL_ARG_DELIM_REGEX, Matcher.quoteReplacement(converted[i]));
        }

        return whereClause;
    }

    /**
     * Repeats one keyed fragment nFragments times, each in parentheses and joined by op. For
     * fragment "C = ?", a count of 2 and OR, the result is " WHERE  (C = ?)  OR  (C = ?) ". The
     * markers are left for the caller to bind, one set per fragment. With 0 fragments, only "
     * WHERE " is returned.
     */
    public String constructMultiFragmentWhereClause(String fragmentKey, int nFragments, String op) {
        String fragment = getSqlString(fragmentKey);
        StringBuffer whereClause = new StringBuffer(WHERE);

        for (int i=0; i<nFragments; i++) {
            if (i > 0) {
                whereClause.append(op);
            }
            whereClause.append(LPAREN);
            whereClause.append(fragment);
            whereClause.append(RPAREN);
        }

        return whereClause.toString();
    }

    /** Convert the SQL statement argument values (as objects) into
     *  strings suitable for use in a SQL statement.
     */
    private String[] convertSqlStatementArgsArray(Object[] args) {
        // Used for statement arguments written as literals. A Collection becomes one quoted comma
        // list, the form getStringListColumnValue reads back; for example [1,"x"] becomes "'1,x'".
        // Strings from convertJavaArg2SqlArg are quoted, and null or SQLNull becomes NULL. Other
        // results, such as numbers or the Double used for dates, are written unquoted with
        // toString.
        String[] converted = new String[args.length];

        int len = args.length;
        for (int i=0; i<len; i++) {
            Object javaArg = args[i];
            Object sqlArg;

            if (javaArg instanceof Collection) {
                // A list of items stored as a single quoted list string.
                sqlArg = quoteIt(createStringListColumnValue((Collection) javaArg));
            }
            else {
                sqlArg = convertJavaArg2SqlArg(javaArg);
                if (sqlArg instanceof String) {
                    sqlArg = quoteIt((String) sqlArg);
                }
                else if (sqlArg == null) {
                    sqlArg = SQL_NULL;
                }
                else if (sqlArg instanceof SQLNull) {
                    sqlArg = SQL_NULL;
                }
            }

            converted[i] = sqlArg.toString();
        }

        return converted;
    }

    /** Convert the SQL statement 'WHERE' clause argument values
     *  (as objects) into strings suitable for use in a SQL statement.
     */
    private String[] convertWhereClauseArgsArray(Object[] args) {
        // Follows the same rules as convertSqlStatementArgsArray, except that a Collection becomes
        // a bare IN value list such as "'A','B'", meant for a clause written as "IN (?)".
        String[] converted = new String[args.length];

        int len = args.length;
        for (int i=0; i<len; i++) {
            Object javaArg = args[i];
            Object sqlArg;

            if (javaArg instanceof Collection) {
                // A list of items for an IN operation value list.
                sqlArg = createSqlInOpValueList((Collection) javaArg);
            }
            else {
                sqlArg = convertJavaArg2SqlArg(javaArg);
                if (sqlArg instanceof String) {
                    sqlArg = quoteIt((String) sqlArg);
                }
                else if (sqlArg == null) {
                    sqlArg = SQL_NULL;
                }
                else if (sqlArg instanceof SQLNull) {
                    sqlArg = SQL_NULL;
                }
            }

            converted[i] = sqlArg.toString();
        }

        return converted;
    }



    /**
     * Builds the statement with inline literals, so the text sent to the database is exactly what
     * is logged. On success, the open Statement and its result are returned, and the caller must
     * close it, for example with closeStatement. On failure, the statement is closed here before
     * the exception is rethrown. The timing entry is written in both cases.
     */
    public Statement executeStatement(Connection dbx, String sqlString, Object[] sqlArgs, String whereString, Object[] whereArgs)
            throws SQLException
    {
        long start = System.currentTimeMillis();
        String sql = constructSqlString(sqlString, sqlArgs, whereString, whereArgs);
        logSql(sql);

        Statement stmt = null;
        try {
            stmt = dbx.createStatement();
            executeStatementInSpinLock(stmt, sql);
        }
        catch (SQLException e) {
            closeStatement(stmt);
            throw e;
        }
        finally {
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1L, finish);
        }

        return stmt;
    }

    /**
     * Parameterized variant. Statement arguments are bound as given, with a Collection turned into
     * one comma list string. Collection where arguments are written into the clause as IN lists
     * and dropped from the bound list. Statement markers are numbered before where markers,
     * matching their order in the combined text. The returned statement is open and belongs to the
     * caller; a scrollable one is also updatable.
     */
    public PreparedStatement executePreparedStatement(Connection dbx, String sql, Object[] sqlArgs, String whereClause, Object[] whereArgs, boolean scrollableResultSet) throws SQLException {
        long start = System.currentTimeMillis();
        sql = getSqlString(sql);
        whereClause = (whereClause != null ? getSqlString(whereClause) : null);

        PreparedStatement stmt = null;
        String combinedSql = null;

        try {
            StringBuffer handledSql = new StringBuffer();
            ArrayList handledSqlArgs = new ArrayList();
            handleSqlArgs(sql, sqlArgs, handledSql, handledSqlArgs);

            StringBuffer handledWhereClause = new StringBuffer();
            ArrayList handledWhereArgs = new ArrayList();
            handleWhereArgs(whereClause, whereArgs, handledWhereClause, handledWhereArgs);

            combinedSql = combineSqlStrings(handledSql.toString(), handledWhereClause.toString());
            logSql(combinedSql);

            // TYPE_SCROLL_INSENSITIVE lets the caller move back and forth over a result that does
            // not reflect later changes, and CONCUR_UPDATABLE allows rows to be updated through
            // it.
            if (scrollableResultSet) {
                stmt = dbx.prepareStatement(
                        combinedSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
            } else {
                stmt = dbx.prepareStatement(combinedSql);
            }

            setSqlArgs(stmt, handledSqlArgs, handledWhereArgs);
            executeStatementInSpinLock(stmt);
        }
        catch (SQLException e) {
            closeStatement(stmt);
            // The failed statement is closed, and the error is replaced by one that names the root
            // cause message and the SQL; the original exception is not attached as its cause.
            throw handleQueryError(e, combinedSql);
        }
        finally {
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1L, finish);
        }

        return stmt;
    }

    /**
     * Uses the root cause's localized message, or its class name when that is empty, then appends
     * " SQL: " and the query when one is known. For example, a root cause "table not found" and
     * query "SELECT 1" give "Failed JDBC query: table not found SQL: SELECT 1".
     */
    private SQLException handleQueryError(Throwable e, String query) {
        Throwable rootCause = QueueClientUtil.getRootCause(e);
        String message = rootCause.getLocalizedMessage();
        if (QueueClientUtil.isEmpty(message)) {
            message = rootCause.getClass().getName();
        }

       if (!QueueClientUtil.isEmpty(query)) {
            message = message + " SQL: " + query;
        }

        return new SQLException("Failed JDBC query: " + message);
    }


    /**
     * Rebinds and runs a statement that is already prepared. Because no clause text is given, a
     * Collection where argument is removed from the list without being written anywhere. The
     * statement's markers must therefore match the remaining arguments. A Collection statement
     * argument is still bound as one comma list.
     */
    public void executePreparedStatement(PreparedStatement stmt, Object[] sqlArgs, Object[] whereArgs) throws SQLException {
        ArrayList handledSqlArgs = new ArrayList();
        handleSqlArgs(null, sqlArgs, null, handledSqlArgs);

        ArrayList handledWhereArgs = new ArrayList();
        handleWhereArgs(null, whereArgs, null, handledWhereArgs);

        setSqlArgs(stmt, handledSqlArgs, handledWhereArgs);
        executeStatementInSpinLock(stmt);
    }


    /**
     * Uses MessageFormat placeholders such as {0}, not "?" markers. With convertArgs, the
     * arguments are first turned into quoted literals. Without it, MessageFormat formats them in
     * the default locale, so a number like 1234 can come out with grouping as "1,234". Single
     * quotes in the template are MessageFormat quote characters and must be doubled there to reach
     * the SQL. Failures are wrapped in a WarrantyException carrying the SQL, and the statement is
     * always closed.
     */
    public void executeSql(Connection dbx, String sqlKey, Object[] args, boolean convertArgs) throws WarrantyException {
        long start = System.currentTimeMillis();

        if (convertArgs) {
            args = convertSqlStatementArgsArray(args);
        }
        String sqlPattern = getSqlString(sqlKey);
        String sql = MessageFormat.format(sqlPattern, args);

        Statement stmt = null;
        try {
            stmt = dbx.createStatement();
            logSql(sql);
            executeStatementInSpinLock(stmt, sql);
        }
        catch (SQLException e) {
            throw new WarrantyException("Problem executing: " + sql, e);
        }
        finally {
            closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1L, finish);
        }
    }

    /**
     * Formats the same way as the Connection variant, but the caller's Statement is left open for
     * further use, and a SQLException reaches the caller unwrapped.
     */
    public void executeSql(Statement stmt, String sqlKey, Object[] args, boolean convertArgs) throws SQLException {
        long start = System.currentTimeMillis();

        if (convertArgs) {
            args = convertSqlStatementArgsArray(args);
        }

        try {
            String sqlPattern = getSqlString(sqlKey);
            String sql = MessageFormat.format(sqlPattern, args);

            logSql(sql);
            executeStatementInSpinLock(stmt, sql);
        }
        finally {
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1L, finish);
        }
    }



    /** Executes a table copy from supplied source table to supplied target table.
     */
    public void executeTableCopy(Connection dbx, Schema sourceSchema, String sourceTableName, Schema targetSchema, String targetTableName) throws WarrantyException {
        // Resolves both schema names for the session and fills COPY_TABLE_SQL, target first. This
        // calls executeUpdate directly, so unlike the other execute methods there is no retry.
        // Failures become a WarrantyException, and the statement is always closed.
        long start = System.currentTimeMillis();

        String sourceSchemaName = Schema.getSchemaName(getSessionInfo(), sourceSchema);
        String targetSchemaName = Schema.getSchemaName(getSessionInfo(), targetSchema);
        String sql = MessageFormat.format(COPY_TABLE_SQL, targetSchemaName, targetTableName, sourceSchemaName, sourceTableName);

        Statement stmt = null;
        try {
            stmt = dbx.createStatement();
            logSql(sql);
            stmt.executeUpdate(sql);
        }
        catch (SQLException e) {
            throw new WarrantyException("Problem copying table: " + sql, e);
        }
        finally {
            closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1L, finish);
        }
    }



    public String constructSelectLookupTableSQL(LookupTableMetadata lookup, List limitingValues) {

        String firstColumnName;
        String secondColumnName;
        // The value and label columns are selected in the order of their fixed index constants, so
        // callers reading columns 1 and 2 get the smaller index first.
        if (LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
            firstColumnName = lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName();
            secondColumnName = lookup.getColumnMetadata(lookup.getLabelColumnIndex()).getName();
        }
        else {
            firstColumnName = lookup.getColumnMetadata(lookup.getLabelColumnIndex()).getName();
            secondColumnName = lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName();
        }


        StringBuffer sql = new StringBuffer(SELECT);
        sql.append(firstColumnName);
        sql.append(COMMA);
        sql.append(secondColumnName);

        sql.append(FROM);
        sql.append(lookup.getTableDescriptor().getLibrary().getName());
        sql.append(SCHEMA_TABLE_SEPARATOR);
        sql.append(lookup.getTableDescriptor().getName());

        // Append the where clause that may be defined.
        String whereClause = lookup.getWhereClause();
        // The lookup's own where clause text is appended unchanged.
        if (!isNullOrEmpty(whereClause)) {
            sql.append(WHERE);
            sql.append(whereClause);
        }

        // Append predetermined values if applicable
        if (limitingValues != null && !limitingValues.isEmpty()) {
            // Limiting values are matched case-insensitively: the column is wrapped in UPCASE, and
            // the IN list is upper-cased in the default locale after quoting. For ["ab","Cd"] this
            // appends " UPCASE  (VAL)  IN  ('AB','CD') ". It is joined by AND when a lookup where
            // clause was already written.
            String inOpValueList = createSqlInOpValueList(limitingValues);

            if (!isNullOrEmpty(whereClause)) {
                sql.append(AND);
            }
            else {
                sql.append(WHERE);
            }
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName());
            sql.append(RPAREN);
            sql.append(IN);
            sql.append(LPAREN);
            sql.append(inOpValueList.toUpperCase());
            sql.append(RPAREN);
        }

        return sql.toString();
    }

    /**
     * Finds which of the given input values exist in a lookup table, matching each against either
     * the value column or the label column. The label column comes from the linked label table
     * when one is set. Each value's actual value is changed in place by getLookUpTableValue before
     * binding, so callers see the upper-cased form when that option is on. The prepared statement
     * is returned open for the caller to read and close.
     */
    public Statement executeValidateInputFieldValuesSQL(Connection dbx, LookupTableMetadata lookup, List inputFieldValues) throws SQLException {

        // Retrieve the linked label table metadata (if defined).
        LookupTableMetadata labelTable = lookup.getLabelTable();


        //
        // Construct the SELECT portion of the query.
        //
        StringBuffer selectSql = new StringBuffer(SELECT);
        // With a label table, the lookup table (L1) and label table (L2) are joined on their value
        // columns, and the L2 label column is returned next to the L1 value.
        if (labelTable != null) {
            selectSql.append(L1);
            selectSql.append(TABLE_COLUMN_SEPARATOR);
            selectSql.append(lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName());

            selectSql.append(COMMA);
            selectSql.append(L2);
            selectSql.append(TABLE_COLUMN_SEPARATOR);
            selectSql.append(labelTable.getColumnMetadata(labelTable.getLabelColumnIndex()).getName());

            selectSql.append(FROM);
            selectSql.append(lookup.getTableDescriptor().getLibrary().getName());
            selectSql.append(SCHEMA_TABLE_SEPARATOR);
            selectSql.append(lookup.getTableDescriptor().getName());
            selectSql.append(" ");
            selectSql.append(L1);

            selectSql.append(COMMA);
            selectSql.append(labelTable.getTableDescriptor().getLibrary().getName());
            selectSql.append(SCHEMA_TABLE_SEPARATOR);
            selectSql.append(labelTable.getTableDescriptor().getName());
            selectSql.append(" ");
            selectSql.append(L2);
        }
        else {
            selectSql.append(lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName());

            selectSql.append(COMMA);
            selectSql.append(lookup.getColumnMetadata(lookup.getLabelColumnIndex()).getName());

            selectSql.append(FROM);
            selectSql.append(lookup.getTableDescriptor().getLibrary().getName());
            selectSql.append(SCHEMA_TABLE_SEPARATOR);
            selectSql.append(lookup.getTableDescriptor().getName());
        }


        //
        // Construct a parameter marker list using the number of
        // parameters specified as input.
        //
        StringBuffer paramMarkerList = new StringBuffer(IN);
        // One "?" per input value; for example, three values give " IN  (?, ?, ?) ". The same list
        // is appended twice below, once for each tested column.
        paramMarkerList.append(LPAREN);
        int nMarkers = inputFieldValues.size();
        for (int i=0; i<nMarkers; i++) {

            InputFieldValue ifValue = (InputFieldValue) inputFieldValues.get(i);

            Object actualValue = ifValue.getActualValue();
            // Only String actual values are adjusted. Other values are bound as they are through
            // convertJavaArg2SqlArg, which unwraps each InputFieldValue.
            if (actualValue instanceof String) {
                ifValue.setActualValue(getLookUpTableValue((String) actualValue, getSessionInfo().getLocale()));
            }

            if (i > 0) {
                paramMarkerList.append(COMMA);
            }
            paramMarkerList.append(SQLUtil.SQL_ARG_DELIM);
        }
        paramMarkerList.append(RPAREN);


        // The marker list is used twice, so the values are needed twice.
        ArrayList whereArgs = new ArrayList(inputFieldValues);
        // For values [a, b] the bound list is [a, b, a, b]. The first two fill the value-column IN
        // list and the last two fill the label-column IN list, in that text order.
        whereArgs.addAll(inputFieldValues);


        // Construct the WHERE portion of the query.
        //
        StringBuffer whereSql = new StringBuffer(SQLUtil.WHERE);
        // The two IN tests are ORed inside parentheses, so the join condition and any lookup where
        // clause apply to both. getLookUpTableColumnName wraps each column in UPCASE when the same
        // option upper-cases the values.
        if (labelTable != null) {

            whereSql.append(L1);
            whereSql.append(TABLE_COLUMN_SEPARATOR);
            whereSql.append(lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName());
            whereSql.append(EQ);
            whereSql.append(L2);
            whereSql.append(TABLE_COLUMN_SEPARATOR);
            whereSql.append(labelTable.getColumnMetadata(labelTable.getValueColumnIndex()).getName());
            whereSql.append(AND);

            whereSql.append(LPAREN);

            // Append first where test (for the lookup table value).
            whereSql.append(getLookUpTableColumnName(L1+TABLE_COLUMN_SEPARATOR+lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName()));
            whereSql.append(paramMarkerList);

            whereSql.append(SQLUtil.OR);

            // Append second where test (for the linked label table label value).
            whereSql.append(getLookUpTableColumnName(L2+TABLE_COLUMN_SEPARATOR+labelTable.getColumnMetadata(labelTable.getLabelColumnIndex()).getName()));
            whereSql.append(paramMarkerList);

            whereSql.append(RPAREN);

        }
        else {
            whereSql.append(LPAREN);

            // Append first where test (for the lookup table value).
            whereSql.append(getLookUpTableColumnName(lookup.getColumnMetadata(lookup.getValueColumnIndex()).getName()));
            whereSql.append(paramMarkerList);
            whereSql.append(OR);

            // Append second where test (for the lookup table label value).
            whereSql.append(getLookUpTableColumnName(lookup.getColumnMetadata(lookup.getLabelColumnIndex()).getName()));
            whereSql.append(paramMarkerList);
            whereSql.append(RPAREN);
        }

        // Append the where clause that may be defined.
        String whereClause = lookup.getWhereClause();
        if (!isNullOrEmpty(whereClause)) {
            whereSql.append(AND);
            whereSql.append(whereClause);
        }

        // Execute the prepared statement.
        PreparedStatement stmt = executePreparedStatement(dbx, selectSql.toString(), null, whereSql.toString(), whereArgs.toArray(), /* scrollableResultSet */ false);
        // The built SELECT text was passed as the statement and the WHERE text as the clause, so
        // their markers are numbered in that order. The statement stays open for the caller.
        return stmt;
    }


    public String constructSelectCountSQL(String libName, String tableName, String whereClause) {
        // Fills SELECT_COUNT_FROM_SQL with the library and table names, and appends the where
        // clause text when it is not empty.
        StringBuffer sql = new StringBuffer(MessageFormat.format(SELECT_COUNT_FROM_SQL, libName, tableName));
        if (!isNullOrEmpty(whereClause)) {
            sql.append(WHERE);
            sql.append(whereClause);
        }

        return sql.toString();
    }

    /** Similar to constructSelectSQL, but replacing the columns selected
     *  with a COUNT(*) along with optional parts.
     */
    public String constructSelectCountSQL(TableDescriptor td, TableFilter tf, List sqlArgs) {
        // Filter conditions come first. parseTableFilter writes "?" markers and appends their
        // values to sqlArgs, which the caller must then bind in order. A lookup table's own where
        // clause follows, joined by AND when a filter was written.
        StringBuffer sql = new StringBuffer(MessageFormat.format(SELECT_COUNT_FROM_SQL, td.getLibrary().getName(), td.getName()));

        boolean isTableFilterApplied = false;
        if (shouldApplyTableFilter(tf)) {
            sql.append(WHERE);
            sql.append(parseTableFilter(tf, sqlArgs, new ColumnNameMap()));
            isTableFilterApplied = true;
        }

        if (td instanceof LookupTableMetadata) {
            // Append the where clause that may be defined.
            String whereClause = ((LookupTableMetadata) td).getWhereClause();
            if (!isNullOrEmpty(whereClause)) {
                if (isTableFilterApplied) {
                    sql.append(AND);
                }
                else {
                    sql.append(WHERE);
                }
                sql.append(whereClause);
            }
        }

        return sql.toString();
    }

    /**
     * True only when the filter has entries and at least one of them asks for words or for hiding
     * missing data. These are the same tests parseTableFilter applies, so a WHERE is never written
     * without a condition after it.
     */
    private boolean shouldApplyTableFilter(TableFilter tf) {
        boolean result = false;
        if (tf != null && tf.hasColumnSearchEntries() && !areThereOnlySearchEntriesWithHideMissingDataFalse(tf)) {
            result = true;
        }

        return result;
    }
    
    /**
     * Returns false as soon as one entry has a search option with at least one word, or has
     * exclude-missing set to true. Returns true for a null filter, a null entry list, or entries
     * that ask for neither.
     */
    private boolean areThereOnlySearchEntriesWithHideMissingDataFalse(TableFilter tf) {
       
        if (tf != null && tf.getColumnSearchEntries() != null) {
        	Iterator columnSearchEntriesIterator = tf.getColumnSearchEntries().iterator();
			while (columnSearchEntriesIterator.hasNext()) {
				TableFilter.ColumnSearchEntry columnSearchEntry = (TableFilter.ColumnSearchEntry) columnSearchEntriesIterator.next();
				if (	(columnSearchEntry.getColumnSearchOption() != null && 
						 columnSearchEntry.getWords() != null && 
						 columnSearchEntry.getWords().size() > 0)
					||
						(columnSearchEntry.getExcludeMissingData() != null && 
						 columnSearchEntry.getExcludeMissingData()
						)){ 
						return false;
				}
			}	
        }
        return true;
    }

    public String constructSelectCountSQL(TableMetadata tableMeta, TableFilter tf, List sqlArgs) {
		// Counts the rows the full select would return by wrapping it as a derived table, e.g. "
		// SELECT  COUNT  (*)  FROM  ( SELECT A FROM L.T ... )  AS NUMOBS". Filter values are still
		// added to sqlArgs by constructSelectSQL and must be bound.
		StringBuffer sql = new StringBuffer(SELECT);
		sql.append(COUNT);
		sql.append(LPAREN);
		sql.append(ASTERISK);
		sql.append(RPAREN);
		sql.append(FROM);
		sql.append(LPAREN);

        // We are going to use the entire query minus the final ORDER BY (if there)
        // as a sub-query to the count statement.
        String subQuery = constructSelectSQL(tableMeta, tf, null, sqlArgs);
        // The text is cut from the first " ORDER BY " found in its upper-cased form to the end,
        // since ordering has no effect on a count.
        int orderByIdx = subQuery.toUpperCase().indexOf(ORDER_BY);
        if (orderByIdx != -1) {
            subQuery = subQuery.substring(0, orderByIdx);
        }
        sql.append(subQuery);

		sql.append(RPAREN);
		sql.append(AS_NUMOBS);

		return sql.toString();
    }

    /**
     * Wraps an explicit column list and where clause text the same way. With no filter and no
     * sort, no arguments are produced, so sqlArgs can be null here.
     */
    public String constructSelectCountSQL(List columnMetadata, TableDescriptor td, String whereClause) {
		StringBuffer sql = new StringBuffer(SELECT);
		sql.append(COUNT);
		sql.append(LPAREN);
		sql.append(ASTERISK);
		sql.append(RPAREN);
		sql.append(FROM);
		sql.append(LPAREN);

        // We are going to use the entire query minus the final ORDER BY (if there)
        // as a sub-query to the count statement.
        String subQuery = constructSelectStatementInternal(columnMetadata, td, /* isLookupTable */ false, /* tableFilter */ null, whereClause, /* sortOrder */ null, /* sqlArgs */ null);
        int orderByIdx = subQuery.toUpperCase().indexOf(ORDER_BY);
        if (orderByIdx != -1) {
            subQuery = subQuery.substring(0, orderByIdx);
        }
        sql.append(subQuery);

		sql.append(RPAREN);
		sql.append(AS_NUMOBS);

		return sql.toString();
    }


    /**
     * A lookup table with a linked label table is read through the L1/L2 join instead. Otherwise
     * the user's column order and visibility is used when present, else all columns, together with
     * the table's where clause.
     */
    public String constructSelectSQL(TableMetadata tableMeta, TableFilter tableFilter, ColumnSortOrder sortOrder, List sqlArgs){

		boolean isLookupTable = (tableMeta instanceof LookupTableMetadata);

		if (isLookupTable && ((LookupTableMetadata) tableMeta).getLabelTable() != null) {
			return constructSelectSQLUsingLabelTable((LookupTableMetadata) tableMeta, tableFilter, sortOrder,sqlArgs);
		}

        List<TableColumnMetadata> columns =  tableMeta.getColumnMetadataOrderAndVisibility();
        if (columns == null ) {
            columns = tableMeta.getColumnMetadata();
        }
		String whereClause = tableMeta.getWhereClause();
		return constructSelectStatementInternal(columns, tableMeta.getTableDescriptor(), isLookupTable, tableFilter, whereClause, sortOrder,sqlArgs);
	}


    private String constructSelectStatementInternal(List columns, TableDescriptor td, boolean isLookupTable, TableFilter tableFilter, String whereClause, ColumnSortOrder sortOrder, List sqlArgs) {
        StringBuffer sql = new StringBuffer(SELECT);

        boolean isTableFilterApplied = false;


        // An empty or null column list selects "*". Lookup tables use DISTINCT, so repeated value
        // rows appear once.
        if (columns != null && !columns.isEmpty()) {

            if (isLookupTable) {
                sql.append(DISTINCT);
            }

            TableColumnMetadata columnMeta = (TableColumnMetadata) columns.get(0);
            sql.append(columnMeta.getName());

            int len = columns.size();
            for (int i=1; i<len; i++) {
                sql.append(COMMA);

                columnMeta = (TableColumnMetadata) columns.get(i);
                sql.append(columnMeta.getName());
            }

        }
        else {
            sql.append(ASTERISK);
        }

        sql.append(FROM);
        sql.append(td.getLibrary().getName());
        sql.append(SCHEMA_TABLE_SEPARATOR);
        sql.append(td.getName());

        // Filter conditions are written before the where clause text, joined by AND, and their
        // values go into sqlArgs in marker order.
        if (shouldApplyTableFilter(tableFilter)) {
            sql.append(WHERE);
            sql.append(parseTableFilter(tableFilter, sqlArgs, new ColumnNameMap()));
            isTableFilterApplied = true;
        }


        if (!isNullOrEmpty(whereClause)) {
            if (isTableFilterApplied) {
                sql.append(AND);
            }
            else {
                sql.append(WHERE);
            }
            sql.append(whereClause);
        }


        // parseSortOrder rewrites the ORDER BY in place at the end of the buffer; its return value
        // is not needed here.
        if (sortOrder != null && sortOrder.hasColumns()) {
            parseSortOrder(sortOrder,new ColumnNameMap(), sql);
        }


        String sqlStr = sql.toString();
        return sqlStr;
    }

    /**
     * Selects only label table (L2) columns, joined to the lookup table (L1) where the lookup's
     * value column equals the label table's value column. Both key columns are taken at
     * LOOKUP_TABLE_VALUE_COLUMN_INDEX. DISTINCT removes repeats produced by the join.
     */
    private String constructSelectSQLUsingLabelTable(LookupTableMetadata lookupTable, TableFilter tableFilter, ColumnSortOrder sortOrder, List sqlArgs){
		StringBuffer sql = new StringBuffer(SELECT);
		sql.append(DISTINCT);

		TableColumnMetadata lookupKeyColumn = lookupTable.getColumnMetadata(LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
		LookupTableMetadata labelTable = lookupTable.getLabelTable();
		TableColumnMetadata labelKeyColumn = labelTable.getColumnMetadata(LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);

		List labelTableColumns = labelTable.getColumnMetadata();

        //Set columns that are visible and sorted
        List columns;
        List columnOrderAndVisibility = lookupTable.getColumnMetadataOrderAndVisibility();

        // Keeps the label table columns whose index matches a preferred column, in preference
        // order. Preferences with indexes [3, 1] over label columns [1, 2, 3] give [column 3,
        // column 1]. Preferred indexes absent from the label table are dropped.
        if (columnOrderAndVisibility != null ) {
            // take only those columns that are found in both data and user preference arrays

            columns = new ArrayList(columnOrderAndVisibility.size());
            //for each user preference
            for (int i = 0; i < columnOrderAndVisibility.size(); i++) {
                TableColumnMetadata vcm = (TableColumnMetadata)columnOrderAndVisibility.get(i);
                //for each data
                for (int j = 0; j < labelTableColumns.size(); j++){
                    TableColumnMetadata lcm = (TableColumnMetadata)labelTableColumns.get(j);

                    if (vcm.getColumnIndex() == lcm.getColumnIndex()) {
                        columns.add(lcm);
                    }
                }
            }
        }
        else {
            // user preferences does not exist. Take all columns
            columns = labelTableColumns;
        }

		int len = columns.size();
		for (int i=0; i< len; i++){
			if (i> 0)
				sql.append(COMMA);
			TableColumnMetadata columnMeta = (TableColumnMetadata)columns.get(i);

			 sql.append(L2);
			 sql.append(TABLE_COLUMN_SEPARATOR);
			 sql.append(columnMeta.getName());
		}

		sql.append(FROM);
		sql.append(lookupTable.getTableDescriptor().getLibrary().getName());
		sql.append(SCHEMA_TABLE_SEPARATOR);
		sql.append(lookupTable.getTableDescriptor().getName());
		sql.append(" ");
		sql.append(L1);

		sql.append(COMMA);
		sql.append(labelTable.getTableDescriptor().getLibrary().getName());
		sql.append(SCHEMA_TABLE_SEPARATOR);
		sql.append(labelTable.getTableDescriptor().getName());
		sql.append(" ");
		sql.append(L2);

		sql.append(WHERE);
		sql.append(L1);
		sql.append(TABLE_COLUMN_SEPARATOR);
		sql.append(lookupKeyColumn.getName());
		sql.append(EQ);
		sql.append(L2);
		sql.append(TABLE_COLUMN_SEPARATOR);
		sql.append(labelKeyColumn.getName());

		// Filter and sort columns that belong to the label table are written as L2.NAME; all
		// others keep their plain names.
		ColumnNameMap cnameMap = new ColumnNameMap();
		cnameMap.add(labelTable);

		// The join condition has already opened the WHERE, so filter conditions and the lookup
		// where clause are both appended with AND.
		if (shouldApplyTableFilter(tableFilter)) {
			sql.append(AND);
			sql.append(parseTableFilter(tableFilter, sqlArgs, cnameMap));
		}

        // Append the where clause that may be defined.
        String whereClause = lookupTable.getWhereClause();
        if (!isNullOrEmpty(whereClause)) {
			sql.append(AND);
			sql.append(whereClause);
        }


		// If a sort order is defined, we need to append the sort columns.
		if (sortOrder != null && sortOrder.hasColumns()) {
			parseSortOrder(sortOrder, cnameMap, sql);
		}


		return sql.toString();
	}


    /**
     * Builds CREATE TABLE text for an ad hoc export in which every column is CHAR. Each width
     * comes from the export rows: the longest string form of the column's values, times a
     * configured multiplier for double-byte text. The SQL is logged here and returned for the
     * caller to execute.
     */
    public String constructTableCreateSQL(ExportAdhocTableOptions _toExport)
    {



        TableMetadata tm = _toExport.getTableMeta();
        List colMeta = tm.getColumnMetadata();

        int totalNumOfColumns = colMeta.size();

        // Keep an array to store max value size in string columns
        // the 1st position (0) is not used
        // the index of int[] is equal to position of column(where column numbering starts form 1)
        int [] maxValueWidthPerStringColumn = new int[totalNumOfColumns + 1];

        //go through each column
        //iterate through each row and update max size
        List<Row> rows = _toExport.getRows();
        // Columns are 1-based in the rows and in the width array, whose slot 0 is unused. With no
        // rows, every width stays 0, and addColumnDefinitionSQLFragment picks one instead.
        for (int columnIterator=1;columnIterator <=  totalNumOfColumns; columnIterator++)
        {
            if((rows != null) && (!rows.isEmpty()))
            {
                int maxColumnLength = 0;
                for(int r=0,nRows=rows.size(); r<nRows; r++)
                {
                    Row row = rows.get(r);
                    //incoming column index starts from 1

                    int currColumnLength = ("" + row.getColumnValue(columnIterator)).length();
                    // Lengths are taken from "" + value, so a null value counts as "null", which
                    // is 4 characters.
                    if(currColumnLength > maxColumnLength)
                        maxColumnLength = currColumnLength;
                }

                //get property that defines max column length
                String str = Configuration.DBCS_SPECIFIC_COLUMN_LENGTH.getValue();
                int columnLengthForDBCS = MiscUtil.getInt(str, 2);

                // MiscUtil.getInt is given 2 as its fallback. Values "AB", "ABCDE" and null
                // measure 2, 5 and 4, so with a multiplier of 2 the column becomes CHAR(10).
                maxValueWidthPerStringColumn[columnIterator] = maxColumnLength*columnLengthForDBCS;
            }
        }


        StringBuffer sql = new StringBuffer(SQLUtil.CREATE);
        sql.append(SQLUtil.TABLE);

        sql.append(tm.getTableDescriptor().getLibrary().getName());
        sql.append(SQLUtil.SCHEMA_TABLE_SEPARATOR);

        sql.append(tm.getTableDescriptor().getName());


        // Construct the list of columns.
		//
		sql.append(LPAREN);

		for (int i=0, nCols=colMeta.size(); i<nCols; i++) {
            if (i > 0) {
                sql.append(COMMA);
            }


	        TableColumnMetadata col = (TableColumnMetadata) colMeta.get(i);
	        // Metadata index i is 0-based while widths are 1-based, hence i+1.
	        addColumnDefinitionSQLFragment(sql, col, maxValueWidthPerStringColumn[i+1]);
		}

		sql.append(RPAREN);

        logSql(sql.toString());

        return sql.toString();

    }

    /**
     * Writes " NAME  CHAR  (width) " plus an optional label. A width of 0 means no data was
     * measured. In that case the label length is used, else the name length. A free-text
     * validator's maximum length then replaces it, and 10 is used if it is still 0. For label
     * "Part" and a maximum of 30, the column is CHAR(30). A measured width skips all of this.
     */
    private void addColumnDefinitionSQLFragment(StringBuffer sql, TableColumnMetadata col, int columnWidth) {
        InputFieldValidator validator = col.getValidator();

        if (columnWidth ==0)
        {
            if (col.getLabel() != null)
            {
                columnWidth = col.getLabel().length();
            }
            else if (col.getName() != null)
            {
                columnWidth = col.getName().length();
            }

            if (validator instanceof FreeTextInputFieldValidator) {
                if (((FreeTextInputFieldValidator) validator).hasMaximumLength()) {
                    columnWidth = ((FreeTextInputFieldValidator) validator).getMaximumLength();
                }
            }

            if (columnWidth ==0)
            {
                // Fall back to a default width.
                columnWidth = 10;

            }
        }


        sql.append(" ");
        sql.append(col.getName());
        sql.append(" ");
        sql.append(SQLUtil.CHAR);

        sql.append(SQLUtil.LPAREN);
        sql.append(columnWidth);
        sql.append(SQLUtil.RPAREN);


        // If there is a label, it is added to the column definition.
        if (col.getLabel() != null) {
            // The label is quoted with embedded quotes doubled; for example, Part's becomes LABEL
            // = 'Part''s'.
            sql.append(SQLUtil.LABEL);

            sql.append(SQLUtil.EQ);
            sql.append(quoteIt(col.getLabel()));
        }
    }
	/**
	 * Produces an INSERT with nCols markers; for example, 3 gives " INSERT INTO L.T  VALUES  (?,
	 * ?, ?) ". The caller prepares it and binds it row by row.
	 */
	public String prepateTableInsertSQL(TableDescriptor td, int nCols)
	{
				StringBuffer sql = new StringBuffer(SQLUtil.INSERT_INTO);

		// Add the table name (including it's library).
		sql.append(td.getLibrary().getName());
		sql.append(SQLUtil.SCHEMA_TABLE_SEPARATOR);
		sql.append(td.getName());
		sql.append(" ");

		sql.append(VALUES);


		// Construct the given number of parameterized entries.
		sql.append(LPAREN);
		for (int c=0; c<nCols; c++) {
			if (c > 0) {
				sql.append(COMMA);
			}
			sql.append(SQLUtil.SQL_ARG_DELIM);
		}
		sql.append(RPAREN);

		return sql.toString();
	}
    public String getChildTableSQL(ID id, String sqlKey) {
        // Uses the internal representation of the given ID as the table name.
        return getChildTableSQL(id.getInternalRep(), sqlKey);
    }

    public String getChildTableSQL(String tableName, String sqlKey) {
        // The keyed SQL has {0} for the child table name.
        return MessageFormat.format(getSqlString(sqlKey), tableName);
    }


    public String getChildTableCopySQL(ID origId, ID copyId, String sqlKey) {
        return getChildTableCopySQL(origId.getInternalRep(), copyId.getInternalRep(), sqlKey);
    }

    public String getChildTableCopySQL(String origTableName, String copyTableName, String sqlKey) {
        // The argument order is swapped relative to the parameters: {0} is the copy and {1} the
        // original, so the keyed SQL must follow that numbering.
        return MessageFormat.format(getSqlString(sqlKey), copyTableName, origTableName);
    }


    public String createAOChildTableName(ID analId) {
        // IDs that IDHelper does not recognize as analysis IDs are rejected with
        // IllegalArgumentException before the "_options" table is named.
        if (!IDHelper.isAnalysisId(analId)) {
            throw new IllegalArgumentException("Not an anlysis ID: " + analId);
        }

        return MessageFormat.format(PBOC_OPTIONS_TABLE_FORMAT, analId.getInternalRep());
    }

    public String createDSChildTableName(ID dsId) {

        // Accepts only IDs whose filter type is a data selection type. The table name has the same
        // "_options" form as for analyses.
        if (!DataFilterType.isDataSelectionType(IDHelper.getDataFilterTypeFromFilterId(dsId))) {
            throw new IllegalArgumentException("Not a product or event selection component ID: " + dsId);
        }

        return MessageFormat.format(PBOC_OPTIONS_TABLE_FORMAT, dsId.getInternalRep());
    }


    public String createSubsettingChildTableName(DataSelectionType dst,
                                                 ID sufId) {

        // Only subsetting filter IDs are accepted, and only the PRODUCT and CLAIM selection types;
        // anything else throws IllegalArgumentException.
        if (!DataFilterType.SUBSETTING.equals(IDHelper.getDataFilterTypeFromFilterId(sufId))) {
            throw new IllegalArgumentException("Not a subsetting filter ID: " + sufId);
        }

        String fmtStr;
		if (DataSelectionType.PRODUCT.equals(dst)) {
			fmtStr = SUBSETTING_PSC_OPTIONS_TABLE_FORMAT;
		}
		else if (DataSelectionType.CLAIM.equals(dst)) {
			fmtStr = SUBSETTING_ESC_OPTIONS_TABLE_FORMAT;
		}
		else {
			throw new IllegalArgumentException("Unsupported data selection type: " + dst);
		}

		return MessageFormat.format(fmtStr, sufId.getInternalRep());
    }

    public String createDrillInfoTableName(ID id) {
        // Gives the unqualified drill info table name. The overload below prefixes the session's
        // schema name for the given schema.
        return MessageFormat.format(SUBSETTING_DRILLINFO_TABLE_FORMAT, id.getInternalRep());
    }

    public String createDrillInfoTableName(Schema schema, ID id) {
        return MessageFormat.format(SUBSETTING_DRILLINFO_SCHEMA_AND_TABLE_FORMAT, Schema.getSchemaName(_si, schema), id.getInternalRep());
    }


    public String createDrillInfoTableDrillLevelWhereClause(Integer level) {
        // A single level is wrapped in a list so the IN form below serves both overloads.
        ArrayList levels = new ArrayList(1);
        levels.add(level);
        return createDrillInfoTableDrillLevelWhereClause(levels);
    }

    public String createDrillInfoTableDrillLevelWhereClause(Collection levels) {
        // The keyed clause's marker is replaced with an IN value list. Levels [1, 2] give "1,2",
        // since Integers pass through unquoted, while String levels would be quoted.
        String whereClause = getSqlString("userdl.select.Subsetting_DrillInfo.where.drilllevel.in");

        Object[] whereArgs = { levels };
        String[] converted = convertWhereClauseArgsArray(whereArgs);
        int len = whereArgs.length;

        for (int i=0; i<len; i++) {
            whereClause = whereClause.replaceFirst(SQL_ARG_DELIM_REGEX, Matcher.quoteReplacement(converted[i]));
        }

        return whereClause;
    }


    /**
     * Picks the SQL key from the insert flag and the EIType, then fills {0} with the notes table
     * and {1} with the run group's alerts table. An EIType other than the three handled throws
     * IllegalArgumentException.
     */
    public String getEmergingIssuesAlertNotesTableSQL(ID runGroupId, EIType eiType, boolean insert) {
        String sqlKey = null;

        if (insert) {
            if (eiType.equals(EIType.AUTOMATED)) {
                sqlKey= "eiout.insert.NOTEORSTATUS";
            }
            else if (eiType.equals(EIType.ANALYTICAL)) {
                sqlKey= "userrl.insert.NOTEORSTATUS";
            }
            else if (eiType.equals(EIType.THRESHOLD)) {
                sqlKey= "eiout.insertThresh.NOTEORSTATUS";
            }
            else { throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiType.getLabel()); }
        }
        else { // select only
            if (eiType.equals(EIType.AUTOMATED)) {
                sqlKey= "eiout.select.NOTESFORALERT";
            }
            else if (eiType.equals(EIType.ANALYTICAL)) {
                sqlKey= "userrl.select.NOTESFORALERT";
            }
            else if (eiType.equals(EIType.THRESHOLD)) {
                sqlKey= "eiout.selectThresh.NOTESFORALERT";
            }
            else { throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiType.getLabel()); }
        }

        String sql = getSqlString(sqlKey);
        String tableName = createAlertNotesTableName(eiType, runGroupId);
        // {1}: the run group's alerts table, which holds the alert's current status (the threshold SQL names its own)
        String alertsTableName = MessageFormat.format(eiType.equals(EIType.ANALYTICAL) ? ALERTS_TABLE_FORMAT_ANALYTIC : ALERTS_TABLE_FORMAT_AUTOMATED,
                runGroupId.getInternalRep());
        return MessageFormat.format(sql, tableName, alertsTableName);
    }

    /**
     * Fills the per-type notes table format with the ID's internal representation. The threshold
     * format has no placeholder, so its name ignores the ID.
     */
    private String createAlertNotesTableName(EIType eiType, ID id) {
        String fmtStr = null;
        if (eiType.equals(EIType.AUTOMATED)) {
            fmtStr = SQLUtil.ALERT_NOTES_TABLE_FORMAT_AUTOMATED;
        }
        else if (eiType.equals(EIType.ANALYTICAL)) {
            fmtStr = SQLUtil.ALERT_NOTES_TABLE_FORMAT_ANALYTIC;
        }
        else if (eiType.equals(EIType.THRESHOLD)) {
            fmtStr = SQLUtil.ALERT_NOTES_TABLE_FORMAT_THRESHOLD;
        }
        else {
            throw new IllegalArgumentException("Invalid Emerging Issues type: " + eiType.getLabel());
        }

        return MessageFormat.format(fmtStr, id.getInternalRep());
    }

    /**
     * Fills {0} with the run group's automated alerts table, and {1} with inClauseValues when
     * given. If the SQL has {1} and inClauseValues is null, MessageFormat leaves "{1}" in the
     * text.
     */
    public String getEIAutomatedAlertsTableSQL(ID runGroupId, String sqlKey, String inClauseValues) {
        String sql = getSqlString(sqlKey);
        String fmtStr = SQLUtil.ALERTS_TABLE_FORMAT_AUTOMATED;
        String tableName = MessageFormat.format(fmtStr, runGroupId.getInternalRep());

        Object[] args = { tableName };
        if (inClauseValues != null) {
            args = new Object[] { tableName, inClauseValues };
        }

        return MessageFormat.format(sql, args);
    }

    /**
     * Works like the automated variant, but with the analytic alerts table name.
     */
    public String getEIAnalyticAlertsTableSQL(ID runGroupId, String sqlKey, String inClauseValues) {
        String sql = getSqlString(sqlKey);
        String fmtStr = SQLUtil.ALERTS_TABLE_FORMAT_ANALYTIC;
        String tableName = MessageFormat.format(fmtStr, runGroupId.getInternalRep());

        Object[] args = { tableName };
        if (inClauseValues != null) {
            args = new Object[] { tableName, inClauseValues };
        }

        return MessageFormat.format(sql, args);
    }


    /**
     * Closes the current result set before the statement. Errors are printed rather than thrown,
     * so it can run in finally and catch blocks without hiding the original exception. A null
     * statement is ignored.
     */
    public void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                ResultSet rs = stmt.getResultSet();
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                stmt.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public Integer getCountValue(ResultSet rs) throws SQLException {
        // Moves the cursor to the first row and reads column 1 as an int. An empty result gives 0,
        // and a SQL NULL count also reads as 0 through getInt.
        if (rs.next()) {
            return new Integer(rs.getInt(1));
        }

        return new Integer(0);
    }


    /**
     * Only "1" after trimming is true; null, "0" or any other text is false.
     */
    public boolean getBooleanColumnValue(ResultSet rs,int columnIdx) throws SQLException {
        String flag = getStringColumnValue(rs, columnIdx);
        return BOOLEAN_TRUE_STR.equals(flag);
    }

    public Locale getLocaleColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        Locale locale = null;
        String localeStr = getStringColumnValue(rs, columnIdx);
        // A null or empty value gives a null Locale. Otherwise the stored string, written with
        // Locale.toString by convertJavaArg2SqlArg, is parsed by QueueClientUtil.
        if (!QueueClientUtil.isEmpty(localeStr)) {
            locale = QueueClientUtil.getLocaleFromLocaleStr(localeStr);
        }

        return locale;
    }

    /**
     * Matches the stored code case-insensitively. A null or unknown code throws
     * IllegalArgumentException, so the initial PROJECT_WORKSPACE_COMP value is never returned by
     * default.
     */
    public WorkspaceFlag getWorkspaceFlagColumnValue(ResultSet rs,int columnIdx) throws SQLException {
    	WorkspaceFlag workSpaceFlagType = WorkspaceFlag.PROJECT_WORKSPACE_COMP;
    	String flagStr = getStringColumnValue(rs, columnIdx);
    	if(WORKSPACE_FLAG_FILTER_WORKSPACE.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.FILTER_WORKSPACE;
    	} else if (WORKSPACE_FLAG_FILTER_WORKSPACE_HIDDEN.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.FILTER_WORKSPACE_HIDDEN;
    	}else if (WORKSPACE_FLAG_PROJECT_WORKSPACE_DN.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.PROJECT_WORKSPACE_DN;
    	}else if (WORKSPACE_FLAG_PROJECT_WORKSPACE.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.PROJECT_WORKSPACE_COMP;
    	}else if (WORKSPACE_FLAG_REPORT_WORKSPACE.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.REPORT_WORKSPACE;
    	}else if (WORKSPACE_FLAG_REPORT_WORKSPACE_COMP.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.REPORT_WORKSPACE_COMP;
    	}else if (WORKSPACE_FLAG_EI_WORKSPACE.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.EI_WORKSPACE;
    	}else if (WORKSPACE_FLAG_EI_WORKSPACE_COMP.equalsIgnoreCase(flagStr)) {
    		workSpaceFlagType =  WorkspaceFlag.EI_WORKSPACE_COMP;
    	}else {
    		throw new IllegalArgumentException("Unknown workspace flag: [" + flagStr + "]");
    	}

    	return workSpaceFlagType;
    }


    public Date getDateColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        return QueueUtil.getDateColumnValue(rs, columnIdx);
    }

    public Date getDateColumnValue(ResultSet rs, String columnName) throws SQLException {
        return QueueUtil.getDateColumnValue(rs, columnName);
    }


    public Date getDateOnlyColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        return QueueUtil.getDateOnlyColumnValue(rs, columnIdx);
    }

    public Date getDateOnlyColumnValue(ResultSet rs, String columnName) throws SQLException {
        return QueueUtil.getDateOnlyColumnValue(rs, columnName);
    }

    /**
     * Values are trimmed, which removes padding such as that of fixed-width character columns; SQL
     * NULL stays null.
     */
    public String getStringColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String s = rs.getString(columnIdx);

        return (s != null) ? s.trim() : null;
    }

    public String getStringColumnValue(ResultSet rs, String columnName) throws SQLException {
        String s = rs.getString(columnName);
        return (s != null) ? s.trim() : null;
    }

    /**
     * Splits the comma list written by createStringListColumnValue and trims each item; for
     * example, " a, b ,c" gives [a, b, c]. A NULL column gives a new empty list rather than null.
     */
    public List getStringListColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String s = getStringColumnValue(rs, columnIdx);
        if (s != null) {
            String[] valueList = TextFormatter.splitAndTrim(s, LIST_ITEM_DELIM);
            return CollectionsUtil.arrayToList(valueList);
        }

        return new ArrayList(0);      /* empty list if there are no values */
    }

    public ID getIdColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String s = getStringColumnValue(rs, columnIdx);
        // A blank value trims to empty and gives null, so no ID is built from empty text.
        if (s != null && s.length() != 0) {
            return new ID(s);
        }
        else {
            return null;
        }
    }

    public ID getIdColumnValue(ResultSet rs, String columnName) throws SQLException {
        String s = getStringColumnValue(rs, columnName);
        if (s != null && s.length() != 0) {
            return new ID(s);
        }
        else {
            return null;
        }
    }

    public UserIdentity getUserIdentityColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String userUniqueName = getStringColumnValue(rs, columnIdx);
        if (userUniqueName != null && userUniqueName.length() != 0) {
            // The display name comes from the in-memory cache. When the cache has none, the unique
            // name is used for both names.
            String userDisplayName = SystemValueInMemoryCache.instance().getDisplayNameForUserName(userUniqueName);
            if (userDisplayName == null) {
                userDisplayName = userUniqueName;
            }

            return new UserIdentity(userUniqueName, userDisplayName);
        }
        else {
            return null;
        }
    }

    /* Returns the ReportGroupType for the report group meta name in the column.
     */
    public ReportGroupType getReportGroupTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String reportGroupMetaName = getStringColumnValue(rs, columnIdx);
        if (reportGroupMetaName != null && reportGroupMetaName.length() != 0) {
            return ReportGroupType.getReportGroupTypeFromMetaName(reportGroupMetaName);
        }
        else {
            return null;
        }
    }

    /**
     * A NULL or empty column gives an empty list. Otherwise each trimmed comma-separated item
     * becomes an ID, in stored order.
     */
    public List getIdListColumnValue(ResultSet rs, int columnIdx) throws SQLException {

        ArrayList idList = new ArrayList();

        String s = getStringColumnValue(rs, columnIdx);
        if (!isNullOrEmpty(s)) {
            String[] valueList = TextFormatter.splitAndTrim(s, LIST_ITEM_DELIM);
            for (int i=0, nIds=valueList.length; i<nIds; i++) {
                idList.add(new ID(valueList[i]));
            }
        }

        return idList;
    }


    public VariableSource getVariableSourceColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String varSrcStr = getStringColumnValue(rs, columnIdx);

        // "FACT" and "CALC" match case-insensitively; anything else, including NULL, throws
        // IllegalArgumentException.
        if (SQLUtil.VARIABLE_SOURCE_FACT.equalsIgnoreCase(varSrcStr)) {
            return VariableSource.FACT;
        }
        else if (SQLUtil.VARIABLE_SOURCE_CALCULATED.equalsIgnoreCase(varSrcStr)) {
            return VariableSource.CALCULATED;
        }
        else {
            throw new IllegalArgumentException("Unknown variable source: " + varSrcStr);
        }
    }


    /** Converts a character string into an AnalysisStatus.
     */
    public AnalysisStatus getAnalysisStatusColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String statusStr = getStringColumnValue(rs, columnIdx);
        return getAnalysisStatusForCode(statusStr);
    }


    /**
     * Static, so callers that hold only a code string can use it. Matching is case-insensitive, so
     * "nr" gives NOT_READY; a null or unknown code throws IllegalArgumentException.
     */
    public static AnalysisStatus getAnalysisStatusForCode(
    		String statusStr) {
		AnalysisStatus status;

		if (NOT_READY_STATUS.equalsIgnoreCase(statusStr)) {
		    status = AnalysisStatus.NOT_READY;
		}
		else if (SUBMITTED_STATUS.equalsIgnoreCase(statusStr)) {
		    status = AnalysisStatus.SUBMITTED;
		}
		else if (UPDATING_STATUS.equalsIgnoreCase(statusStr)) {
		    status = AnalysisStatus.UPDATING;
		}
		else if (READY_STATUS.equalsIgnoreCase(statusStr)) {
		    status = AnalysisStatus.READY;
		}
		else if (ERROR_STATUS.equalsIgnoreCase(statusStr)) {
		    status = AnalysisStatus.ERROR;
		}
		else {
		    throw new IllegalArgumentException("Unknown analysis status: " + statusStr);
		}
		return status;
	}

    public AnalysisBatchType getAnalysisBatchTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        AnalysisBatchType batchType;

        // "N", "L" and "S" match case-insensitively; any other value throws.
        String batchTypeStr = getStringColumnValue(rs, columnIdx);
        if (NOW_BATCHTYPE.equalsIgnoreCase(batchTypeStr)) {
            batchType = AnalysisBatchType.NOW;
        }
        else if (LATER_BATCHTYPE.equalsIgnoreCase(batchTypeStr)) {
            batchType = AnalysisBatchType.LATER;
        }
        else if (SAVE_ONLY_BATCHTYPE.equalsIgnoreCase(batchTypeStr)) {
            batchType = AnalysisBatchType.SAVE_ONLY;
        }
        else {
            throw new IllegalArgumentException("Unknown analysis batch type: [" + batchTypeStr + "]");
        }

        return batchType;
    }


    public ErrorCode getAnalysisErrorCodeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        // Reads the status code, not a separate error column. ERROR status gives
        // RUN_ANALYSIS_ERROR and any other known status gives null, while an unknown code throws.
        AnalysisStatus status = getAnalysisStatusColumnValue(rs, columnIdx);
        if (AnalysisStatus.ERROR.equals(status)) {
            return ErrorCode.RUN_ANALYSIS_ERROR;
        }

        return null;
    }


    public AnalysisExecutionType getAnalysisExecutionTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        // "P" and "C" match case-insensitively; any other value throws.
        String type = getStringColumnValue(rs, columnIdx);
        if (PARENT_EXEC_TYPE.equalsIgnoreCase(type)) {
            return AnalysisExecutionType.PARENT;
        }
        else if (CHILD_EXEC_TYPE.equalsIgnoreCase(type)) {
            return AnalysisExecutionType.CHILD;
        }
        else {
            throw new IllegalArgumentException("Unknown analysis execution type: " + type);
        }
    }


    public AutoUpdateType getAutoUpdateTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String ntype = getStringColumnValue(rs, columnIdx);

        // The four codes match case-insensitively; any other value, including NULL, throws.
        if (AUTO_UPDATE_NONE.equalsIgnoreCase(ntype)) {
            return AutoUpdateType.NONE;
        }
        else if (AUTO_UPDATE_REPLACE.equalsIgnoreCase(ntype)) {
            return AutoUpdateType.REPLACE;
        }
        else if (AUTO_UPDATE_CREATE_NEW.equalsIgnoreCase(ntype)) {
            return AutoUpdateType.CREATE_NEW;
        }
        else if (AUTO_UPDATE_STATIC.equalsIgnoreCase(ntype)) {
            return AutoUpdateType.STATIC;
        }
        else {
            throw new IllegalArgumentException("Unknown auto update type: " + ntype);
        }
    }


    public LogicalOperator getLogicalOperatorColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String logicalOp = getStringColumnValue(rs, columnIdx);

        // The lookup is delegated to LogicalOperator. A null result means the stored text is
        // unknown, and that throws.
        LogicalOperator rv = LogicalOperator.getLogicalOperatorFromInternalRepresentation(logicalOp);
        if (rv == null) {
            throw new IllegalArgumentException("Unknown logical operator: " + logicalOp);
        }
        return rv;
    }


    public DrillType getDrillTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String internalRep = getStringColumnValue(rs, columnIdx);

        // Follows the same pattern for DrillType: a null lookup result throws.
        DrillType drillType = DrillType.getDrillTypeFromInternalRepresentation(internalRep);
        if (drillType == null) {
            throw new IllegalArgumentException("Unknown drill type: " + internalRep);
        }
        return drillType;
    }


    public DataSelectionType getDataSelectionTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        DataSelectionType dataTypeGroup;

        String value = getStringColumnValue(rs, columnIdx);
        // "P" reads as PRODUCT and "E" as CLAIM, case-insensitively.
        if (PRODUCT_DATA_TYPE_GROUP.equalsIgnoreCase(value)) {
            dataTypeGroup = DataSelectionType.PRODUCT;
        }
        else if (EVENT_DATA_TYPE_GROUP.equalsIgnoreCase(value)) {
            dataTypeGroup = DataSelectionType.CLAIM;
        }
        else {
            throw new IllegalArgumentException("Unknown data type group: " + value);
        }

        return dataTypeGroup;
    }


    public DataTypeLevel getDataTypeLevelColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        DataTypeLevel dataTypeLevel;

        String value = getStringColumnValue(rs, columnIdx);
        // "H" reads as HEADER and "D" as DETAIL, case-insensitively.
        if (DATA_TYPE_LEVEL_HEADER.equalsIgnoreCase(value)) {
            dataTypeLevel = DataTypeLevel.HEADER;
        }
        else if (DATA_TYPE_LEVEL_DETAIL.equalsIgnoreCase(value)) {
            dataTypeLevel = DataTypeLevel.DETAIL;
        }
        else {
            throw new IllegalArgumentException("Unknown data type level: " + value);
        }

        return dataTypeLevel;
    }


    public ProjectNodeType getProjectNodeTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String ntype = getStringColumnValue(rs, columnIdx);

        // Unlike the other code readers this uses equals, so matching is case-sensitive and "d"
        // throws.
        if (PROJECT_DATA_NODE_TYPE.equals(ntype)) {
            return ProjectNodeType.DATA_NODE;
        }
        else if (PROJECT_ANALYSIS_NODE_TYPE.equals(ntype)) {
            return ProjectNodeType.ANALYSIS_NODE;
        }
        else {
            throw new IllegalArgumentException("Unknown project node type: " + ntype);
        }
    }

    public EIType getEITypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        String metaName = getStringColumnValue(rs, columnIdx);

        // EITypes are stored by metadata name, the form convertJavaArg2SqlArg writes for an
        // EIType.
        EIType eiType = EIType.getEITypeFromMetaName(metaName);
        if (eiType == null) {
            throw new IllegalArgumentException("Invalid EI Type: " + metaName);
        }

        return eiType;
    }



    /**
     * Reads the column as a BigDecimal and converts it with the session locale through
     * TextFormatter.toInteger. If either step throws, the raw column value is returned instead,
     * trimmed when it is a String. The result may therefore be an Integer or another type.
     */
    public Object getIntegerColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        Object result = null;

        try {
            BigDecimal value = rs.getBigDecimal(columnIdx);
            result = getIntegerValue(value);
        }  catch (Exception e) {
            result = getObjectColumnValue(rs, columnIdx);
        }
        return result;
    }

    private Integer getIntegerValue(BigDecimal value) throws Exception {


        Locale locale = getSessionInfo().getLocale();
        return  TextFormatter.toInteger(value, locale);
    }



    public Object getIntegerColumnValue(ResultSet rs, String columnName) throws SQLException {
        Object result = null;
        try {
            BigDecimal value = rs.getBigDecimal(columnName);
            result = getIntegerValue(value);
        }  catch (Exception e) {
            result = getObjectColumnValue(rs, columnName);
        }
        return result;
    }

    /**
     * Reads a column value; String values are returned trimmed.
     */
     public Object getObjectColumnValue(ResultSet rs, int columnIdx) throws SQLException {
        // Strings from getObject are trimmed by convertResultSetObjectValue; other types are
        // returned as read.
        Object value = rs.getObject(columnIdx);

        /* Trim String values */
        return convertResultSetObjectValue(value);
      }

    /**
     * Read in all rows from the return result set into row objects.
     */
    public void readEntireResultSetIntoRows(ResultSet rs, TableMetadata tableMeta, List allRows) throws WarrantyException
    {
    	readEntireResultSetIntoRows(rs, tableMeta, allRows, /* byColumnName */ false);
    }

    /**
     * Read in all rows from the return result set into row objects.
     */
    public void readEntireResultSetIntoRows(ResultSet rs, TableMetadata tableMeta, List allRows, boolean byColumnName) throws WarrantyException
    {
        // Reads every remaining row. Columns 1 to getColumnCount are read by position, or by
        // metadata name when byColumnName is set, so the query's column order must match the
        // metadata unless names are used. Rows are appended to the caller's list as they are read,
        // so on failure the rows read so far remain in it.
        try {
            int nRowsRead = 0;

            // Walk the RS until there are no more rows.
            while (rs.next()) {

                ArrayList columnValues = new ArrayList(tableMeta.getColumnCount());
                LinkedHashMap keyColumns = new LinkedHashMap();

                // Fetch in each column value for the row.
                for (int columnIdx = 1; columnIdx <= tableMeta.getColumnCount(); columnIdx++) {
            		Object value = null;

                    TableColumnMetadata tcm = tableMeta.getColumnMetadata(columnIdx);
                    String colName = tcm.getName();

                if (byColumnName) {
                	value = getObjectColumnValue(rs, colName);
                } else {
                	value = getObjectColumnValue(rs, columnIdx);
                }


                	// Set key values for generating row key.
                if (tableMeta.isKeyColumn(columnIdx)) {
                        // Key values are keyed by upper-cased column name, and the LinkedHashMap
                        // keeps column order for the row key. A row with no key columns gets a
                        // null key.
                        TableColumnMetadata columnMeta = tableMeta.getColumnMetadata(columnIdx);
                	keyColumns.put(columnMeta.getName().toUpperCase(), value);
                }

                    columnValues.add(value);
                }  // for columnIdx


                DefaultRowKey rowKey = null;
                if (!keyColumns.isEmpty()) {
                    rowKey = new DefaultRowKey(keyColumns);
                }
                DefaultRow row = new DefaultRow(rowKey, columnValues);

                // Add the row to the entire set of rows.
                allRows.add(row);


                nRowsRead++;
            }  // while

        }
        catch (Exception e) {
            // This could be a SQL exception, but this could also be
            // an exception trying to create the DefaultRow objects.
            throw new WarrantyException("Failed to read in result set into row objects", e);
        }
    }


    /**
     * By-name counterpart of getObjectColumnValue, with the same trimming.
     */
    public Object getObjectColumnValue(ResultSet rs, String columnName) throws SQLException {
        Object value = rs.getObject(columnName);

        /* Trim String values */
        return convertResultSetObjectValue(value);
    }


    public MessageImportanceType getMessageImportanceTypeColumnValue(ResultSet rs, int columnIdx) throws SQLException {

        MessageImportanceType rv = null;

        String s = getStringColumnValue(rs, columnIdx);
        // A NULL or empty value gives null; other codes are resolved by MessageImportanceType.
        if (s != null && s.length() != 0) {
            rv = MessageImportanceType.getTypeByInternalRep(s);
        }

        return rv;
    }



    /** Create a list string suitable for use in a SQL "IN" operation list of values.
     */
    public String createSqlInOpValueList(Collection values) {
        // Values are converted, and Strings are quoted with embedded quotes doubled; numbers are
        // written unquoted. For ["A'B", 5] the result is "'A''B',5", and an empty collection gives
        // "". The caller supplies the surrounding parentheses.
        StringBuffer listStr = new StringBuffer();

        Iterator itr = values.iterator();
        int i = 0;
        while (itr.hasNext()) {
            if (i > 0) {
                listStr.append(IN_OP_ITEM_DELIM);
            }

            Object javaArg = itr.next();
            Object sqlArg = convertJavaArg2SqlArg(javaArg);
            if (sqlArg instanceof String) {
                sqlArg=quoteIt((String)sqlArg);
            }

            listStr.append(sqlArg);
            i++;
        }

        return listStr.toString();
    }


    /** Create a list string suitable for saving in the database.
     */
    public String createStringListColumnValue(Collection values) {

        // Items are converted but not quoted, and are joined with commas; for example, [x, y]
        // gives "x,y". getStringListColumnValue splits on commas, so an item containing a comma
        // does not come back as one item.
        StringBuffer listStr = new StringBuffer();

        Iterator itr = values.iterator();
        int i = 0;
        while (itr.hasNext()) {
            if (i > 0) {
                listStr.append(LIST_ITEM_DELIM);
            }

            Object sqlArg = convertJavaArg2SqlArg(itr.next());
            listStr.append(sqlArg);

            i++;
        }

        return listStr.toString();
    }


    /** Tests if given string is null or empty (i.e. zero length).
     */
    public boolean isNullOrEmpty(String s) {
        // Whitespace-only strings are not counted as empty here.
        return (s == null || s.length() == 0);
    }



    /**
     * The statement text is copied as is. Each Collection argument is replaced in the same
     * position by its comma list string, so it is bound to one marker and the marker count is
     * unchanged.
     */
    private void handleSqlArgs(String sql, Object[] sqlArgs, StringBuffer handledSql, ArrayList handledArgs) {
        if (sql != null && handledSql != null) {
            handledSql.append(sql);
        }


        if (sqlArgs != null && handledArgs != null) {
            handledArgs.addAll(CollectionsUtil.arrayToList(sqlArgs));

            // Walk the list, looking for collections. We need to convert them to
            // a String value list (from a SQL perspective).
            ListIterator itr = handledArgs.listIterator();
            while (itr.hasNext()) {
                Object arg = itr.next();
                if (arg instanceof Collection) {
                    arg = createStringListColumnValue((Collection) arg);
                    itr.set(arg);
                }
            }
        }
    }

    /**
     * Each Collection argument is removed from the bound list, and its marker in the clause is
     * replaced by an inline IN list. The marker position is the argument's index after earlier
     * removals. This matches because earlier collection markers are already gone. Example: "A = ?
     * AND B IN (?) AND C = ?" with [1, [x, y], 2] becomes "A = ? AND B IN ('x','y') AND C = ?",
     * with [1, 2] left to bind.
     */
    private void handleWhereArgs(String whereClause, Object[] whereArgs, StringBuffer handledWhereClause, ArrayList handledWhereArgs) {

        if (whereArgs != null && whereArgs.length > 0 && handledWhereArgs != null) {
            handledWhereArgs.addAll(CollectionsUtil.arrayToList(whereArgs));

            // Walk the list, looking for collections. We need to clear them out
            // and place their values in the where clause (from a SQL perspective).
            ListIterator itr = handledWhereArgs.listIterator();
            while (itr.hasNext()) {
                Object arg = itr.next();
                if (arg instanceof Collection) {
                    String inOpValues = createSqlInOpValueList((Collection) arg);
                    // previousIndex is the index of the element that next() just returned.
                    int markerIdx = itr.previousIndex();

                    itr.remove();

                    if (whereClause != null) {
                        whereClause = replaceArgDelimAt(whereClause, markerIdx, inOpValues);
                    }
                }
            }
        }


        // A null clause adds nothing, leaving the buffer empty.
        if (whereClause != null && handledWhereClause != null) {
            handledWhereClause.append(whereClause);
        }
    }

    /** Replaces the argument marker at the given position (0-based) with the given text. */
    private static String replaceArgDelimAt(String s, int markerIdx, String replacement) {
        int pos = -1;
        for (int k = 0; k <= markerIdx; k++) {
            pos = s.indexOf(SQL_ARG_DELIM, pos + 1);
            if (pos < 0) {
                return s;
            }
        }
        return s.substring(0, pos) + replacement + s.substring(pos + 1);
    }

    /**
     * A null where string gives the statement text alone; an empty one adds only a trailing space.
     */
    private String combineSqlStrings(String sqlString, String whereString) {
        StringBuffer sb = new StringBuffer(sqlString);
        if (whereString != null) {
            sb.append(" ");
            sb.append(whereString);
        }

        return sb.toString();
    }

    /**
     * Apply the SQL argument values to the PreparedStatement.
     */
    private void setSqlArgs(PreparedStatement stmt, List sqlArgs, List whereArgs)  throws SQLException
    {
        // JDBC indexes start at 1 and run on from statement arguments into where arguments. Two of
        // the first and three of the second bind to indexes 1-2 and 3-5.
        int argIdx = 0;

        if (sqlArgs != null) {
            int len = sqlArgs.size();
            for (int i=0; i<len; i++) {
                argIdx++;
                setSqlArg(stmt, argIdx, sqlArgs.get(i));
            }
        }

        if (whereArgs != null) {
            int len = whereArgs.size();
            for (int i=0; i<len; i++) {
                argIdx++;
                setSqlArg(stmt, argIdx, whereArgs.get(i));
            }
        }
    }

    private void setSqlArg(PreparedStatement stmt, int argIdx, Object arg)
            throws SQLException
    {
        Object sqlArg = convertJavaArg2SqlArg(arg);

        // Null input arrives here as a SQLNull typed VARCHAR, or DATE when it comes from
        // handlePossibleNullDateValue, and is bound with setNull of that type. Everything else
        // goes through setObject.
        if (sqlArg instanceof SQLNull) {
            stmt.setNull(argIdx, ((SQLNull) sqlArg).getSQLType());
        }
        else {
            stmt.setObject(argIdx, sqlArg);
        }
    }

    /**  convert a Java argument value into a SQL compatible argument value.
     */
    Object convertJavaArg2SqlArg(Object javaArg) {

        Object sqlArg;

        if (javaArg == null) {
            // Null becomes a VARCHAR-typed SQLNull, which the literal builders write as NULL and
            // setSqlArg binds with setNull.
            sqlArg = new SQLNull(Types.VARCHAR);
        }
        else {
            if (javaArg instanceof ID) {
                sqlArg = ((ID) javaArg).getInternalRep();
            }
            else if (javaArg instanceof UserIdentity) {
                sqlArg = ((UserIdentity) javaArg).getInternalRep();
            }
            else if (javaArg instanceof ProjectNodeType) {
                // Any ProjectNodeType other than DATA_NODE is written as "A".
                sqlArg = (ProjectNodeType.DATA_NODE.equals(javaArg) ? PROJECT_DATA_NODE_TYPE : PROJECT_ANALYSIS_NODE_TYPE);
            }
            else if (javaArg instanceof AnalysisType) {
                sqlArg = ((AnalysisType) javaArg).getInternalRepresentation();
            }
            else if (javaArg instanceof AnalysisExecutionType) {
                AnalysisExecutionType eType = (AnalysisExecutionType)javaArg;
                if (eType.equals(AnalysisExecutionType.PARENT)) {
                    sqlArg = PARENT_EXEC_TYPE;
                }
                else if (eType.equals(AnalysisExecutionType.CHILD)) {
                    sqlArg = CHILD_EXEC_TYPE;
                }
                else {
                    throw new IllegalArgumentException("Unknown analysis execution type: " + eType);
                }
            }
            else if (javaArg instanceof AnalysisStatus) {
                if (AnalysisStatus.NOT_READY.equals(javaArg)) {
                    sqlArg = NOT_READY_STATUS;
                }
                else if (AnalysisStatus.SUBMITTED.equals(javaArg)) {
                    sqlArg = SUBMITTED_STATUS;
                }
                else if (AnalysisStatus.UPDATING.equals(javaArg)) {
                    sqlArg = UPDATING_STATUS;
                }
                else if (AnalysisStatus.READY.equals(javaArg)) {
                    sqlArg = READY_STATUS;
                }
                else if (AnalysisStatus.ERROR.equals(javaArg)) {
                    sqlArg = ERROR_STATUS;
                }
                else {
                    throw new IllegalArgumentException("unknown AnalysisStatus: " + javaArg);
                }
            }
            else if (javaArg instanceof AnalysisBatchType) {
                if (AnalysisBatchType.NOW.equals(javaArg)) {
                    sqlArg = NOW_BATCHTYPE;
                }
                else if (AnalysisBatchType.LATER.equals(javaArg)) {
                    sqlArg = LATER_BATCHTYPE;
                }
                else if (AnalysisBatchType.SAVE_ONLY.equals(javaArg)) {
                    sqlArg = SAVE_ONLY_BATCHTYPE;
                }
                else {
                    throw new IllegalArgumentException("unknown AnalysisBatchType: " + javaArg);
                }
            }
            else if (javaArg instanceof WorkspaceFlag) {
                if (WorkspaceFlag.FILTER_WORKSPACE.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_FILTER_WORKSPACE;
                }
                else if (WorkspaceFlag.FILTER_WORKSPACE_HIDDEN.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_FILTER_WORKSPACE_HIDDEN;
                }
                else if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_PROJECT_WORKSPACE_DN;
                }
                else if (WorkspaceFlag.PROJECT_WORKSPACE_COMP.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_PROJECT_WORKSPACE;
                }
                else if (WorkspaceFlag.REPORT_WORKSPACE.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_REPORT_WORKSPACE;
                }
                else if (WorkspaceFlag.REPORT_WORKSPACE_COMP.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_REPORT_WORKSPACE_COMP;
                }
                else if (WorkspaceFlag.EI_WORKSPACE.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_EI_WORKSPACE;
                }
                else if (WorkspaceFlag.EI_WORKSPACE_COMP.equals(javaArg)) {
                    sqlArg = WORKSPACE_FLAG_EI_WORKSPACE_COMP;
                }
                else {
                    throw new IllegalArgumentException("unknown WorkspaceFlag: " + javaArg);
                }
            }
            else if (javaArg instanceof DataSource) {
                sqlArg = ((DataSource) javaArg).getId().getInternalRep();
            }
            else if (javaArg instanceof WarrantyType) {
                sqlArg = ((WarrantyType) javaArg).getInternalRep();
            }
            else if (javaArg instanceof DataType) {
                sqlArg = ((DataType) javaArg).getId().getInternalRep();
            }
            else if (javaArg instanceof DataSelectionType) {
                if (DataSelectionType.PRODUCT.equals(javaArg)) {
                    sqlArg = PRODUCT_DATA_TYPE_GROUP;
                }
                else if (DataSelectionType.CLAIM.equals(javaArg)) {
                    sqlArg = EVENT_DATA_TYPE_GROUP;
                }
                else {
                    throw new IllegalArgumentException("Unknown data selection type: " + javaArg);
                }
            }
            else if (javaArg instanceof ReportCategory) {
                // A ReportCategory is stored through its ID, converted recursively.
                sqlArg = convertJavaArg2SqlArg(((ReportCategory) javaArg).getId());
            }
            else if (javaArg instanceof Date) {
                // Convert into a SAS date time value.
                double sasDate = SASDateTimeFormat.javaDateToSASDateTime(((Date) javaArg).getTime());
                // Stored as a number, so the literal builders write it unquoted and prepared
                // statements bind a Double.
                sqlArg = new Double(sasDate);
            }

            else if (javaArg instanceof Boolean) {
                // Stored as the strings "1" and "0", so the literal builders quote them.
                sqlArg = (javaArg.equals(Boolean.TRUE) ? BOOLEAN_TRUE_STR : BOOLEAN_FALSE_STR);
            }
            else if (javaArg instanceof InputFieldValue) {
                // The wrapped actual value is converted recursively, so an InputFieldValue binds
                // like its value.
                sqlArg = convertJavaArg2SqlArg(((InputFieldValue) javaArg).getActualValue());
            }
            else if (javaArg instanceof SqlLikeArg){
                SqlLikeArg sqlLikeArg = (SqlLikeArg) javaArg;

                sqlArg = convertJavaArg2SqlArg(sqlLikeArg.getArg());
                // STARTS_WITH gives "x%", ENDS_WITH gives "%x", and any other constraint gives
                // "%x%", each built from the converted inner value.
                if (sqlLikeArg.getConstraint() == SqlLikeArg.STARTS_WITH){
                    sqlArg=createLikeArg(null,sqlArg, "%");
                }else if(sqlLikeArg.getConstraint() == SqlLikeArg.ENDS_WITH){
                    sqlArg=createLikeArg("%",sqlArg,null);
                }else {
                    sqlArg=createLikeArg("%",sqlArg, "%");
                }
            }
            else if (javaArg instanceof LogicalOperator) {
              sqlArg = ((LogicalOperator) javaArg).getInternalRepresentation();
            }
            else if (javaArg instanceof DrillType) {
              sqlArg = ((DrillType) javaArg).getInternalRepresentation();
            }
            else if (javaArg instanceof MessageImportanceType) {
                sqlArg = ((MessageImportanceType) javaArg).getInternalRep();
            }
            else if (javaArg instanceof AutoUpdateType) {
                if (AutoUpdateType.NONE.equals(javaArg)) {
                    sqlArg = AUTO_UPDATE_NONE;
                }
                else if (AutoUpdateType.REPLACE.equals(javaArg)) {
                    sqlArg = AUTO_UPDATE_REPLACE;
                }
                else if (AutoUpdateType.CREATE_NEW.equals(javaArg)) {
                    sqlArg = AUTO_UPDATE_CREATE_NEW;
                }
                else if (AutoUpdateType.STATIC.equals(javaArg)) {
                    sqlArg = AUTO_UPDATE_STATIC;
                }
                else {
                    throw new IllegalArgumentException("Unknown auto update type: " + javaArg);
                }
            }
            else if (javaArg instanceof Locale) {
                // Stored with Locale.toString, for example "en_US".
                sqlArg = javaArg.toString();
            }
            else if (javaArg instanceof EIType) {
                sqlArg = ((EIType) javaArg).getMetadataName();
            }
            else {
                // Strings, numbers and other types are passed on as they are.
                sqlArg = javaArg;
            }
        }

        return sqlArg;
    }

    /**
     * Trims leading and trailing whitespace from String values read
     * from a result set; other values are returned unchanged.
     */
    private Object convertResultSetObjectValue(Object value) {

        // Only String values change.
        if (value instanceof  String) {
            return ((String) value).trim();
        }

        return value;
    }


    /** Parse the TableFilter used for creation of the tables.
     */
    private String parseTableFilter(TableFilter tableFilter, List sqlArgs, ColumnNameMap cnameMap) {
        // Each entry can add up to two conditions, a word search and a not-null test, and
        // conditions are joined by AND with none before the first. For entry A with words and
        // entry B with only exclude-missing set, the result is "(search on A) AND (B IS NOT
        // NULL)". Search values are appended to sqlArgs in marker order. The filter must not be
        // null; callers check it through shouldApplyTableFilter.
        StringBuffer sql = new StringBuffer();

            List filterEntries = tableFilter.getColumnSearchEntries();

            int conditionCounter = 0;
            int nEntries = filterEntries.size();

            for (int i=0; i<nEntries; i++) {
                TableFilter.ColumnSearchEntry entry = (TableFilter.ColumnSearchEntry) filterEntries.get(i);

                TableColumnMetadata columnMetadata = entry.getColumnMetadata();

                // This is the same test as in areThereOnlySearchEntriesWithHideMissingDataFalse,
                // and the two must stay in agreement.
                if(entry.getColumnSearchOption() != null && entry.getWords() != null && entry.getWords().size() > 0){
                    if (conditionCounter > 0) {
                        sql.append(AND);
                    }

                    processSearchOptions(sqlArgs, cnameMap, sql, entry,
                            columnMetadata);
                    conditionCounter++;
                }

                if(entry.getExcludeMissingData() != null && entry.getExcludeMissingData()){
                    if (conditionCounter > 0) {
                        sql.append(AND);
                    }

                    processHideMissingData(sql, entry, columnMetadata);
                    conditionCounter++;
                }
            }


        return sql.toString();

    }


    private void processSearchOptions(List sqlArgs, ColumnNameMap cnameMap,
            StringBuffer sql, TableFilter.ColumnSearchEntry entry,
            TableColumnMetadata columnMetadata) {
        // The column name goes through cnameMap, so label table columns carry the L2 prefix. Text
        // options write "?" markers and add LIKE patterns to sqlArgs, with both sides upper-cased
        // for a case-insensitive match. Comparison and IN options write their values inline and
        // add nothing. Every option is wrapped in one pair of parentheses.
        String columnName = cnameMap.get(columnMetadata);

        sql.append(LPAREN);

        // Need to account for all search options, as the options differ
        // depending on whether the column values are String values
        // or numeric/decimal values.
        List words = entry.getWords();

        if (entry.getColumnSearchOption().equals(SearchOption.CONTAINS_ONE_OR_MORE_WORDS)) {

            // In the SQL, we need to OR the individual words together.
            int nWords = words.size();
            // For words [brake, pad] this writes two UPCASE LIKE tests joined by OR, and adds
            // "%brake%" and "%pad%" to sqlArgs.
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(OR);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(j), LIKE_WILDCARD));
                sql.append(RPAREN);
            }

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.CONTAINS_ALL_THE_WORDS)) {

            // In the SQL, we need to AND the individual words together.
            int nWords = words.size();
            // Joining with AND requires every word to appear somewhere in the value.
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(AND);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(j), LIKE_WILDCARD));
                sql.append(RPAREN);
            }

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.CONTAINS_THE_EXACT_PHRASE)) {
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(columnName);
            sql.append(RPAREN);
            sql.append(LIKE);
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(SQL_ARG_DELIM);
            // Exact phrase options use only the first word; later words are ignored.
            sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(0), LIKE_WILDCARD));
            sql.append(RPAREN);
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.STARTS_WITH_ONE_OR_MORE_WORDS)) {
            // In the SQL, we need to OR the individual words together.
            int nWords = words.size();
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(OR);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                // Prefix match: the pattern is the word followed by %.
                sqlArgs.add(createLikeArg(null, words.get(j), LIKE_WILDCARD));
                sql.append(RPAREN);
            }
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.STARTS_WITH_THE_EXACT_PHRASE)) {
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(columnName);
            sql.append(RPAREN);
            sql.append(LIKE);
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(SQL_ARG_DELIM);
            sqlArgs.add(createLikeArg(null, words.get(0), LIKE_WILDCARD));
            sql.append(RPAREN);
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.ENDS_WITH_ONE_OR_MORE_WORDS)) {
            // In the SQL, we need to OR the individual words together.
            int nWords = words.size();
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(OR);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                // Suffix match: the pattern is % followed by the word.
                sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(j), null));
                sql.append(RPAREN);
            }

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.ENDS_WITH_THE_EXACT_PHRASE)) {

            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(columnName);
            sql.append(RPAREN);
            sql.append(LIKE);
            sql.append(UPCASE);
            sql.append(LPAREN);
            sql.append(SQL_ARG_DELIM);
            sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(0), null));
            sql.append(RPAREN);

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_CONTAINING_ANY_WORDS)) {

            // In the SQL, we need to AND the individual words together.
            int nWords = words.size();
            // NOT LIKE tests joined by AND exclude values that contain any of the words.
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(AND);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(NOT);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(j), LIKE_WILDCARD));
                sql.append(RPAREN);
            }

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_CONTAINING_ALL_WORDS)) {
            // In the SQL, we need to OR the individual words together.
            int nWords = words.size();
            // NOT LIKE tests joined by OR exclude only values that contain every word.
            for (int j=0; j<nWords; j++) {
                if (j > 0) {
                    sql.append(OR);
                }

                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(columnName);
                sql.append(RPAREN);
                sql.append(NOT);
                sql.append(LIKE);
                sql.append(UPCASE);
                sql.append(LPAREN);
                sql.append(SQL_ARG_DELIM);
                sqlArgs.add(createLikeArg(LIKE_WILDCARD, words.get(j), LIKE_WILDCARD));
                sql.append(RPAREN);
            }

        }
        else if (entry.getColumnSearchOption().equals(SearchOption.EQUAL_TO)) {
            // Comparisons use only the first word, which appendSql writes as a literal after the
            // formatted column; numeric columns are compared after rounding.
            appendSql(sql, EQ, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.GREATER_THAN)) {
            appendSql(sql, GT, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.LESS_THAN)) {
            appendSql(sql, LT, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.GREATER_THAN_OR_EQUAL_TO)) {
            appendSql(sql, GE, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.LESS_THAN_OR_EQUAL_TO)) {
            appendSql(sql, LE, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_EQUAL_TO)) {
            appendSql(sql, NE, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_GREATER_THAN)) {
            // Negated comparisons use the complementary operator: NOT_GREATER_THAN is written as
            // <=, NOT_LESS_THAN as >=, and the two OR_EQUAL_TO forms as < and >.
            appendSql(sql, LE, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_LESS_THAN)) {
            appendSql(sql, GE, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_GREATER_THAN_OR_EQUAL_TO)) {
            appendSql(sql, LT, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.NOT_LESS_THAN_OR_EQUAL_TO)) {
            appendSql(sql, GT, columnMetadata, words.get(0).toString());
        }
        else if (entry.getColumnSearchOption().equals(SearchOption.INTERNAL_EQUAL_TO_ONE_OR_MORE_VALUES)) {
            // The values are placed directly into an IN value list.
            sql.append(LPAREN);
            // The values are not upper-cased and have no markers, so sqlArgs is unchanged; for
            // example, words ["A","B"] give " (COL)  IN  ('A','B') ".
            sql.append(columnName);
            sql.append(RPAREN);
            sql.append(IN);
            sql.append(LPAREN);
            sql.append(createSqlInOpValueList(words));
            sql.append(RPAREN);
        }
        else {
            // An option not handled above throws IllegalArgumentException.
            throw new IllegalArgumentException("Unknown column search option: " + entry.getColumnSearchOption());
        }

        sql.append(RPAREN);
    }


    private void processHideMissingData(StringBuffer sql,
            TableFilter.ColumnSearchEntry entry,
            TableColumnMetadata columnMetadata) {
        // Writes "(COL IS NOT NULL)", with numeric columns wrapped in the rounding function by
        // addColumnFormat. The name is taken from the metadata directly, not through the
        // ColumnNameMap.
        sql.append(LPAREN);
        addColumnFormat(sql, columnMetadata);
        sql.append(" IS NOT NULL ");
        sql.append(RPAREN);
    }

    private void appendSql(StringBuffer sql, String operationType,
            TableColumnMetadata columnMetadata, String searchWord) {

        // The search word is parsed by the column's validator when there is one, then written
        // inline with formatComparisonValue; without a validator, the raw word is used.
        addColumnFormat(sql, columnMetadata);
        sql.append(operationType);

        // Parse the search word with the column's validator when one is defined.
        InputFieldValidator validator = columnMetadata.getValidator();

        if(validator != null){
            Object parsedValue = validator.parseValue(searchWord);
            // A date compares as the column's stored number: days (DATE) or seconds (DATE_TIME) since 1 January 1960.
            if (parsedValue instanceof Date) {
                // Converted to the stored number form through OptionsTableEntry, so the comparison
                // is numeric, like the column.
                parsedValue = OptionsTableEntry.handleStoringInputFieldValues(columnMetadata.getType(),
                        Collections.singletonList(new InputFieldValue(parsedValue, searchWord))).get(0);
            }

            sql.append(formatComparisonValue(parsedValue));
        }
        else
            sql.append(formatComparisonValue(searchWord));
    }

    /** Renders a comparison value as a SQL literal: numbers as they are,
     *  anything else as a quoted string.
     */
    private String formatComparisonValue(Object value) {
        // Number values are written with toString. Other values are trimmed and written unquoted
        // if BigDecimal can parse them, else quoted with quotes doubled. "42.5" gives 42.5, "1e3"
        // gives 1e3, "007" gives 007 and "O'Neil" gives 'O''Neil'.
        if (value instanceof Number) {
            return value.toString();
        }

        String s = String.valueOf(value).trim();
        try {
            new BigDecimal(s);
            return s;
        }
        catch (NumberFormatException e) {
            return quoteIt(s);
        }
    }


    private void addColumnFormat(StringBuffer sql,
            TableColumnMetadata columnMetadata) {
        // Numeric column types are wrapped for rounding; all other columns are written by their
        // plain name.
        String columnName = columnMetadata.getName();

        // Numeric columns are wrapped in a rounding function.

        InputFieldType fieldType = columnMetadata.getType();

         if(InputFieldType.isNumericType(fieldType)){
            addNumericColumnFormat(sql, columnMetadata);
        }else{
            // Append the column name as-is.
            sql.append(columnName);
        }
    }

    /**
     * Returns the rounding unit as text. With preformatting on and a numeric validator, the unit
     * comes from the maximum fraction digits: 3 gives "0.001", 1 gives "0.1" and 0 gives "". With
     * preformatting on and any other validator, it is null. With preformatting off, it is the
     * configured default for DECIMAL, CURRENCY, PERCENT or INTEGER, and null for other types.
     */
    private String getMaxFractionDigitsForRounding(
            TableColumnMetadata columnMetadata) {

        String result = null;

        boolean isPreformatEnabled = columnMetadata.isPreformatEnabled();

        if(isPreformatEnabled){
        //Always get validator from column metadata
        InputFieldValidator validator = columnMetadata.getValidator();
            if(validator instanceof NumericInputFieldValidator){
                int fraction = ((NumericInputFieldValidator)validator).getMaxFractionDigits();
                StringBuffer noOfDecimal = new StringBuffer();
                if (fraction > 0) {
                    noOfDecimal.append("0.");
                }

                for (int index = 0; index < fraction; index++) {
                    if(index == fraction-1){
                        noOfDecimal.append("1");
                    }
                    else{
                        noOfDecimal.append("0");
                    }
                }

            result = noOfDecimal.toString();
            }
        }
        else{
           InputFieldType type = columnMetadata.getType();

            if(InputFieldType.DECIMAL.equals(type)){
                result = Configuration.DEFAULT_DECIMAL_FRACTION_DIGITS.getValue();
            }
            else
                if(InputFieldType.CURRENCY.equals(type)){
                result = Configuration.DEFAULT_CURRENCY_FRACTION_DIGITS.getValue();
            }
            else
                if(InputFieldType.PERCENT.equals(type)){
                result = Configuration.DEFAULT_PERCENT_FRACTION_DIGITS.getValue();
            }
            else
                if(InputFieldType.INTEGER.equals(type)){
                result = Configuration.DEFAULT_INTEGER_FRACTION_DIGITS.getValue();
            }
        }

        return result;
    }

    public int getMaxFractionDigitsCountForRounding(
            TableColumnMetadata columnMetadata) {
        // Counts the digits after the '.', so "0.001" gives 3. Text without a '.' gives 3, and a
        // null unit gives 0.
        String result = getMaxFractionDigitsForRounding(columnMetadata);
        if(result != null) {
          int decimalIndex = result.indexOf('.');
            if (decimalIndex != -1) {
                return (result.length() - decimalIndex -1);
            }
            else {
            //default
            return 3;
            }
        }
        else
        return 0;
    }

    private void addNumericColumnFormat(StringBuffer sql,
            TableColumnMetadata columnMetadata) {

        String noOfFractionDigits = getMaxFractionDigitsForRounding(columnMetadata);

        // A blank or null unit falls back to the integer form.
        if(noOfFractionDigits!= null && noOfFractionDigits.trim().length() > 0)
            addDecimalColumnFormat(sql, columnMetadata, noOfFractionDigits.trim());
        else
            addIntegerColumnFormat(sql, columnMetadata);
    }

    private void addDecimalColumnFormat(StringBuffer sql,
            TableColumnMetadata columnMetadata, String noOfFractionDigits) {
        String columnName = columnMetadata.getName();
        // For unit "0.01" and column AMT this writes "rounde(AMT,0.01)".
        sql.append("rounde(");
                sql.append(columnName);
                sql.append(",");
                sql.append(noOfFractionDigits);
                sql.append(")");
    }

    private void addIntegerColumnFormat(StringBuffer sql,
            TableColumnMetadata columnMetadata) {
        String columnName = columnMetadata.getName();
        // Writes "rounde(COL)" unless the column asks for generic search SQL, in which case the
        // bare name is written.
        if(!columnMetadata.useGenericSearchOptionSQL())
        sql.append("rounde(");

        sql.append(columnName);

        if(!columnMetadata.useGenericSearchOptionSQL())
        sql.append(")");
    }

    private String createLikeArg(String prefix, Object arg, String suffix){
        StringBuffer sb= new StringBuffer();
        // A null prefix or suffix is skipped, and the argument is appended through its toString.
        if(prefix != null)
            sb.append(prefix);

        sb.append(arg);

        if(suffix!= null)
            sb.append(suffix);

        return sb.toString();
    }

    /**
     * Deletes from the first " ORDER BY " in the buffer to its end, then writes a new ORDER BY
     * from the sort columns, mapped through cnameMap. A column whose direction is neither
     * ascending nor descending gets no keyword and uses the database default. The buffer is
     * changed in place; the returned string is a copy.
     */
    private String parseSortOrder(ColumnSortOrder sortOrder, ColumnNameMap cnameMap, StringBuffer sql) {


        // Remove the ORDER BY if already added.
        int orderByIdx = sql.toString().toUpperCase().indexOf(ORDER_BY);
        if (orderByIdx != -1) {
            sql.delete(orderByIdx, sql.length());
        }


          sql.append(ORDER_BY);

          List sortColumns = sortOrder.getColumns();
          int len = sortColumns.size();
          for (int i=0; i<len; i++) {
              if (i>0) {
                  sql.append(COMMA);
              }

              TableColumnMetadata column = (TableColumnMetadata) sortColumns.get(i);
              sql.append(cnameMap.get(column));
              if (sortOrder.getSortDirection(column).equals(SortDirection.ASCENDING)) {
                  sql.append(ASC);
              }
              else if (sortOrder.getSortDirection(column).equals(SortDirection.DESCENDING)) {
                  sql.append(DESC);
              }
          }


        return sql.toString();
    }


    /** Method to split a list String into its individual items.
     *  The items are also trimmed of whitespace.
     */
    public List splitAndTrim(String listStr) {
        // Splits the same way as getStringListColumnValue, for list text the caller already holds.
        String[] stringArray = TextFormatter.splitAndTrim(listStr, SQLUtil.LIST_ITEM_DELIM);
        return CollectionsUtil.arrayToList(stringArray);
    }




    /** Wraps the value in single quotes, doubling any embedded single quotes.
     */
    String quoteIt(Object toQuote) {
        // O'Brien becomes 'O''Brien', and a null value becomes 'null' through String.valueOf.
        StringBuffer sb = new StringBuffer(SINGLE_QUOTE);
        sb.append(String.valueOf(toQuote).replace(SINGLE_QUOTE, SINGLE_QUOTE + SINGLE_QUOTE));
        sb.append(SINGLE_QUOTE);
        return sb.toString();
    }


    public Object handlePossibleNullDateValue(Date date) {
        // A null date becomes a DATE-typed SQLNull, so setSqlArg binds it with setNull of DATE
        // rather than the VARCHAR used for other nulls.
        if (date != null) {
          return date;
        }

        return new SQLNull(Types.DATE);
      }

    /**
     * Read in a decimal value from a ResultSet column, formatted with the
     * given number of fraction digits. Falls back to the raw column value
     * when that fails.
     */
    public Object getDecimalColumnValue(ResultSet rs, int columnIdx, int precision) throws SQLException {
        // Reads a BigDecimal and formats it with TextFormatter, passing precision as both digit
        // bounds. If reading or formatting throws, the raw column value is returned instead,
        // trimmed when it is a String.
        Object result = null;
        try {
            BigDecimal value = rs.getBigDecimal(columnIdx);
            result = getDecimalValue(value, precision);
        }  catch (Exception e) {
            result = getObjectColumnValue(rs, columnIdx);
        }
        return result;
    }

    private Object getDecimalValue(BigDecimal value, int precision) {

        Locale locale = getSessionInfo().getLocale();
        Object intermediateAnswer = TextFormatter.formatNumber(value, precision, precision);


        return intermediateAnswer;
    }


    /** Internal map class used for converting column metadata to the
     *  column names used in SQL. Columns of a label table are mapped to
     *  names prefixed with the label table alias (e.g. L2.COLUMN_NAME);
     *  unmapped columns use their plain name.
     */
    private static final class ColumnNameMap {

        /**
         * Keyed by column metadata objects, so lookups depend on their equals and hashCode.
         */
        private Map _map = new HashMap();


        ColumnNameMap() {
        }

        /**
         * Maps every label table column to "L2.NAME".
         */
        void add(LookupTableMetadata labelTable) {
            Iterator itr = labelTable.getColumnMetadata().iterator();
            while (itr.hasNext()) {
                TableColumnMetadata c = (TableColumnMetadata) itr.next();
                _map.put(c, createTableName(L2, c));
            }
        }

        void put(TableColumnMetadata cmeta, String cname) {
            _map.put(cmeta, cname);
        }

        String get(TableColumnMetadata cmeta) {
            String rv = (String) _map.get(cmeta);
            // Columns never added keep their plain name.
            return (rv != null) ? rv : cmeta.getName();
        }

        private String createTableName(String tableAlias, TableColumnMetadata c) {
            StringBuffer sb = new StringBuffer(tableAlias);
            sb.append(TABLE_COLUMN_SEPARATOR);
            sb.append(c.getName());

            return sb.toString();
        }
    }


 


    /**
     * Executes a prepared-statement execute() within a retry loop:
     * a try that raises a SQLException is retried after a sleep,
     * up to jdbcSpinLockMaxTries tries; the last failure is rethrown.
     */
    private void executeStatementInSpinLock(PreparedStatement stmt)
            throws SQLException {
        // Tries run from 1 to jdbcSpinLockMaxTries. A failed try before the last sleeps and
        // retries, and the last failure is rethrown. With 5 tries and 200 ms, four sleeps add
        // about 800 ms before the fifth error is thrown. The statement is executed again as it is,
        // with the parameters already bound.
        boolean doNextSpin = true;
        int tryIdx = 1;
        while ((doNextSpin == true) && (tryIdx <= jdbcSpinLockMaxTries)) {
            try {
                stmt.execute();
                doNextSpin = false;
            } catch (SQLException e) {
                doNextSpin = true;
                if (tryIdx >= jdbcSpinLockMaxTries) {
                    throw e;
                }
                try {
                    Thread.sleep(jdbcSpinLockSleepMilliseconds);
                } catch (InterruptedException ie) {
                    // An interrupt during the sleep restores the thread's interrupt flag and ends
                    // the retries by rethrowing the SQL error from that try.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            tryIdx++;
        }
    }

    /**
     * Executes a simple statement execute() within a retry loop:
     * a try that raises a SQLException is retried after a sleep,
     * up to jdbcSpinLockMaxTries tries; the last failure is rethrown.
     */
    private void executeStatementInSpinLock(Statement stmt, String sql)
            throws SQLException {
        boolean doNextSpin = true;
        int tryIdx = 1;
        // Runs the same loop for a plain Statement, passing the SQL text again on each try.
        while ((doNextSpin == true) && (tryIdx <= jdbcSpinLockMaxTries)) {
            try {
                stmt.execute(sql);
                doNextSpin = false;
            } catch (SQLException e) {
                doNextSpin = true;
                if (tryIdx >= jdbcSpinLockMaxTries) {
                    throw e;
                }
                try {
                    Thread.sleep(jdbcSpinLockSleepMilliseconds);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            tryIdx++;
        }
    }

    public static String getLookUpTableValue(String value, Locale locale){
        // When the upper-case lookup option is on, a non-null value is upper-cased in the given
        // locale; otherwise the value is returned unchanged. It is paired with
        // getLookUpTableColumnName so both sides of a lookup match are upper-cased together.
        if(Configuration.SMARTFILTER_LOOKUP_QUERIES_UPCASE.getBooleanValue()){
           if(value != null){
                value = value.toUpperCase(locale);
            }
        }
       return value;
    }

    public static String getLookUpTableColumnName(String columnName){
        if(Configuration.SMARTFILTER_LOOKUP_QUERIES_UPCASE.getBooleanValue()){
           if(columnName != null){
                // For column V the result is "  UPCASE  (V)  ", an upper-cased expression used in
                // place of the column name.
                columnName = "  UPCASE  (" + columnName + ") " + " ";
            }
        }
       return columnName;
    }

}
