/*
 * Tests AbstractSourceDesignerDAL, which reads table rows and column descriptions through the
 * fixture's server. Column metadata comes from the dictionary tables when the fixture is built
 * with false, and from the metadata library's FIELDS table when built with true.
 * SAPColumnDescTableModel is checked on the dictionary result.
 */
package com.ralnoro.sap.shared.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.sap.shared.SapFixture;
import com.ralnoro.sap.shared.descriptor.SAPColumnDescTableModel;
import com.ralnoro.sap.shared.descriptor.SAPColumnDescriptor;
import com.ralnoro.workspace.WsAppServerFailException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The data behind the table contents and table metadata dialogs. */
class SourceDesignerDALTest
{
	@Test
	void rows() throws Exception
	{
		AbstractSourceDesignerDAL dal = new SapFixture("rows", false).init(new AbstractSourceDesignerDAL());
		// The result holds the column names as String[] and then the rows as lists of strings;
		// with 2 as the second argument, two rows come back.
		Object[] content = dal.getTableContent("MARA", 2);
		assertEquals(Arrays.asList("MANDT", "MATNR", "MTART"), Arrays.asList((String[])content[0]));
		assertEquals(Arrays.asList(Arrays.asList("800", "M-01", "FERT"), Arrays.asList("800", "M-02", "ROH")), content[1]);
		// a table the library does not hold, reported as the server reports it
		assertEquals("File SAPLIB.MARC.DATA does not exist.", assertThrows(WsAppServerFailException.class, () -> dal.getTableContent("MARC", 2)).getMessage());
	}

	@Test
	void columnMetadataFromTheDictionary() throws Exception
	{
		AbstractSourceDesignerDAL dal = new SapFixture("dictcols", false).init(new AbstractSourceDesignerDAL());
		// Three fields in dictionary order, each with its text in the chosen language, and MATNR
		// flagged as a key field.
		List cols = dal.getColumnMetadata("MARA");
		assertEquals(3, cols.size());
		SAPColumnDescriptor matnr = (SAPColumnDescriptor)cols.get(1);
		assertEquals("MATNR", matnr.getFieldName());
		assertEquals("Material number", matnr.getDescription());
		assertTrue(matnr.isPKField());
		assertEquals("Material type", ((SAPColumnDescriptor)cols.get(2)).getDescription());

		// The key flag column holds Booleans under the header "Key"; row 0, MANDT, is a key field.
		SAPColumnDescTableModel model = new SAPColumnDescTableModel(cols);
		assertEquals(Boolean.TRUE, model.getValueAt(0, model.getPkFlagColumn()));
		assertEquals("Key", model.getColumnName(model.getPkFlagColumn()));
	}

	/** With the metadata library, the columns come from its FIELDS table (which has fldname, not fieldname). */
	@Test
	void columnMetadataFromTheMetadataLibrary() throws Exception
	{
		// Only two columns come back here, because the metadata library's FIELDS table holds just
		// MANDT and MATNR for this table.
		AbstractSourceDesignerDAL dal = new SapFixture("metacols", true).init(new AbstractSourceDesignerDAL());
		List cols = dal.getColumnMetadata("MARA");
		assertEquals(2, cols.size());
		assertEquals("MANDT", ((SAPColumnDescriptor)cols.get(0)).getFieldName());
		assertEquals("Material number", ((SAPColumnDescriptor)cols.get(1)).getDescription());
	}
}
