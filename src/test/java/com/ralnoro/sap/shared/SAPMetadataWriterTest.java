/*
 * Runs the metadata writer against the fixture's ERP dictionary and checks what it registers in a
 * Tables folder: the table object, its columns and key, and the formats given to columns. It also
 * checks that a context built with its first flag set makes writeMetadata throw
 * IllegalStateException. Each test names its own in-memory database, so their data stays apart.
 */
package com.ralnoro.sap.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.descriptor.TableDescriptorImpl;
import com.ralnoro.workspace.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Registering ERP tables as table metadata: the wizard's finish/save step. */
class SAPMetadataWriterTest
{
	@Test
	void registersTheSelectedTable() throws Exception
	{
		SapFixture f = new SapFixture("writer", false);
		MdFactory factory = Workspace.getMdFactory();
		CMetadata repository = factory.createComplexMetadataObject(f.store, null, "RepositoryBase", "A0000001.A5000001");
		Tree folder = (Tree)factory.createComplexMetadataObject(f.store, "Tables", "Tree", "A5000001");
		HashMap unselected = new HashMap();
		// The test expects MTART to be dropped from the registered columns even though it is
		// listed here in lowercase.
		unselected.put("MARA", new ArrayList(Arrays.asList("mtart")));
		SAPMetadataWriter writer = new SAPMetadataWriter(f.server, f.store, f.ctx, repository, folder,
				new TableDescriptor[] { new TableDescriptorImpl("MARA", TableDescriptor.TRANSP, "General Material Data") }, unselected);
		writer.writeMetadata();
		assertNull(writer.getWarnings());

		PhysicalTable table = null;
		for (Object member : folder.getMembers())
			if (member instanceof PhysicalTable)
				table = (PhysicalTable)member;
		// The name joins the descriptor's table name and description with a dash, while the SAS
		// table name stays the bare MARA.
		assertEquals("MARA - General Material Data", table.getName());
		assertEquals("MARA", table.getSASTableName());
		List names = new ArrayList();
		for (Object col : table.getColumns())
			names.add(((Column)col).getName());
		assertEquals(Arrays.asList("MANDT", "MATNR"), names);
		// MANDT and MATNR both carry key flag X in DD03L, and the table is expected to end up with
		// one unique key.
		assertEquals(1, table.getUniqueKeys().size());
	}

	@Test
	void refusesBWWizards() throws Exception
	{
		SapFixture f = new SapFixture("writerbw", false);
		CMetadata repository = Workspace.getMdFactory().createComplexMetadataObject(f.store, null, "RepositoryBase", "A0000001.A5000001");
		// Unlike the fixture's context (false, true, null), this one has its first flag set to
		// true.
		SAPMetadataWriter writer = new SAPMetadataWriter(f.server, f.store, new SAPWizardContext(true, false, null), repository, null,
				new TableDescriptor[0], null);
		assertThrows(IllegalStateException.class, writer::writeMetadata);
	}

	/** A column without a format gets an empty format. */
	@Test
	void columnWithoutFormat() throws Exception
	{
		SapFixture f = new SapFixture("writernofmt", false);
		// MENGE is added to the physical MARA table only, with no DD03L row, and is expected last
		// with an empty format.
		f.sql("ALTER TABLE SAPLIB.MARA ADD COLUMN MENGE DECIMAL");
		MdFactory factory = Workspace.getMdFactory();
		CMetadata repository = factory.createComplexMetadataObject(f.store, null, "RepositoryBase", "A0000001.A5000001");
		Tree folder = (Tree)factory.createComplexMetadataObject(f.store, "Tables", "Tree", "A5000001");
		new SAPMetadataWriter(f.server, f.store, f.ctx, repository, folder,
				new TableDescriptor[] { new TableDescriptorImpl("MARA", TableDescriptor.TRANSP, "General Material Data") }, null).writeMetadata();
		List formats = new ArrayList();
		for (Object col : ((PhysicalTable)folder.getMembers().get(0)).getColumns())
			formats.add(((Column)col).getSASFormat());
		// The first three formats match the LENG values 3, 18 and 4 that DD03L holds for MANDT,
		// MATNR and MTART.
		assertEquals(Arrays.asList("$3.", "$18.", "$4.", ""), formats);
	}
}
