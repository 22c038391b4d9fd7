package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.util.List;

/**
 * One page of a table's rows. Row and column numbers start at 1.
 */
public interface Page {

	int getNumRows();

	/** The rows (Row) of the page. */
	List getRows();

	Object getValueAt(int rowNumber, int columnIndex);
}
