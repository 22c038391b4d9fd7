/* Stand-in for the workspace framework's OptionsTab: the options page of a transform, built from its prompt model (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals.common;

import com.ralnoro.etl.models.prompts.IPromptModel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

/**
 * The options of a transform: the page is named and holds the prompt model; with
 * showRequiredCheckbox it shows a "required options only" check box.
 */
public class OptionsTab extends WAPropertyTab
{
	private static final long serialVersionUID = 1L;
	private final IPromptModel m_model;

	public OptionsTab(IPromptModel model, String helpMapID, boolean showRequiredCheckbox, String name)
	{
		super();
		m_model = model;
		setName(name);
		setHelpTopic(helpMapID);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(name));
		if (showRequiredCheckbox)
			add(new JCheckBox(new com.ralnoro.workspace.WAdminResource(OptionsTab.class).getString("OptionsTab.RequiredOnly.txt")), BorderLayout.NORTH);
	}
}
