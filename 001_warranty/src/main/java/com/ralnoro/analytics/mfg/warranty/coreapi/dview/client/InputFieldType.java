/*
 * Defines the fixed set of value types for input fields and table columns, each pairing a constant
 * name with the name the metadata uses. fromMetaName maps metadata text back to a constant. The
 * is...Type predicates sort the constants into numeric, floating-point, date and character groups,
 * and a null or unknown type belongs to none of them.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The types of input field and table column values. The meta name is the name the metadata uses.
 */
public class InputFieldType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final InputFieldType FREE_TEXT = new InputFieldType(1, "FREE_TEXT", "TEXT");
	public static final InputFieldType INTEGER = new InputFieldType(2, "INTEGER", "INT");
	public static final InputFieldType DECIMAL = new InputFieldType(3, "DECIMAL", "DECIMAL");
	public static final InputFieldType CURRENCY = new InputFieldType(4, "CURRENCY", "CURRENCY");
	public static final InputFieldType PERCENT = new InputFieldType(5, "PERCENT", "PERCENT");
	public static final InputFieldType DATE = new InputFieldType(6, "DATE", "DATE");
	public static final InputFieldType DATE_TIME = new InputFieldType(7, "DATE_TIME", "DATE_TIME");
	public static final InputFieldType TIME = new InputFieldType(8, "TIME", "TIME");
	/**
	 * DYNAMIC_DATE is grouped with the character types below, not the date types.
	 */
	public static final InputFieldType DYNAMIC_DATE = new InputFieldType(9, "DYNAMIC_DATE", "DYNAMIC_DATE");

	/**
	 * fromMetaName searches only this array, so a new constant must also be added here or it can
	 * never be looked up.
	 */
	private static final InputFieldType[] ALL = { FREE_TEXT, INTEGER, DECIMAL, CURRENCY, PERCENT, DATE, DATE_TIME, TIME, DYNAMIC_DATE };

	private final String _metaName;

	private InputFieldType(int ord, String strRep, String metaName) {
		super(ord, strRep);
		_metaName = metaName;
	}

	public String getMetaName() {
		return _metaName;
	}

	/** The type with the given meta name or constant name (case ignored), or null. */
	public static InputFieldType fromMetaName(String metaName) {
		for (int i = 0; i < ALL.length; i++) {
			// Either name matches, so "INT" gives INTEGER; a null argument matches nothing and the
			// method returns null.
			if (ALL[i]._metaName.equalsIgnoreCase(metaName) || ALL[i].toString(Locale.ROOT).equalsIgnoreCase(metaName)) {
				return ALL[i];
			}
		}
		return null;
	}

	public static boolean isNumericType(InputFieldType t) {
		// Compared with equals on the constants, so a null t gives false rather than throwing.
		return INTEGER.equals(t) || isFloatingPointType(t);
	}

	public static boolean isFloatingPointType(InputFieldType t) {
		return DECIMAL.equals(t) || CURRENCY.equals(t) || PERCENT.equals(t);
	}

	public static boolean isDateType(InputFieldType t) {
		return DATE.equals(t) || DATE_TIME.equals(t) || TIME.equals(t);
	}

	public static boolean isCharacterType(InputFieldType t) {
		return FREE_TEXT.equals(t) || DYNAMIC_DATE.equals(t);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		// Returns no resource text for any key.
		return null;
	}
}
