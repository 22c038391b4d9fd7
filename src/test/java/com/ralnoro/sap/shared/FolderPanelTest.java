/*
 * Checks that the folder panel selects the folder stored as GROUP in the wizard data. When GROUP
 * is null, the panel must fall back to the default folder of the OBJECTSTORE store. The test needs
 * a display and a workspace connection.
 */
package com.ralnoro.sap.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.workspace.WATextField;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/** The folder picker shows the folder of the wizard data, else the default folder of the store. */
class FolderPanelTest
{
	@Test
	void showsTheChosenOrDefaultFolder() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The credentials are set before the workspace starts its connection. They are cleared in
		// the finally block so later tests do not inherit them.
		System.setProperty("workspace.user", "sasadm");
		System.setProperty("workspace.password", "Admin123");
		// An existing workspace is reused; services and the connection start only when it has no
		// user context yet.
		Workspace ws = Workspace.getWorkspace() != null ? Workspace.getWorkspace() : new Workspace("test");
		if (ws.getUserContext() == null)
		{
			ws.startFoundationServices();
			ws.startConnection(ws, true);
		}
		MdFactoryImpl factory = (MdFactoryImpl)Workspace.getMdFactory();
		MdObjectStore store = factory.createObjectStore();
		Tree tables = (Tree)factory.createComplexMetadataObject(store, null, "Tree", "A5000001.AT000003");

		WAWizardDialog wizard = new WAWizardDialog(ws, "SAP");
		try
		{
			FolderPanel picker = new FolderPanel();
			wizard.getContentPane().add(picker);
			wizard.addWizardData("GROUP", tables);
			picker.initializeFolderLocation();
			assertEquals(tables, picker.getSelectedFolder());
			assertTrue(picker.validateData());
			assertTrue(picker.m_txtLocation.getText().endsWith("Tables"), picker.m_txtLocation.getText());

			FolderPanel byDefault = new FolderPanel();
			wizard.getContentPane().add(byDefault);
			// GROUP is cleared so the second panel cannot pick up the Tables folder and must use
			// the store's default.
			wizard.addWizardData("GROUP", null);
			wizard.addWizardData("OBJECTSTORE", store);
			byDefault.initializeFolderLocation();
			assertEquals("Shared Data", byDefault.getSelectedFolder().getName());
		}
		finally
		{
			wizard.dispose();
			System.clearProperty("workspace.user");
			System.clearProperty("workspace.password");
		}
	}
}
