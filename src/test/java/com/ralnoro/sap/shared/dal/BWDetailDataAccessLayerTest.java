/*
 * Tests BWDetailDataAccessLayer on tables prepared in WORK. Each test builds a fixture that holds
 * a return-code table and adds the result tables the layer reads, then initializes the layer
 * through the fixture. The tests check the column names and rows it returns, the tree
 * ModelTreeBuilder makes from the data model, and the exception raised for a nonzero return code.
 */
package com.ralnoro.sap.shared.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.sap.shared.SapFixture;
import com.ralnoro.sap.shared.visual.datamodel.DataModelUserObject;
import com.ralnoro.sap.shared.visual.datamodel.ModelTreeBuilder;
import com.ralnoro.workspace.WsAppServerFailException;

import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * The data behind the warehouse dialogs (InfoCube tables, InfoObjects, data model tree). The
 * server stand-in records the BW macros without running them, so the tables they would write
 * are put in WORK first, as the server would leave them.
 */
class BWDetailDataAccessLayerTest
{
	/**
	 * Adds WORK.BWRCTAB with a single row whose return code is 0, which the layer treats as
	 * success; the error test overwrites that row.
	 */
	private static SapFixture fixture(String db) throws Exception
	{
		SapFixture f = new SapFixture(db, true);
		f.sql("CREATE TABLE WORK.BWRCTAB (RETURNCODE INT, MSGCODE VARCHAR(40), MESSAGE VARCHAR(200))",
			"INSERT INTO WORK.BWRCTAB VALUES (0, '', '')");
		return f;
	}

	@Test
	void infoCubeTablesAndInfoObjects() throws Exception
	{
		SapFixture f = fixture("bwtables");
		f.sql("CREATE TABLE WORK.DATAMODEL (IOBJNM VARCHAR(30), TYPE VARCHAR(3))",
			"CREATE TABLE WORK.BWTABLES (NAME VARCHAR(30), TABLE_TYPE VARCHAR(10), SEQNO INT, BWOBJECT VARCHAR(30))",
			"INSERT INTO WORK.BWTABLES VALUES ('/BIC/FZSALES','FACT',1,'ZAMOUNT'), ('/BIC/DZSALES1','DIMENSION',3,'ZSALES1')",
			"CREATE TABLE WORK.BWIOBJS (IOBJNM VARCHAR(30), TYPE VARCHAR(3), TXTLG VARCHAR(60))",
			"INSERT INTO WORK.BWIOBJS VALUES ('0MATERIAL','CHA','Material'), ('ZAMOUNT','KYF',NULL)");
		BWDetailDataAccessLayer dal = f.init(new BWDetailDataAccessLayer());
		// The result is a two-element array: the column names as String[], then a list of rows,
		// each a list of strings (SEQNO 1 comes back as "1").
		Object[] tables = dal.getListOfTables("ZSALES", true);
		assertEquals(Arrays.asList("NAME", "TABLE_TYPE", "SEQNO", "BWOBJECT"), Arrays.asList((String[])tables[0]));
		assertEquals(Arrays.asList("/BIC/FZSALES", "FACT", "1", "ZAMOUNT"), ((List)tables[1]).get(0));
		// Only the server log shows that the macro was called.
		assertTrue(f.server.getLog().contains("%BWListOfTables("));

		Object[] iobjs = dal.getListOfInfoObjects("ZSALES", true);
		// The NULL TXTLG of ZAMOUNT comes back as "" in its row.
		assertEquals(Arrays.asList("ZAMOUNT", "KYF", ""), ((List)iobjs[1]).get(1));
	}

	@Test
	void dataModelTree() throws Exception
	{
		SapFixture f = fixture("bwmodel");
		f.sql("CREATE TABLE WORK.BWDATAMODEL (DIMENSION VARCHAR(30), IOBJNM VARCHAR(30), TYPE VARCHAR(3), ATTRIBUTE VARCHAR(30),"
				+ " ATTRTYPE VARCHAR(3), DIMTEXT VARCHAR(60), TXTLG VARCHAR(60), ATTRTEXT VARCHAR(60))",
			"INSERT INTO WORK.BWDATAMODEL VALUES ('ZSALES1','0MATERIAL','CHA','','','Product','Material',''),"
				+ " ('ZSALES1','0MATERIAL','CHA','0MATL_GROUP','ATR','Product','Material','Material group'),"
				+ " ('ZSALEST','0CALDAY','TIM','','','Time','Calendar day',''),"
				+ " ('','ZAMOUNT','KYF','','','','Amount','')");
		BWDetailDataAccessLayer dal = f.init(new BWDetailDataAccessLayer());
		// The root gets three children. The key figures come first (ZAMOUNT has a blank
		// dimension), then dimension ZSALES1, then ZSALEST. The two 0MATERIAL rows make one node,
		// with the attribute row as its child.
		List model = dal.getDataModel("ZSALES", true, false);
		DefaultMutableTreeNode root = new ModelTreeBuilder().buildTree(model, "ZSALES", "Sales");
		assertEquals(3, root.getChildCount());
		assertEquals(DataModelUserObject.ROOT_KEYF, ((DataModelUserObject)((DefaultMutableTreeNode)root.getChildAt(0)).getUserObject()).getType());
		DefaultMutableTreeNode material = (DefaultMutableTreeNode)root.getChildAt(1).getChildAt(0);
		assertEquals("Material [0MATERIAL]", material.getUserObject().toString());
		assertEquals("Material group [0MATL_GROUP]", ((DefaultMutableTreeNode)material.getChildAt(0)).getUserObject().toString());
		assertEquals(DataModelUserObject.TIME, ((DataModelUserObject)((DefaultMutableTreeNode)root.getChildAt(2).getChildAt(0)).getUserObject()).getType());
	}

	@Test
	void macroErrorBecomesTheCatalogueMessage() throws Exception
	{
		SapFixture f = fixture("bwerror");
		// A nonzero return code turns MSGCODE and MESSAGE into the catalogue text for that code,
		// followed by the MESSAGE value.
		f.sql("UPDATE WORK.BWRCTAB SET RETURNCODE = 4, MSGCODE = 'error_invalid_object', MESSAGE = 'ZNONE'");
		BWDetailDataAccessLayer dal = f.init(new BWDetailDataAccessLayer());
		WsAppServerFailException e = assertThrows(WsAppServerFailException.class, () -> dal.getListOfInfoObjects("ZNONE", false));
		assertEquals("The InfoCube or ODS object is not valid: ZNONE", e.getMessage());
	}
}
