/*
 * Describes one table column by value. Name, label, type, validator, search options, key flag,
 * index, edit type, range of values and related index are final and set once through the full
 * constructor, which the two shorter ones delegate to; visibility, sparse, preformat, generic
 * search SQL and bar cell settings stay mutable through setters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldEditType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Column metadata given by value. Columns are visible and not sparse unless set otherwise; a column
 * given no search options (a key column) has none.
 */
public class DefaultTableColumnMetadata implements TableColumnMetadata, Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _name;
	private final String _label;
	private final InputFieldType _type;
	private final InputFieldValidator _validator;
	private final List _searchOptions;
	private final boolean _keyColumn;
	private final int _columnIndex;
	private final InputFieldEditType _editType;
	private final BaseDTO[] _rangeOfValues;
	private final int _relatedColumnIndex;
	/**
	 * Columns start visible; the other flags start false and the bar cell metadata null.
	 */
	private boolean _visible = true;
	private boolean _sparse;
	private boolean _preformatEnabled;
	private boolean _useGenericSearchOptionSQL;
	private TableBarCellMetadata _barCellMetadata;

	public DefaultTableColumnMetadata(String name, String label, InputFieldType type, InputFieldValidator validator,
		List searchOptions, boolean keyColumn, int columnIndex) {
		// Delegates with no edit type, no range of values and related column index 0.
		this(name, label, type, validator, searchOptions, keyColumn, columnIndex, null, null, 0);
	}

	public DefaultTableColumnMetadata(String name, String label, InputFieldType type, InputFieldValidator validator,
		List searchOptions, boolean keyColumn, int columnIndex, int relatedColumnIndex) {
		// Like the first constructor, but keeps the given related column index.
		this(name, label, type, validator, searchOptions, keyColumn, columnIndex, null, null, relatedColumnIndex);
	}

	public DefaultTableColumnMetadata(String name, String label, InputFieldType type, InputFieldValidator validator,
		List searchOptions, boolean keyColumn, int columnIndex, InputFieldEditType editType, BaseDTO[] rangeOfValues,
		int relatedColumnIndex) {
		_name = name;
		_label = label;
		_type = type;
		_validator = validator;
		// A null list becomes the shared empty list, which throws on any add, so getSearchOptions
		// never returns null but its result must not be changed; a non-null list is kept as given,
		// not copied.
		_searchOptions = searchOptions == null ? Collections.EMPTY_LIST : searchOptions;
		_keyColumn = keyColumn;
		_columnIndex = columnIndex;
		_editType = editType;
		// The array is kept as given, so changes the caller makes to it show through
		// getRangeOfValues.
		_rangeOfValues = rangeOfValues;
		_relatedColumnIndex = relatedColumnIndex;
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _label;
	}

	public InputFieldType getType() {
		return _type;
	}

	public InputFieldValidator getValidator() {
		return _validator;
	}

	public List getSearchOptions() {
		return _searchOptions;
	}

	public boolean isKeyColumn() {
		return _keyColumn;
	}

	public int getColumnIndex() {
		return _columnIndex;
	}

	public InputFieldEditType getEditType() {
		return _editType;
	}

	public BaseDTO[] getRangeOfValues() {
		return _rangeOfValues;
	}

	public int getRelatedColumnIndex() {
		return _relatedColumnIndex;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setIsVisible(boolean visible) {
		_visible = visible;
	}

	public void setIsSparse(boolean sparse) {
		_sparse = sparse;
	}

	public boolean isPreformatEnabled() {
		return _preformatEnabled;
	}

	public void setPreformatEnabled(boolean b) {
		_preformatEnabled = b;
	}

	public boolean useGenericSearchOptionSQL() {
		return _useGenericSearchOptionSQL;
	}

	public void setUseGenericSearchOptionSQL(boolean b) {
		_useGenericSearchOptionSQL = b;
	}

	public void setTableBarCellMetadata(TableBarCellMetadata m) {
		_barCellMetadata = m;
	}

	/**
	 * Prints the name only, so two columns with the same name print alike.
	 */
	public String toString() {
		return _name;
	}
}
