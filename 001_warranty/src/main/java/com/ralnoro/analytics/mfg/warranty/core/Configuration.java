/*
 * Maps named configuration keys to default values and resolves them against one site-wide
 * Properties set that is installed once at startup. Each constant holds a key and one of three
 * kinds of default: a literal, a default formatted lazily from other properties, or none. getValue
 * reads the installed properties and falls back to that default. initializeConfigProperties must
 * run before any value or lazy default is read, because every read goes through getPropsSafely,
 * which throws until then. Literal defaults are also collected in a static map so getMiscValue can
 * resolve raw names, and static helpers pick table page sizes, detect stubbed-out analysis types
 * and build the application locale.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.preferences.SASProfileInterface;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * All four constructors are private, so the constants declared here are the only instances. Each
 * holds one property key and, optionally, a default, and equality and hashing go by the key alone.
 */
public final class Configuration
{

   /**
    * Has no default, so its value stays null unless the installed properties contain the key.
    * isStubOutModeEnabled treats any presence of the key, even with an empty value, as on, while
    * isErrorOutAnalysisType reads the value as a space-separated list of analysis types.
    */
   private static final Configuration STUBOUT = new Configuration("stubout", (String)null);
   /**
    * Read only through isPingEnabled. Any stored value other than a case-insensitive "true" reads
    * as false.
    */
   private static final Configuration PING_ENABLE = new Configuration("ping.enable", "false");
   
   public static final Configuration DUMMY_LOGINID_WITH_DEFAULT_ATTRIBUTES = 
      new Configuration("user.defaultAttributeValues.loginid", "swadeflt");
   public static final Configuration SASTRUST_LOGINID = new Configuration("user.sastrust.loginid", "sastrust");
   /**
    * Built with the one-argument constructor, so it has no default: getValue returns null when the
    * key is absent, and nothing is registered for getMiscValue.
    */
   public static final Configuration USER_DIRECTORY_NAME_PREFIX = new Configuration("user.dataDirectoryName.prefix");
   public static final Configuration ALLOW_LIB_OVERRIDES = new Configuration("allow.lib.overrides", "false");
   public static final Configuration DEVELOPER_PLAYPEN_MODE = new Configuration("warranty.dev.playpen", "false");
   public static final Configuration ALLOW_SKIP_CLIENT_SERVER_JAR_VERSION_MATCH = new Configuration("allow.skipJARVersionMatch", "false");
   
   /**
    * Schema and SQL file constants in this block all carry literal defaults, which are registered
    * for getMiscValue as each constant is created.
    */
   public static final Configuration USERDL_SCHEMA = new Configuration("userdl.schema", "USERDL");
   public static final Configuration USERDL_SQL_FILE = new Configuration("userdl.sql", "userdl.sql");
   
   public static final Configuration EIOUT_SCHEMA = new Configuration("eiout.schema", "EIOUT");
   public static final Configuration EIOUT_SQL_FILE = new Configuration("eiout.sql", "eiout.sql");
   
   public static final Configuration PARMSL_SCHEMA = new Configuration("parmsl.schema", "PARMSL");
   public static final Configuration PARMSL_SQL_FILE = new Configuration("parmsl.sql", "parmsl.sql");
   
   public static final Configuration SECMAP_SCHEMA = new Configuration("secmap.schema", "SECMAP");
   public static final Configuration SECMAP_SQL_FILE = new Configuration("secmap.sql", "secmap.sql");
   
   public static final Configuration USERRL_SCHEMA = new Configuration("userrl.schema", "USERRL");
   public static final Configuration USERTL_SCHEMA = new Configuration("usertl.schema", "USERTL");
   public static final Configuration USERRL_SQL_FILE = new Configuration("userrl.sql", "userrl.sql");
   
    /**
     * Dummy schema name which is used for logical library assignment in order to
     * create a sashelp alias
     */
    public static final Configuration SASHELP_SCHEMA = new Configuration("sashelp.schema", "SASHELP");

    /**
     * Dummy schema name which is used for logical library assignment in order to
     * create a teradata alias
     */
    public static final Configuration TERADATA_SCHEMA = new Configuration("teradata.schema", "TERADATA");

    /**
     * Dummy schema name which is used for logical library assignment in order to
     * create a lookup alias
     */
    public static final Configuration LOOKUP_SCHEMA = new Configuration("lookup.schema", "LOOKUP");

    public static final Configuration LOOKUP_SQL_FILE = new Configuration("lookup.sql", "lookup.sql");
    public static final Configuration SASHELP_SQL_FILE = new Configuration("sashelp.sql", "sashelp.sql");
    public static final Configuration TERADATA_SQL_FILE = new Configuration("teradata.sql", "teradata.sql");
   
   /**
    * getPageSize returns this value for ordinary tables and for THRESHOLD emerging-issue tables.
    * It is parsed with Integer.parseInt, so an override such as "300 " with a trailing space
    * throws NumberFormatException.
    */
   public static final Configuration LOOKUP_TABLE_PAGE_SIZE = new Configuration("lookupTablePageSize", "300");
   /**
    * getPageSize returns this value for emerging-issue tables whose category is anything other
    * than THRESHOLD.
    */
   public static final Configuration EI_ANALYTIC_ALERT_TABLE_PAGE_SIZE = new Configuration("eiAnalyticAlertTablePageSize", "20");
   
   public static final Configuration MAX_ROWS_FOR_PDF_EXPORT = new Configuration("maxRowsForPdfExport", "300");
   
   public static final Configuration MAX_INDIVIDUAL_POINTS_TO_ANALYZE_AS_SUBSET = new Configuration("maxIndividualPointsToAnalyzeAsSubset", "10");
   
   public static final Configuration DBCS_SPECIFIC_COLUMN_LENGTH = new Configuration("dbcsSpecificColumnLength", "2");
   
   public static final Configuration PERIOD_BEFORE_INACTIVE_FILTER_SUBSET_IS_DELETED =
      new Configuration("periodBeforeInactiveFilterSubsetIsDeleted", "0");
   
   public static final Configuration ALLOW_FILTER_SUBSET_DELETE_FROM_UI =
      new Configuration("allowFilterSubsetDeleteFromUI", "true");
   
   /**
    * Has no default, so reads return null until the site properties supply a location.
    */
   public static final Configuration MID_TIER_DATA_CACHE_LOCATION = new Configuration("midTier.dataCacheLocation");
   
   public static final Configuration MID_TIER_CACHE_EXPLORER_ENABLED = new Configuration("midTier.dataCacheExplorerEnabled", "false");

   public static final Configuration MID_TIER_DATA_CACHE_DELETE_AFTER_DAYS = new Configuration("midTier.dataCache.deleteAfterNDays", "5");
   
   public static final Configuration OLD_REPORT_DELETE_AFTER_DAYS = new Configuration("report.deleteAfterNDays", "60");
   
   public static final Configuration OLD_REPORT_DELETE_AFTER_DAYS_IN_HOUSEKEEPING = new Configuration("report.deleteAfterNDays.inHousekeepingCycle", "false");
   
   /**
    * Message pattern whose {0} slot the lazy defaults below fill with the value of the version
    * property named in their property-name arrays. It is private and serves only to build those
    * defaults.
    */
   private static final String SAS_FOLDER_PATH_TO_WARRANTY_SYSTEM_FOLDER =
      "System/Applications/SAS Warranty Analysis/Warranty Analysis {0}";
   /**
    * Uses the lazy constructor, so the default is formatted on the first getDefaultValue call,
    * after the properties are installed, rather than during class initialization when none exist
    * yet. Lazy defaults are not registered for getMiscValue.
    */
   public static final Configuration SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH = 
      new Configuration("sas.wsps.driver.program", new LazyLoadDefaultValue(
         SAS_FOLDER_PATH_TO_WARRANTY_SYSTEM_FOLDER + "/Stored Processes/SAS Warranty Analysis driver", new String[]
         {
            "SASWarrantyAnalysis.version" }));
   
