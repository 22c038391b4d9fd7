package com.ralnoro.analytics.mfg.warranty.app.command;

import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;

/**
 * An action whose work runs off the UI thread, so the window stays responsive while the
 * mid-tier is called. A failure is logged and shown in an error box.
 */
public abstract class ThreadedCommand extends Action
{
	private static Logger _logger = Logger.getLogger(ThreadedCommand.class.getName());

	/**
	 * The command's work, run on a worker thread.
	 */
	protected abstract void execute() throws Exception;

	@Override
	public void run()
	{
		Thread worker = new Thread(getClass().getName())
		{
			public void run()
			{
				try
				{
					execute();
				}
				catch (final Exception e)
				{
					_logger.error(getName() + " failed", e); //$NON-NLS-1$
					AppUtil.runSyncSWT(new Runnable()
					{
						public void run()
						{
							MessageDialog.openError(AppUtil.getActiveShell(), JFaceResources.getString("error"), String.valueOf(e.getMessage())); //$NON-NLS-1$
						}
					});
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}
}
