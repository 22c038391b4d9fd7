/*
 * Holds the names of JVM system properties that tune query generation, SAS submission, SAS log
 * reading and an information map cache, with static helpers that read them. Most names are the
 * shared prefix plus a key, and some also have a second name ending in _93 that lacks the prefix.
 * Each helper calls System.getProperty every time it runs, so nothing is cached and a changed
 * property takes effect on the next call. Yes/no flags count as on when the value starts with Y,
 * integers fall back to a default, and the async submit flag is parsed as a Boolean.
 */
package com.ralnoro.iquery.impl;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System properties used by BIQ 
 *
 */

public class IQSystemProperties {


	/**
	 * Prefix joined to most property names below, so changing it renames every one of them at
	 * once.
	 */
	public static final String SASQueryServices_Dot_ = "SASQueryServices.";

    private static final Logger _logger = LogManager.getLogger("IQSystemProperties.class");

    /**
     * Properties with a "_93" suffix are the names used with SAS 9.3.
     */
  
    static public final String PROPERTY_WRITE_OLAP_STATEMENTS = SASQueryServices_Dot_ + "writeOLAPStatements";
    /**
     * The _93 names stand alone and do not share the prefix, so a setting under the new name does
     * not set the _93 name.
     */
    static public final String PROPERTY_WRITE_OLAP_STATEMENTS_93 = "IQ.writeOLAPStatements";

    static public final String PROPERTY_WRITE_SAS_STATEMENTS = SASQueryServices_Dot_ + "writeSasStatements";
    static public final String PROPERTY_WRITE_SAS_STATEMENTS_93 = "IQ.writeSasStatements";
    
    static public final String PROPERTY_DELAY_QUERY_IN_SECONDS = SASQueryServices_Dot_ + "QueryDelaySeconds";
    static public final String PROPERTY_DELAY_QUERY_IN_SECONDS_93 = "SAS.IQ.QueryDelaySeconds";
    
    static public final String PROPERTY_LOG_DATA_SELECTION_XML = SASQueryServices_Dot_ + "logIQDataSelection";
    static public final String PROPERTY_LOG_DATA_SELECTION_XML_93 = "logIQDataSelection";

    static public final String PROPERTY_FORCE_READ_USING_DOM = SASQueryServices_Dot_ + "ReadMapsUsingDom";
    static public final String PROPERTY_FORCE_READ_USING_DOM_93 = "SAS.IQ.READ.MAPS.USING.DOM";

    static public final String PROPERTY_INFOMAP_CACHE_IS_ACTIVE = SASQueryServices_Dot_
        + "OMRInformationMapCache.isActive";
    static public final String PROPERTY_INFOMAP_CACHE_IS_ACTIVE_93 = "sas.QueryServices.OMRInformationMapCache.isActive";
    
    static public final String PROPERTY_INFOMAP_CACHE_MAX_SIZE = SASQueryServices_Dot_
        + "OMRInformationMapCache.maxEntries";
    static public final String PROPERTY_INFOMAP_CACHE_MAX_SIZE_93 = "sas.QueryServices.OMRInformationMapCache.maxEntries";
    
    static public final String PROPERTY_INFOMAP_CACHE_MAX_AGE_SEC = SASQueryServices_Dot_
        + "OMRInformationMapCache.maxAgeSec";
    static public final String PROPERTY_INFOMAP_CACHE_MAX_AGE_SEC_93 = "sas.QueryServices.OMRInformationMapCache.maxAgeSec";

    static public final String PROPERTY_INFOMAP_CACHE_MAX_WEIGHTED_SIZE = SASQueryServices_Dot_
        + "OMRInformationMapCache.maxSize";
    static public final String PROPERTY_INFOMAP_CACHE_MAX_WEIGHTED_SIZE_93 = "sas.QueryServices.OMRInformationMapCache.maxSize";


    static public final String PROPERTY_MAXNUMBEROFCELLS = SASQueryServices_Dot_ + "EmbeddedData.MaxNumberOfCells";
    static public final String PROPERTY_MAXNUMBEROFCELLS_93 = "SAS.IQ.EmbeddedData.MaxNumberOfCells";

 
    static public final String PROPERTY_SHOW_GPFV_QUERY = SASQueryServices_Dot_ + "ShowGPFVQuery";
    static public final String PROPERTY_SHOW_GPFV_QUERY_93 = "SAS.IQ.ShowGPFVQuery";

    static public final String PROPERTY_VERBOSE_LOGGING = SASQueryServices_Dot_ + "VerboseLogging";
    static public final String PROPERTY_VERBOSE_PROC_COMMENTS = SASQueryServices_Dot_ + "VerboseProcComments";
    
