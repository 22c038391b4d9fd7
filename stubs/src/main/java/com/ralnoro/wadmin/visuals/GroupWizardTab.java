/* Stand-in for the workspace framework's GroupWizardTab: the wizard page of the folder (group) that new objects go in (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals;

import com.ralnoro.workspace.WsDescriptionWizardTab;

/**
 * A wizard page about the destination group; subclasses add the widgets and the save step.
 */
public abstract class GroupWizardTab extends WsDescriptionWizardTab
{
	private static final long serialVersionUID = 1L;

	protected GroupWizardTab()
	{
		super();
	}
}
