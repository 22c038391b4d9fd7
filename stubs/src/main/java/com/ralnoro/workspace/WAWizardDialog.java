/* Stand-in for the workspace framework's WAWizardDialog: a wizard that shows the tabs it is given one after the other (Back, Next, Finish, Cancel, Help) and keeps the wizard data its tabs share (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * A wizard. Tabs are shown in the order they were added; a tab added as a finish tab (or the last
 * one) enables Finish. Next moves on only when the current tab's validateData agrees; the first time
 * a tab shows, it is filled from the store (doDataExchange(false)). Finish validates every tab and
 * then saves each in order (doDataExchange(true)). The wizard data is a map the tabs share.
 */
public class WAWizardDialog extends WAStandardDialog
{
	private static final long serialVersionUID = 1L;
	private static final WAdminResource s_bundle = new WAdminResource(WAWizardDialog.class);
	private static boolean s_bUsingNewStyle;

	private final Map<String, Object> m_wizardData = new HashMap<String, Object>();
	private final List<WAPropertyTab> m_tabs = new ArrayList<WAPropertyTab>();
	private final List<Boolean> m_finishTabs = new ArrayList<Boolean>();
	private final List<WAPropertyTab> m_shownTabs = new ArrayList<WAPropertyTab>();
	private final DefaultListModel m_titles = new DefaultListModel();
	private final CardLayout m_cards = new CardLayout();
	private final JPanel m_pnlCards = new JPanel(m_cards);
	private JButton m_btnBack;
	private JButton m_btnNext;
	private int m_iCurrent = -1;

	public WAWizardDialog(Frame owner, String title)
	{
		super(owner, title, true);
	}

	/** Chooses the look of wizards made afterwards (kept; this wizard has one look). */
	public static void setUsingNewStyle(boolean b)
	{
		s_bUsingNewStyle = b;
	}

	public void addWizardData(String key, Object value)
	{
		m_wizardData.put(key, value);
	}

	/** @return the wizard data of the key, or null. */
	public Object getWizardData(String key)
	{
		return m_wizardData.get(key);
	}

	/**
	 * Adds a tab.
	 * @param title shown in the list of steps
	 * @param name the tab's name
	 * @param tab the page
	 * @param bFinishTab true when Finish is enabled on this tab
	 */
	public void addTab(String title, String name, WAPropertyTab tab, boolean bFinishTab)
	{
		tab.setName(name);
		m_tabs.add(tab);
		m_finishTabs.add(Boolean.valueOf(bFinishTab));
		m_titles.addElement(title);
		m_pnlCards.add(tab, String.valueOf(m_tabs.size() - 1));
	}

	protected void initialize()
	{
		super.initialize();
		m_btnOk.setText(s_bundle.getString("WAWizardDialog.Finish.txt"));
		m_btnBack = new JButton(s_bundle.getString("WAWizardDialog.Back.txt"));
		m_btnNext = new JButton(s_bundle.getString("WAWizardDialog.Next.txt"));
		m_btnBack.addActionListener(this);
		m_btnNext.addActionListener(this);
	}

	protected void layoutWidgets()
	{
		JList steps = new JList(m_titles);
		steps.setEnabled(false);
		steps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		steps.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		steps.setPreferredSize(new Dimension(180, 10));
		WAPanel main = new WAPanel();
		main.setLayout(new BorderLayout());
		main.add(steps, BorderLayout.WEST);
		main.add(m_pnlCards, BorderLayout.CENTER);
		m_pnlCards.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		setMainPanel(main);
		super.layoutWidgets();
		if (!m_tabs.isEmpty())
			showTab(0);
	}

	protected void updateButtonsPanel()
	{
		m_pnlButtons.removeAll();
		m_pnlButtons.add(m_btnBack);
		m_pnlButtons.add(m_btnNext);
		m_pnlButtons.add(m_btnOk);
		m_pnlButtons.add(m_btnCancel);
		m_pnlButtons.add(m_btnHelp);
		getRootPane().setDefaultButton(m_btnNext);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_btnBack)
			showTab(m_iCurrent - 1);
		else if (e.getSource() == m_btnNext)
		{
			if (m_tabs.get(m_iCurrent).validateData())
				showTab(m_iCurrent + 1);
		}
		else
			super.actionPerformed(e);
	}

	private void showTab(int index)
	{
		WAPropertyTab tab = m_tabs.get(index);
		if (!m_shownTabs.contains(tab))
		{
			m_shownTabs.add(tab);
			if (!exchange(tab, false))
				return;
		}
		m_iCurrent = index;
		m_cards.show(m_pnlCards, String.valueOf(index));
		tab.tabShown();
		Component focus = tab.getDefaultFocusComponent();
		if (focus != null)
			focus.requestFocusInWindow();
		m_btnBack.setEnabled(index > 0);
		m_btnNext.setEnabled(index < m_tabs.size() - 1);
		m_btnOk.setEnabled(m_finishTabs.get(index).booleanValue() || index == m_tabs.size() - 1);
		if (getMainPanel().getComponentCount() > 0 && getMainPanel().getComponent(0) instanceof JList)
			((JList)getMainPanel().getComponent(0)).setSelectedIndex(index);
	}

	private boolean exchange(WAPropertyTab tab, boolean bSave)
	{
		try
		{
			return tab.doDataExchange(bSave);
		}
		catch (MdException e)
		{
			MessageUtil.displayMetadataExceptionMessage(e, bSave ? "Writing" : "Reading");
		}
		catch (RemoteException e)
		{
			Workspace.handleRemoteException(e);
		}
		return false;
	}

	/** Finish: every tab must validate; then each is saved in order. */
	protected boolean onOK()
	{
		for (int i = 0; i < m_tabs.size(); i++)
		{
			if (!m_tabs.get(i).validateData())
			{
				showTab(i);
				return false;
			}
		}
		for (WAPropertyTab tab : m_tabs)
		{
			if (!exchange(tab, true))
				return false;
		}
		for (WAPropertyTab tab : m_tabs)
			tab.saveSettingsAndCleanUp();
		return true;
	}

	protected void onHelp()
	{
		WAPropertyTab tab = m_iCurrent < 0 ? null : m_tabs.get(m_iCurrent);
		if (tab != null && tab.getHelpTopic() != null)
			showHelp(tab.getHelpProduct(), tab.getHelpTopic());
		else
			super.onHelp();
	}

	/** @return the tabs in the order they were added. */
	public List<WAPropertyTab> getTabs()
	{
		return java.util.Collections.unmodifiableList(m_tabs);
	}
}