    static public final String PROPERTY_LOG_STARTING_LINE = SASQueryServices_Dot_ + "sasLogStartingLine";
    static public final String PROPERTY_LOG_ENDING_LINE = SASQueryServices_Dot_ + "sasLogEndingLine";
    static public final String PROPERTY_LOG_NUMBER_TO_READ = SASQueryServices_Dot_ + "sasLogNumberToRead";
    static public final String PROPERTY_LOG_LINENUMBER_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineNum";
    static public final String PROPERTY_LOG_LINETYPE_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineType";
    static public final String PROPERTY_LOG_LINECC_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineCarriageControl";
    
    static public final String PROPERTY_SAS_SUBMIT_ASYNC = SASQueryServices_Dot_ + "sasSubmitAsync";
    /**
     * Used when the submit-async property is unset, which makes async submission the default.
     */
    private static String ASYNC_DEFAULT = "true";
    
    /**
     * Built with the same prefix as the other names, so its full name is the prefix followed by
     * sasVisualTotalsViaUpdate.
     */
    static public String VISUALTOTALS_VIA_UPDATE = SASQueryServices_Dot_ + "sasVisualTotalsViaUpdate";
    
    static public final String PROPERTY_SAS_SUBMIT_TIMEOUT = SASQueryServices_Dot_ + "sasSubmitTimeout";
      
    static public final String PROPERTY_SAS_SUBMIT_INTERVAL = SASQueryServices_Dot_ + "sasSubmitInterval";
    static public final String PROPERTY_SAS_SUBMIT_POLLS = SASQueryServices_Dot_ + "sasSubmitPolls";
    
    static public final String PROPERTY_FORMATTING_DATA_WITH_INVALID_WIDTH_IS_ERROR = SASQueryServices_Dot_
        + "sasDisablePutQ";

    static public final String PROPERTY_ENABLE_MACRO_EXEC_EXPRESSIONS = SASQueryServices_Dot_
        + "EnableMacroExecOfExpressions";

    static public final String PROPERTY_USE_ALTERNATE_RELATIVE_DATE_SYNTAX = SASQueryServices_Dot_
            + "AltRelDateSyntax";
    
    static public final String PROPERTY_USE_NWAY = SASQueryServices_Dot_
	        + "useNWAY";
    
    static public final String PROPERTY_HIDDEN_VALUES_SHOW_FILTER_EXPR = SASQueryServices_Dot_
            + "HiddenValuesShowFilterExpressions";

    static public final String PROPERTY_USE_TSSQL = SASQueryServices_Dot_
	        + "useTSSQL";
    
    /**
     * Builds SAS.QueryServices.RemoveWRSMetadataCache, which has a dot after SAS, so it is a
     * different name from anything built on the shared prefix.
     */
    static public final String PROPERTY_REMOVE_WRS_METADATA_CACHE = "SAS" + "." + "QueryServices"
            + "." + "RemoveWRSMetadataCache";
    
    static public final String PROPERTY_USE_NOCODEGEN = SASQueryServices_Dot_
	        + "NOCODEGEN";

    static public final String PROPERTY_SQL_RANK_ORDER = SASQueryServices_Dot_
            + "SqlRankOrder";
    
    static public final String PROPERTY_NON_NESTED_CROSSJOIN = SASQueryServices_Dot_
            + "useNonNestedCrossJoin";

    static public final String PROPERTY_SUPPRESS_VERSION_93 = SASQueryServices_Dot_
            + "suppressVersion93";
    
    static public final String PROPERTY_LOG_STARTUP_VARS_FROM_PROC = SASQueryServices_Dot_
            + "logStartVarsFromProc";
    
    static public final String PROPERTY_LOG_STARTUP_VARS_FROM_JDBC = SASQueryServices_Dot_
            + "logStartVarsFromJDBC";
    
    static public final String PROPERTY_IGNORE_SYSCC_ON_STARTUP = SASQueryServices_Dot_
            + "ignoreSysccOnStartup";
  
    static public final String PROPERTY_SASLOG_PAGESIZE = SASQueryServices_Dot_
            + "sasLogPageSize";    
    
    static public final String PROPERTY_SASLOG_LINESIZE = SASQueryServices_Dot_
            + "sasLogLineSize";    

    static public final String PROPERTY_ALLOW_INNER_MODELS_TO_REFER_TO_EXTERNAL_MODELS = SASQueryServices_Dot_
            + "AllowInnerIQModelsToReferToIQModelsInBITrees";

    static public final String PROPERTY_ALLOW_IMSTAT = SASQueryServices_Dot_
            + "AllowIMSTAT";
    
    static public final String PROPERTY_SAS_CONNECTION_ASYNC = SASQueryServices_Dot_ + "sasConnectAsync";
       
    static public final String PROPERTY_SAS_CONNECTION_TIMEOUT = SASQueryServices_Dot_ + "sasConnectTimeout";
    
