/*
 * Holds the values read from one lookup metadata row. These are the field's own settings plus its
 * child type and the library, name and row count of its group table. LookupAttributeMetaDataReader
 * builds a LookupField from them and, for "RA" groups, the group's pseudo "all" field. There are
 * no setters, so values are fixed at construction.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.lookup;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.List;

public class LookupInputFieldInformation {

	private ID inputFieldId;
	private ID    groupId;
	private int    seqNo;
	private InputFieldType type;
	private String name;
	private String label;
	private TableMetadata tableMeta;
	/**
	 * The list is stored as given; the reader passes it to both the regular field and any pseudo
	 * "all" field.
	 */
	private List variableIds;
	private InputFieldValidator validator;
	/**
	 * The reader compares this to "RA", ignoring case, to decide whether the field joins a
	 * smart-filter group.
	 */
	private String childType;
	/**
	 * The group table fields are read only when this row is the first of its group and the group's
	 * pseudo "all" field is built.
	 */
	private String groupTableLibrary;
	private String groupTableName;
	/**
	 * Sizes the pseudo field's pagination directly; no count query is run for the group table.
	 */
	private int groupTableRowCount;

	
	/**
	 * Every argument is kept by reference, exactly as read from the result set, including nulls.
	 */
	public LookupInputFieldInformation(ID inputFieldId, ID groupId, int seqNo, InputFieldType type, String name, String label, 
			TableMetadata tableMeta, List variableIds, InputFieldValidator validator, String childType, String groupTableLibrary,
			String groupTableName, int groupTableRowCount) {
		this.inputFieldId = inputFieldId;
		this.groupId      = groupId;
		this.seqNo        = seqNo;
		this.type         = type;
		this.name         = name;
		this.label        = label;
		this.tableMeta    = tableMeta;
		this.variableIds  = variableIds;
		this.validator    = validator;
		this.childType    = childType;
		this.groupTableLibrary = groupTableLibrary;
		this.groupTableName = groupTableName;
		this.groupTableRowCount = groupTableRowCount;
	}

	/**
	 * @return the groupTableRowCount
	 */
	public int getGroupTableRowCount() {
		return groupTableRowCount;
	}

	/**
	 * @return the groupTableLibrary
	 */
	public String getGroupTableLibrary() {
		return groupTableLibrary;
	}

	/**
	 * @return the groupTableName
	 */
	public String getGroupTableName() {
		return groupTableName;
	}

	/**
	 * @return the childType
	 */
	public String getChildType() {
		return childType;
	}

	/**
	 * @return the inputFieldId
	 */
	public ID getInputFieldId() {
		return inputFieldId;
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
	 * @return the type
	 */
	public InputFieldType getType() {
		return type;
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
	 * @return the tableMeta
	 */
	public TableMetadata getTableMeta() {
		return tableMeta;
	}

	/**
	 * @return the variableIds
	 */
	public List getVariableIds() {
		return variableIds;
	}

	/**
	 * @return the validator
	 */
	public InputFieldValidator getValidator() {
		return validator;
	}
	
}
