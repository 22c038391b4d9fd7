/*
 * Holds one data action whose seven fields are all final and fixed by the constructor; five of
 * them can be read back through getters. DataView.addDataActions collects such actions and skips
 * null.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An action on the data selected in a graph or table, run by a module with parameters
 * (SILKDataActionParameter).
 */
public class SILKDataAction implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final boolean _enabled;
	private final SILKDataActionType _type;
	private final SILKDataActionSelectionLevel _selectionLevel;
	private final String _uiLabel;
	private final String _module;
	private final List<SILKDataActionParameter> _params;
	private final Locale _locale;

	public SILKDataAction(boolean enabled, SILKDataActionType type, SILKDataActionSelectionLevel selectionLevel, String uiLabel,
		String module, List<SILKDataActionParameter> params, Locale locale) {
		_enabled = enabled;
		_type = type;
		_selectionLevel = selectionLevel;
		_uiLabel = uiLabel;
		_module = module;
		// Null becomes an empty list, so getParams never returns null. A given list is kept by
		// reference, so its contents can still change after construction.
		_params = params == null ? new ArrayList<SILKDataActionParameter>() : params;
		_locale = locale;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public SILKDataActionType getType() {
		return _type;
	}

	public String getModule() {
		return _module;
	}

	public List<SILKDataActionParameter> getParams() {
		return _params;
	}

	public Locale getLocale() {
		return _locale;
	}
}