   /**
    * Uses the same folder pattern as the driver path above with a different trailing segment. Both
    * read the same version property, so both follow it as long as it is set before their first
    * use.
    */
   public static final Configuration SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH = 
      new Configuration("sas.stps.driver.program", new LazyLoadDefaultValue(
         SAS_FOLDER_PATH_TO_WARRANTY_SYSTEM_FOLDER + "/Stored Processes/SAS Warranty Analysis on STP Server", new String[]
         {
            "SASWarrantyAnalysis.version" }));
   
   /**
    * The bare folder pattern: if the version property holds X, the default becomes the folder path
    * with X in place of {0}.
    */
   public static final Configuration WARRANTY_SYSTEM_DOMAIN_OBJECT_CONTENT_PATH = 
      new Configuration("warranty.domainObjectContentRootPath", new LazyLoadDefaultValue(
         SAS_FOLDER_PATH_TO_WARRANTY_SYSTEM_FOLDER, new String[]
         {
            "SASWarrantyAnalysis.version" }));
   
   /**
    * The pattern is "{0}" alone, so the default is exactly the version property's value. When that
    * property is missing, the default is the text "null", because MessageFormat renders a null
    * argument that way.
    */
   public static final Configuration WARRANTY_SYSTEM_VERSION_NUMBER_ONLY = 
      new Configuration("warranty.versionNumberOnly", new LazyLoadDefaultValue(
         "{0}", new String[]{"SASWarrantyAnalysis.version" }));
   
   /**
    * Read as minutes through getNumericValue. A blank or non-numeric override throws
    * NumberFormatException rather than falling back to 20.
    */
   public static final Configuration JOB_CONTROL_SYNCH_ANALYSIS_RESCUE_AFTER_MINUTES = 
      new Configuration("analysis.rescueOrphanedMinutes", "20");
   
   public static final Configuration QUEUING_SERVICE_DELETE_OLD_FILTER_SUBSETS_RUN_INTERVAL_MINUTES = 
      new Configuration("queue.deleteOldFilterSubsetRunIntervalMinutes", "5");
   
   public static final Configuration WARRANTY_DAV_LOCATION = 
       new Configuration("dav.warrantyLocation","/Products/Warranty/");
   
   public static final Configuration QUEUING_SERVICE_DELETE_OLD_TEMPORARY_DAV_EXPORT_FILES_RUN_INTERVAL_MINUTES = 
       new Configuration("queue.deleteOldTempDAVExportFilesRunIntervalMinutes", "10");
   
   public static final Configuration QUEUING_SERVICE_DELETE_OLD_TEMPORARY_DAV_EXPORT_FILES_AGE_OUT_MINUTES = 
       new Configuration("queue.deleteTempDAVExportFileMinutes", "120");//2hours
   
   public static final Configuration QUEUING_SERVICE_DELETE_OLD_CACHE_ITEMS_RUN_INTERVAL_MINUTES = 
           new Configuration("queue.deleteOldCacheFilesRunIntervalMinutes", "10");  
   
    /**
     * Flags like this one read true only for a case-insensitive "true"; "yes" or "1" read as
     * false.
     */
    public static final Configuration LOG_SQL = new Configuration("logging.sql", "false");
    public static final Configuration LOG_XML = new Configuration("logging.xml", "false");

   /**
    * If this is 0.001 then format values with fraction digit 1-3 as if digits greater than 3
    * are not present;(DEFAULT formatter - DecimalFormat style format)
    * if not set; it is not used
    */
   public static final Configuration DEFAULT_DECIMAL_FRACTION_DIGITS = 
      new Configuration("default.decimal.fractiondigits", "0.001");
   /**
    * If this is 0.01 then format currency values with fraction digit 1-2 as if digits greater than 2
    * are not present; (DecimalFormat.CURRENCY)
    * if not set; it is not used
    */
   public static final Configuration DEFAULT_CURRENCY_FRACTION_DIGITS = 
      new Configuration("default.currency.fractiondigits", "0.01");
   
   /**
    * If this is set to 0 then format percent values with fraction digit 1-0
    * as if digits greater than 0
    * are not present; (DecimalFormat.PERCENT)
    * if not set; it is not used
    */
   public static final Configuration DEFAULT_PERCENT_FRACTION_DIGITS = 
      new Configuration("default.percent.fractiondigits", (String) null);
   /**
    * If this is set to 0 then format integer values with fraction digit 1-0
    * as if digits greater than 0
    * are not present; (DecimalFormat.INTEGER)
    * if not set; it is not used
    */ 
   public static final Configuration DEFAULT_INTEGER_FRACTION_DIGITS = 
      new Configuration("default.integer.fractiondigits", (String) null);

   /**
    * The name of the WAREHOUSE table used for 
    * filter purposes when filtering of numeric columns
    */
   public static final Configuration DUMMY_NUMERIC_TABLE_NAME = 
      new Configuration("dummy.num.tableName", "DUMMY_NUM");
   /**
    * The name of the WAREHOUSE table used for 
    * filter purposes when filtering of character columns
    */
   public static final Configuration DUMMY_CHAR_TABLE_NAME = 
      new Configuration("dummy.char.tableName", "DUMMY_CHAR");
   /**
    * The name of the code column name for the
    * dummy tables (DUMMY_NUM and DUMMY_CHAR)
    */
   public static final Configuration DUMMY_TABLE_CODE_COLUMN_NAME = 
      new Configuration("dummy.codeColumnName", "DUMMY");
   /**
    * The name of the description column name for the
    * dummy tables (DUMMY_NUM and DUMMY_CHAR)
    */
   public static final Configuration DUMMY_TABLE_DESC_COLUMN_NAME = 
      new Configuration("dummy.descColumnName", "DUMMY_DESC");


   // Meta Persist configuration
   public static final Configuration SYSTEM_INFORMATION_CONSUMER_ROLE_NAME = 
      new Configuration("metaPersist.infoConsumerRoleName");
   /**
    * The role and group name constants in this block have no default, so an absent key gives null
    * from getValue. Because they are built with the one-argument constructor, they can also be
    * read as numbered lists through getSequentialValues, from keys ending in 1, 2, 3 and so on.
    */
   public static final Configuration SYSTEM_DATA_ANALYST_ROLE_NAME = 
      new Configuration("metaPersist.dataAnalystRoleName");
   public static final Configuration SYSTEM_DATA_ADMINISTRATORS_ROLE_NAME = 
      new Configuration("metaPersist.dataAdministratorRoleName");
   public static final Configuration SYSTEM_BATCH_ADMINISTRATOR_ROLE_NAME = 
      new Configuration("metaPersist.emergingIssuesAdministratorRoleName");
   public static final Configuration SYSTEM_SYSTEM_ADMINISTRATOR_ROLE_NAME  = 
      new Configuration("metaPersist.systemAdministratorRoleName");
   public static final Configuration SYSTEM_DENY_EI_ACCESS_ROLE_NAME  = 
      new Configuration("metaPersist.denyEIAccessRoleName");
   public static final Configuration VIEW_USERS_GROUP_NAME = 
      new Configuration("metaPersist.viewUserGroupName");
   public static final Configuration RESTRICTED_USERS_GROUP_NAME = 
      new Configuration("metaPersist.restrictedUsersGroupName");
   public static final Configuration NORMAL_USERS_GROUP_NAME = 
      new Configuration("metaPersist.normalUsersGroupName");
   public static final Configuration EI_ADMIN_GROUP_NAME = 
      new Configuration("metaPersist.emergingIssuesAdminGroupName");
   public static final Configuration SYSTEM_ADMIN_GROUP_NAME = 
      new Configuration("metaPersist.adminGroupName");
   public static final Configuration DENY_EI_ACCESS_GROUP_NAME = 
      new Configuration("metaPersist.denyEIAccessGroupName");
   /**
    * Unlike the role names above, the tree names carry literal defaults, so they resolve even when
    * the site properties omit them.
    */
   public static final Configuration SYSTEM_PROJECT_TREE_NAME = 
      new Configuration("warranty.projectTreeName", "Projects"); 
   public static final Configuration SYSTEM_DATA_SELECTION_TREE_NAME = 
      new Configuration("warranty.dataSelectionTreeName", "Data Selections"); 
   public static final Configuration SYSTEM_ANALYTIC_REPORT_TREE_NAME = 
      new Configuration("warranty.analyticReportTreeName", "Analytic Reports"); 

