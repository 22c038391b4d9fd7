package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueMacro;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An attribute of a data selection: an input field over one or more variables
 * (DataSelectionVariable) of a data type.
 */
public class DataSelectionAttribute extends InputField {
	private static final long serialVersionUID = 16448L;

	private DataType _dataType;
	private List _variables = new ArrayList();

	public DataSelectionAttribute(ID id, ID groupId, int seqNo, InputFieldType type, String name, String label,
		List possibleValues, InputFieldValidator validator, boolean hasDependents, int minCurrentValues, int maxCurrentValues,
		boolean requiredField, RangeType rangeType, LookupTableMetadata lookupTable, InputFieldValueMacro valueMacro,
		boolean allowTextEntry) {
		super(id, groupId, seqNo, type, name, label, possibleValues, validator, hasDependents, minCurrentValues,
			maxCurrentValues, requiredField, rangeType, lookupTable, valueMacro, allowTextEntry);
	}

	public DataType getDataType() {
		return _dataType;
	}

	public void setDataType(DataType dataType) {
		_dataType = dataType;
	}

	/** The data source of the attribute's data type, or null. */
	public DataSource getDataSource() {
		return _dataType == null ? null : _dataType.getDataSource();
	}

	/** The variables (DataSelectionVariable) the attribute filters on. */
	public List getVariables() {
		return _variables;
	}

	public void setVariables(List variables) {
		_variables = variables == null ? new ArrayList() : variables;
	}

	/** The IDs of the variables. */
	public List getVariableIds() {
		List ids = new ArrayList(_variables.size());
		for (Iterator it = _variables.iterator(); it.hasNext();) {
			ids.add(((DataSelectionVariable) it.next()).getId());
		}
		return ids;
	}

	/** True when one of the variables has an ID (its text) in the list. */
	public boolean hasRestrictedVariables(List<String> restrictedVariableIds) {
		for (Iterator it = _variables.iterator(); it.hasNext();) {
			if (restrictedVariableIds.contains(((DataSelectionVariable) it.next()).getId().getInternalRep())) {
				return true;
			}
		}
		return false;
	}

	/** "N" for numeric attributes, "C" for the others. */
	public String getVarType() {
		return InputFieldType.isNumericType(getType()) || InputFieldType.isDateType(getType()) ? "N" : "C";
	}

	/** The format of the (first) variable, or null. */
	public String getVarFormat() {
		return _variables.isEmpty() ? null : ((DataSelectionVariable) _variables.get(0)).getSasFormat();
	}

	/** The informat of the (first) variable, or null. */
	public String getVarInformat() {
		return _variables.isEmpty() ? null : ((DataSelectionVariable) _variables.get(0)).getSasInformat();
	}

	/** The operator the (first) variable is compared with, or null. */
	public LogicalOperator getLogicalOperator() {
		return _variables.isEmpty() ? null : ((DataSelectionVariable) _variables.get(0)).getOperator();
	}
}
