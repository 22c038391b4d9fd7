package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.util.List;

/**
 * A table's descriptor, columns (TableColumnMetadata, indices starting at 1), pagination, row
 * restriction and the actions that can be run on it.
 */
public interface TableMetadata {
	TableDescriptor getTableDescriptor();

	List getColumnMetadata();

	int getColumnCount();

	/** The column with the given index, or null. */
	TableColumnMetadata getColumnMetadata(int columnIndex);

	/** The column with the given name (case ignored), or null. */
	TableColumnMetadata getColumnMetadata(String columnName);

	/** The columns the user chose to see, in display order, or null when all are shown. */
	List getColumnMetadataOrderAndVisibility();

	boolean isKeyColumn(int columnIndex);

	Pagination getPagination();

	/** An SQL condition restricting the rows, or null. */
	String getWhereClause();

	/** The actions (TableAction) that can be run on the table. */
	List getTableActions();
}
