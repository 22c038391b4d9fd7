/* Stand-in for the workspace framework's WsDescriptionWizardTab: the base of wizard pages (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * A wizard page: a {@link WAPropertyTab} shown by {@link WAWizardDialog}.
 */
public class WsDescriptionWizardTab extends WAPropertyTab
{
	private static final long serialVersionUID = 1L;

	public WsDescriptionWizardTab()
	{
		super();
	}
}
