package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The level of a data type's table: header rows or detail rows.
 */
public class DataTypeLevel extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final DataTypeLevel HEADER = new DataTypeLevel(1, "HEADER");
	public static final DataTypeLevel DETAIL = new DataTypeLevel(2, "DETAIL");

	private DataTypeLevel(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
