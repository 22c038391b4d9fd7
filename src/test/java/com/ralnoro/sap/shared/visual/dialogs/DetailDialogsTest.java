package com.ralnoro.sap.shared.visual.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralnoro.sap.shared.SapFixture;
import com.ralnoro.sap.shared.WizardConstants;
import com.ralnoro.sap.shared.dal.AbstractSourceDesignerDAL;
import com.ralnoro.sap.shared.dal.BWDetailDataAccessLayer;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/** The table metadata and contents dialogs and the warehouse dialogs build their content (not shown). */
class DetailDialogsTest
{
	/**
	 * Depth-first search in component order, testing each child before its descendants; it returns
	 * the first match or null. A matching subtree is searched a second time to return the result.
	 */
	private static <T extends Component> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container)child, type) != null)
				return find((Container)child, type);
		}
		return null;
	}

	/** Makes and places the widgets as show() does, without showing the modal dialog. */
	private static void layout(AbstractDetailDialog dialog) throws Exception
	{
		// initialize must run before layoutWidgets. They are reached by reflection on
		// WAStandardDialog's declared methods, so this breaks if that class stops declaring them.
		for (String step : new String[] { "initialize", "layoutWidgets" })
		{
			java.lang.reflect.Method m = com.ralnoro.workspace.WAStandardDialog.class.getDeclaredMethod(step);
			m.setAccessible(true);
			m.invoke(dialog);
		}
	}

	/**
	 * The dialogs need only the context and the server from the wizard data; nothing else is set.
	 */
	private static WAWizardDialog wizard(SapFixture f)
	{
		WAWizardDialog wizard = new WAWizardDialog((Frame)null, "SAP");
		wizard.addWizardData(WizardConstants.WD_SAP_CONTEXT, f.ctx);
		wizard.addWizardData(WizardConstants.WD_APP_SERVER, f.server);
		return wizard;
	}

	@Test
	void tableMetadataAndContents() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SapFixture f = new SapFixture("dialogs", false);
		// MTART has no text in the chosen language: its description is blank
		f.sql("DELETE FROM SAPLIB.DD03T WHERE FIELDNAME = 'MTART'");
		AbstractSourceDesignerDAL dal = f.init(new AbstractSourceDesignerDAL());
		WAWizardDialog wizard = wizard(f);
		TableMetadataDialog meta = new TableMetadataDialog("MARA", wizard, dal);
		// initializeContent loads the data through the layer before layout builds the widgets.
		meta.initializeContent();
		layout(meta);
		assertEquals("Metadata of Table MARA", meta.getTitle());
		WsTable columns = find(meta.getMainPanel(), WsTable.class);
		// Three fields come back; row 2 is MTART, whose description column 3 is "" after its text
		// row was deleted.
		assertEquals(3, columns.getRowCount());
		assertEquals("Field", columns.getColumnName(0));
		assertEquals("", columns.getModel().getValueAt(2, 3));

		// The contents dialog fills m_table in initializeContent alone, so no layout step is
		// needed before checking it.
		TabledataDialog data = new TabledataDialog("MARA", wizard, 2, dal);
		data.initializeContent();
		assertEquals(2, data.m_table.getRowCount());
		assertEquals("M-02", data.m_table.getValueAt(1, 1));
		meta.dispose();
		data.dispose();
		wizard.dispose();
	}

	@Test
	void warehouseDialogs() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SapFixture f = new SapFixture("bwdialogs", true);
		// The warehouse result tables here have fewer columns than in the layer test, just those
		// the dialogs display.
		f.sql("CREATE TABLE WORK.BWRCTAB (RETURNCODE INT, MSGCODE VARCHAR(40), MESSAGE VARCHAR(200))",
			"INSERT INTO WORK.BWRCTAB VALUES (0, '', '')",
			"CREATE TABLE WORK.DATAMODEL (IOBJNM VARCHAR(30), TYPE VARCHAR(3))",
			"CREATE TABLE WORK.BWTABLES (NAME VARCHAR(30), TABLE_TYPE VARCHAR(10))",
			"INSERT INTO WORK.BWTABLES VALUES ('/BIC/FZSALES','FACT'), ('/BIC/DZSALES1','DIMENSION')",
			"CREATE TABLE WORK.BWIOBJS (IOBJNM VARCHAR(30), TXTLG VARCHAR(60))",
			"INSERT INTO WORK.BWIOBJS VALUES ('0MATERIAL','Material')",
			"CREATE TABLE WORK.BWDATAMODEL (DIMENSION VARCHAR(30), IOBJNM VARCHAR(30), TYPE VARCHAR(3), ATTRIBUTE VARCHAR(30),"
				+ " ATTRTYPE VARCHAR(3), DIMTEXT VARCHAR(60), TXTLG VARCHAR(60), ATTRTEXT VARCHAR(60))",
			"INSERT INTO WORK.BWDATAMODEL VALUES ('ZSALES1','0MATERIAL','CHA','','','Product','Material','')");
		BWDetailDataAccessLayer dal = f.init(new BWDetailDataAccessLayer());
		WAWizardDialog wizard = wizard(f);

		InfoCubeTablesDialog tables = new InfoCubeTablesDialog("ZSALES", wizard, dal);
		tables.initializeContent();
		// One table row for each of the two BWTABLES rows.
		assertEquals(2, tables.m_table.getRowCount());
		assertEquals("Tables of InfoCube ZSALES", tables.getTitle());

		InfoObjectsDialog iobjs = new InfoObjectsDialog("ZSALES", true, wizard, dal);
		iobjs.initializeContent();
		layout(iobjs);
		// Column 1 shows the InfoObject text from TXTLG.
		assertEquals("Material", find(iobjs.getMainPanel(), WsTable.class).getValueAt(0, 1));

		DataModelDialog model = new DataModelDialog("ZSALES", "Sales", true, wizard, dal);
		model.initializeContent();
		layout(model);
		JTree tree = find(model.getMainPanel(), JTree.class);
		// The root is labelled "text [name]", and the single BWDATAMODEL row gives it one
		// dimension child.
		assertEquals("Sales [ZSALES]", tree.getModel().getRoot().toString());
		assertEquals(1, tree.getModel().getChildCount(tree.getModel().getRoot()));
		tables.dispose();
		iobjs.dispose();
		model.dispose();
		wizard.dispose();
	}
}
