package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * What happens to a report when its data is refreshed: nothing, the report is replaced, a new report is created, or it stays static.
 */
public class AutoUpdateType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final AutoUpdateType NONE = new AutoUpdateType(1, "NONE");
	public static final AutoUpdateType REPLACE = new AutoUpdateType(2, "REPLACE");
	public static final AutoUpdateType CREATE_NEW = new AutoUpdateType(3, "CREATE_NEW");
	public static final AutoUpdateType STATIC = new AutoUpdateType(4, "STATIC");

	private AutoUpdateType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
