package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.util.Locale;

/**
 * Which domain objects a retrieval returns: all, the user's own, or those shared with the user.
 */
public class RetrievalFilterType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final RetrievalFilterType ALL = new RetrievalFilterType(1, "ALL");
	public static final RetrievalFilterType I_OWN = new RetrievalFilterType(2, "I_OWN");
	public static final RetrievalFilterType SHARED = new RetrievalFilterType(3, "SHARED");

	private RetrievalFilterType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
