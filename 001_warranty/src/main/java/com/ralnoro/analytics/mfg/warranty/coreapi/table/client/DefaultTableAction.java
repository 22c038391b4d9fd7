package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.VisibilityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table action with a dialog (title, header) asking for its parameters (input fields), and the
 * keys of the rows it is run on.
 */
public abstract class DefaultTableAction implements TableAction, Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _dialogTitle;
	private final String _headerLabel;
	private final String _menuItemLabel;
	private final TableActionScope _scope;
	private final List _parameters;
	private List _rowKeys = new ArrayList();

	protected DefaultTableAction(String dialogTitle, String headerLabel, String menuItemLabel, TableActionScope scope, List parameters) {
		_dialogTitle = dialogTitle;
		_headerLabel = headerLabel;
		_menuItemLabel = menuItemLabel;
		_scope = scope;
		_parameters = parameters == null ? new ArrayList() : parameters;
	}

	public TableActionScope getScope() {
		return _scope;
	}

	/** The parameters (input fields) shown in the dialog. */
	public List getParameters() {
		return _parameters;
	}

	/** The keys (RowKey) of the rows the action runs on. */
	public List getRowKeys() {
		return _rowKeys;
	}

	public int rowsInScope() {
		return _rowKeys.size();
	}

	/** True when one of the parameters (InputField) is not hidden. */
	public static boolean containsNonHiddenParameters(List parameters) {
		for (Iterator it = parameters.iterator(); it.hasNext();) {
			if (!VisibilityType.HIDDEN.equals(((InputField) it.next()).getVisibility())) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return _menuItemLabel;
	}
}
