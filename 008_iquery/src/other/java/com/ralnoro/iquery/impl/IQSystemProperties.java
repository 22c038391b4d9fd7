package com.ralnoro.iquery.impl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Central repository for java.lang.System Properties recognized by this
 * implementation.
 * <p>
 * Besides the main property names there are some "_93" property names which are
 * alternate names for several of the properties (e.g. PROPERTY_FORCE_READ_USING_DOM_93).
 */
public class IQSystemProperties
{
  /**
   * The trailing dot is part of the prefix, e.g. "SASQueryServices." + "useNWAY" gives
   * "SASQueryServices.useNWAY".
   */
  public static final String SASQueryServices_Dot_ = "SASQueryServices.";
  /**
   * The logger is looked up by this exact string rather than by the class, so its level must be
   * configured under "IQSystemProperties.class". isVerboseProcCommentsEnabled depends on that
   * level.
   */
  private static final Logger _logger = Logger.getLogger(
      "IQSystemProperties.class");

  public static final String PROPERTY_WRITE_OLAP_STATEMENTS = SASQueryServices_Dot_ +
      "writeOLAPStatements";
  /**
   * The _93 alternates are complete literal names and do not use SASQueryServices_Dot_.
   */
  public static final String PROPERTY_WRITE_OLAP_STATEMENTS_93 = "IQ.writeOLAPStatements";

  public static final String PROPERTY_WRITE_SAS_STATEMENTS = SASQueryServices_Dot_ +
      "writeSasStatements";
  public static final String PROPERTY_WRITE_SAS_STATEMENTS_93 = "IQ.writeSasStatements";

  public static final String PROPERTY_DELAY_QUERY_IN_SECONDS = SASQueryServices_Dot_ +
      "QueryDelaySeconds";
  public static final String PROPERTY_DELAY_QUERY_IN_SECONDS_93 = "SAS.IQ.QueryDelaySeconds";

  public static final String PROPERTY_LOG_DATA_SELECTION_XML = SASQueryServices_Dot_ +
      "logIQDataSelection";
  public static final String PROPERTY_LOG_DATA_SELECTION_XML_93 = "logIQDataSelection";

  public static final String PROPERTY_FORCE_READ_USING_DOM = SASQueryServices_Dot_ + "ReadMapsUsingDom";
  public static final String PROPERTY_FORCE_READ_USING_DOM_93 = "SAS.IQ.READ.MAPS.USING.DOM";

  public static final String PROPERTY_INFOMAP_CACHE_IS_ACTIVE = SASQueryServices_Dot_ + "OMRInformationMapCache.isActive";
  public static final String PROPERTY_INFOMAP_CACHE_IS_ACTIVE_93 = "sas.QueryServices.OMRInformationMapCache.isActive";

  public static final String PROPERTY_INFOMAP_CACHE_MAX_SIZE = SASQueryServices_Dot_+"OMRInformationMapCache.maxEntries";
  public static final String PROPERTY_INFOMAP_CACHE_MAX_SIZE_93 = "sas.QueryServices.OMRInformationMapCache.maxEntries";

  public static final String PROPERTY_INFOMAP_CACHE_MAX_AGE_SEC = SASQueryServices_Dot_+"OMRInformationMapCache.maxAgeSec";
  public static final String PROPERTY_INFOMAP_CACHE_MAX_AGE_SEC_93 = "sas.QueryServices.OMRInformationMapCache.maxAgeSec";

  public static final String PROPERTY_INFOMAP_CACHE_MAX_WEIGHTED_SIZE = SASQueryServices_Dot_ + "OMRInformationMapCache.maxSize";
  public static final String PROPERTY_INFOMAP_CACHE_MAX_WEIGHTED_SIZE_93 = "sas.QueryServices.OMRInformationMapCache.maxSize";

  public static final String PROPERTY_MAXNUMBEROFCELLS = SASQueryServices_Dot_ + "EmbeddedData.MaxNumberOfCells";
  public static final String PROPERTY_MAXNUMBEROFCELLS_93 = "SAS.IQ.EmbeddedData.MaxNumberOfCells";

  public static final String PROPERTY_SHOW_GPFV_QUERY = SASQueryServices_Dot_ + "ShowGPFVQuery";
  public static final String PROPERTY_SHOW_GPFV_QUERY_93 = "SAS.IQ.ShowGPFVQuery";

  public static final String PROPERTY_VERBOSE_LOGGING = SASQueryServices_Dot_ + "VerboseLogging";
  public static final String PROPERTY_VERBOSE_PROC_COMMENTS = SASQueryServices_Dot_ + "VerboseProcComments";

  public static final String PROPERTY_LOG_STARTING_LINE       = SASQueryServices_Dot_ + "sasLogStartingLine";
  public static final String PROPERTY_LOG_ENDING_LINE         = SASQueryServices_Dot_ + "sasLogEndingLine";
  public static final String PROPERTY_LOG_NUMBER_TO_READ      = SASQueryServices_Dot_ + "sasLogNumberToRead";

