/*
 * Defines the fixed names that the landing-page web application shares between its classes: init
 * and configuration property keys, session, request and servlet-context attribute keys, view and
 * form names, action paths, filter and category values, and column positions in the public reports
 * table. Classes reach these values by implementing the interface or by naming it, and every field
 * is a compile-time constant. Java copies such constants into each class that reads them, so a
 * changed value only takes effect in classes compiled after the change. Several session and
 * request keys carry identical text, so writing one scope and reading the other under the same
 * string addresses the same name.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.config;

/**
 * Fields of an interface are public, static and final whether or not they say so, and an interface
 * holds no instance state, so every member here is a fixed value with no setter or lifecycle.
 */
public interface ConfigConstants 
{
	/**
	 * The value is a lookup name and not a file path; the location itself has to come from
	 * whatever the deployment binds under this name.
	 */
	public static final String INIT_PARAM_LANDING_PAGE_CONFIG_FILE_PATH = "Landing_Page_Config_File_Path";
	public static final String SWA_SESSION_ID = "swa_sessionid";
	/**
	 * These seven keys hold only property names, including the password key; host, port,
	 * repository, component, domain and credentials are all supplied by configuration at run time,
	 * and a port read under its key still has to be turned into a number by the reader.
	 */
	public static final String OMR_HOST_PROPERTY = "omr_host";
	public static final String OMR_PORT_PROPERTY = "omr_port";
	public static final String OMR_REPOSITORY_NAME_PROPERTY = "omr_repository";
	public static final String SOFTWARE_COMPONENT_PROPERTY = "software_component";
	/**
	 * Unlike the underscore-separated keys around it this one is dotted, so code and configuration
	 * must match the exact spelling for the lookup to succeed.
	 */
	public static final String METADATA_DOMAIN_PROPERTY = "metadata.domain";
	public static final String OMR_USER_PROPERTY = "omr_user";
	public static final String OMR_PASSWORD_PROPERTY = "omr_password";
	/**
	 * The JNLP launch keys share the "wrtyanl." prefix, while the two keys at 18 and 19 use camel
	 * case with no prefix, so each must be copied exactly as written.
	 */
	public static final String CONFIG_PARAM_JNLP_WARRANTY_APPSERVER_URL = "wrtyanl.appserver.url";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_USERID = "wrtyanl.userid";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_SELECTED_PUBLIC_REPORT_ID = "wrtyanl.selected.publicReports.id";
	public static final String CONFIG_PARAM_JNLP_APP_CONFIGURATION_PROPERTIES = "appSystemProperties";
	public static final String CONFIG_PARAM_JNLP_APP_CONFIGURATION_ARGUMENTS = "appArguments";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_DRILLDOWN_LAUNCH = "wrtyanl.drilldown.launch";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_SELECTED_EI_ALERT_ID = "wrtyanl.selected.ei.alert.id";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_SELECTED_EI_RUNGROUP_ID = "wrtyanl.selected.ei.runGroup.id";
	public static final String CONFIG_PARAM_JNLP_WARRANTY_SELECTED_EI_CATEGORY_ID = "wrtyanl.selected.ei.category.id";
	
	/**
	 * These four attribute names are written in a qualified, package-like form, which keeps them
	 * apart from the short keys elsewhere in the same scope.
	 */
	public static final String SWA_USER = "sas.solutions.swa.User";
	public static final String WEBAPP_CONTEXT_PARAMS = "sas.solutions.swa.WebappContextParams";
	public static final String SESSION_PFS_SESSIONID = "com.ralnoro.analytics.mfg.warranty.webapp.pfsSessionId";
	public static final String SESSION_WARRANTY_ANALYSIS_USER_MANAGER = "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager";
	
	/**
	 * This value differs from the one at 42 only by an underscore between "run" and "group", so
	 * the two constants name separate entries and are not interchangeable.
	 */
	public static final String SESSION_NO_OF_RUNGROUP_ALERTS = "no_of_rungroup_alerts";
	/**
	 * The same text "noOfTables" is used at 111 for a request attribute, so a lookup with either
	 * constant hits the same name in whichever scope it is applied to.
	 */
	public static final String SESSION_NO_OF_TABLES = "noOfTables";
	public static final String SESSION_EI_TABLE_MODEL = "ei_table_model";
	public static final String SESSION_EI_CATEGORY_LIST = "ei_category_list";
	