   // Client Properties
   public static final Configuration AUTO_UPDATE_COUNTER = 
      new Configuration("report.autoUpdateCounter", "10000");
   /**
    * Parsed into an int by getNumericValue: "2000" gives 2000, while a value beyond
    * Integer.MAX_VALUE, or one with a unit suffix such as "2s", throws NumberFormatException.
    */
   public static final Configuration EVENTS_LOOP_SLEEP_MILLIS = 
      new Configuration("events.retrieveSleepMillis", "2000");
   public static final Configuration EVENTS_LOOP_SHORT_POLLING_RETRIES = 
      new Configuration("events.shortPollingRetries", "5");
   public static final Configuration ANALYSISEXEC_READ_ANALYSIS_RECORD_RETRIES = 
      new Configuration("analysis.execution.readRetryCount", "10");
   public static final Configuration ANALYSISEXEC_READ_ANALYSIS_RECORD_SLEEP_MILLIS = 
      new Configuration("analysis.execution.readRetryMillies", "500");
   
   public static final Configuration EVENTS_SESSION_QUEUE_EXPIRE_AFTER_MINUTES = 
      new Configuration("events.sessionQueueExpireAfterMinutes", "30");
   
   public static final Configuration USER_LOGIN_HISTORY_THRESHOLD_LIMIT =
      new Configuration("user.login.history.threshold.limit", "5");

   /*
    * When we are doing large ETL operations (i.e. deleting/reloading/Data Wipe Out,) We
    * may be processing many tables in one shot, but those tables in this context do not
    * have a one-to-one mapping to ETL steps that update the ETLMessage.  We need to coalesce
    * the table operations and indeterminate operations into a predetermined count value.
    * This constant assists in controlling the periodicity for updating the ETLMessage for
    * these operations.
    */
   public static final Configuration ETL_MESSAGE_COUNTER = 
      new Configuration("ETL.messageCounter", "3");
   
   /**
    * Has no default, so it reads as null when not configured.
    */
   public static final Configuration SHARING_IDENTITY_FILTER = 
      new Configuration("sharing.identityFilter.name");
   
   public static final Configuration COPY_RESULTS_WITH_NODE_DEFINITIONS = 
      new Configuration("analysisDefinition.copy.includeResults", "false");
   
   public static final Configuration PDFGEN_PAGE_SIZE_CODE = 
      new Configuration("pdfGen.pageSizeCode", "LETTER");
   
   public static final Configuration PDFGEN_DEFAULT_FONTNAME = 
      new Configuration("pdfgen.default.fontName", "Arial Unicode MS");
   public static final Configuration PDFGEN_DEFAULT_FONTSIZE = 
      new Configuration("pdfgen.default.fontSize", "12");
   
   /** Analysis Types **/
   public static final Configuration ANAL_TYPE_NAME_TEXTANALYSIS = 
      new Configuration("analtype.name.textanalysis", "TEXTANALYSIS");
   /**
    * Key names and defaults do not always match: the trend-by-exposure type defaults to "TRENDEXP"
    * and the trend-control type to "TREND". Compare against getValue, not the key text.
    */
   public static final Configuration ANAL_TYPE_NAME_MULTIVARIATE = 
      new Configuration("analtype.name.multivariate", "MULTIVARIATE");
   public static final Configuration ANAL_TYPE_NAME_STATDRIVER = 
      new Configuration("analtype.name.statdriver", "STATDRIVER");
   public static final Configuration ANAL_TYPE_NAME_DETAIL = 
      new Configuration("analtype.name.detail", "DETAIL");
   public static final Configuration ANAL_TYPE_NAME_FAILREL = 
      new Configuration("analtype.name.failrel", "FAILREL");
   public static final Configuration ANAL_TYPE_NAME_TIMEOFCLAIM = 
      new Configuration("analtype.name.timeofclaim", "TIMEOFCLAIM");
   public static final Configuration ANAL_TYPE_NAME_EXPOSURE = 
      new Configuration("analtype.name.exposure", "EXPOSURE");
   public static final Configuration ANAL_TYPE_NAME_TRENDBYEXPOSURE = 
      new Configuration("analtype.name.trendbyexposure", "TRENDEXP");
   public static final Configuration ANAL_TYPE_NAME_TRENDCONTROL = 
      new Configuration("analtype.name.trendcontrol", "TREND");
   public static final Configuration ANAL_TYPE_NAME_PARETO = 
      new Configuration("analtype.name.pareto", "PARETO");
   public static final Configuration ANAL_TYPE_NAME_CROSSTAB = 
      new Configuration("analtype.name.crosstab", "CROSSTAB");
   public static final Configuration ANAL_TYPE_NAME_EIDRILLTOPREFIX = 
      new Configuration("analtype.name.drilltoprefix", "EIDRILLTO");

   /** EI Alert Key Column **/
   public static final Configuration EI_ALERT_KEY_COMLUMN_NAME = 
      new Configuration("eiAlertKeyColumnName", "AlertKey");
   
   /**
    * Shares its default "REPORTID" with CONFIG_PARAM_EI_THRESHOLD_ALERT_KEY_COLUMN_NAME but uses a
    * different key. The two are therefore not equal, and one can be overridden without the other.
    */
   public static final Configuration EI_THRESHOLD_REPORTID_COLUMN_NAME = 
      new Configuration("ei.threshold.reportid.column.name", "REPORTID");
   
   public static final Configuration USE_METADATA_CACHE_MIRROR = new Configuration(
         "metadata.useCacheForCriticalOperations", "true");
   
   public static final Configuration SMARTFILTER_LOOKUP_QUERIES_UPCASE = new Configuration(
         "smartFilter.lookup.queries.upcase", "false");

   
   public static final Configuration CONFIG_PARAM_RELIABILITY_TYPE_VALUE = new Configuration(
      "landingPage.analysis.reliability.Type.value", "RELIABILITY");
   public static final Configuration CONFIG_PARAM_ENCODING = new Configuration(
      "landingPage.default.encoding", "UTF-8");
   public static final Configuration CONFIG_PARAM_TABLE_CASE_SENSITIVE_STRING_SORTING = new Configuration(
         "table.case.sensitive.string.sorting", "true");
   
   /**
    * Has no default, so getValue returns null when the scheme is not set.
    */
   public static final Configuration CONFIG_PARAM_REQUEST_SCHEME = new Configuration(
      "warrantyWebappRequestScheme");
   
   // building locales applicable for all apps of the portal
   // if usePortalLocale is true - simply get the one coming from the context 
   public static final Configuration USE_PORTAL_LOCALE = new Configuration(
         "usePortalLocale", "true");
  
   // otherwise build it based on the following values
   public static final Configuration ALTERNATE_LOCALE_LANGUAGE = new Configuration(
         "alternateLocale.language", "en");
   
   /**
    * getApplicationLocale treats an empty or blank override of the country as no country at all,
    * and then ignores the variant as well.
    */
   public static final Configuration ALTERNATE_LOCALE_COUNTRY = new Configuration(
         "alternateLocale.country", "US");
   
