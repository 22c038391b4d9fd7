package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Where a variable's values come from: a fact table column or a calculation.
 */
public class VariableSource extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final VariableSource FACT = new VariableSource(1, "FACT");
	public static final VariableSource CALCULATED = new VariableSource(2, "CALCULATED");

	private VariableSource(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
