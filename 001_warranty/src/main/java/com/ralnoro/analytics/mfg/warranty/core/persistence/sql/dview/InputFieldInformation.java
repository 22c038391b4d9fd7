/*
 * Describes one input field: its identity, label and type, numeric and date formatting rules, the
 * table and columns its choices come from, a group table, value-count and value-range limits,
 * defaults and display flags. The constructor sets each field once and a matching getter reads it
 * back; with no setters, an instance changes only through the mutable objects it references.
 * DataSelectionInputFieldInformation passes its arguments straight to this constructor, so the two
 * parameter lists must stay aligned.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.List;

public class InputFieldInformation {
	private ID inputFieldId; 
	private String name;
	private String label;
	private String inputFieldType;
	private boolean isRange;
	private String formatRegex;
	private short sign;
	private boolean allowZero;
	private short precision;
	private String dateType;
	private String dateStylePattern;
	private String inputFieldTableLibrary;
	private String inputFieldTableName;
	private String inputFieldTableWhere;
	/**
	 * Row count of the choice table, held as an int, unlike inputFieldGroupTableNumRows, which is
	 * held as a String.
	 */
	private int inputFieldTableNumRows;
	private String inputFieldValueColumn;
	private String inputFieldValueColumnLabel;
	private String inputFieldLabelColumn;
	private String inputFieldLabelColumnLabel;
	private int minCurrentValues;
	private int maxCurrentValues;
	/**
	 * Range limits are stored as Number, so any numeric subtype can be passed; the constructor
	 * does not check that either is present or that minValue is at most maxValue.
	 */
	private Number minValue;
	private Number maxValue;
	private ID groupId;
	private int seqNo;
	/**
	 * Raw list of default values; its element type is set by whoever builds the instance.
	 */
	private List defaultValues;
	private boolean defaultValuesExcludeFlag;
	private boolean requiredField;
	private boolean relatedAttribute;
	private boolean onlyIfInputFieldTablePresent;
	private int recordsPerPage;
	private String inputFieldSource;
	private Class clazz;
	/**
	 * The four group-table fields are declared last, but in the constructor they are the four
	 * parameters that follow inputFieldLabelColumnLabel.
	 */
	private String inputFieldGroupTableLibrary;
	private String inputFieldGroupTableName;
	/**
	 * Held as a String, so a caller needing a row count must parse it, and an unparsable or null
	 * value passes construction unnoticed.
	 */
	private String inputFieldGroupTableNumRows;
	private String inputFieldGroupTableValueColumnName;
	
	
	/**
	 * Takes every field positionally; adding or reordering a parameter means updating the subclass
	 * super call to match, and adjacent String or boolean parameters can be swapped without a
	 * compile error.
	 */
	public InputFieldInformation(
			ID inputFieldId, 
			String name,
			String label,
			String inputFieldType,
			boolean isRange,
			String formatRegex,
			short sign,
			boolean allowZero,
			short precision,
			String dateType,
			String dateStylePattern,
			String inputFieldTableLibrary,
			String inputFieldTableName,
			String inputFieldTableWhere,
			int inputFieldTableNumRows,
			String inputFieldValueColumn,
			String inputFieldValueColumnLabel,
			String inputFieldLabelColumn,
			String inputFieldLabelColumnLabel,
			String inputFieldGroupTableLibrary,
			String inputFieldGroupTableName,
			String inputFieldGroupTableNumRows,
			String inputFieldGroupTableValueColumnName,			
			int minCurrentValues,
			int maxCurrentValues,
			Number minValue,
			Number maxValue,
			ID groupId,
			int seqNo,
			List defaultValues,
			boolean defaultValuesExcludeFlag,
			boolean requiredField,
			boolean relatedAttribute,
			boolean onlyIfInputFieldTablePresent,
			int recordsPerPage,
			String inputFieldSource,
			Class clazz)
	{
		// Assignments store references and primitives as given, with no null or range checks, so
		// any validation must happen before construction.
		this.inputFieldId = inputFieldId; 
		this.name = name;
		this.label = label;
		this.inputFieldType = inputFieldType;
		this.isRange = isRange;
		this.formatRegex = formatRegex;
		this.sign = sign;
		this.allowZero = allowZero;
		this.precision = precision;
		this.dateType = dateType;
		this.dateStylePattern = dateStylePattern;
		this.inputFieldTableLibrary = inputFieldTableLibrary;
		this.inputFieldTableName = inputFieldTableName;
		this.inputFieldTableWhere = inputFieldTableWhere;
		this.inputFieldTableNumRows = inputFieldTableNumRows;
		this.inputFieldValueColumn = inputFieldValueColumn;
		this.inputFieldValueColumnLabel = inputFieldValueColumnLabel;
		this.inputFieldLabelColumn = inputFieldLabelColumn;
		this.inputFieldLabelColumnLabel = inputFieldLabelColumnLabel;
		this.inputFieldGroupTableLibrary = inputFieldGroupTableLibrary;
		this.inputFieldGroupTableName = inputFieldGroupTableName;
		this.inputFieldGroupTableNumRows = inputFieldGroupTableNumRows;
		this.inputFieldGroupTableValueColumnName = inputFieldGroupTableValueColumnName;
		this.minCurrentValues = minCurrentValues;
		this.maxCurrentValues = maxCurrentValues;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.groupId = groupId;
		this.seqNo = seqNo;
		// The list is kept by reference rather than copied, so the caller's later edits are
		// visible through getDefaultValues.
		this.defaultValues = defaultValues;
		this.defaultValuesExcludeFlag = defaultValuesExcludeFlag;
		this.requiredField = requiredField;
		this.relatedAttribute = relatedAttribute;
		this.onlyIfInputFieldTablePresent = onlyIfInputFieldTablePresent;
		this.recordsPerPage = recordsPerPage;
		this.inputFieldSource = inputFieldSource;
		this.clazz = clazz;
	}


	/**
	 * @return the clazz
	 */
	public Class getClazz() {
		// Raw Class as supplied; it may be null, since the constructor does not check it.
		return clazz;
	}


	/**
	 * @return the inputFieldSource
	 */
	public String getInputFieldSource() {
		return inputFieldSource;
	}


	/**
	 * @return the recordsPerPage
	 */
	public int getRecordsPerPage() {
		// Returned as supplied; zero or negative values are not rejected at construction.
		return recordsPerPage;
	}


	/**
	 * @return the inputFieldId
	 */
	public ID getInputFieldId() {
		return inputFieldId;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * @return the inputFieldType
	 */
	public String getInputFieldType() {
		return inputFieldType;
	}


	/**
	 * @return the isRange
	 */
	public boolean isRange() {
		return isRange;
	}


	/**
	 * @return the formatRegex
	 */
	public String getFormatRegex() {
		return formatRegex;
	}


	/**
	 * @return the sign
	 */
	public short getSign() {
		return sign;
	}


	/**
	 * @return the allowZero
	 */
	public boolean isAllowZero() {
		return allowZero;
	}


	/**
	 * @return the precision
	 */
	public short getPrecision() {
		return precision;
	}


	/**
	 * @return the dateType
	 */
	public String getDateType() {
		return dateType;
	}


	/**
	 * @return the dateStylePattern
	 */
	public String getDateStylePattern() {
		return dateStylePattern;
	}


	/**
	 * @return the inputFieldTableLibrary
	 */
	public String getInputFieldTableLibrary() {
		return inputFieldTableLibrary;
	}


	/**
	 * @return the inputFieldTableName
	 */
	public String getInputFieldTableName() {
		return inputFieldTableName;
	}


	/**
	 * @return the inputFieldTableWhere
	 */
	public String getInputFieldTableWhere() {
		return inputFieldTableWhere;
	}


	/**
	 * @return the inputFieldTableNumRows
	 */
	public int getInputFieldTableNumRows() {
		return inputFieldTableNumRows;
	}


	/**
	 * @return the inputFieldValueColumn
	 */
	public String getInputFieldValueColumn() {
		return inputFieldValueColumn;
	}


	/**
	 * @return the inputFieldValueColumnLabel
	 */
	public String getInputFieldValueColumnLabel() {
		return inputFieldValueColumnLabel;
	}


	/**
	 * @return the inputFieldLabelColumn
	 */
	public String getInputFieldLabelColumn() {
		return inputFieldLabelColumn;
	}


	/**
	 * @return the inputFieldLabelColumnLabel
	 */
	public String getInputFieldLabelColumnLabel() {
		return inputFieldLabelColumnLabel;
	}


	/**
	 * @return the inputFieldGroupTableLibrary
	 */
	public String getInputFieldGroupTableLibrary() {
		return inputFieldGroupTableLibrary;
	}
	
	/**
	 * @return the inputFieldGroupTableName
	 */
	public String getInputFieldGroupTableName() {
		return inputFieldGroupTableName;
	}


	/**
	 * @return the inputFieldGroupTable number of rows
	 */
	public String getInputFieldGroupTableNumRows() {
		// Returns the String held for the group table row count, not a number.
		return inputFieldGroupTableNumRows;
	}

	
	/**
	 * @return the inputFieldGroupTableValueColumnName
	 */
	public String getInputFieldGroupTableValueColumnName() {
		return inputFieldGroupTableValueColumnName;
	}


	/**
	 * @return the minCurrentValues
	 */
	public int getMinCurrentValues() {
		return minCurrentValues;
	}


	/**
	 * @return the maxCurrentValues
	 */
	public int getMaxCurrentValues() {
		return maxCurrentValues;
	}


	/**
	 * @return the minValue
	 */
	public Number getMinValue() {
		return minValue;
	}


	/**
	 * @return the maxValue
	 */
	public Number getMaxValue() {
		return maxValue;
	}


	/**
	 * @return the groupId
	 */
	public ID getGroupId() {
		return groupId;
	}


	/**
	 * @return the seqNo
	 */
	public int getSeqNo() {
		return seqNo;
	}


	/**
	 * @return the defaultValues
	 */
	public List getDefaultValues() {
		// Returns the stored list itself, so callers that modify it change this instance's
		// defaults.
		return defaultValues;
	}


	/**
	 * @return the defaultValuesExcludeFlag
	 */
	public boolean isDefaultValuesExcludeFlag() {
		return defaultValuesExcludeFlag;
	}


	/**
	 * @return the requiredField
	 */
	public boolean isRequiredField() {
		return requiredField;
	}


	/**
	 * @return the relatedAttribute
	 */
	public boolean isRelatedAttribute() {
		return relatedAttribute;
	}



	/**
	 * @return the onlyIfInputFieldTable Present flag
	 */
	public boolean getOnlyIfInputFieldTablePresent() {
		// Named with a get prefix where the other boolean getters use is.
		return onlyIfInputFieldTablePresent;
	}
	
}
