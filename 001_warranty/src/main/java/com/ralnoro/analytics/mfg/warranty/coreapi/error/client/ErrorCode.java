/*
 * Defines the application's fixed set of error codes as enumerated constants, each with an ordinal
 * from 1 to 30 and a name equal to its field name. The ordinals follow the alphabetical order of
 * the names, so inserting a new name in alphabetical position would shift the numbers of the codes
 * after it. getStringResource turns a code into text by asking getBundleString for the key
 * ErrorCode.<name>.txt.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.error.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The application error codes carried by WarrantyException. The text of each code is read from
 * the Resources bundle of this package under the key "ErrorCode.&lt;name&gt;.txt".
 */
public class ErrorCode extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * The four ACCESS_RESTRICTED codes split a refused access by action and object: updating a
	 * report, or viewing alerts, an analysis or a report.
	 */
	public static final ErrorCode ACCESS_RESTRICTED_FOR_UPDATING_REPORT = new ErrorCode(1, "ACCESS_RESTRICTED_FOR_UPDATING_REPORT");
	public static final ErrorCode ACCESS_RESTRICTED_FOR_VIEWING_ALERTS = new ErrorCode(2, "ACCESS_RESTRICTED_FOR_VIEWING_ALERTS");
	public static final ErrorCode ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS = new ErrorCode(3, "ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS");
	public static final ErrorCode ACCESS_RESTRICTED_FOR_VIEWING_REPORT = new ErrorCode(4, "ACCESS_RESTRICTED_FOR_VIEWING_REPORT");
	public static final ErrorCode ANAL_RESULT_CATALOG_READ_ERROR = new ErrorCode(5, "ANAL_RESULT_CATALOG_READ_ERROR");
	public static final ErrorCode CANNOT_DELETE_ACTIVE_PROJECT = new ErrorCode(6, "CANNOT_DELETE_ACTIVE_PROJECT");
	public static final ErrorCode CONFIGURATION_INVALID_INFORMATION_SERVICE = new ErrorCode(7, "CONFIGURATION_INVALID_INFORMATION_SERVICE");
	public static final ErrorCode CONTENTOBJ_NAME_AND_TYPE_EXIST_MULTIPLE = new ErrorCode(8, "CONTENTOBJ_NAME_AND_TYPE_EXIST_MULTIPLE");
	public static final ErrorCode CONTENTOBJ_NAME_AND_TYPE_NOT_FOUND = new ErrorCode(9, "CONTENTOBJ_NAME_AND_TYPE_NOT_FOUND");
	public static final ErrorCode DATA_SELECTION_REPLACEMENT_ERROR = new ErrorCode(10, "DATA_SELECTION_REPLACEMENT_ERROR");
	public static final ErrorCode DRILLINFO_SUBSET_PARSE_ERROR = new ErrorCode(11, "DRILLINFO_SUBSET_PARSE_ERROR");
	public static final ErrorCode DUPLICATE_DATA_FILTER_NAME = new ErrorCode(12, "DUPLICATE_DATA_FILTER_NAME");
	/**
	 * Codes 13 to 16 cover emerging issues alerts and graphics: an alert that is not available, a
	 * graphic catalog that cannot be accessed, and a catalog file or graphic result that is not
	 * found.
	 */
	public static final ErrorCode EI_ALERT_NOT_AVAILABLE = new ErrorCode(13, "EI_ALERT_NOT_AVAILABLE");
	public static final ErrorCode EI_GRAPHIC_CATALOG_FAILED_ACCESS = new ErrorCode(14, "EI_GRAPHIC_CATALOG_FAILED_ACCESS");
	public static final ErrorCode EI_GRAPHIC_CATALOG_FILE_NOT_FOUND = new ErrorCode(15, "EI_GRAPHIC_CATALOG_FILE_NOT_FOUND");
	public static final ErrorCode EI_GRAPHIC_RESULT_NOT_FOUND = new ErrorCode(16, "EI_GRAPHIC_RESULT_NOT_FOUND");
	public static final ErrorCode FILTER_COMPONENTS_FROM_INCOMPATIBLE_DATA_TYPES = new ErrorCode(17, "FILTER_COMPONENTS_FROM_INCOMPATIBLE_DATA_TYPES");
	public static final ErrorCode INVALID_ANALYSIS_OPTION_VALUES = new ErrorCode(18, "INVALID_ANALYSIS_OPTION_VALUES");
	public static final ErrorCode MIGRATION_FAILED_TO_FIND_OBJECT_OWNER_CREDENTIAL = new ErrorCode(19, "MIGRATION_FAILED_TO_FIND_OBJECT_OWNER_CREDENTIAL");
	public static final ErrorCode NO_SUCH_OBJECT_ERROR = new ErrorCode(20, "NO_SUCH_OBJECT_ERROR");
	public static final ErrorCode RECEIVED_RUNNING_EXCEPTION_FROM_QUEUING = new ErrorCode(21, "RECEIVED_RUNNING_EXCEPTION_FROM_QUEUING");
	public static final ErrorCode RUN_ANALYSIS_ERROR = new ErrorCode(22, "RUN_ANALYSIS_ERROR");
	/**
	 * Codes 23 and 24 separate two failures when saving a report: a name that is already in use,
	 * and no name at all.
	 */
	public static final ErrorCode SAVE_REPORT_DUPLICATE_NAME = new ErrorCode(23, "SAVE_REPORT_DUPLICATE_NAME");
	public static final ErrorCode SAVE_REPORT_NO_NAME = new ErrorCode(24, "SAVE_REPORT_NO_NAME");
	public static final ErrorCode SQL_ERROR = new ErrorCode(25, "SQL_ERROR");
	public static final ErrorCode UNABLE_TO_CONNECT_TO_FOUNDATION_SERVICES = new ErrorCode(26, "UNABLE_TO_CONNECT_TO_FOUNDATION_SERVICES");
	public static final ErrorCode UNAUTHORIZED_ERROR = new ErrorCode(27, "UNAUTHORIZED_ERROR");
	/**
	 * Codes 28 and 29 differ only in whether the competing update is a hierarchy update.
	 */
	public static final ErrorCode UPDATE_WHILE_UPDATING_ERROR = new ErrorCode(28, "UPDATE_WHILE_UPDATING_ERROR");
	public static final ErrorCode UPDATE_WHILE_UPDATING_HIERARCHY_ERROR = new ErrorCode(29, "UPDATE_WHILE_UPDATING_HIERARCHY_ERROR");
	public static final ErrorCode WARRANTY_DOMAIN_OBJECT_CREATION_ERROR = new ErrorCode(30, "WARRANTY_DOMAIN_OBJECT_CREATION_ERROR");

	/**
	 * Private, so no code outside this class can add error codes beyond these thirty.
	 */
	private ErrorCode(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Builds the resource key around rbKey; for example, rbKey SQL_ERROR gives
	 * ErrorCode.SQL_ERROR.txt. The lookup for the given locale is left to getBundleString.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(ErrorCode.class, "ErrorCode." + rbKey + ".txt", locale);
	}
}
