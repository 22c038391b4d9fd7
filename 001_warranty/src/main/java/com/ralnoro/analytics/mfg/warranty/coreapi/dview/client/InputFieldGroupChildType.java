/*
 * Lists the five kinds of children a group of input fields can hold, as fixed EnumeratedType
 * constants numbered 1 to 5, with their names as string forms.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * What a group of input fields holds: fields, other groups, mutually exclusive fields, related fields or product build options.
 */
public class InputFieldGroupChildType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Each kind exists as one shared instance; code such as findGroupsHavingChildType matches a
	 * group's kind by equals against these constants.
	 */
	public static final InputFieldGroupChildType FIELDS = new InputFieldGroupChildType(1, "FIELDS");
	public static final InputFieldGroupChildType GROUPS = new InputFieldGroupChildType(2, "GROUPS");
	public static final InputFieldGroupChildType MUTEX_FIELDS = new InputFieldGroupChildType(3, "MUTEX_FIELDS");
	public static final InputFieldGroupChildType RELATED_FIELDS = new InputFieldGroupChildType(4, "RELATED_FIELDS");
	public static final InputFieldGroupChildType PRODUCT_BUILD_OPTIONS = new InputFieldGroupChildType(5, "PRODUCT_BUILD_OPTIONS");

	private InputFieldGroupChildType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Gives no localized text for any key or locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
