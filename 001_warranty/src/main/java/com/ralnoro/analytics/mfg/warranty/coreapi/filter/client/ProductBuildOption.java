/*
 * Describes one selectable build option of a product selection as an input field. The constructor
 * picks the field's value type from the stored variable type and fixes all other field settings.
 * The data source, data mart table ID, variable prefix and the SAS format, informat and variable
 * type are kept unchanged and only read back through getters. Chosen values are always matched
 * with IN.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;

import java.util.List;

/**
 * A product build option of a product selection: an input field over one build option variable
 * of a data source's data mart table. Numeric variables (type "N") are decimals, the others text;
 * the chosen values are matched with IN.
 */
public class ProductBuildOption extends InputField {
	private static final long serialVersionUID = 16448L;

	private final DataSource _dataSource;
	private final ID _dataMartTableId;
	private final String _varPrefix;
	private final String _sasFormat;
	private final String _sasInformat;
	private final String _sasVarType;

	public ProductBuildOption(ID id, ID groupId, int seqNo, String name, String label, List possibleValues,
		LookupTableMetadata lookup, DataSource dataSource, ID dataMartTableId, String varPrefix, String sasFormat,
		String sasInformat, String sasVarType, InputFieldValidator validator) {
		// Only a variable type of exactly "N" gives a decimal field. Any other value, including
		// null, gives free text, because "N".equals(null) is false. Every argument after the label
		// except the possible values, validator and lookup is the same for each build option.
		super(id, groupId, seqNo, "N".equals(sasVarType) ? InputFieldType.DECIMAL : InputFieldType.FREE_TEXT, name, label,
			possibleValues, validator, false, 1, Integer.MAX_VALUE, false, RangeType.NONE, lookup, null, false);
		_dataSource = dataSource;
		_dataMartTableId = dataMartTableId;
		_varPrefix = varPrefix;
		_sasFormat = sasFormat;
		_sasInformat = sasInformat;
		_sasVarType = sasVarType;
	}

	public DataSource getDataSource() {
		return _dataSource;
	}

	public ID getDataMartTableId() {
		return _dataMartTableId;
	}

	public String getVarPrefix() {
		return _varPrefix;
	}

	public String getSasFormat() {
		return _sasFormat;
	}

	public String getSasInformat() {
		return _sasInformat;
	}

	public String getSasVarType() {
		return _sasVarType;
	}

	/**
	 * The operator does not depend on the field's state, so every build option combines its chosen
	 * values with IN.
	 */
	public LogicalOperator getLogicalOperator() {
		return LogicalOperator.IN;
	}
}
