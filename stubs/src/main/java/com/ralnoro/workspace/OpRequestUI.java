/* Stand-in for the workspace framework's OpRequestUI: runs a long operation off the event thread and shows a progress dialog with a cancel button when it takes longer than a delay (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs an operation in a worker thread; {@link #execute(Runnable)} returns when it has ended. On the
 * event thread, events keep being dispatched meanwhile, and after the delay a progress dialog shows
 * the message; its cancel button interrupts the worker and returns at once.
 */
public class OpRequestUI
{
	private final Component m_owner;
	private final String m_message;
	private final String m_title;
	private final String m_cancel;
	private int m_delay = 500;

	public OpRequestUI(Component owner, String message, String title, String cancel)
	{
		m_owner = owner;
		m_message = message;
		m_title = title;
		m_cancel = cancel;
	}

	/** @param ms how long the operation runs before the progress dialog shows. */
	public void setDelayBeforeProgressCancelDialog(int ms)
	{
		m_delay = ms;
	}

	public void execute(final Runnable operation)
	{
		if (!EventQueue.isDispatchThread())
		{
			operation.run();
			return;
		}
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		final Window owner = m_owner == null ? null : SwingUtilities.getWindowAncestor(m_owner) != null ? SwingUtilities.getWindowAncestor(m_owner) : (m_owner instanceof Window ? (Window)m_owner : null);
		final JDialog dialog = new JDialog(owner, m_title);
		final Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					operation.run();
				}
				finally
				{
					loop.exit();
				}
			}
		}, "OpRequestUI");
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JButton btnCancel = new JButton(m_cancel);
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				worker.interrupt();
				loop.exit();
			}
		});
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.add(new JLabel(m_message), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(btnCancel, BorderLayout.SOUTH);
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		final Timer timer = new Timer(m_delay, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (worker.isAlive())
					dialog.setVisible(true);
			}
		});
		timer.setRepeats(false);
		// Started from within the loop, so that the worker's exit() never comes before enter().
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				worker.start();
				timer.start();
			}
		});
		loop.enter();
		timer.stop();
		dialog.dispose();
	}
}
