package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;

import java.util.List;

/**
 * A table an input field takes its values from: column 1 holds the values, column 2 their
 * labels. The labels may come from a separate label table, and the rows may be restricted by a
 * where clause.
 */
public class LookupTableMetadata extends DefaultTableMetadata {
	private static final long serialVersionUID = 16448L;

	public static final int LOOKUP_TABLE_VALUE_COLUMN_INDEX = 1;
	public static final int LOOKUP_TABLE_LABEL_COLUMN_INDEX = 2;

	private LookupTableMetadata _labelTable;

	public LookupTableMetadata(TableDescriptor td, List columnMetadata, Pagination pagination, String whereClause) {
		super(td, columnMetadata, pagination);
		setWhereClause(whereClause);
	}

	public int getValueColumnIndex() {
		return LOOKUP_TABLE_VALUE_COLUMN_INDEX;
	}

	public int getLabelColumnIndex() {
		return LOOKUP_TABLE_LABEL_COLUMN_INDEX;
	}

	/** The table the labels are read from, or null when this table holds them. */
	public LookupTableMetadata getLabelTable() {
		return _labelTable;
	}

	public void setLabelTable(LookupTableMetadata labelTable) {
		_labelTable = labelTable;
	}

	/** True when the table has more rows than one page, so its values are fetched page by page. */
	public boolean isPagingSupported() {
		return getPagination() != null && getPagination().getPageCount() > 1;
	}
}
