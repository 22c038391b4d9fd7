package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;

/**
 * The hard-coded description of one column of a fixed (embedded) EI table: its display order,
 * role (one of the EmbeddedTableMetadataFactory.COLROLE_* codes), name, input field type and
 * visibility, plus the display order of a related column (-1 for none) and, for list columns,
 * the name of the inter-task result that holds the pick list values.
 */
public class EmbeddedColumnMetadata {

	private int _displayOrder;
	private final int _role;
	private final boolean _isVisible;
	private final String _columnName;
	private final InputFieldType _inputFieldType;
	private int _relatedColumnDisplayOrder = -1;
	private final String _dtoListName;
	private final boolean _keyTypeIsNumeric;
	private final boolean _isDynamicColumn;

	/**
	 * A key column (role COLROLE_KEY).
	 * 
	 * @param displayOrder display order of the column
	 * @param keyTypeIsNumeric true for a numeric key, false for a character key
	 * @param isVisible whether the column is shown
	 * @param columnName name of the column
	 * @param inputFieldType input field type, or null for none
	 */
	public EmbeddedColumnMetadata(int displayOrder, boolean keyTypeIsNumeric, boolean isVisible, String columnName,
			InputFieldType inputFieldType) {
		this(displayOrder, EmbeddedTableMetadataFactory.COLROLE_KEY, isVisible, columnName, inputFieldType, -1, null,
				keyTypeIsNumeric, false);
	}

	/**
	 * A column of the given role without a related column.
	 */
	public EmbeddedColumnMetadata(int displayOrder, int role, boolean isVisible, String columnName,
			InputFieldType inputFieldType) {
		this(displayOrder, role, isVisible, columnName, inputFieldType, -1, null, false, false);
	}

	/**
	 * A column of the given role that may be a dynamic (run-time defined) column.
	 */
	public EmbeddedColumnMetadata(int displayOrder, int role, boolean isVisible, String columnName,
			InputFieldType inputFieldType, boolean isDynamicColumn) {
		this(displayOrder, role, isVisible, columnName, inputFieldType, -1, null, false, isDynamicColumn);
	}

	/**
	 * A column of the given role paired with the column at another display order.
	 */
	public EmbeddedColumnMetadata(int displayOrder, int role, boolean isVisible, String columnName,
			InputFieldType inputFieldType, int relatedColumnDisplayOrder) {
		this(displayOrder, role, isVisible, columnName, inputFieldType, relatedColumnDisplayOrder, null, false, false);
	}

	/**
	 * A visible list column (COLROLE_LIST) whose pick list values are the inter-task result named
	 * dtoListName, paired with the column at another display order.
	 */
	public EmbeddedColumnMetadata(int displayOrder, int role, String columnName, String dtoListName,
			InputFieldType inputFieldType, int relatedColumnDisplayOrder) {
		this(displayOrder, role, true, columnName, inputFieldType, relatedColumnDisplayOrder, dtoListName, false, false);
	}

	/**
	 * Copy constructor.
	 */
	public EmbeddedColumnMetadata(EmbeddedColumnMetadata other) {
		this(other._displayOrder, other._role, other._isVisible, other._columnName, other._inputFieldType,
				other._relatedColumnDisplayOrder, other._dtoListName, other._keyTypeIsNumeric, other._isDynamicColumn);
	}

	private EmbeddedColumnMetadata(int displayOrder, int role, boolean isVisible, String columnName,
			InputFieldType inputFieldType, int relatedColumnDisplayOrder, String dtoListName, boolean keyTypeIsNumeric,
			boolean isDynamicColumn) {
		if (columnName == null) {
			throw new IllegalArgumentException("null column name");
		}
		_displayOrder = displayOrder;
		_role = role;
		_isVisible = isVisible;
		_columnName = columnName;
		_inputFieldType = inputFieldType;
		_relatedColumnDisplayOrder = relatedColumnDisplayOrder;
		_dtoListName = dtoListName;
		_keyTypeIsNumeric = keyTypeIsNumeric;
		_isDynamicColumn = isDynamicColumn;
	}

	public int getDisplayOrder() {
		return _displayOrder;
	}

	public void overrideDisplayOrder(int displayOrder) {
		_displayOrder = displayOrder;
	}

	public int getRelatedColumnDisplayOrder() {
		return _relatedColumnDisplayOrder;
	}

	public void overrideRelatedColumnDisplayOrder(int relatedColumnDisplayOrder) {
		_relatedColumnDisplayOrder = relatedColumnDisplayOrder;
	}

	public int getRole() {
		return _role;
	}

	public String getColumnName() {
		return _columnName;
	}

	public InputFieldType getInputFieldType() {
		return _inputFieldType;
	}

	public boolean getIsVisible() {
		return _isVisible;
	}

	public boolean getKeyTypeIsNumeric() {
		return _keyTypeIsNumeric;
	}

	public boolean getIsDynamicColumn() {
		return _isDynamicColumn;
	}

	public String getDTOListName() {
		return _dtoListName;
	}

	public String toString() {
		return _columnName + "[order " + _displayOrder + ", role " + _role + "]";
	}
}