	public static final String SESSION_PUBLIC_REPORTS_TABLE_MODEL = "public_reports_table_model";
	public static final String SESSION_PUBLIC_REPORTS_CATEGORIES = "public_report_categories";
	/**
	 * These values end in "Comp" and name view components rather than data; keys that hold models,
	 * such as the one at 32, are separate constants.
	 */
	public static final String SESSION_EI_TABLE_VIEW_NAME = "EITableViewComp";
	public static final String SESSION_PUBLIC_REPORTS_TABLE_VIEW_NAME = "PublicReportsTableViewComp";
	public static final String SESSION_PUBLIC_REPORTS_GRAPH_TABLE_DATA = "graphTableData";
	public static final String SESSION_PUBLIC_REPORTS_GRAPH_TABLE_VIEW_NAME = "PublicReportGraphTableViewComp";
	public static final String SESSION_LOGIN_HISTORY_TABLE_VIEW_NAME = "LoginHistoryTableViewComp";
	public static final String SESSION_EI_NO_RUN_GROUP_ALERTS = "no_of_run_group_alerts";
	public static final String SESSION_EI_PROCESSING_GROUP = "ei_processing_group";
	public static final String SESSION_EI_ALERT_FILTERS = "ei_alert_filters";
	/**
	 * These three session keys have the same text as the request keys at 49, 56 and 67, so a value
	 * stored in the session can be fetched from the request under the same string and the other
	 * way round.
	 */
	public static final String SESSION_SELECTED_EI_CATAGORY_NAME = "selectedEICategoryName";
	public static final String SESSION_SELECTED_RUN_GROUP_ID = "selectedRunGroupId";
	public static final String SESSION_SELECTED_EI_ALERT_FILTER_NAME = "selectedEiAlertFilter";
	
	public static final String REQUEST_SELECTED_EI_CATAGORY_NAME = "selectedEICategoryName";
	public static final String REQUEST_SELECTED_PUBLIC_REPORT_CATAGORY_NAME = "publicReportCategories";
	public static final String REQUEST_SELECTED_EI_FILTER_COLUMN_INDEX = "eiFilterColumnIndex";
	public static final String REQUEST_SELECTED_EI_COLUMN_FILTER_OPERATION = "eiFilterColumnOperation";
	public static final String REQUEST_EI_COLUMN_FILTER_CRITERIA = "eiFilterColumnCriteria";
	public static final String REQUEST_SELECTED_ROW_NUMBER = "rowNumber";
	public static final String REQUEST_GRAPH_INDEX = "graphIndex";
	public static final String REQUEST_SELECTED_RUN_GROUP_ID = "selectedRunGroupId";
	public static final String REQUEST_SELECTED_RUN_GROUP_LABEL = "selectRunGroupLabel";
	public static final String REQUEST_SELECTED_CATEGORY_NAME = "categoryName";
	public static final String REQUEST_OPTIONAL_GRAPH_KEY_ATTRIBUTE_NAME = "optionalGraphKey";
	public static final String REQUEST_IS_EI_THRESHOLD_SELECTED = "is_ei_threshold_selected";
	public static final String REQUEST_IS_EI_ALERT_ACCESSIBLE = "isEIAlertAccessible";
	public static final String REQUEST_PARAM_PORTLET_NAME = "warrantyPortletName";
	public static final String REQUEST_PDF_URL = "pdfURL";
	public static final String REQUEST_GRAPH_TABLE_KEY = "graphTableKey";
	/**
	 * "eiGraphTable" is also the value of the session key at 170, so the iframe prefix and the
	 * session attribute share one spelling.
	 */
	public static final String REQUEST_EI_GRAPH_TABLE_IFRAME_PREFIX_VALUE = "eiGraphTable";
	public static final String REQUEST_IS_VALID_REPORT = "isValidReport";
	public static final String REQUEST_SELECTED_EI_ALERT_FILTER_NAME = "selectedEiAlertFilter";
	
	public static final String REQUEST_SUBSETSELECTION_DATA_FILTER_ID = "publicReportsSubsetSelectionFilterId";
	public static final String REQUEST_SUBSETSELECTION_ATTRIBUTE_ID = "publicReportsSubsetSelectionAttributeId";
	public static final String REQUEST_SUBSETSELECTION_ATTRIBUTE_LABEL = "publicReportsSubsetSelectionAttributeLabel";
	public static final String REQUEST_SUBSETSELECTION_ATTRIBUTE_ALLVALUES = "publicReportsSubsetSelectionAttributeAllValues";
	
	/**
	 * Standard exception and output attributes; any page that reads them must use these exact
	 * names.
	 */
	public static final String STD_EXCEPTION_ATTRIBUTE = "standardException";
	public static final String STD_OUTPUTSTREAM_ATTRIBUTE = "standardOut";
	
