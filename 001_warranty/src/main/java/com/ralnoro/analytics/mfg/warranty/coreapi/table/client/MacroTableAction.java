package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A table action that runs a macro module with the values of its parameters, its hidden
 * parameters and the selected rows.
 */
public class MacroTableAction extends DefaultTableAction {
	private static final long serialVersionUID = 16448L;

	private final List _hiddenParameters;
	private final String _module;

	public MacroTableAction(String dialogTitle, String headerLabel, String menuItemLabel, TableActionScope scope,
		List parameters, List hiddenParameters, String module) {
		super(dialogTitle, headerLabel, menuItemLabel, scope, parameters);
		_hiddenParameters = hiddenParameters == null ? new ArrayList() : hiddenParameters;
		_module = module;
	}

	/** Parameters not shown to the user; their values are set from the definition. */
	public List getHiddenParameters() {
		return _hiddenParameters;
	}

	public String getModule() {
		return _module;
	}
}
