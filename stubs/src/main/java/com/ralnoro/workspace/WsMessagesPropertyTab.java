/* Stand-in for the workspace framework's messages window (WsMessagesPropertyTab): the list of messages the application adds, shown in the main frame (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The messages window: one line per message, each also logged.
 */
public class WsMessagesPropertyTab extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static WsMessagesPropertyTab s_instance;
	private final JTextArea m_text = new JTextArea(6, 60);

	private WsMessagesPropertyTab()
	{
		super(new BorderLayout());
		m_text.setEditable(false);
		add(m_text, BorderLayout.CENTER);
	}

	public static synchronized WsMessagesPropertyTab getInstance()
	{
		if (s_instance == null)
			s_instance = new WsMessagesPropertyTab();
		return s_instance;
	}

	public void addMessage(String message)
	{
		addMessage(message, 0);
	}

	/**
	 * @param type the kind of message; it is written in front of the message.
	 */
	public void addMessage(final String message, int type)
	{
		final String line = DateFormat.getTimeInstance().format(new Date()) + " [" + type + "] " + message + "\n";
		Workspace.getDefaultLogger().info("Message: " + message);
		if (SwingUtilities.isEventDispatchThread())
			m_text.append(line);
		else
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_text.append(line);
				}
			});
	}
}