	/**
	 * Action paths here and at 115 to 120 end in ".do" and carry no leading slash, unlike the
	 * error page path at 158, so they resolve relative to whatever base they are joined to.
	 */
	public static final String PUBLIC_REPORTS_HTML_DETAILS_GET_ATTRIBUTE_VALUE_ACTION = "GetPublicReportsAttributeValueAction.do";
	public static final String REQUEST_GRAPH_SCROLLING_PROPERTIY = "graphScrollingProperty";
	public static final String REQUEST_GRAPH_HEIGHT = "graphHeight";
	public static final String REQUEST_TABLE_MODEL_KEY_PREFIX = "tableModelKeyPrefix";
	public static final String REQUEST_GRAPH_WIDTH = "graphWidth";
	/**
	 * Filter and category values are plain strings; a comparison made with String.equals is
	 * case-sensitive, so "contains" would not match "Contains".
	 */
	public static final String PUBLIC_REPORTS_FILTER_CONTAINS_VALUE = "Contains";
	public static final String PUBLIC_REPORTS_FILTER_STARTS_WITH_VALUE = "StartsWith";
	public static final String PUBLIC_REPORTS_CATEGORY_ALL_REPORTS_VALUE = "AllReports";
	public static final String PUBLIC_REPORTS_CATEGORY_MY_REPORTS_VALUE = "MyReports";
	
	/**
	 * The indices give the two custom columns positions 0 and 1, and the report name sits at 2,
	 * equal to NO_OF_CUSTOM_COLUMNS, so it is the first column after the custom ones; changing the
	 * count without moving the indices breaks that equality.
	 */
	public static final int NO_OF_CUSTOM_COLUMNS = 2;
	public static final int VIEW_PDF_COL = 0;
	public static final int VIEW_HTML_COL = 1;
	public static final int REPORT_NAME_COL = 2;
	/**
	 * A column name, not an index; it pairs with REPORT_NAME_COL above only by convention of the
	 * code that uses both.
	 */
	public static final String PUBLIC_REPORTS_REPORT_NAME_COLUMN_NAME = "ReportName";
	
	public static final String SESSION_APP_MESSAGES = "AppMessages";
	public static final String SESSION_APP_LINKS = "AppLinks";
	public static final String SESSION_MESSAGE_LINKS_TABLE_VIEW_NAME = "LinksTableViewComp";
	public static final String SESSION_MESSAGES_TABLE_VIEW_NAME = "MessagesTableViewComp";
	public static final String SESSION_WAREHOUSE_MESSAGES_TABLE_VIEW_NAME ="WarehouseRefreshMessagesTableViewComp";
	public static final String SESSION_PUBLIC_REPORTS_GRAPHICS_LIST = "publicReportsGraphicsList";
	public static final String SESSION_EI_GRAPHICS_LIST = "emergingIssuesGraphicsList";
	public static final String SESSION_PUBLIC_REPORT_GRAPHS = "publicReportGraphs";
	/**
	 * A dotted key among camel-case neighbours; the exact text must match wherever the locale is
	 * stored and read.
	 */
	public static final String SESSION_ANALYSIS_LOCALE = "analysis.locale";
	
	/**
	 * These prefix and action attribute names are paired: one set for graphs and one for tables,
	 * with iframe prefixes at 107 and 109.
	 */
	public static final String REQUEST_GRAPH_KEY_PREFIX_ATTRIBUTE_NAME = "graphKeyPrefixAttribute";
	public static final String REQUEST_TABLE_KEY_PREFIX_ATTRIBUTE_NAME = "tableKeyPrefixAttribute";
	public static final String REQUEST_GRAPH_KEY_ACTION_ATTRIBUTE_NAME = "graphKeyActionName";
	public static final String REQUEST_TABLE_KEY_ACTION_ATTRIBUTE_NAME = "tableKeyActionName";
	public static final String REQUEST_IFRAME_PREFIX_ATTRIBUTE_NAME = "graphIframeNamePrefix";
	
	public static final String REQUEST_TABLE_IFRAME_PREFIX_ATTRIBUTE_NAME = "tableIframeNamePrefix";
	public static final String REQUEST_NO_OF_IMAGES_ATTRIBUTE_NAME = "noOfImages";
	public static final String REQUEST_NO_OF_TABLES_ATTRIBUTE_NAME = "noOfTables";
		