   /**
    * Has no default, so when the portal locale is off and this key is absent, the locale is built
    * from language and country only.
    */
   public static final Configuration ALTERNATE_LOCALE_VARIANT = new Configuration(
         "alternateLocale.variant");

   public static final Configuration CONFIG_PARAM_LANDING_PAGE_JNLP_FILE_PATH = new Configuration(
      "landingPageJnlpFilePath", "/jnlp");
   public static final Configuration CONFIG_PARAM_LANDING_PAGE_JNLP_FILE_NAME = new Configuration(
         "landingPageJnlpFileName", "SWA_Eclipse_RCP.jnlp");
   public static final Configuration CONFIG_PARAM_LAUNCH_SWA_PORTLET_NAME = new Configuration(
      "launchSWAPortletName", "wrtyanl_LaunchSWAPortlet");
   /**
    * The start fragment ends inside an open single-quoted title attribute and the URL fragment
    * begins by closing that quote. The pieces therefore fit together only if the title text is
    * placed between the start and URL fragments, with the end fragment closing the anchor.
    */
   public static final Configuration CONFIG_PARAM_JRE_DOWNLOAD_URL_ANCHOR_START = new Configuration(
      "jre.download.url.anchor.start", "<a target=_blank title='");
   public static final Configuration CONFIG_PARAM_JRE_DOWNLOAD_URL_ANCHOR_URL = new Configuration(
      "jre.download.url.anchor.url",
      "' href=http://java.sun.com/products/archive/j2se/5.0_12/index.html>");
   public static final Configuration CONFIG_PARAM_JRE_DOWNLOAD_URL_ANCHOR_END = new Configuration(
      "jre.download.url.anchor.end", "</a>");
   public static final Configuration CONFIG_PARAM_PORTAL_PATH = new Configuration(
      "portalPath", "/SASPortal/sas/portlets");
   public static final Configuration CONFIG_PARAM_IMAGE_CONTENT_TYPE = new Configuration(
      "SILK.imageContentType", "image/png");
   public static final Configuration CONFIG_PARAM_SILK_GRAPHICS_TYPE = new Configuration(
      "SILK.graphics.type", "PNG");
   public static final Configuration CONFIG_PARAM_PDF_CONTENT_TYPE = new Configuration(
      "pdfContentType", "application/pdf");
   /**
    * Stored as the text "true", which getBooleanValue reads as true.
    */
   public static final Configuration CONFIG_PARAM_PDF_ORIENTATION = new Configuration(
      "isPdfOrientationLandscape", "true");

   public static final Configuration CONFIG_PARAM_EI_PORTLET_NAME = new Configuration(
      "eiPortletName", "wrtyanl_EmergingIssuesPortlet");
   public static final Configuration CONFIG_PARAM_PUBLIC_REPORTS_PORTLET_NAME = new Configuration(
      "publicReportsPortletName", "wrtyanl_PublicReportsPortlet");
   public static final Configuration CONFIG_PARAM_LOGIN_HISTORY_PORTLET_NAME = new Configuration(
      "loginHistoryPortletName", "wrtyanl_LoginHistoryPortlet");
  public static final Configuration CONFIG_PARAM_MESSAGES_PORTLET_NAME = new Configuration(
      "messagesPortletName", "wrtyanl_MessagesPortlet");
   public static final Configuration CONFIG_PARAM_LINKS_PORTLET_NAME = new Configuration(
      "linksPortletName", "wrtyanl_LinksPortlet");

   public static final Configuration CONFIG_PARAM_PROCESSING_IMAGE_PATH = new Configuration(
      "processingImagePath", "/images");

   public static final Configuration CONFIG_PARAM_REPORTS_GRAPHICS_WIDTH = new Configuration(
      "public.reports.graphics.width", "600");
   public static final Configuration CONFIG_PARAM_REPORTS_GRAPHICS_HEIGHT = new Configuration(
      "public.reports.graphics.height", "400");

   public static final Configuration CONFIG_PARAM_ALERT_GRAPHICS_WIDTH = new Configuration(
      "alerts.graphics.width", "600");
   public static final Configuration CONFIG_PARAM_ALERT_GRAPHICS_HEIGHT = new Configuration(
      "alerts.graphics.height", "400");
   public static final Configuration CONFIG_PARAM_EI_INCLUDE_BASELINE_GRAPHICS = new Configuration(
      "ei.include.baseline.graphics", "false");   
   
   
   public static final Configuration CONFIG_PARAM_REPORTS_SUBSETSELECTIONDETAILS_ATTRIBUTE_ALLVALUES_HEIGHT = new Configuration(
      "public.reports.subsetselectiondetails.attribute.allvalues.height", "30");
   public static final Configuration CONFIG_PARAM_REPORTS_SUBSETSELECTIONDETAILS_ATTRIBUTE_ALLVALUES_WIDTH = new Configuration(
      "public.reports.subsetselectiondetails.attribute.allvalues.width", "120");

   // JNLP launch settings
   public static final Configuration CONFIG_PARAM_JNLP_TITLE = new Configuration(
      "title", "SAS Warranty Analysis");
   public static final Configuration CONFIG_PARAM_JNLP_HOMEPAGE = new Configuration(
      "homepage", "http://www.ralnoro.com");
   public static final Configuration CONFIG_PARAM_JNLP_DESCRIPTION = new Configuration(
      "description", "SAS Warranty Analysis Client");
   /**
    * Heap sizes are strings with a unit suffix, so they must be read with getValue;
    * getNumericValue would throw on "64M".
    */
   public static final Configuration CONFIG_PARAM_JNLP_INITIAL_HEAP_SIZE = new Configuration(
      "initial-heap-size", "64M");
   public static final Configuration CONFIG_PARAM_JNLP_MAX_HEAP_SIZE = new Configuration(
      "max-heap-size", "512M");
   public static final Configuration CONFIG_PARAM_JNLP_ECLIPSE_PRODUCT = new Configuration(
      "eclipse.product", "sas.analytics.mfg.warranty.app.product");
   /**
    * Formatted lazily: with version property X this default becomes "SWA/X". It is computed once
    * and kept, even if the version property changes later.
    */
   public static final Configuration CONFIG_PARAM_JNLP_OSGI_INSTANCE_AREA = new Configuration(
      "osgi.instance.area", new LazyLoadDefaultValue("SWA/{0}", new String[]
      {
         "SASWarrantyAnalysis.version" }));
   /**
    * Places the same version value as the instance area above before "/configuration", giving for
    * example "SWA/X/configuration".
    */
   public static final Configuration CONFIG_PARAM_JNLP_OSGI_CONFIGURATION_AREA = new Configuration(
      "osgi.configuration.area", new LazyLoadDefaultValue(
         "SWA/{0}/configuration", new String[]
         {
            "SASWarrantyAnalysis.version" }));
   
   /**
    * Percentage defaults such as "100%" are not integers, so read them with getValue;
    * getNumericValue would throw NumberFormatException.
    */
   public static final Configuration EI_PORTLET_WIDTH = new Configuration(
      "eiPortletWidth", "100%");
   public static final Configuration EI_PORTLET_HEIGHT = new Configuration(
      "eiPortletHeight", "100%");

   public static final Configuration EI_TABLE_HEIGHT = new Configuration(
      "eiTableHeight", "500");
   public static final Configuration EI_TABLE_WIDTH = new Configuration(
      "eiTableWidth", "100%");
   public static final Configuration EI_TABLE_SCROLLING_PROPERTIY = new Configuration(
      "eiTableScrollingProperty", "auto");
   public static final Configuration EI_TABLE_ROW_PAGE_SIZE = new Configuration(
      "eiTableRowPageSizeValue", "50");
   /**
    * getNumericValue parses this default to -1. The same literal is the column page size default
    * for the public report tables below.
    */
   public static final Configuration EI_TABLE_COLUMN_PAGE_SIZE = new Configuration(
      "eiTableColumnPageSizeValue", "-1");

