package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RGBColorModel;

/**
 * How a numeric column is drawn as bars in its cells: bar color and the formatted minimum and
 * maximum of the column.
 */
public interface TableBarCellMetadata {
	RGBColorModel getColorModel();

	String getFormattedMinColumnValue();

	String getFormattedMaxColumnValue();
}