	/**
	 * Prefix values for public reports iframes; the EI counterparts are at 65 and 119, so graph
	 * and table frames for each area have distinct prefixes.
	 */
	public static final String REQUEST_PUBLIC_REPORTS_IFRAME_PREFIX_VALUE = "pubReportsGraph";
	public static final String REQUEST_PUBLIC_REPORTS_TABLE_IFRAME_PREFIX_VALUE = "pubReportsTable";
	public static final String REQUEST_DISPLAY_PUBLIC_REPORTS_IMAGE_ACTION_VALUE = "DisplayPublicReportsImageAction.do";
	public static final String REQUEST_DISPLAY_PUBLIC_REPORTS_TABLE_ACTION_VALUE = "DisplayPublicReportsTableAction.do";
	
	public static final String REQUEST_DISPLAY_EI_TABLE_ACTION_VALUE = "DisplayEIGraphTableAction.do";
	public static final String REQUEST_EI_IFRAME_PREFIX_VALUE = "eiGraph";
	public static final String REQUEST_DISPLAY_EI_IMAGE_ACTION_VALUE = "DisplayEIImageAction.do";
	public static final String REQUEST_PUBLIC_REPORTS_DETAILS_ANALYSIS_NAME = "publicReportsDetailsAnalysisName";
	public static final String REQUEST_PUBLIC_REPORTS_DETAILS_ANALYSIS_ID = "publicReportsDetailsAnalysisId";
	public static final String REQUEST_PUBLIC_REPORT_DETAILS_ANALYSIS_TYPE = "publicReportsDetailsAnalysisType";
	public static final String REQUEST_PUBLIC_REPORT_DETAILS_ANALYSIS_STATUS = "publicReportsDetailsAnalysisStatus";
	public static final String REQUEST_PUBLIC_REPORT_DETAILS_ANALYSIS_CREATED_DATE = "publicReportsDetailsAnalysisCreatedDate";
	public static final String REQUEST_PUBLIC_REPORT_DETAILS_ANALYSIS_SIZE = "publicReportsDetailsAnalysisSize";
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_DATASELECTION_PRODUCT_TABLE = "PublicReportsGraphDetailsProductSelectionTable";
	/**
	 * This request attribute and the one at 146 differ in text, "selectedPublicReportId" and
	 * "selectedReportId", so they name two separate attributes.
	 */
	public static final String REQUEST_ATTRIBUTE_SELECTED_REPORTID = "selectedPublicReportId";
	public static final String REQUEST_PARAM_HAS_DRILL_DOWN_PRIVILEGE = "hasDrillDownPrivilege";
	public static final String REQUEST_ATTRIBUTE_ACCESS_DENIED_MESSAGE = "accessDeniedMessage";
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_DATASELECTION_CLAIM_TABLE = "PublicReportsGraphDetailsClaimSelectionTable";
	public static final String REQUEST_PUBLIC_REPORTS_DETAILS_INFORMATION = "PublicReportsGraphDetailsInformation";
	
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_DATASELECTION_PRODUCT_TABLE_VIEW = "PublicReportsGraphDetailsProductSelectionTableView";
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_DATASELECTION_CLAIM_TABLE_VIEW = "PublicReportsGraphDetailsClaimSelectionTableView";
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_ANALYSIS_TREE_MODEL = "PublicReportsGraphDetailsAnalysisModel";
	public static final String REQUEST_PUBLIC_REPORTS_GRAPH_DETAILS_FILTER_TREE_MODEL = "PublicReportsGraphDetailsFilterTreeModel";
	public static final String REQUEST_PUBLIC_REPORTS_FILTER_SEARCH_TEXT_NAME = "publicReportsFilterSearchTextName";
	public static final String REQUEST_PUBLIC_REPORTS_FILTER_SEARCH_CRITERIA_NAME = "publicReportsFilterSearchCriteriaName";
	
	public static final String SESSION_LOGIN_HISTORY_TABLE_MODEL = "LoginHistoryTableModel";
	public static final String SESSION_PUBLIC_REPORTS_ORIGINAL_TABLE_MODEL = "PublicReportsOriginalTableModel";
	public static final String REQUEST_ATTRIBUTE_SEARCH_COLUMN_OPTION_LIST = "searchColumnOptions";
	
