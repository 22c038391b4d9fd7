/* Stand-in for the workspace framework's WsAbstractAction: an action whose name, tooltip and mnemonic come from a resource bundle (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action described by the bundle keys &lt;prefix&gt;.txt (name), &lt;prefix&gt;.ToolTip.txt and
 * &lt;prefix&gt;.Mnemonic.txt; a missing name key leaves the prefix as the name.
 */
public abstract class WsAbstractAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param flags kept as the action's "Flags" value.
	 */
	public WsAbstractAction(WAdminResource bundle, String keyPrefix, int flags)
	{
		String name = bundle.getString(keyPrefix + ".txt");
		putValue(Action.NAME, name != null ? name : keyPrefix);
		putValue(Action.SHORT_DESCRIPTION, bundle.getString(keyPrefix + ".ToolTip.txt"));
		String mnemonic = bundle.getString(keyPrefix + ".Mnemonic.txt");
		if (mnemonic != null && mnemonic.length() > 0)
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic.charAt(0))));
		putValue("Flags", Integer.valueOf(flags));
	}
}
