/* Stand-in for the framework's FormattedComboBoxEditor: the editor of editable combo boxes, which can commit an edit without firing an action event (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals;

import java.awt.event.ActionListener;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A combo box editor. While {@link #doNotFireActionEventOnCommitEdit_S0802438} is true, committing
 * an edit (focus leaving the editor) fires no action event; only Enter does.
 */
public class FormattedComboBoxEditor extends BasicComboBoxEditor
{
	/** Set by applications whose popup combo boxes must not act on a focus change. */
	public static boolean doNotFireActionEventOnCommitEdit_S0802438 = false;

	public FormattedComboBoxEditor()
	{
		super();
	}

	/** The listener hears Enter; it hears focus loss too only while the flag is false. */
	public void addActionListener(final ActionListener l)
	{
		super.addActionListener(l);
		editor.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent e)
			{
				if (!doNotFireActionEventOnCommitEdit_S0802438)
					l.actionPerformed(new java.awt.event.ActionEvent(editor, java.awt.event.ActionEvent.ACTION_PERFORMED, "commitEdit"));
			}
		});
	}
}
