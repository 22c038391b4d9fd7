package com.ralnoro.analytics.mfg.warranty.app.commons;

import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.resource.JFaceResources;

/**
 * Message boxes of the client. They may be called from any thread; the dialog opens on the UI
 * thread.
 */
public class Message
{
	/** Keys of the confirmations the user asked not to be shown again (for this run of the client). */
	private static final Set _confirmedOnce = new HashSet();

	private Message()
	{
	}

	/**
	 * Asks a question whose first button confirms. With a show-once key, the dialog offers
	 * "remember my decision": once the user confirms with it checked, later calls with that key
	 * confirm without asking.
	 *
	 * @return true if the first button was chosen
	 */
	public static boolean showConfirmMessage(final String message, final String[] buttonLabels, final String showOnceKey)
	{
		synchronized (_confirmedOnce)
		{
			if (showOnceKey != null && _confirmedOnce.contains(showOnceKey))
				return true;
		}

		final boolean[] rc = new boolean[1];
		AppUtil.runSyncSWT(new Runnable()
		{
			public void run()
			{
				String toggle = showOnceKey == null ? null : JFaceResources.getString("MessageDialogWithToggle.defaultToggleMessage"); //$NON-NLS-1$
				// Each button's id is its index (the dialog would give labels it does not know ids of
				// its own), so 0 is the first button; closing the dialog gives CANCEL (1).
				LinkedHashMap buttons = new LinkedHashMap();
				for (int i = 0; i < buttonLabels.length; i++)
				{
					buttons.put(buttonLabels[i], Integer.valueOf(i));
				}
				MessageDialogWithToggle dialog = new MessageDialogWithToggle(AppUtil.getActiveShell(),
						JFaceResources.getString("question"), null, message, MessageDialog.QUESTION, //$NON-NLS-1$
						buttons, 0, toggle, false);
				rc[0] = dialog.open() == 0;
				if (rc[0] && showOnceKey != null && dialog.getToggleState())
				{
					synchronized (_confirmedOnce)
					{
						_confirmedOnce.add(showOnceKey);
					}
				}
			}
		});
		return rc[0];
	}
}
