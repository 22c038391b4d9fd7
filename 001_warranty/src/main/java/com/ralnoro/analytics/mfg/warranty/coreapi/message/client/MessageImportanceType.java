package com.ralnoro.analytics.mfg.warranty.coreapi.message.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Importance of a news item; the internal representation is the code stored with it.
 */
public class MessageImportanceType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final MessageImportanceType LOW = new MessageImportanceType(1, "LOW");
	public static final MessageImportanceType NORMAL = new MessageImportanceType(2, "NORMAL");
	public static final MessageImportanceType HIGH = new MessageImportanceType(3, "HIGH");

	private static final MessageImportanceType[] ALL = { LOW, NORMAL, HIGH };

	private MessageImportanceType(int ord, String strRep) {
		super(ord, strRep);
	}

	public String getInternalRep() {
		return toString(Locale.ROOT);
	}

	/**
	 * The type with that code, ignoring case; null when unknown.
	 */
	public static MessageImportanceType getTypeByInternalRep(String rep) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].getInternalRep().equalsIgnoreCase(rep.trim())) {
				return ALL[i];
			}
		}
		return null;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
