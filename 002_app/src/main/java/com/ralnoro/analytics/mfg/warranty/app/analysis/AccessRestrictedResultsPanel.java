package com.ralnoro.analytics.mfg.warranty.app.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shown in place of a result view the user may not see: says so, with the reason. It shows no
 * data.
 */
public class AccessRestrictedResultsPanel extends AnalysisResultsPanel
{
	private final Label _label;

	public AccessRestrictedResultsPanel(Composite parent, int style, int panelStyle, AccessRestrictedView view)
	{
		super(parent, style, panelStyle);
		setLayout(new GridLayout(1, false));
		_label = new Label(this, SWT.WRAP);
		_label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		String text = RB.getStringResource("AccessRestrictedResultsPanel.message.txt"); //$NON-NLS-1$
		if (view.getErrorCode() != null)
			text = text + "\n" + view.getErrorCode().toString(); //$NON-NLS-1$
		_label.setText(text);
	}

	@Override
	public void setViewData(Object data)
	{
		// The restricted view's data is never shown.
	}

	@Override
	public boolean setFocus()
	{
		return _label.setFocus();
	}
}