   /**
    * Uses the same key and default as PUBLIC_REPORTS_SMALL_TABLE_HEIGHT, so the two constants are
    * equal under equals, share a hash code and always return the same value. The second
    * registration of the default overwrites the first with an identical entry.
    */
   public static final Configuration CONFIG_PARAM_SMALL_TABLE_HEIGHT = new Configuration(
      "publicReportsSmallTableHeight", "225");
   /**
    * Likewise shares the key "publicReportsSmallTableSize" with PUBLIC_REPORTS_SMALL_TABLE_SIZE,
    * so a site override of that key changes both.
    */
   public static final Configuration CONFIG_PARAM_SMALL_TABLE_SIZE = new Configuration(
      "publicReportsSmallTableSize", "5");
   
   public static final Configuration EI_CATEGORY_DETAILS_WIDTH = new Configuration(
      "eiCategoryDetailsWidth", "100%");
   public static final Configuration EI_CATEGORY_DETAILS_HEIGHT = new Configuration(
      "eiCategoryDetailsHeight", "125");
   public static final Configuration EI_CATEGORY_DETAILS_SCROLLING_PROPERTIY = new Configuration(
      "eiCategoryDetailsScrollingProperty", "auto");

   public static final Configuration EI_FILTER_TABLE_HEIGHT = new Configuration(
      "eiFilterTableHeight", "200");
   public static final Configuration EI_FILTER_TABLE_WIDTH = new Configuration(
      "eiFilterTableWidth", "100%");
   public static final Configuration EI_FILTER_TABLE_SCROLLING_PROPERTIY = new Configuration(
      "eiFilterTableScrollingProperty", "auto");

   public static final Configuration PUBLIC_REPORTS_PORTLET_WIDTH = new Configuration(
      "publicReportsPortletWidth", "100%");
   public static final Configuration PUBLIC_REPORTS_PORTLET_HEIGHT = new Configuration(
      "publicReportsPortletHeight", "100%");

   public static final Configuration PUBLIC_REPORTS_TABLE_SCROLLING_PROPERTIY = new Configuration(
      "publicReportsTableScrollingProperty", "auto");
   public static final Configuration PUBLIC_REPORTS_TABLE_ROW_PAGE_SIZE = new Configuration(
      "publicReportsTableRowPageSizeValue", "10");
   public static final Configuration PUBLIC_REPORTS_TABLE_COLUMN_PAGE_SIZE = new Configuration(
      "publicReportsTableColumnPageSizeValue", "-1");

   public static final Configuration PUBLIC_REPORTS_GRAPH_TABLE_ROW_PAGE_SIZE = new Configuration(
      "publicReportsGraphTableRowPageSizeValue", "10");
   public static final Configuration PUBLIC_REPORTS_GRAPH_TABLE_COLUMN_PAGE_SIZE = new Configuration(
      "publicReportsGraphTableColumnPageSizeValue", "8");
   
   public static final Configuration PUBLIC_REPORTS_GRAPH_TABLE_HEIGHT = new Configuration(
         "publicReportsGraphTableHeight", "100%");
   public static final Configuration PUBLIC_REPORTS_GRAPH_TABLE_WIDTH = new Configuration(
         "publicReportsGraphTableWidth", "100%");
   public static final Configuration PUBLIC_REPORTS_GRAPH_TABLE_SCROLLING_PROPERTIY = new Configuration(
      "publicReportsGraphTableScrollingProperty", "auto");
   
   public static final Configuration EI_GRAPH_TABLE_VIEW_HEIGHT = new Configuration(
      "eiGraphTableViewHeight", "100%");
   public static final Configuration EI_GRAPH_TABLE_VIEW_WIDTH = new Configuration(
      "eiGraphTableViewWidth", "100%");
   public static final Configuration EI_GRAPH_TABLE_VIEW_SCROLLING_PROPERTY = new Configuration(
      "eiGraphTableViewScrollingProperty", "auto");
   
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_SCROLLING_PROPERTIY = new Configuration(
      "publicReportsAllGraphsScrollingProperty", "auto");
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_TABLE_HEIGHT = new Configuration(
      "publicReportsAllGraphsTableHeight", "45%");
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_TABLE_WIDTH = new Configuration(
      "publicReportsAllGraphsTableWidth", "100%");
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_HEIGHT = new Configuration(
      "publicReportsAllGraphsHeight", "100%");
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_WIDTH = new Configuration(
      "publicReportsAllGraphsWidth", "100%");
   
   public static final Configuration PUBLIC_REPORTS_TABLE_VIEW_HEIGHT = new Configuration(
      "publicReportsTableViewHeight", "40%");
   public static final Configuration PUBLIC_REPORTS_TABLE_VIEW_WIDTH = new Configuration(
      "publicReportsTableViewWidth", "100%");
   public static final Configuration PUBLIC_REPORTS_TABLE_VIEW_HEIGHT_WITHOUT_GRAPH = new Configuration(
      "publicReportsTableViewHeightWithoutGraph", "90%");
   public static final Configuration PUBLIC_REPORTS_ALL_GRAPHS_TABLE_HEIGHT_WITHOUT_TABLE = new Configuration(
      "publicReportsAllGraphsTableHeightWithoutTable", "60%");
   
   public static final Configuration PUBLIC_REPORTS_GRAPH_SCROLLING_PROPERTIY = new Configuration(
      "publicReportsGraphScrollingProperty", "auto");
   public static final Configuration PUBLIC_REPORTS_GRAPH_HEIGHT = new Configuration(
      "publicReportsGraphHeight", "500");
   public static final Configuration PUBLIC_REPORTS_GRAPH_WIDTH = new Configuration(
      "publicReportsGraphWidth", "100%");

   public static final Configuration PUBLIC_REPORTS_TABLE_HEIGHT = new Configuration(
      "publicReportsTableHeight", "650");
   public static final Configuration PUBLIC_REPORTS_TABLE_WIDTH = new Configuration(
      "publicReportsTableWidth", "100%");

   public static final Configuration EI_GRAPH_SCROLLING_PROPERTIY = new Configuration(
      "eiGraphScrollingProperty", "auto");
   public static final Configuration EI_GRAPH_HEIGHT = new Configuration(
      "eiGraphHeight", "500");
   public static final Configuration EI_GRAPH_WITH_TABLE_HEIGHT = new Configuration(
      "eiGraphHeightWithTableView", "50%");
   public static final Configuration EI_GRAPH_WIDTH = new Configuration(
      "eiGraphWidth", "100%");

   public static final Configuration EI_GRAPH_TABLE_ROW_PAGE_SIZE = new Configuration(
      "eiGraphTableRowPageSizeValue", "10");
   public static final Configuration EI_GRAPH_TABLE_COLUMN_PAGE_SIZE = new Configuration(
      "eiGraphTableColumnPageSizeValue", "8");

   public static final Configuration EI_GRAPH_TABLE_HEIGHT = new Configuration(
      "eiGraphTableHeight", "100%");
   public static final Configuration EI_GRAPH_TABLE_WIDTH = new Configuration(
      "eiGraphTableWidth", "100%");
   public static final Configuration EI_GRAPH_TABLE_SCROLLING_PROPERTIY = new Configuration(
      "eiGraphTableScrollingProperty", "auto");
   
   //EI Alert View Report and View PDF handling   
   public static final Configuration VIEW_PDF_COLUMN_NAME_KEY = new Configuration(
      "Table.customColumn.viewPDF.Name", "ViewPDF");
   public static final Configuration VIEW_HTML_COLUMN_NAME_KEY = new Configuration(
      "Table.customColumn.viewHTML.Name", "ViewHTML");
   
