/*
 * Two constants say whether an input field is shown (ENABLED) or hidden (HIDDEN). The meta name of
 * each is its Locale.ROOT text, and fromMetaName finds a constant from that text, ignoring case.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Whether an input field is shown or hidden.
 */
public class VisibilityType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final VisibilityType ENABLED = new VisibilityType(1, "ENABLED");
	public static final VisibilityType HIDDEN = new VisibilityType(2, "HIDDEN");

	/**
	 * The only constants fromMetaName searches; a new constant must be added here.
	 */
	private static final VisibilityType[] ALL = { ENABLED, HIDDEN };

	private VisibilityType(int ord, String strRep) {
		super(ord, strRep);
	}

	public String getMetaName() {
		return toString(Locale.ROOT);
	}

	/** The constant with the given meta name (case ignored), or null. */
	public static VisibilityType fromMetaName(String metaName) {
		for (int i = 0; i < ALL.length; i++) {
			// equalsIgnoreCase returns false for null, so a null meta name yields null.
			if (ALL[i].getMetaName().equalsIgnoreCase(metaName)) {
				return ALL[i];
			}
		}
		return null;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
