package com.ralnoro.sap.shared.visual.metadata.extract;

import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.WizardConstants;
import com.ralnoro.sap.shared.WizardTabBase;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WATextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Wizard tab asking whether, and to which file, the generated extract code is saved. On save the
 * file goes to the wizard data under WizardConstants.WD_SAVE_SASCODE_FILE (null when not saving),
 * where the extract data access layers take it from.
 */
public class ExtractSaveSASCodeTab extends WizardTabBase implements ActionListener
{
	private JCheckBox m_chkSave;
	private WATextField m_txtFile;
	private JButton m_btnBrowse;

	protected void initialize()
	{
		// Runs from the WizardTabBase constructor, before field initializers, so the widgets are
		// made here.
		m_chkSave = new JCheckBox(m_bundle.getString("ExtractSaveSASCodeTab.save.txt"));
		m_txtFile = new WATextField();
		m_btnBrowse = new JButton(m_bundle.getString("ExtractSaveSASCodeTab.browse.txt"));
		m_chkSave.addActionListener(this);
		m_btnBrowse.addActionListener(this);
		setHelpTopic("r3_win_savecode");
		updateEnabled();
	}

	protected void layoutWidgets()
	{
		setLayout(new GridBagLayout());
		add(new JLabel(m_bundle.getString("ExtractSaveSASCodeTab.description.txt")), new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(m_chkSave, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(new JLabel(m_bundle.getString("ExtractSaveSASCodeTab.file.txt")), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(m_txtFile, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(m_btnBrowse, new GridBagConstraints(2, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_btnBrowse)
			m_txtFile.setText(R3SDUtil.getNtwkFile(m_txtFile.getText()));
		updateEnabled();
	}

	private void updateEnabled()
	{
		m_txtFile.setEnabled(m_chkSave.isSelected());
		m_btnBrowse.setEnabled(m_chkSave.isSelected());
	}

	/** Saving asks for a file name. */
	public boolean validateData()
	{
		if (m_chkSave.isSelected() && getFileName().length() == 0)
		{
			MessageUtil.displayMessage(m_bundle.getString("ExtractSaveSASCodeTab.error.nofile.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/** Fills the widgets from the file in the wizard data, if any. */
	public void moveDataToView()
	{
		File file = (File)getParentDialog().getWizardData(WizardConstants.WD_SAVE_SASCODE_FILE);
		m_chkSave.setSelected(file != null);
		m_txtFile.setText(file == null ? "" : file.getPath());
		updateEnabled();
	}

	public void moveDataToStore()
	{
		getParentDialog().addWizardData(WizardConstants.WD_SAVE_SASCODE_FILE, getSaveFile());
	}

	/** @return the file to save the code to, or null when the code is not saved. */
	public File getSaveFile()
	{
		return (m_chkSave.isSelected() && getFileName().length() > 0) ? new File(getFileName()) : null;
	}

	/** Chooses whether and where the code is saved, as the user would. */
	public void setSaveFile(File file)
	{
		m_chkSave.setSelected(file != null);
		m_txtFile.setText(file == null ? "" : file.getPath());
		updateEnabled();
	}

	private String getFileName()
	{
		return m_txtFile.getText() == null ? "" : m_txtFile.getText().trim();
	}

	public String createFinishString()
	{
		File file = getSaveFile();
		return (file == null) ? "" : m_bundle.formatString("ExtractSaveSASCodeTab.finish.fmt.txt", file.getPath());
	}
}
