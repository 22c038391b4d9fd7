/*
 * An InputField used as a parameter of a table action; the constructor passes sequence number,
 * type, name, label, values and validator straight to InputField and adds no state or behaviour of
 * its own.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;

import java.util.List;

/**
 * A parameter of a table action, asked for as an input field.
 */
public class TableActionParameter extends InputField {
	private static final long serialVersionUID = 16448L;

	public TableActionParameter(int seqNo, InputFieldType type, String name, String label, List values, InputFieldValidator validator) {
		super(seqNo, type, name, label, values, validator);
	}
}