   /**
    * Uses a different key, and a different letter case in its default, from
    * EI_ALERT_KEY_COMLUMN_NAME ("AlertKey"), so the two can hold different values.
    */
   public static final Configuration CONFIG_PARAM_EI_ALERT_KEY_COLUMN_NAME = new Configuration(
      "EI.AlertKey.column.name", "ALERTKEY");
   public static final Configuration CONFIG_PARAM_EI_THRESHOLD_ALERT_KEY_COLUMN_NAME = new Configuration(
      "EI.Threshold.AlertKey.column.name", "REPORTID");
   public static final Configuration CONFIG_PARAM_PUBLIC_REPORTS_DETAILS_TAB_HEIGHT = new Configuration(
      "publicReportsDetailsTabHeight", "95%");
   public static final Configuration CONFIG_PARAM_TABS_VIEW_HEIGHT = new Configuration(
      "TabsViewHeight", "5%");
   
   /**
    * Has no default, so it reads as null until set in the site properties.
    */
   public static final Configuration WRTYANLAPPSERVERURL = new Configuration(
           "wrtyanl.appserver.url");
   
   // Tab and banner image names
   public static final Configuration IMAGENAME_TAB_RIGHT = new Configuration(
      "imageName.TabRight", "tab_right");
   public static final Configuration IMAGENAME_TAB_UPPER_RIGHT = new Configuration(
      "imageName.TabUpperRight", "tab_upper_right");
   public static final Configuration IMAGENAME_TAB_TOP = new Configuration(
      "imageName.TabTop", "tab_top");
   public static final Configuration IMAGENAME_TAB_UPPER_LEFT_SELECT_FIRST = new Configuration(
      "imageName.TabUpperLeftSelectFirst", "tab_upper_left_select_first");
   public static final Configuration IMAGENAME_TAB_TOP_SELECT = new Configuration(
      "imageName.TabTopSelect", "tab_top_select");
   public static final Configuration IMAGENAME_TAB_LEFT = new Configuration(
      "imageName.TabLeft", "tab_left");
   public static final Configuration IMAGENAME_TAB_UPPER_LEFT_FIRST = new Configuration(
      "imageName.TabUpperLeftFirst", "tab_upper_left_first");
   public static final Configuration IMAGENAME_TAB_UPPER_RIGHT_SELECT = new Configuration(
      "imageName.TabUpperRightSelect", "tab_upper_right_select");
   public static final Configuration IMAGENAME_TAB_RIGHT_SELECT = new Configuration(
      "imageName.TabRightSelect", "tab_right_select");
   public static final Configuration IMAGENAME_BACKGROUND_BANNER = new Configuration(
      "imageName.BackgroundBanner", "banner_background");

   public static final Configuration IMAGENAME_TAB_TOP_DEFAULT_FILE = new Configuration(
      "imageName.TabTop.default.file", "/TabTop.gif");
   public static final Configuration IMAGENAME_TAB_TOP_SELECT_DEFAULT_FILE = new Configuration(
      "imageName.TabTopSelect.default.file", "/TabTopSelect.gif");
   public static final Configuration IMAGENAME_TAB_RIGHT_SELECT_DEFAULT_FILE = new Configuration(
      "imageName.TabRightSelect.default.file", "/TabRightSelect.gif");
   public static final Configuration IMAGENAME_TAB_LEFT_DEFAULT_FILE = new Configuration(
      "imageName.TabLeft.default.file", "/TabLeftFirst.gif");
   public static final Configuration IMAGENAME_TAB_UPPER_LEFT_FIRST_DEFAULT_FILE = new Configuration(
      "imageName.TabUpperLeftFirst.default.file", "/TabUpperLeftFirst.gif");
   public static final Configuration IMAGENAME_TAB_UPPER_RIGHT_DEFAULT_FILE = new Configuration(
      "imageName.TabUpperRight.default.file", "/TabUpperRight.gif");
   public static final Configuration IMAGENAME_TAB_UPPER_LEFT_SELECT_FIRST_DEFAULT_FILE = new Configuration(
      "imageName.TabUpperLeftSelectFirst.default.file",
      "/TabUpperLeftSelectFirst.gif");
   public static final Configuration IMAGENAME_TAB_UPPER_RIGHT_SELECT_DEFAULT_FILE = new Configuration(
      "imageName.TabUpperRightSelect.default.file",
      "/TabUpperRightSelect.gif");
   public static final Configuration IMAGENAME_TAB_RIGHT_DEFAULT_FILE = new Configuration(
      "imageName.TabRight.default.file", "/TabRight.gif");
   public static final Configuration IMAGENAME_BACKGROUND_BANNER_DEFAULT_FILE = new Configuration(
      "imageName.BackgroundBanner.default.file", "/BannerBackground.gif");

   public static final Configuration LINKS_TABLE_HEIGHT = new Configuration(
      "linksTableHeight", "300");
   public static final Configuration LINKS_TABLE_WIDTH = new Configuration(
      "linksTableWidth", "100%");
   public static final Configuration LINKS_TABLE_SCROLLING_PROPERTY = new Configuration(
      "linksTableScrollingProperty", "auto");
   public static final Configuration DEFAULT_STYLE_PATH = new Configuration(
      "default.style.path", "/SASTheme_default/themes/default/styles");
   public static final Configuration DEFAULT_IMAGE_PATH = new Configuration(
      "default.image.path", "/SASTheme_default/themes/default/images");
   public static final Configuration LOGIN_HISTORY_TABLE_HEIGHT = new Configuration(
      "loginHistoryTableHeight", "400");
   public static final Configuration LOGIN_HISTORY_TABLE_WIDTH = new Configuration(
      "loginHistoryTableWidth", "100%");
   public static final Configuration LOGIN_HISTORY_TABLE_SCROLLING_PROPERTY = new Configuration(
      "loginHistoryTableScrollingProperty", "auto");
   public static final Configuration LOGIN_HISTORY_TABLE_ROW_PAGE_SIZE = new Configuration(
      "loginHistoryTableRowPageSize", "5");
   public static final Configuration LOGIN_HISTORY_TABLE_COLUMN_PAGE_SIZE = new Configuration(
      "loginHistoryTableColumnPageSize", "4");
   public static final Configuration MESSAGES_TABLE_HEIGHT = new Configuration(
      "messagesTableHeight", "300");
   public static final Configuration MESSAGES_TABLE_WIDTH = new Configuration(
      "messagesTableWidth", "100%");
   public static final Configuration MESSAGES_TABLE_SCROLLING_PROPERTY = new Configuration(
      "messagesTableScrollingProperty", "auto");
   /**
    * Equal to CONFIG_PARAM_SMALL_TABLE_HEIGHT, which has the same key and default.
    */
   public static final Configuration PUBLIC_REPORTS_SMALL_TABLE_HEIGHT = new Configuration(
      "publicReportsSmallTableHeight", "225");
   public static final Configuration PUBLIC_REPORTS_SMALL_TABLE_SIZE = new Configuration(
      "publicReportsSmallTableSize", "5");
   public static final Configuration PUBLIC_REPORTS_GRAPHICS_DECISION_TREE_WIDTH = new Configuration(
      "public.reports.graphics.DecisionTree.width", "1200");
   public static final Configuration PUBLIC_REPORTS_GRAPHICS_DECISION_TREE_HEIGHT = new Configuration(
      "public.reports.graphics.DecisionTree.height", "800");
   
   public static final Configuration STYLE_NAME_SAS_COMPONENT_DEFAULT_FILE = new Configuration("styleName.SASComponent.default.file", "/sasComponents.css");
   public static final Configuration STYLE_NAME_SAS_COMPONENT = new Configuration("styleName.SASComponent", "AppDev Studio");
   
   public static final Configuration STYLE_NAME_SAS_STYLE = new Configuration("styleName.SASStyle", "SAS Style");   
   public static final Configuration STYLE_NAME_SAS_STYLE_DEFAULT_FILE = new Configuration("styleName.SASStyle.default.file", "/sasStyle.css");
   
