/*
 * Defines how a table cell can be edited as fixed EnumeratedType constants; only the combo box
 * editor is declared.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * How a table cell is edited.
 */
public class InputFieldEditType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final InputFieldEditType COMBOBOX_EDITOR = new InputFieldEditType(1, "COMBOBOX_EDITOR");

	private InputFieldEditType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Gives no resource text for any key or locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
