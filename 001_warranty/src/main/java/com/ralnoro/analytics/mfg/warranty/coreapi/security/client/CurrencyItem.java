package com.ralnoro.analytics.mfg.warranty.coreapi.security.client;

import java.io.Serializable;

/**
 * A currency a user may choose: its code and label.
 */
public class CurrencyItem implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _code;
	private String _label;

	public CurrencyItem(String code, String label) {
		_code = code;
		_label = label;
	}
}
