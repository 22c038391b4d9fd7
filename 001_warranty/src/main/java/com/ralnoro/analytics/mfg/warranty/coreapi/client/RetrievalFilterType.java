package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.util.Locale;

/**
 * Which domain objects a retrieval returns: all, the user's own, or those shared with the user.
 */
public class RetrievalFilterType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	// the ordinals are those the metadata lookups switch on (MetadataUtils, MetadataCache): 1 = the
	// objects the user may write (own), 4 = the shared objects the user may read, any other = all
	public static final RetrievalFilterType ALL = new RetrievalFilterType(0, "ALL");
	public static final RetrievalFilterType I_OWN = new RetrievalFilterType(1, "I_OWN");
	public static final RetrievalFilterType SHARED = new RetrievalFilterType(4, "SHARED");

	private RetrievalFilterType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
