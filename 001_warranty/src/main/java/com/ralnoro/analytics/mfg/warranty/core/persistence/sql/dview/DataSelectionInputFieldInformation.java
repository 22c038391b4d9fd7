/*
 * Extends the base input field description with variable ids, the varSasInformat and varSasFormat
 * strings, a default logical operator, a child type, and the data source and data type this field
 * belongs to. The constructor passes its leading parameters to the superclass in the same order
 * and keeps the rest itself. Only getters follow, so nothing is reassigned after construction.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.util.List;

/**
 * Both this class and its base hold raw List and Class values, so the raw-type warnings are
 * suppressed rather than generic types being declared.
 */
@SuppressWarnings({"rawtypes"})
public class DataSelectionInputFieldInformation extends InputFieldInformation {

		
	private List varIds;
	private String varSasInformat;
	private String varSasFormat;
	private LogicalOperator defaultSasLogicalOperator;
	private String childType;
	
	
	
	// The two ids and dataType are stored independently; nothing here derives the ids from
	// dataType, so callers must pass values that agree.
	private ID dataSourceId;
	
	private ID dataTypeId;
	private DataType dataType;
	
	
	public DataSelectionInputFieldInformation(ID inputFieldId, String name, String label, String inputFieldType,
			boolean isRange, String formatRegex, short sign, boolean allowZero, short precision, String dateType,
			String dateStylePattern, String inputFieldTableLibrary, String inputFieldTableName,
			String inputFieldTableWhere, int inputFieldTableNumRows, String inputFieldValueColumn,
			String inputFieldValueColumnLabel, String inputFieldLabelColumn, String inputFieldLabelColumnLabel,
			String inputFieldGroupTableLibrary, String inputFieldGroupTableName, String inputFieldGroupTableNumRows,
			String inputFieldGroupTableValueColumnName, int minCurrentValues, int maxCurrentValues, Number minValue,
			Number maxValue, ID groupId, int seqNo, List defaultValues, boolean defaultValuesExcludeFlag,
			boolean requiredField, boolean relatedAttribute, boolean onlyIfInputFieldTablePresent, int recordsPerPage,
			String inputFieldSource, Class clazz,
			List varIds, String varSasInformat, String varSasFormat, LogicalOperator defaultSasLogicalOperator,
			String childType, ID dataSourceId, ID dataTypeId, DataType dataType) {
		// Arguments are positional and many share the String type, so a swapped pair still
		// compiles; the group-table parameters come before minCurrentValues here, just as in the
		// superclass constructor.
		super(inputFieldId, name, label, inputFieldType, isRange, formatRegex, sign, allowZero, precision, dateType, dateStylePattern,
				inputFieldTableLibrary, inputFieldTableName, inputFieldTableWhere, inputFieldTableNumRows, inputFieldValueColumn,
				inputFieldValueColumnLabel, inputFieldLabelColumn, inputFieldLabelColumnLabel, inputFieldGroupTableLibrary,
				inputFieldGroupTableName, inputFieldGroupTableNumRows, inputFieldGroupTableValueColumnName, minCurrentValues,
				maxCurrentValues, minValue, maxValue, groupId, seqNo, defaultValues, defaultValuesExcludeFlag, requiredField,
				relatedAttribute, onlyIfInputFieldTablePresent, recordsPerPage, inputFieldSource, clazz);

		// The caller's list is kept by reference, so later changes to it show through getVarIds.
		this.varIds = varIds;
		this.varSasInformat = varSasInformat;
		this.varSasFormat = varSasFormat;
		this.defaultSasLogicalOperator = defaultSasLogicalOperator;
		this.childType = childType;
		
		this.dataSourceId = dataSourceId;
		this.dataTypeId = dataTypeId;
		this.dataType = dataType;
	}

	public DataType getDataType() {		
		return this.dataType;
	}
	
	/**
	 * @return the varIds
	 */
	public List getVarIds() {
		return varIds;
	}



	/**
	 * @return the varSasInformat
	 */
	public String getVarSasInformat() {
		return varSasInformat;
	}



	/**
	 * @return the varSasFormat
	 */
	public String getVarSasFormat() {
		return varSasFormat;
	}



	/**
	 * @return the defaultSasLogicalOperator
	 */
	public LogicalOperator getDefaultSasLogicalOperator() {
		return defaultSasLogicalOperator;
	}



	/**
	 * @return the childType
	 */
	public String getChildType() {
		return childType;
	}



	/**
	 * @return the dataSourceId
	 */
	public ID getDataSourceId() {
		return dataSourceId;
	}



	/**
	 * @return the dataTypeId
	 */
	public ID getDataTypeId() {
		return dataTypeId;
	}
	
}
