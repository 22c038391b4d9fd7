package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldEditType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;

import java.util.List;

/**
 * A table column: name, label, type, validator, search options (SearchOption), its index
 * (starting at 1) and display settings.
 */
public interface TableColumnMetadata {
	String getName();

	String getLabel();

	InputFieldType getType();

	InputFieldValidator getValidator();

	List getSearchOptions();

	boolean isKeyColumn();

	int getColumnIndex();

	InputFieldEditType getEditType();

	/** The values an editor offers for the column, or null. */
	BaseDTO[] getRangeOfValues();

	/** The index of a column this one relates to, or 0. */
	int getRelatedColumnIndex();

	boolean isVisible();

	void setIsVisible(boolean visible);

	boolean isPreformatEnabled();

	/** True when searches use generic SQL rather than the column's formatted value. */
	boolean useGenericSearchOptionSQL();

	void setTableBarCellMetadata(TableBarCellMetadata barCellMetadata);
}