  public static final String PROPERTY_LOG_LINENUMBER_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineNum";
  public static final String PROPERTY_LOG_LINETYPE_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineType";
  public static final String PROPERTY_LOG_LINECC_IS_PREPENDED = SASQueryServices_Dot_ + "sasLogAddLineCarriageControl";
  public static final String PROPERTY_SAS_SUBMIT_ASYNC = SASQueryServices_Dot_ + "sasSubmitAsync";
  private  static String ASYNC_DEFAULT = "true";

  public static String VISUALTOTALS_VIA_UPDATE = SASQueryServices_Dot_ + "sasVisualTotalsViaUpdate";

  public static final String PROPERTY_SAS_SUBMIT_TIMEOUT = SASQueryServices_Dot_ + "sasSubmitTimeout";
  public static final String PROPERTY_SAS_SUBMIT_INTERVAL = SASQueryServices_Dot_ + "sasSubmitInterval";
  public static final String PROPERTY_SAS_SUBMIT_POLLS = SASQueryServices_Dot_ + "sasSubmitPolls";

  public static final String PROPERTY_FORMATTING_DATA_WITH_INVALID_WIDTH_IS_ERROR = SASQueryServices_Dot_+"sasDisablePutQ";

  public static final String PROPERTY_ENABLE_MACRO_EXEC_EXPRESSIONS = SASQueryServices_Dot_ + "EnableMacroExecOfExpressions";

  public static final String PROPERTY_USE_ALTERNATE_RELATIVE_DATE_SYNTAX = SASQueryServices_Dot_ + "AltRelDateSyntax";
  public static final String PROPERTY_USE_NWAY = SASQueryServices_Dot_ + "useNWAY";
  public static final String PROPERTY_HIDDEN_VALUES_SHOW_FILTER_EXPR = SASQueryServices_Dot_ + "HiddenValuesShowFilterExpressions";
  public static final String PROPERTY_USE_TSSQL = SASQueryServices_Dot_ + "useTSSQL";
  /**
   * Spelled out in full with "SAS.QueryServices." rather than built from SASQueryServices_Dot_, so
   * it does not share the common prefix.
   */
  public static final String PROPERTY_REMOVE_WRS_METADATA_CACHE = "SAS.QueryServices.RemoveWRSMetadataCache";

  public static final String PROPERTY_USE_NOCODEGEN = SASQueryServices_Dot_ + "NOCODEGEN";

  public static final String PROPERTY_SQL_RANK_ORDER = SASQueryServices_Dot_ + "SqlRankOrder";

  public static final String PROPERTY_NON_NESTED_CROSSJOIN = SASQueryServices_Dot_ + "useNonNestedCrossJoin";

  /**
   * Despite the _93 suffix this is not an alternate name; it is built from the main prefix like
   * the other primary properties.
   */
  public static final String PROPERTY_SUPPRESS_VERSION_93 = SASQueryServices_Dot_ + "suppressVersion93";


  public final static String PROPERTY_LOG_STARTUP_VARS_FROM_PROC = SASQueryServices_Dot_ + "logStartVarsFromProc";
  public final static String PROPERTY_LOG_STARTUP_VARS_FROM_JDBC = SASQueryServices_Dot_ + "logStartVarsFromJDBC";

  public final static String PROPERTY_IGNORE_SYSCC_ON_STARTUP = SASQueryServices_Dot_ + "ignoreSysccOnStartup";

  /** SASLOG Page Size */
  public static final String PROPERTY_SASLOG_PAGESIZE = SASQueryServices_Dot_ + "sasLogPageSize";

  /** SASLOG Line Size */
  public static final String PROPERTY_SASLOG_LINESIZE  = SASQueryServices_Dot_ + "sasLogLineSize";

  public static final String PROPERTY_ALLOW_INNER_MODELS_TO_REFER_TO_EXTERNAL_MODELS = SASQueryServices_Dot_ + "AllowInnerIQModelsToReferToIQModelsInBITrees";
  public static final String PROPERTY_ALLOW_IMSTAT = SASQueryServices_Dot_ + "AllowIMSTAT";

  /* SAS Connection Async Mode */
  public static final String PROPERTY_SAS_CONNECTION_ASYNC = SASQueryServices_Dot_ + "sasConnectAsync";

  public static final String PROPERTY_SAS_CONNECTION_TIMEOUT = SASQueryServices_Dot_ + "sasConnectTimeout";

  public static final String PROPERTY_SAS_CONNECTION_INTERVAL = SASQueryServices_Dot_ + "sasConnectInterval";

  public static final String PROPERTY_BIQ_NO_NEG_PARENS_FLAG = SASQueryServices_Dot_ + "BiqNoNegParens";

  /**
   * Selects between a measure-based or a dimension-based drillthru query.
   */
  public static final String PROPERTY_MEASURE_IN_DRILLTHRU = SASQueryServices_Dot_ + "measureInDrillThru";

