package com.ralnoro.analytics.mfg.warranty.app.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DataView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes the results panel for a result view, as the first child of the given parent.
 */
public class AnalysisResultsPanelFactory
{
	private AnalysisResultsPanelFactory()
	{
	}

	/**
	 * A restricted view gets an AccessRestrictedResultsPanel; any other view a detail panel of
	 * the analysis (none when analysis is null) showing the view's data, if it is a data view.
	 */
	public static AnalysisResultsPanel createPanel(Composite parent, Analysis analysis, AnalysisView view, int panelStyle)
	{
		if (view instanceof AccessRestrictedView)
		{
			return new AccessRestrictedResultsPanel(parent, SWT.NONE, panelStyle, (AccessRestrictedView)view);
		}
		AnalysisResultsPanel panel = new AnalysisDetailResultsPanel(parent, SWT.NONE, panelStyle, analysis);
		panel.setViewData(view instanceof DataView ? ((DataView)view).getData() : null);
		return panel;
	}
}