   public static final Configuration STYLE_NAME_SAS_SCORECARD = new Configuration("styleName.SASScoreCard", "ScorecardStyle");
   public static final Configuration STYLE_NAME_SAS_SCORECARD_DEFAULT_FILE = new Configuration("styleName.SASScoreCard.default.file", "/sasScorecard.css");
   
   public static final Configuration STYLE_NAME_SAS_PORTAL =  new Configuration("styleName.SASPortal", "SAS Portal");
   public static final Configuration STYLE_NAME_SAS_PORTAL_DEFAULT_FILE = new Configuration("styleName.SASPortal.default.file", "/Portal.css");
   
   /**
    * Holds the copy made by initializeConfigProperties and stays null until then; getPropsSafely
    * refuses every read while it is null. Its explicit null initializer runs after the constants
    * above are built, which has no effect on them because no constructor touches this field.
    */
   private static Properties _siteSpecificConfigs= null;
   /**
    * The constructors fill this map while the constants above are created, because static
    * initializers run in textual order. Since this declaration has no initializer, nothing resets
    * the map afterwards. Adding "= null" here would discard every registered default as soon as
    * the constants were built.
    */
   private static Properties _defaultNameValuePairs;
   /**
    * The property key, or, for sequential and complex reads, the prefix to which 1, 2, 3 and so on
    * are appended.
    */
   private final String _key;
   /**
    * The literal default; null for the lazy and key-only constructors.
    */
   private final String _defaultValue;
   /**
    * Set only by the lazy constructor. getDefaultValue consults it when there is no literal
    * default.
    */
   private final LazyLoadDefaultValue _lazyLoadDefaultValue;
   /**
    * Sub-key names for getComplexValue; null for every constructor except the prefix-and-suffixes
    * one.
    */
   private final String[] _keySuffixes;
   /**
    * Cache filled by the first successful getComplexValue call and never cleared, so properties
    * installed or changed later are not reflected.
    */
   private Map<String, Properties> _complexValue;
   /**
    * Cache filled by the first getSequentialValues call. An empty result is cached as well, so the
    * numbered keys are never scanned again.
    */
   private List<String> _sequentialValues;

   /**
    * Passed to String.split, which treats it as a regular expression. A single space matches
    * exactly one space, so two spaces in a row produce an empty token.
    */
   private static final String SPACE = " ";

   /**
    * Copies the given entries into a fresh Properties, so later changes to the caller's object are
    * not seen, and calling again replaces the whole set. putAll copies only the object's own
    * entries, not defaults chained inside it. Values already cached by getSequentialValues,
    * getComplexValue or a lazy default are not recomputed after a second call.
    */
   public static void initializeConfigProperties(Properties props) {
      _siteSpecificConfigs = new Properties();
      _siteSpecificConfigs.putAll(props);
   }

   /**
    * Single gate for every read and write of site values: getValue, the list and map readers, the
    * misc accessors and the lazy defaults all go through it. Touching any of them before
    * initializeConfigProperties therefore throws IllegalStateException.
    */
   private static Properties getPropsSafely() {
      if (_siteSpecificConfigs == null) {
         throw new IllegalStateException(
            "Cannot access Configuration properties before they are initialized!");
      }
      return _siteSpecificConfigs;
   }

   /**
    * Writes into the installed copy, so the change is visible to getValue of any constant with
    * that key; for example, putMiscValue("ping.enable", "true") makes isPingEnabled return true.
    * Properties rejects a null name or value with NullPointerException.
    */
   public static void putMiscValue(String name, String value) {
      getPropsSafely().put(name, value);
   }

   /**
    * Looks up a raw property name: first the installed value, then the literal default registered
    * by a constructor. Keys with only a lazy default, or no default, return null unless installed;
    * for example, getMiscValue("warranty.versionNumberOnly") is null unless set explicitly.
    */
   public static String getMiscValue(String name) {
      String value = getPropsSafely().getProperty(name);
      if (value == null && _defaultNameValuePairs != null) {
         value = _defaultNameValuePairs.getProperty(name);
      }
      return value;
   }

   /**
    * Registers a non-null default under the key in the shared defaults map as each constant is
    * created. A null default, as for STUBOUT, registers nothing, so getMiscValue returns null for
    * that key. Creating the map here, rather than in its declaration, lets it exist before the
    * declaration line is reached.
    */
   private Configuration(String key, String defaultValue) {
      if (key == null) {
         throw new IllegalArgumentException(
            "Expected key value in simple Configuration constructor");
      }
      _key = key;
      _defaultValue = defaultValue;
      _keySuffixes = null;
      _lazyLoadDefaultValue = null;

      if (defaultValue != null) {
         if (_defaultNameValuePairs == null) {
            _defaultNameValuePairs = new Properties();
         }
         _defaultNameValuePairs.put(key, defaultValue);
      }
   }
   
   /**
    * Does not check the key for null and registers nothing in the defaults map. The lazy value is
    * formatted later, by getDefaultValue.
    */
   private Configuration(String key, LazyLoadDefaultValue lazyLoadDefaultValue) {
      _key = key;
      _keySuffixes = null;
      _defaultValue = null;
      _lazyLoadDefaultValue = lazyLoadDefaultValue;
   }

   /**
    * Creates a key with no default at all. Such constants read as null through getValue, false
    * through getBooleanValue and 0 through getNumericValue, and can also serve as a prefix for
    * getSequentialValues.
    */
   private Configuration(String keyPrefix) {
      if (keyPrefix == null) {
         throw new IllegalArgumentException(
            "Expected key prefix value in sequential Configuration constructor");
      }
      _key = keyPrefix;
      _defaultValue = null;
      _keySuffixes = null;
      _lazyLoadDefaultValue = null;
   }

   /**
    * Rejects a null prefix and a null or empty suffix array, since getComplexValue needs at least
    * one sub-key to read for each entry.
    */
   private Configuration(String keyPrefix, String[] keySuffixes) {
      if (keyPrefix == null || keySuffixes == null
         || keySuffixes.length == 0) {
         throw new IllegalArgumentException(
            "Expected key prefix value in sequential Configuration constructor");
      }
      _key = keyPrefix;
      _keySuffixes = keySuffixes;
      _defaultValue = null;
      _complexValue = null;
      _lazyLoadDefaultValue = null;
   }

   /**
    * Properties.getProperty(key, default) returns the installed value when present and otherwise
    * the default. The default is computed before the lookup on every call, so a lazy default is
    * formatted on the first getValue even if the key is set. An installed empty string is returned
    * as it is, not replaced by the default.
    */
   public String getValue() {
      return getPropsSafely().getProperty(_key, getDefaultValue());
   }

   /**
    * Reads prefix1, prefix2 and so on, and stops at the first key that is missing or empty. For
    * example, with x1=a, x2=b and x4=d it returns [a, b] and never sees x4. It returns the cached
    * list itself, so changes a caller makes to it persist for later calls.
    */
   public List<String> getSequentialValues() {
      if (_sequentialValues == null) {
         _sequentialValues = new ArrayList<String>();
         int incrementIdx = 1;
         while (true) {
            String queryKey = _key + incrementIdx;
            String primaryValue = getPropsSafely().getProperty(queryKey);
            if (primaryValue == null || primaryValue.length() == 0) {
               break;
            }
            _sequentialValues.add(primaryValue);
            incrementIdx++;
         }
      }
      return _sequentialValues;
   }