  public static final int VALUE_SQL_RANK_ORDER_MIXED         = 0; // Don't take any extra action
  /**
   * The default must remain one of the cases listed in getSqlRankOrder, since out-of-range values
   * are mapped to it.
   */
  public static final int VALUE_SQL_RANK_ORDER_DEFAULT       = VALUE_SQL_RANK_ORDER_MIXED;
  public static final int VALUE_SQL_RANK_ORDER_LOW_HIGH      = 1; // Increasing drift; eg. Smallest, Small, Medium, Large
  public static final int VALUE_SQL_RANK_ORDER_HIGH_LOW      = 2; // Decreasing drift; eg. Large, Medium, Small, Smallest
  public static final int VALUE_SQL_RANK_ORDER_MIXED_REVERSED= 3; // Reverse default
  public static final int VALUE_SQL_RANK_ORDER_ASPER_OLAP    = 4; // Do the right thing w.r.t. relative levels/members and ascending and descending

  /**
   * @return 0, VALUE_SQL_RANK_ORDER_LOW_HIGH, VALUE_SQL_RANK_ORDER_HIGH_LOW, VALUE_SQL_RANK_ORDER_MIXED_REVERSED or VALUE_SQL_RANK_ORDER_ASPER_OLAP.
   */
  public static int getSqlRankOrder()
  {
    int sqlRankOrder = getIntProperty(PROPERTY_SQL_RANK_ORDER, VALUE_SQL_RANK_ORDER_DEFAULT);

    // Any integer outside 0..4 falls back to the default, e.g. 7 or -1 gives
    // VALUE_SQL_RANK_ORDER_MIXED (0). Non-numeric text already became 0 in getIntProperty.
    switch (sqlRankOrder)
    {
      case VALUE_SQL_RANK_ORDER_MIXED: case VALUE_SQL_RANK_ORDER_LOW_HIGH: case VALUE_SQL_RANK_ORDER_HIGH_LOW: case VALUE_SQL_RANK_ORDER_MIXED_REVERSED: case VALUE_SQL_RANK_ORDER_ASPER_OLAP:
        return sqlRankOrder;
      default:
        return VALUE_SQL_RANK_ORDER_DEFAULT;
    }
  }

  /**
   * Utility method for getting Boolean properties.
   *
   * @return true if the property value starts with "Y" (case-insensitive).
   */
  public static boolean isBooleanPropertyEnabled(final String property)
  {
    boolean out = false;
    String value = System.getProperty(property);
    // Only the first character counts: "Y", "y", "yes" and "Yikes" enable; "true", "1" and "" do
    // not.
    if (value != null && value.toUpperCase().startsWith("Y"))
    {
      out = true;
    }
    return out;
  }


  public static boolean isVerboseLoggingEnabled()
  {
    return isBooleanPropertyEnabled(PROPERTY_VERBOSE_LOGGING);
  }

  /**
   * Utility method for getting Verbose-Proc-Comments Property. Returns True if Property value starts with Y"
   * or if property is not set and the logger info level is enabled.
   */
  public static boolean isVerboseProcCommentsEnabled(Object contextHint)
  {
    boolean out = false;
    String value = System.getProperty(PROPERTY_VERBOSE_PROC_COMMENTS);

    // An explicit value wins over the logger. "no" or "" gives false even when info is enabled;
    // only an unset property falls back to the logger level.
    if (value != null)
    {
      if (value.toUpperCase().startsWith("Y"))
      {
        out = true;
      }
      else
      {
        out = false;
      }
    }
    else
    {
      out = _logger.isInfoEnabled();
    }
    return out;
  }


  /**
   * Simple utility method for getting an integer property; logs at debug level only if the value cannot be parsed.
   *
   * @param propertyName The name of the property
   * @param defaultValue The value to return if the property is not set or not a valid integer
   */
  public static int getIntProperty(final String propertyName, final int defaultValue)
  {
    int out = defaultValue;


    try
    {
      // The property is read on every call with no caching, so a change to System properties takes
      // effect on the next call.
      String propValue = System.getProperty(propertyName);
      if (propValue != null)
      {
        // parseInt accepts no surrounding whitespace and nothing past int range, so " 5" or
        // "3000000000" both leave defaultValue in place.
        out = Integer.parseInt(propValue);
      }
    }
    catch (NumberFormatException e)
    {
      // A bad value is otherwise silent: the default is used and the cause appears only at debug
      // level.
      if (_logger.isEnabledFor(Level.DEBUG))
        _logger.log(Level.DEBUG, e.getMessage(), e);
    }
    return out;
  }

  /**
   * Get whether SAS Submit mode is async.
   * Retrieves the value of the system property PROPERTY_SAS_SUBMIT_ASYNC (SASQueryServices.sasSubmitAsync)
   * and returns it as a boolean indicating if SAS submit mode is Asynchronous.
   * Note: returns true if system property does not exist
   * @return boolean true mode is async; false otherwise
   */
  public static boolean isSasSubmitAsync() {
    // Only "true" in any case gives true here; "Y" or "yes" give false, unlike
    // isBooleanPropertyEnabled. When the property is unset, ASYNC_DEFAULT applies, so the result
    // is true.
    return Boolean.valueOf(System.getProperty(IQSystemProperties.PROPERTY_SAS_SUBMIT_ASYNC,ASYNC_DEFAULT));
  }
}
