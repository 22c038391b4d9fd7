package com.ralnoro.sap.shared.login;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.sap.shared.SASLogDialog;
import com.ralnoro.sap.shared.WizardConstants;
import com.ralnoro.sap.shared.WizardTabBase;
import com.ralnoro.sap.shared.dal.ISAPDetailDataAccessLayer;
import com.ralnoro.sap.shared.descriptor.IBrowseMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Workspace;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * First wizard tab: the user picks the library that reaches the SAP system (the SAP engine
 * library) and the library holding the extracted SAP metadata. Going on connects: the data
 * access layer gets the server, context and store, both librefs are assigned, the metadata
 * tables' existence is checked (when the wizard asks for it) and the SAP macro variables are read
 * into the SAPWizardContext.
 */
public class SAPLoginTab extends WizardTabBase
{
	private JComboBox m_cmbEngineLib;
	private JComboBox m_cmbMetaLib;
	private String m_sConnectedLibs;

	protected void initialize()
	{
		m_cmbEngineLib = new JComboBox();
		m_cmbMetaLib = new JComboBox();
		setHelpTopic("r3_win_saplogin");
	}

	protected void layoutWidgets()
	{
		setLayout(new GridBagLayout());
		add(new JLabel(m_bundle.getString("SAPLoginTab.description.txt")), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 10, 5), 0, 0));
		add(new JLabel(m_bundle.getString("SAPLoginTab.EngineLibrary.txt")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(m_cmbEngineLib, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		// the last row takes the spare height; label and combo box share its baseline at the top
		add(new JLabel(m_bundle.getString("SAPLoginTab.MetadataLibrary.txt")), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(m_cmbMetaLib, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}

	private ISAPDetailDataAccessLayer getDataAccessLayer()
	{
		return (ISAPDetailDataAccessLayer)getParentDialog().getWizardData(WizardConstants.WD_DAL);
	}

	/** Lists the BASE libraries registered in the metadata repository in both choices. */
	public void moveDataToView() throws MdException, RemoteException
	{
		List libs;
		try
		{
			libs = getDataAccessLayer().getListOfSASBaseLibraries();
		}
		catch (ServiceException e)
		{
			MessageUtil.displayServiceExceptionMessage(e);
			return;
		}
		m_cmbEngineLib.removeAllItems();
		m_cmbMetaLib.removeAllItems();
		for (int i = 0; i < libs.size(); i++)
		{
			m_cmbEngineLib.addItem(libs.get(i));
			m_cmbMetaLib.addItem(libs.get(i));
		}
		select(m_cmbEngineLib, (String)getParentDialog().getWizardData("SAPEngineLibraryName"));
		select(m_cmbMetaLib, (String)getParentDialog().getWizardData("SAPMetaLibraryName"));
	}

	/** Preselects the library of the given name, if listed. */
	private static void select(JComboBox combo, String name)
	{
		for (int i = 0; name != null && i < combo.getItemCount(); i++)
		{
			if (name.equals(((IBrowseMetadata)combo.getItemAt(i)).getName()))
				combo.setSelectedIndex(i);
		}
	}

	/** Both libraries must be chosen and the connection must succeed. */
	public boolean validateData()
	{
		if (m_cmbEngineLib.getSelectedItem() == null || m_cmbMetaLib.getSelectedItem() == null)
		{
			MessageUtil.displayMessage(m_bundle.getString("SAPLoginTab.error.nolibrary.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return librariesKey().equals(m_sConnectedLibs) || connect();
	}

	/** Identifies the currently chosen pair of libraries. */
	private String librariesKey()
	{
		return ((IBrowseMetadata)m_cmbEngineLib.getSelectedItem()).getID() + "|"
				+ ((IBrowseMetadata)m_cmbMetaLib.getSelectedItem()).getID();
	}

	/**
	 * Connects with the chosen libraries; errors are shown to the user.
	 * @return true when connected.
	 */
	protected boolean connect()
	{
		m_sConnectedLibs = null;
		try
		{
			connect((IBrowseMetadata)m_cmbEngineLib.getSelectedItem(), (IBrowseMetadata)m_cmbMetaLib.getSelectedItem());
			m_sConnectedLibs = librariesKey();
		}
		catch (MdException e)
		{
			MessageUtil.displayMetadataExceptionMessage(e, "Reading");
		}
		catch (RemoteException e)
		{
			Workspace.handleRemoteException(e);
		}
		catch (Exception e)
		{
			Workspace.getDefaultLogger().error("", e);
			SASLogDialog.showLogDialog(getParentDialog(), getAppServer(), e);
		}
		return m_sConnectedLibs != null;
	}

	/**
	 * Prepares the data access layer and the SAPWizardContext for the given libraries.
	 */
	public void connect(IBrowseMetadata engineLib, IBrowseMetadata metaLib) throws Exception
	{
		ISAPDetailDataAccessLayer dal = getDataAccessLayer();
		SAPWizardContext ctx = getSAPWizardContext();
		dal.setAppServer(getAppServer());
		dal.setSAPContext(ctx);
		dal.setMdObjectStore(getObjectStore());

		SASLibrary engine = dal.getLibraryObject(engineLib.getName(), engineLib.getID());
		SASLibrary meta = dal.getLibraryObject(metaLib.getName(), metaLib.getID());
		ctx.setSAPEngineLibrary(engine);
		// existence of the metadata tables: unknown (all false) unless the wizard checks it
		ctx.setSAPMetaLibrary(meta, new boolean[5]);

		dal.initializeAppServer();
		dal.assignSAPLibrary();
		dal.assignSAPMetadataLibrary();
		if (ctx.checkMetaDataExistence())
			ctx.setSAPMetaLibrary(meta, dal.getMetaDataExistence(meta));

		String[] vars = dal.getSAPMacroVariables();
		// ret[3] is the character type of the SAP system: U(nicode) or not
		ctx.setMacroVars(vars[0], vars[1], vars[2], vars[3] != null && vars[3].toUpperCase().startsWith("U"));
		getParentDialog().addWizardData("SAPEngineLibraryName", engineLib.getName());
		getParentDialog().addWizardData("SAPMetaLibraryName", metaLib.getName());
	}

	public String createFinishString()
	{
		if (m_cmbEngineLib.getSelectedItem() == null || m_cmbMetaLib.getSelectedItem() == null)
			return "";
		return m_bundle.formatString("SAPLoginTab.finish.fmt.txt", m_cmbEngineLib.getSelectedItem(), m_cmbMetaLib.getSelectedItem());
	}
}
