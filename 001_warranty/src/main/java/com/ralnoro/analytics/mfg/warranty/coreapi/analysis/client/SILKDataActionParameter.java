package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;

import java.util.List;

/**
 * A parameter of a data action, asked for as an input field or taken from a variable of the
 * selected data.
 */
public class SILKDataActionParameter extends InputField {
	private static final long serialVersionUID = 16448L;

	public SILKDataActionParameter(int seqNo, InputFieldType type, String name, String label, List values, InputFieldValidator validator) {
		super(seqNo, type, name, label, values, validator);
	}
}
