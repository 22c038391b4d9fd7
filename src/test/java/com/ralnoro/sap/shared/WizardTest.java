/*
 * Tests the wizard skeleton through a small AbstractWizardBase subclass, driving a WAWizardDialog
 * without showing it. Each test calls initializeWizard to install the tabs and first wizard data.
 * Where an earlier step or the host would set more wizard data, the test adds it by hand. It then
 * puts the tab under test into the content pane, calls that tab's methods and checks what the tab
 * reads or stores. The dialog is disposed in finally, and every test is skipped when no display is
 * present.
 */
package com.ralnoro.sap.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.sap.shared.dal.AbstractSourceDesignerDAL;
import com.ralnoro.sap.shared.dal.IDataAccessLayer;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.descriptor.TableDescriptorImpl;
import com.ralnoro.sap.shared.visual.metadata.extract.ExtractSaveSASCodeTab;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WATransitionWizardModel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** The wizard skeleton: its tabs and wizard data, the save-code tab and the finish summary. */
class WizardTest
{
	/**
	 * Minimal concrete wizard: the constructor hands the type to AbstractWizardBase, the data
	 * access layer is an AbstractSourceDesignerDAL (the skeleton test finds it under WD_DAL), and
	 * the finish tab writes the selected tables.
	 */
	static class Wizard extends AbstractWizardBase
	{
		Wizard(int type) { super(type); }
		protected IDataAccessLayer getDataAccessLayerImpl() { return new AbstractSourceDesignerDAL(); }
		protected WAPropertyTab getFinishTabImpl()
		{
			// the finish step of a designer: the selected tables become table metadata in the wizard's folder
			return new AbstractWizardFinishTab()
			{
				// Reads the repository, target folder and selected tables from the parent dialog's
				// wizard data, so all three must be set before this runs; a missing or wrongly
				// typed entry fails at the casts. The writer is given null as its last argument.
				public void writeMetadata() throws com.ralnoro.workspace.WsAppServerFailException, com.ralnoro.workspace.WsAppServerCodeException,
					com.ralnoro.workspace.WsAppServerLibraryException, com.ralnoro.metadata.remote.MdException, java.rmi.RemoteException, java.sql.SQLException
				{
					WAWizardDialog dlg = getParentDialog();
					new SAPMetadataWriter(getAppServer(), getObjectStore(), getSAPWizardContext(), (CMetadata)dlg.getWizardData(WizardConstants.WD_REPOSITORY),
						(Tree)dlg.getWizardData(WizardConstants.WD_GROUP), (TableDescriptor[])dlg.getWizardData(WizardConstants.WD_SELECTED_TABS), null).writeMetadata();
				}
			};
		}
	}

	/**
	 * Gives the test access to the log dialog's text and button panel without showing the dialog;
	 * it is built over the fixture's server with no owner frame.
	 */
	static class LogDialogProbe extends SASLogDialog
	{
		LogDialogProbe(SapFixture f) { super((Frame)null, "Log", true, f.server); }

		/**
		 * Runs initialize and then layoutWidgets itself, in that order, so the log view exists; it
		 * expects the viewport's view to be a JTextArea.
		 */
		String logText()
		{
			initialize();
			layoutWidgets();
			return ((javax.swing.JTextArea)m_logView.getViewport().getView()).getText();
		}

		/**
		 * Returns the labels in component order, which is the order the buttons were added; every
		 * child of the button panel is cast to JButton.
		 */
		List buttons()
		{
			List texts = new ArrayList();
			for (java.awt.Component c : m_pnlButtons.getComponents())
				texts.add(((javax.swing.JButton)c).getText());
			return texts;
		}
	}

