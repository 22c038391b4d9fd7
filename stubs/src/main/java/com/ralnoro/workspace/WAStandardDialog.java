/* Stand-in for the workspace framework's WAStandardDialog: a dialog with a main panel and OK, Cancel and Help buttons (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;

/**
 * A dialog: the main panel above a row of buttons. The widgets are made ({@link #initialize()}) and
 * placed ({@link #layoutWidgets()}) when the dialog is first shown. OK closes it when
 * {@link #onOK()} agrees; Help shows the page help/&lt;product&gt;/&lt;topic&gt;.html found through
 * {@link #getHelpClassLoader()}.
 */
public class WAStandardDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private static final WAdminResource s_bundle = new WAdminResource(WAStandardDialog.class);

	protected JPanel m_pnlButtons;
	protected JButton m_btnOk;
	protected JButton m_btnCancel;
	protected JButton m_btnHelp;
	private WAPanel m_mainPanel = new WAPanel();
	private String m_helpProduct;
	private String m_helpTopic;
	private boolean m_bInitialized;
	private boolean m_bLaidOut;

	public WAStandardDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public WAStandardDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	protected JRootPane createRootPane()
	{
		return new WARootPane();
	}

	public void setMainPanel(WAPanel panel)
	{
		if (m_bLaidOut)
		{
			getContentPane().remove(m_mainPanel);
			getContentPane().add(panel, BorderLayout.CENTER);
		}
		m_mainPanel = panel;
	}

	public WAPanel getMainPanel()
	{
		return m_mainPanel;
	}

	public void setHelpProduct(String product)
	{
		m_helpProduct = product;
	}

	public void setHelpTopic(String topic)
	{
		m_helpTopic = topic;
	}

	public ClassLoader getHelpClassLoader()
	{
		return HelpClassLoader.getInstance(getClass());
	}

	/** Makes the buttons. */
	protected void initialize()
	{
		m_bInitialized = true;
		m_pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_btnOk = new JButton(s_bundle.getString("WAStandardDialog.OK.txt"));
		m_btnCancel = new JButton(s_bundle.getString("WAStandardDialog.Cancel.txt"));
		m_btnHelp = new JButton(s_bundle.getString("WAStandardDialog.Help.txt"));
		m_btnOk.addActionListener(this);
		m_btnCancel.addActionListener(this);
		m_btnHelp.addActionListener(this);
	}

	/** Places the main panel and the buttons. */
	protected void layoutWidgets()
	{
		m_bLaidOut = true;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_mainPanel, BorderLayout.CENTER);
		getContentPane().add(m_pnlButtons, BorderLayout.SOUTH);
		updateButtonsPanel();
	}

	/** Fills the button row: OK, Cancel, Help; OK is the default button. */
	protected void updateButtonsPanel()
	{
		m_pnlButtons.removeAll();
		m_pnlButtons.add(m_btnOk);
		m_pnlButtons.add(m_btnCancel);
		m_pnlButtons.add(m_btnHelp);
		getRootPane().setDefaultButton(m_btnOk);
	}

	public void setCancelButtonVisible(boolean b)
	{
		m_btnCancel.setVisible(b);
	}

	/** Lays the dialog out the first time, then shows it. */
	@SuppressWarnings("deprecation")
	public void show()
	{
		if (!m_bInitialized)
			initialize();
		if (!m_bLaidOut)
		{
			layoutWidgets();
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.show();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_btnOk)
		{
			if (onOK())
				dispose();
		}
		else if (e.getSource() == m_btnCancel)
			onCancel();
		else if (e.getSource() == m_btnHelp)
			onHelp();
	}

	/** @return true when the input is valid and saved, so the dialog may close. */
	protected boolean onOK()
	{
		return validateData() && doDataExchange(true);
	}

	protected void onCancel()
	{
		dispose();
	}

	protected void onHelp()
	{
		showHelp(m_helpProduct, m_helpTopic);
	}

	/** Shows the help page of the topic, or says that there is none. */
	protected void showHelp(String product, String topic)
	{
		if (product == null && Workspace.getWorkspace() != null)
			product = Workspace.getWorkspace().getHelpProduct();
		String page = "help/" + product + "/" + topic + ".html";
		URL url = getHelpClassLoader().getResource(page);
		if (url == null)
		{
			MessageUtil.displayMessage(s_bundle.formatString("WAStandardDialog.NoHelp.fmt.txt", product, topic), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try
		{
			JEditorPane pane = new JEditorPane(url);
			pane.setEditable(false);
			JDialog dlg = new JDialog(this, s_bundle.getString("WAStandardDialog.Help.txt"), false);
			dlg.getContentPane().add(new JScrollPane(pane));
			dlg.setSize(600, 450);
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
		}
		catch (IOException e)
		{
			MessageUtil.displayMessage(e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** @return true when the input of the main panel is valid. */
	public boolean validateData()
	{
		return m_mainPanel.validateData();
	}

	/** @return true when the data was exchanged; nothing to exchange here. */
	public boolean doDataExchange(boolean bSaveToModel)
	{
		return true;
	}
}