	public static final String REQUEST_SELECTED_ALERT_KEY = "selectedAlertKey";
	public static final String REQUEST_SELECTED_REPORT_ID = "selectedReportId";
	/**
	 * These three are action names without the ".do" suffix used by the action paths above.
	 */
	public static final String REQUEST_LOAD_EI_FILTER_ACTION_NAME = "LoadEIFilterCriteriaAction";
	public static final String REQUEST_APPLY_EI_FILTER_ACTION_NAME = "ApplyEIFilterAction" ;
	public static final String REQUEST_CLEAR_EI_FILTER_ACTION_NAME = "ClearEIFilterAction";
	public static final String EI_LIST_FORM_NAME = "eiForm";
	public static final String EI_DETAILS_FORM_NAME = "eiDetails";
	public static final String EI_FILTER_FORM_NAME = "eiFilter";
	public static final String EI_FILTER_COLUMN_NAMES_COMBO_BOX = "eiFilterColumnNames";
	public static final String EI_FILTER_OPERATION_NAMES_COMBO_BOX = "eiFilterOperationNames";
	public static final String EI_FILTER_CRITERIA_TEXT_FIELD = "filterCriteria";
	public static final String EI_INFORMATION_TABLE_NAME = "eiInfoTable";
	public static final String REQUEST_ACTION_CLASS_NAME = "actionName";
	/**
	 * The leading slash makes the path context-relative when passed to a servlet request
	 * dispatcher.
	 */
	public static final String ERROR_JSP_PATH = "/error.jsp";
	
	/**
	 * Attribute names for JNLP file contents; the launch key at 163 is a separate name.
	 */
	public static final String LAUNCH_APP_JNLP_FILE_CONTENTS = "launchAppJnlpFileContents";
	public static final String LAUNCH_PUBLIC_REPORT_JNLP_FILE_CONTENTS = "launchPublicReportJnlpFileContents";
	public static final String LAUNCH_EI_REPORT_JNLP_FILE_CONTENTS = "launchEIReportJnlpFileContents";
	public static final String LAUNCH_APP_KEY = "launchKey";
	/**
	 * Unlike every other key, this value begins with a dot.
	 */
	public static final String SESSION_NO_OF_IMAGES = ".noOfImages";
	
	/**
	 * Theme and locale keys here are dotted like the analysis locale key at 101 but carry
	 * different text, so they name different attributes.
	 */
	public static final String REQUEST_USER_THEME = "user.theme";
	public static final String REQUEST_GRAPH_CREATOR_REQUEST_HASHCODE = "graphCreatorRequestHashCode";
	public static final String REQUEST_USER_LOCALE = "user.locale";
	
	public static final String SESSION_EI_GRAPH_TABLE = "eiGraphTable";
	public static final String SESSION_EI_GRAPH_TABLE_VIEW_NAME = "eiGraphTableViewName";
	public static final String REQUEST_ATTRIBUTE_SHOW_EI_GRAPH_TABLE = "showEIGraphTable";
	/**
	 * "-nl" is the Eclipse command-line option that sets the locale, so the argument after it is
	 * expected to be a locale string.
	 */
	public static final String ECLIPSE_LOCALE_ARGUMENT = "-nl";
		
	public static final String SESSION_GRAPH_TITLE_MAP = "graph.titles.list";
	public static final String SESSION_TABLE_TITLE_MAP = "table.titles.list";
	/**
	 * Both prefixes end with a dot, so a key built by appending an identifier keeps the dot as
	 * separator, for example a suffix of 7 gives "session.ei.object.7".
	 */
	public static final String SESSION_PUBLIC_REPORT_OBJECT_PREFIX = "session.public.report.object.";
	public static final String SESSION_EI_OBJECT_PREFIX = "session.ei.object.";
	public static final String REQUEST_PARAM_CATEGORY_SELECTION_CHANGED = "publicReportsCategoryChangedFlag";
	public static final String SESSION_APP_WAREHOUSE_REFRESH_MESSAGES = "AppWarehouseRefreshMessages";
	/**
	 * The only key named for the servlet context scope, which is shared by every session of the
	 * application rather than held per user.
	 */
	public static final String SERVLET_CONTEXT_EI_ALERT_ROW_INFO = "ei.alert.row.info";
	public static final String REQUEST_PUBLIC_REPORT_NAME = "request.public.report.name";
	public static final String REQUEST_PUBLIC_REPORT_DESCRIPTION = "request.public.report.description";
	public static final String REQUEST_PUBLIC_REPORT_OWNER = "request.public.report.owner";
	public static final String REQUEST_PUBLIC_REPORT_OBJECT = "request.public.report.object";
	/**
	 * The value's text differs in wording from the constant's name, so code must use the constant,
	 * not a string guessed from the name.
	 */
	public static final String REQUEST_IS_EI_TABLE_EMPTY = "request.ei.noColumns.Found";
	public static final String REQUEST_ATTRIBUTE_SHOW_ANALYZE_IN_PROJECT_LINK = "showAnalyzeInProjectLink";
	/**
	 * A dotted key like those above; its text must match exactly wherever it is set and read.
	 */
	public static final String IS_PORTAL_LOCALE_SUPPORTED_IN_SWA = "is.portal.locale.supported.in.swa";
}
