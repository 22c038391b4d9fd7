/*
 * Holds the settings for drawing a column's cells as bars: a color model and the column's minimum
 * and maximum, kept as already-formatted strings, all fixed at construction through the one
 * constructor.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RGBColorModel;

import java.io.Serializable;

/**
 * Bar cell settings given by value.
 */
public class DefaultTableBarCellMetadata implements TableBarCellMetadata, Serializable {
	private static final long serialVersionUID = 16448L;

	private final RGBColorModel _colorModel;
	private final String _formattedMinColumnValue;
	private final String _formattedMaxColumnValue;

	public DefaultTableBarCellMetadata(RGBColorModel colorModel, String formattedMinColumnValue, String formattedMaxColumnValue) {
		_colorModel = colorModel;
		_formattedMinColumnValue = formattedMinColumnValue;
		_formattedMaxColumnValue = formattedMaxColumnValue;
	}
}
