package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueMacro;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.util.List;

/**
 * An option of an analysis type for a warranty type. Option names follow conventions: reporting
 * variable options are named reportVar (or reportVars, reportingVariables), the user title option
 * userTitle, and options whose values the analysis options macro (CREATEAOXML) supplies start with
 * "aoxml".
 */
public class AnalysisOption extends InputField {
	private static final long serialVersionUID = 16448L;

	private static final String[] REPORTING_OPTION_NAMES = { "reportVar", "reportVars", "reportingVariables" };
	private static final String USER_TITLE_OPTION_NAME = "userTitle";
	private static final String CREATEAOXML_OPTION_PREFIX = "aoxml";

	private AnalysisType _analysisType;
	private WarrantyType _warrantyType;
	private boolean _allowsTemplates;
	private boolean _allowDefaultValues;

	public AnalysisOption(ID id, ID groupId, int seqNo, InputFieldType type, String name, String label, List possibleValues,
		InputFieldValidator validator, boolean hasDependents, int minCurrentValues, int maxCurrentValues, boolean requiredField,
		RangeType rangeType, LookupTableMetadata lookupTable, InputFieldValueMacro valueMacro, boolean allowTextEntry) {
		super(id, groupId, seqNo, type, name, label, possibleValues, validator, hasDependents, minCurrentValues,
			maxCurrentValues, requiredField, rangeType, lookupTable, valueMacro, allowTextEntry);
	}

	public AnalysisType getAnalysisType() {
		return _analysisType;
	}

	public void setAnalysisType(AnalysisType t) {
		_analysisType = t;
	}

	public WarrantyType getWarrantyType() {
		return _warrantyType;
	}

	public void setWarrantyType(WarrantyType t) {
		_warrantyType = t;
	}

	public void setAllowsTemplates(boolean b) {
		_allowsTemplates = b;
	}

	public void setAllowDefaultValues(boolean b) {
		_allowDefaultValues = b;
	}

	/** True for the options whose values are reporting variables. */
	public static boolean isReportingOption(String name) {
		for (int i = 0; i < REPORTING_OPTION_NAMES.length; i++) {
			if (REPORTING_OPTION_NAMES[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** True for the option holding the user's title of the analysis. */
	public static boolean isUserTitleAnalysisOption(String name) {
		return USER_TITLE_OPTION_NAME.equalsIgnoreCase(name);
	}

	/** True for the options whose values come from the analysis options macro. */
	public static boolean getsValuesFromCREATEAOXMLMacro(String name) {
		return name != null && name.toLowerCase().startsWith(CREATEAOXML_OPTION_PREFIX);
	}
}
