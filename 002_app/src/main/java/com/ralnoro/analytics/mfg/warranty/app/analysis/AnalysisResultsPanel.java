package com.ralnoro.analytics.mfg.warranty.app.analysis;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel showing one result view of an analysis, the content of one tab of the AnalysisPanel.
 * It may contribute actions to the tab folder's tool bar and menu.
 */
public abstract class AnalysisResultsPanel extends Composite
{
	private boolean _hasDataAccessRestrictions;

	/**
	 * @param panelStyle the AnalysisPanel's style (bit 0 set: in a detached window)
	 */
	protected AnalysisResultsPanel(Composite parent, int style, int panelStyle)
	{
		super(parent, style);
	}

	/**
	 * Shows the view's data (null: the view has none).
	 */
	public abstract void setViewData(Object data);

	/**
	 * Tells the panel whether the analysis's data selection may not be shown to the user.
	 */
	public void setHasDataAccessRestrictions(boolean hasRestrictions)
	{
		_hasDataAccessRestrictions = hasRestrictions;
	}

	protected boolean hasDataAccessRestrictions()
	{
		return _hasDataAccessRestrictions;
	}

	/**
	 * Adds the panel's tool bar actions; a panel without any adds nothing.
	 */
	public void fillToolBar(IToolBarManager toolBar)
	{
	}

	/**
	 * Adds the panel's menu actions; a panel without any adds nothing.
	 */
	public void fillMenu(IMenuManager menu)
	{
	}
}
