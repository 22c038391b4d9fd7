package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * What a table action works on: the selected rows or the whole table.
 */
public class TableActionScope extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final TableActionScope ROW = new TableActionScope(1, "ROW");
	public static final TableActionScope TABLE = new TableActionScope(2, "TABLE");

	private static final TableActionScope[] ALL = { ROW, TABLE };

	private TableActionScope(int ord, String strRep) {
		super(ord, strRep);
	}

	public String getMetaName() {
		return toString(Locale.ROOT);
	}

	/** The constant with the given meta name (case ignored), or null. */
	public static TableActionScope fromMetaName(String metaName) {
		for (int i = 0; i < ALL.length; i++) {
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
