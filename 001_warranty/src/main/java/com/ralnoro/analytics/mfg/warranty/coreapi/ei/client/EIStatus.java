package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * State of an emerging issues analysis definition: ready, or outdated because its data selection or data changed.
 */
public class EIStatus extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final EIStatus READY = new EIStatus(1, "READY");
	public static final EIStatus OUTDATED_DEF = new EIStatus(2, "OUTDATED_DEF");

	private EIStatus(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(EIStatus.class, "EIStatus." + rbKey + ".txt", locale);
	}
}