    static public final String PROPERTY_SAS_CONNECTION_INTERVAL = SASQueryServices_Dot_ + "sasConnectInterval";
   
    static public final String PROPERTY_BIQ_NO_NEG_PARENS_FLAG = SASQueryServices_Dot_ + "BiqNoNegParens";
    
    static public final String PROPERTY_MEASURE_IN_DRILLTHRU = SASQueryServices_Dot_ + "measureInDrillThru";


    // sqlrankorder
    static public final int VALUE_SQL_RANK_ORDER_MIXED = 0x0000;
    /**
     * The default is the mixed order, 0, which is also the value returned when the property is
     * unset.
     */
    static public final int VALUE_SQL_RANK_ORDER_DEFAULT = VALUE_SQL_RANK_ORDER_MIXED;
    static public final int VALUE_SQL_RANK_ORDER_LOW_HIGH = 0x0001;
    static public final int VALUE_SQL_RANK_ORDER_HIGH_LOW = 0x0002;
    static public final int VALUE_SQL_RANK_ORDER_MIXED_REVERSED = 0x0003;
    static public final int VALUE_SQL_RANK_ORDER_ASPER_OLAP = 0x0004;
    
    
    /**
     * Reads the rank-order property as an int and accepts only the five defined codes, 0 through
     * 4. For example, a value of 2 is returned as is, while 7 or an unparsable value falls back to
     * 0, mixed.
     */
    static public int getSqlRankOrder() {
        int retVal = getIntProperty(PROPERTY_SQL_RANK_ORDER, VALUE_SQL_RANK_ORDER_DEFAULT);
        switch (retVal) {
            case VALUE_SQL_RANK_ORDER_MIXED:
            case VALUE_SQL_RANK_ORDER_LOW_HIGH:
            case VALUE_SQL_RANK_ORDER_HIGH_LOW:
            case VALUE_SQL_RANK_ORDER_MIXED_REVERSED:
            case VALUE_SQL_RANK_ORDER_ASPER_OLAP:
                return retVal;

            // Values outside the known codes, including negative ones, are mapped to the default
            // so that callers never see an unknown code.
            default:
                return VALUE_SQL_RANK_ORDER_DEFAULT;
        }
    }




    /**
     * Check to see if a property is "enabled" (starts with a 'Y' or 'y')
     * 
     * @see System#getProperty(String)
     */
    static public boolean isBooleanPropertyEnabled(String property) {
        boolean out = false;
        String value = System.getProperty(property);
        // Only the first letter counts, whatever its case: "yes" or "Y" turns the flag on, but
        // "true" or "1" leaves it off, as does an unset property.
        if (value != null && value.toUpperCase().startsWith("Y")) {
            out = true;
        }
        return out;
    }

    static public boolean isVerboseLoggingEnabled() {
        return isBooleanPropertyEnabled(PROPERTY_VERBOSE_LOGGING);
    }

    /**
     * Note: when the property is not set, follows whether info logging is enabled.
     */
    static public boolean isVerboseProcCommentsEnabled(Object contextHint) {
        // The contextHint argument plays no part in the result.
        boolean out = false;
        String value = System.getProperty(PROPERTY_VERBOSE_PROC_COMMENTS);
        // An explicit setting wins: any value that does not start with Y turns the comments off,
        // even when info logging is on.
        if (value != null) {
            if (value.toUpperCase().startsWith("Y"))
                out = true;
            else
                out = false;
        } else {
            // When unset, the result follows whether this class's logger has INFO enabled, so it
            // changes with the logging setup.
            out = _logger.isInfoEnabled();
        }
        return out;
    }

    /**
     * Returns the parsed property, or defaultValue when the property is unset or cannot be parsed.
     */
    static public int getIntProperty(String propertyName, int defaultValue) {
        int out = defaultValue;
        try {
            String propValue = System.getProperty(propertyName);
            if (propValue != null) {
                // Integer.parseInt does not trim and is range-checked, so " 5", "5.0" and
                // "3000000000" all throw NumberFormatException and leave out at the default.
                out = Integer.parseInt(propValue);
            }
        } catch (NumberFormatException e) {
            // A bad value is reported only at DEBUG level, so a typo in a setting silently yields
            // the default.
            if (_logger.isEnabled(Level.DEBUG)) {
                _logger.log(org.apache.logging.log4j.Level.DEBUG, e.getMessage(),  e);
            }
        }

        return out;

    }
  
    static public boolean isSasSubmitAsync() {
    	// Boolean.valueOf is true only for "true" in any case. An unset property takes the default
    	// "true", while "yes" or "Y" gives false, unlike the Y-prefix rule in
    	// isBooleanPropertyEnabled.
    	return Boolean.valueOf(System.getProperty(IQSystemProperties.PROPERTY_SAS_SUBMIT_ASYNC, ASYNC_DEFAULT));
    }
    
   
}