   /**
    * Each primary value at prefixN becomes a map key, whose Properties hold the sub-values found
    * at prefixN.suffix; missing sub-keys are left out. For example, prefix "p" with suffixes
    * {"url"}, p1=A, p1.url=U and p2 absent gives {A={url=U}}. A repeated primary value replaces
    * the earlier entry. Only instances built with suffixes can use this method, since the loop
    * reads _keySuffixes.length.
    */
   public Map<String, Properties> getComplexValue() {
      if (_complexValue == null) {
         Map<String, Properties> complexValue = new HashMap<String, Properties>();
         int incrementIdx = 1;
         while (true) {
            String queryKey = _key + incrementIdx;
            String primaryValue = getPropsSafely().getProperty(queryKey);
            if (primaryValue == null || primaryValue.length() == 0) {
               break;
            }
            Properties valueProperties = new Properties();
            complexValue.put(primaryValue, valueProperties);

            for (int subSuffixIdx = 0; subSuffixIdx < _keySuffixes.length; subSuffixIdx++) {
               String querySubKey = _key + incrementIdx + "."
                  + _keySuffixes[subSuffixIdx];
               String subValue = getPropsSafely().getProperty(querySubKey);
               if (subValue != null) {
                  valueProperties.put(_keySuffixes[subSuffixIdx], subValue);
               }
            }
            incrementIdx++;
         }
         // Throws when not even prefix1 exists. Because the cache is assigned only after this
         // check, the next call scans the properties again instead of returning an empty map.
         if (complexValue.size() == 0) {
            throw new IllegalStateException(
               "Expected to find at least one sequential key of form [" + _key
                  + "N" + "] where N starts at 1");
         }
         _complexValue = complexValue;
      }
      return _complexValue;
   }

   /**
    * Null, which arises only when the key is absent and there is no default, reads as false.
    * Otherwise Boolean.valueOf accepts "true" in any letter case and treats everything else,
    * including "yes", as false.
    */
   public boolean getBooleanValue() {
      String value = getValue();
      return value == null ? false : Boolean.valueOf(value).booleanValue();
   }

   /**
    * Null reads as 0; any other value goes to Integer.parseInt. So "10" gives 10 and "-1" gives
    * -1, while "100%" or " 10" throws NumberFormatException.
    */
   public int getNumericValue() {
      String value = getValue();
      return value == null ? 0 : Integer.parseInt(value);
   }

   public String getKey() {
      return _key;
   }

   /**
    * Returns the stored array itself, which is null for constants built without suffixes.
    */
   public String[] getKeySubSuffixes() {
      return _keySuffixes;
   }

   /**
    * The literal default wins. Only when it is null is the lazy default formatted, which reads the
    * installed properties and so throws if they are not yet initialized.
    */
   public String getDefaultValue() {
      String defaultValue = _defaultValue;
      if (defaultValue == null && _lazyLoadDefaultValue != null) {
         defaultValue = _lazyLoadDefaultValue.getDefaultValue();
      }
      return defaultValue;
   }

   /**
    * Returns the resolved value, so concatenating a constant into a string inserts its current
    * value, or "null" when unset, and throws IllegalStateException before initialization.
    */
   @Override
   public String toString() {
      return getValue();
   }

   /**
    * Compares keys only, so differently named constants with the same key, such as the two
    * small-table-height constants, are equal.
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof Configuration) {
         return this._key.equals(((Configuration) o)._key);
      }
      return false;
   }

   /**
    * Agrees with equals by hashing the key alone.
    */
   @Override
   public int hashCode() {
      return _key.hashCode();
   }

   // Static Utility Methods
   public static int getPageSize(TableDescriptor td) {
      // THRESHOLD emerging-issue tables use the lookup page size (300 by default) and other
      // emerging-issue tables the alert page size (20). Any other descriptor, including null,
      // which fails the instanceof test, gets the lookup size.
      Configuration config;
      if (td instanceof EITableDescriptor) {
         config = (EIType.THRESHOLD.equals(((EITableDescriptor) td).getEICategoryType()))
            ? LOOKUP_TABLE_PAGE_SIZE
            : EI_ANALYTIC_ALERT_TABLE_PAGE_SIZE;
      } else {
         config = LOOKUP_TABLE_PAGE_SIZE;
      }
      return config.getNumericValue();
   }

   /**
    * Splits the stub-out value on single spaces and compares each token, ignoring case, with the
    * analysis type's internal representation. With stubout="detail pareto", an analysis whose type
    * is "DETAIL" returns true. Returns false when the key is absent or empty.
    */
   public static boolean isErrorOutAnalysisType(Analysis anal) {
      String stubbedOut = STUBOUT.getValue();
      if (stubbedOut != null && stubbedOut.length() > 0) {
         String[] atypeStrings = stubbedOut.split(Configuration.SPACE);
         int len = atypeStrings.length;
         for (int i = 0; i < len; i++) {
            if (atypeStrings[i].equalsIgnoreCase(anal.getAnalysisType()
               .getInternalRepresentation())) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * True whenever the stub-out key is present, even with an empty value. So "stubout=" turns the
    * mode on while isErrorOutAnalysisType still matches nothing.
    */
   public static boolean isStubOutModeEnabled() {
       String stubbedOut = STUBOUT.getValue();
       return (stubbedOut!=null);
  } 

   /**
    * False unless the ping flag's value is "true" in any letter case.
    */
   public static boolean isPingEnabled() {
      return PING_ENABLE.getBooleanValue();
   }
   
   /**
    * When the portal-locale flag is true (the default), the profile's locale is returned
    * unchanged. Otherwise the locale is built from the trimmed language, country and variant
    * values.
    */
   public static Locale getApplicationLocale(SASProfileInterface profile) throws RemoteException, ConfigurationPropertiesException {
      Locale result = null;
      boolean usePortalLocale = USE_PORTAL_LOCALE.getBooleanValue();
      if (usePortalLocale) {
        result = profile.getLocale();
      } else {
         String language = ALTERNATE_LOCALE_LANGUAGE.getValue();
         String country = ALTERNATE_LOCALE_COUNTRY.getValue();
         String variant = ALTERNATE_LOCALE_VARIANT.getValue();
         
         // A blank country yields a language-only locale, and the variant is ignored even when
         // set; for example, language " fr ", country "" and variant "X" give Locale("fr").
         if (country == null || country.trim().length() == 0) {
            result = new Locale(language.trim());
         } else {
            // With language "en", country "US" and no variant this builds en_US; a non-blank
            // variant is passed as the third argument.
            if (variant == null || variant.trim().length() == 0) {
               result = new Locale(language.trim(), country.trim());
            } else {
              result = new Locale(language.trim(), country.trim(), variant.trim());
            }
         }
      }
      
      return result;
   }
   
   // Formats its pattern with the named properties on first use and caches the result
   private static class LazyLoadDefaultValue {
      /**
       * Pattern passed to MessageFormat, with {0}, {1} and so on matching positions in
       * propertyNames.
       */
      private String format;
      private String[] propertyNames;
      /**
       * Cached result; null until the first getDefaultValue call.
       */
      private String defaultValue = null;
      
      /**
       * Stores the pattern and names without reading any property, since the constants are built
       * before the properties are installed.
       */
      private LazyLoadDefaultValue(String format, String[] propertyNames) {
         this.format = format;
         this.propertyNames = propertyNames;
      }
      
      /**
       * Looks up each named property in order and substitutes the values into the pattern; a
       * missing property becomes the text "null". The result is kept permanently, so the version
       * property must be installed before the first read, or that "null" text is what every later
       * call returns.
       */
      private String getDefaultValue() {
         if (defaultValue == null) {
            Object[] propertyValues = new String[propertyNames.length];
            for (int i = 0; i < propertyNames.length; i++) {
               propertyValues[i] = getPropsSafely().getProperty(
                  propertyNames[i]);
            }
            // MessageFormat treats single quotes in the pattern as quoting characters; the
            // patterns used here contain none.
            defaultValue = MessageFormat.format(format, propertyValues);
         }
         
         return defaultValue;
      }      
   }
}