	@Test
	void skeleton()
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		WAWizardDialog dialog = new WAWizardDialog((Frame)null, "SAP");
		try
		{
			// The non-warehouse type: the checks below expect the R3SD_BWSD entry to be "R3" and
			// the context not to report a warehouse wizard.
			Wizard wizard = new Wizard(WizardConstants.WIZARD_TYPE_SAP_NON_BW);
			assertTrue(wizard.initializeWizard(dialog, new WATransitionWizardModel()));
			// The save tab is added after initializeWizard, so it comes last: the expected order
			// is login, finish, save.
			wizard.addSaveSASCodeTab(dialog);
			List names = new ArrayList();
			for (WAPropertyTab tab : dialog.getTabs())
				names.add(tab.getName());
			assertEquals(List.of("SAPLoginTab1", "SAPFinishTab1", "SaveSASCodeTab1"), names);
			assertEquals("R3", dialog.getWizardData("R3SD_BWSD"));
			assertTrue(dialog.getWizardData(WizardConstants.WD_DAL) instanceof AbstractSourceDesignerDAL);
			assertTrue(!((SAPWizardContext)dialog.getWizardData(WizardConstants.WD_SAP_CONTEXT)).isBWWizard());

			// the save-code tab puts its file in the wizard data
			ExtractSaveSASCodeTab save = (ExtractSaveSASCodeTab)dialog.getTabs().get(2);
			// The tab gets a parent in the dialog, as when the wizard shows it, before its methods
			// run.
			dialog.getContentPane().add(save);
			save.setSaveFile(new File("extract.sas"));
			// validateData has to pass before moveDataToStore copies the chosen file into
			// WD_SAVE_SASCODE_FILE.
			assertTrue(save.validateData());
			save.moveDataToStore();
			assertEquals(new File("extract.sas"), dialog.getWizardData(WizardConstants.WD_SAVE_SASCODE_FILE));

			// the finish tab sums up the selected tables
			WAPropertyTab finish = dialog.getTabs().get(1);
			dialog.getContentPane().add(finish);
			// With one selected table, the summary is the header line, a blank line, then one
			// "name - description" line per table, each ending in a newline.
			dialog.addWizardData(WizardConstants.WD_SELECTED_TABS, new TableDescriptor[] { new TableDescriptorImpl("MARA", 'T', "General Material Data") });
			assertEquals("Selected tables:\n\nMARA - General Material Data\n", finish.createFinishString());
		}
		finally
		{
			dialog.dispose();
		}
	}

	/**
	 * The SAP connection step on an empty metadata library (the columns then come from the ERP
	 * dictionary), then the finish step registering a table whose name needs a name literal.
	 */
	@Test
	void loginAndRegisterStep() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SapFixture f = new SapFixture("login", false);
		// A second library with nothing in it; connecting with it as the metadata library makes
		// isMetadataAvailable false, so the columns must come from the dictionary tables.
		SASLibrary empty = f.library(Workspace.getMdFactory(), "SAP Empty", "SAPEMPTY");
		// Creates the table, whose name contains slashes, in the engine library and adds two
		// dictionary rows for its two fields; only the first row carries 'X' in its fifth value.
		f.sql("CREATE TABLE SAPLIB.\"/BIC/AZSALES00\" (\"/BIC/ZDOC\" VARCHAR(10), NETWR DECIMAL(15,2))",
			"INSERT INTO SAPLIB.DD03L VALUES ('/BIC/AZSALES00','/BIC/ZDOC','A','0001','X','/BIC/ZDOC','CHAR','C','000000','000020','000010','0'),"
				+ " ('/BIC/AZSALES00','NETWR','A','0002','','NETWR','CURR','P','000002','000008','000015','0')");
		// what the SAP engine sets on connecting
		f.server.submitSASCode("%let SYSR3_SISYSID=PRD; %let SYSR3_SIBW=; %let SYSR3_SILANG=D; %let SYSR3_SICHRTYP=UNICODE;");
		WAWizardDialog dialog = new WAWizardDialog((Frame)null, "SAP");
		try
		{
			new Wizard(WizardConstants.WIZARD_TYPE_SAP_NON_BW).initializeWizard(dialog, new WATransitionWizardModel());
			// The server and object store are put in by hand, as the wizard's host would, because
			// connect and the metadata writer read them from the wizard data.
			dialog.addWizardData(WizardConstants.WD_APP_SERVER, f.server);
			dialog.addWizardData(WizardConstants.WD_OBJECTSTORE, f.store);
			com.ralnoro.sap.shared.login.SAPLoginTab login = (com.ralnoro.sap.shared.login.SAPLoginTab)dialog.getTabs().get(0);
			dialog.getContentPane().add(login);
			// connect takes the engine library first and the metadata library second, each given
			// by name and FQID.
			login.connect(new com.ralnoro.sap.shared.descriptor.BrowseMetadataImpl("SAP Library", "", f.engineLib.getFQID()),
				new com.ralnoro.sap.shared.descriptor.BrowseMetadataImpl("SAP Empty", "", empty.getFQID()));
			// The context holds the values submitted before connecting: SILANG=D gives getLANG
			// "D", SICHRTYP=UNICODE makes it a Unicode system, and an empty SIBW makes isBWSystem
			// false.
			SAPWizardContext ctx = (SAPWizardContext)dialog.getWizardData(WizardConstants.WD_SAP_CONTEXT);
			assertEquals("SAPLIB", ctx.getSAPEngineLibref());
			assertEquals("D", ctx.getLANG());
			assertTrue(ctx.isUnicodeSystem() && !ctx.isBWSystem());
			assertTrue(!ctx.isMetadataAvailable());

			// The target folder; as WD_GROUP it receives the registered table, which the checks
			// below read back as its first member.
			Tree folder = (Tree)Workspace.getMdFactory().createComplexMetadataObject(f.store, "Tables", "Tree", "A5000001");
			dialog.addWizardData(WizardConstants.WD_REPOSITORY, Workspace.getMdFactory().createComplexMetadataObject(f.store, null, "RepositoryBase", "A0000001.A5000001"));
			dialog.addWizardData(WizardConstants.WD_GROUP, folder);
			dialog.addWizardData(WizardConstants.WD_SELECTED_TABS, new TableDescriptor[] { new TableDescriptorImpl("/BIC/AZSALES00", 'T', "Sales") });
			WAPropertyTab finish = dialog.getTabs().get(1);
			dialog.getContentPane().add(finish);
			((AbstractWizardFinishTab)finish).writeMetadata();
			// The table name keeps its slashes unchanged.
			PhysicalTable table = (PhysicalTable)folder.getMembers().get(0);
			assertEquals("/BIC/AZSALES00", table.getSASTableName());
			List formats = new ArrayList();
			for (Object col : table.getColumns())
				formats.add(((Column)col).getName() + " " + ((Column)col).getSASFormat());
			// The formats follow the declared column types: VARCHAR(10) gives a character format
			// of width 10, and DECIMAL(15,2) gives width 15 with 2 decimals.
			assertEquals(List.of("/BIC/ZDOC $10.", "NETWR 15.2"), formats);
			// One unique key, matching the single dictionary row with the 'X' flag.
			assertEquals(1, table.getUniqueKeys().size());
		}
		finally
		{
			dialog.dispose();
		}
	}

	@Test
	void logDialogShowsTheServerLog() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SapFixture f = new SapFixture("logdialog", false);
		// Code is submitted first so that the server log the dialog displays already holds it.
		f.server.submitSASCode("proc sql; create table work.x as select 1 as a; quit;");
		LogDialogProbe dlg = new LogDialogProbe(f);
		try
		{
			assertTrue(dlg.logText().contains("create table work.x"));
			// OK first, Help last, no Cancel
			assertEquals(List.of("OK", "Help"), dlg.buttons());
		}
		finally
		{
			dlg.dispose();
		}
	}

	/** Going back to the connection step and choosing another library connects again. */
	@Test
	void loginAgainWithAnotherLibrary() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SapFixture f = new SapFixture("relogin", false);
		SASLibrary empty = f.library(Workspace.getMdFactory(), "SAP Empty", "SAPEMPTY");
		// SIBW and SICHRTYP are empty, so the connection describes a non-warehouse, non-Unicode
		// system.
		f.server.submitSASCode("%let SYSR3_SISYSID=PRD; %let SYSR3_SIBW=; %let SYSR3_SILANG=E; %let SYSR3_SICHRTYP=;");
		WAWizardDialog dialog = new WAWizardDialog((Frame)null, "SAP");
		try
		{
			new Wizard(WizardConstants.WIZARD_TYPE_SAP_NON_BW).initializeWizard(dialog, new WATransitionWizardModel());
			dialog.addWizardData(WizardConstants.WD_APP_SERVER, f.server);
			dialog.addWizardData(WizardConstants.WD_OBJECTSTORE, f.store);
			WAPropertyTab login = dialog.getTabs().get(0);
			dialog.getContentPane().add(login);
			// The login tab's combo boxes are collected from its direct children in component
			// order. The second one is treated as the metadata library choice, as the final
			// getSAPMetaLibref check shows.
			List<JComboBox> combos = new ArrayList<>();
			for (Component c : login.getComponents())
				if (c instanceof JComboBox)
					combos.add((JComboBox)c);
			// Every combo gets the same three items in this order: engine library, metadata
			// library, empty library. Index 1 is therefore the metadata library and index 2 the
			// empty one.
			for (SASLibrary lib : new SASLibrary[] { f.engineLib, f.metaLib, empty })
				for (JComboBox combo : combos)
					combo.addItem(new com.ralnoro.sap.shared.descriptor.BrowseMetadataImpl(lib.getName(), "", lib.getFQID()));
			combos.get(1).setSelectedIndex(1);
			assertTrue(login.validateData());
			// After the first validation connected with the metadata library, choosing another one
			// and validating again connects anew, so the context then names SAPEMPTY.
			combos.get(1).setSelectedIndex(2);
			assertTrue(login.validateData());
			assertEquals("SAPEMPTY", ((SAPWizardContext)dialog.getWizardData(WizardConstants.WD_SAP_CONTEXT)).getSAPMetaLibref());
		}
		finally
		{
			dialog.dispose();
		}
	}
}
