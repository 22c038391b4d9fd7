package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.util.List;

/**
 * A table row. Column indices start at 1.
 */
public interface Row {

	Object getColumnValue(int columnIndex);

	/** All column values, in column order. */
	List getColumnValues();
}
