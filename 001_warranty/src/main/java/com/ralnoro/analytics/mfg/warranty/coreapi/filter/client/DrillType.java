package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * How a subsetting selection drilled into an analysis result: by the values of By variables or
 * by the indices of result rows. The internal representation is what is stored.
 */
public class DrillType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final DrillType BY = new DrillType(1, "BY");
	public static final DrillType INDEX = new DrillType(2, "INDEX");

	private static final DrillType[] ALL = { BY, INDEX };

	private DrillType(int ord, String strRep) {
		super(ord, strRep);
	}

	public String getInternalRepresentation() {
		return toString(Locale.ROOT);
	}

	/**
	 * The drill type stored as the given text (case ignored), or null when there is none.
	 */
	public static DrillType getDrillTypeFromInternalRepresentation(String internalRep) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].getInternalRepresentation().equalsIgnoreCase(internalRep)) {
				return ALL[i];
			}
		}
		return null;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
