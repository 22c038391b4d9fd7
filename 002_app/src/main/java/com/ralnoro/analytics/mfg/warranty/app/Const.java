package com.ralnoro.analytics.mfg.warranty.app;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * Constants shared by the client's views, dialogs and commands.
 */
public final class Const
{
	/** Label of the Cancel button (JFace's, localized by JFace). */
	public static final String CANCEL_LABEL = IDialogConstants.CANCEL_LABEL;

	private Const()
	{
	}
}
