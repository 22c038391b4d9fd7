/* Stand-in for the workspace framework's log dialog (visuals.SASLogDialog): shows the log of an application server (see README, "Stand-ins"). */
package com.ralnoro.workspace.visuals;

import com.ralnoro.workspace.WAStandardDialog;
import com.ralnoro.workspace.WsAppServer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog showing the log of everything submitted to the server.
 */
public class SASLogDialog extends WAStandardDialog
{
	private static final long serialVersionUID = 1L;

	/** The log view, made by {@link #initialize()}. */
	protected JScrollPane m_logView;
	private final WsAppServer m_server;

	public SASLogDialog(Dialog owner, String title, boolean modal, WsAppServer server)
	{
		super(owner, title, modal);
		m_server = server;
	}

	public SASLogDialog(Frame owner, String title, boolean modal, WsAppServer server)
	{
		super(owner, title, modal);
		m_server = server;
	}

	protected void initialize()
	{
		super.initialize();
		JTextArea text = new JTextArea(m_server == null ? "" : m_server.getLog());
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		m_logView = new JScrollPane(text);
		m_logView.setPreferredSize(new Dimension(600, 400));
	}

	protected void layoutWidgets()
	{
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(m_logView, BorderLayout.CENTER);
		super.layoutWidgets();
	}
}
