/* Stand-in for the workspace framework's WizardFinishTab: the last page of a wizard, showing its description and the summary of every page (see README, "Stand-ins"). */
package com.ralnoro.workspace.visuals;

import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsDescriptionWizardTab;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Finish page: the description above a read-only summary made of the createFinishString of every
 * page of the wizard, refreshed each time the page shows.
 */
public class WizardFinishTab extends WsDescriptionWizardTab
{
	private static final long serialVersionUID = 1L;
	private final JTextArea m_summary = new JTextArea(12, 50);

	/** A finish page without a description. */
	public WizardFinishTab()
	{
		this("");
	}

	public WizardFinishTab(String description)
	{
		super();
		setLayout(new BorderLayout(0, 8));
		add(new JLabel(description), BorderLayout.NORTH);
		m_summary.setEditable(false);
		add(new JScrollPane(m_summary), BorderLayout.CENTER);
	}

	protected void tabShown()
	{
		StringBuilder summary = new StringBuilder();
		if (getTopLevelAncestor() instanceof WAWizardDialog)
		{
			for (WAPropertyTab tab : ((WAWizardDialog)getTopLevelAncestor()).getTabs())
			{
				String text = tab.createFinishString();
				if (text != null && text.length() > 0)
					summary.append(text).append('\n');
			}
		}
		m_summary.setText(summary.toString());
		m_summary.setCaretPosition(0);
	}
}
