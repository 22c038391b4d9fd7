package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.report.config.StartPFS;

/** Row-level permissions of an identity on a saved map, and the map's stored process. */
class PermissionsAndStoredProcessTest {
	private ProcInfoMaps proc;

	@BeforeEach
	void mapWithFilter() throws Exception {
		proc = Host.connect();
		Host.newMap(proc, "Perms");
		proc.addFilter("East", "<<Cust.REGION>>='East'", null, null, "East", null, false, false);
	}

	@AfterEach
	void logOff() throws Exception {
		proc.closeCurrentMap();
		proc.destroySession();
	}

	@Test
	void rowLevelPermissions() throws Exception {
		String[][] eastOnly = { { "Cust", "East" } };
		// permissions are kept on the saved map only
		assertThrows(MetadataException.class, () -> proc.updateRLP(new int[] { 0, 0, 1 }, 2, "demo", eastOnly));
		proc.saveMapToFolder("Perms", Host.FOLDER, null, false);

		// grant Read to the person demo with the condition: a filter set on the map
		assertNull(proc.updateRLP(new int[] { 0, 0, 1 }, 2, "demo", eastOnly)[0]);
		FilterSet condition = findFilterSet();
		assertNotNull(condition);
		// granted again: the same condition is kept
		proc.updateRLP(new int[] { 0, 0, 1 }, 2, "demo", eastOnly);
		assertEquals(condition.getIntraModelID(), findFilterSet().getIntraModelID());
		// removing Read drops the condition; removing what was never granted only warns
		proc.updateRLP(new int[] { 0, 0, 3 }, 2, "demo", null);
		assertNull(findFilterSet());
		assertTrue(proc.updateRLP(new int[] { 3, 0, 0 }, 1, "Analysts", null)[0].startsWith("%2z"));
	}

	/** The map's filter set (the condition of a permission), or null. */
	private FilterSet findFilterSet() throws Exception {
		List<FilterSet> sets = proc.getMap().getObjects(false, FilterSet.class);
		return sets.isEmpty() ? null : sets.get(0);
	}

	/**
	 * Registers the stored process "Prepare data" (usage version 2: run with PROC STP) in /Shared Data, run by the
	 * logical workspace server: it adds a row to SALES.PREPARED.
	 */
	private static void registerStoredProcess() throws Exception {
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		Root sp = (Root) factory.createComplexMetadataObject(store, "Prepare data", "ClassifierMap", "A5000001");
		sp.attribute("TransformRole", "StoredProcess");
		sp.attribute("UsageVersion", "2000000");
		Root code = (Root) factory.createComplexMetadataObject(store, "Prepare data code", "TextStore", "A5000001");
		code.attribute("StoredText", "proc sql; insert into SALES.PREPARED values (1); quit;");
		sp.association("SourceCode").add(code);
		Root server = (Root) factory.createComplexMetadataObject(store, null, "LogicalServer", "A5000001.AS000002");
		Root folder = (Root) factory.createComplexMetadataObject(store, null, "Tree", "A5000001.AT000001");
		sp.association("ComputeLocations").add(server);
		server.association("ComputeTasks").add(sp);
		folder.association("Members").add(sp);
		sp.updateMetadataAll();
		server.updateMetadataAll();
		folder.updateMetadataAll();
	}

	private static int preparedRows() throws Exception {
		try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
			s.execute("create table if not exists SALES.PREPARED (N double)");
			ResultSet rows = s.executeQuery("select count(*) from SALES.PREPARED");
			rows.next();
			return rows.getInt(1);
		}
	}

	@Test
	void storedProcess() throws Exception {
		registerStoredProcess();
		assertEquals(2, proc.setStoredProcess("Other", null));
		assertEquals(2, proc.setStoredProcess("Prepare data", "/Foundation/Elsewhere"));
		assertEquals(0, proc.setStoredProcess("Prepare data", "/Foundation/Shared Data"));
		proc.saveMapToFolder("Perms", Host.FOLDER, null, false);
		proc.closeCurrentMap();
		// the map read as data runs its stored process before the query
		int prepared = preparedRows();
		IMEMapList list = new IMEMapList("Foundation", Host.FOLDER, "Perms", 0,
				StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"), proc.getSessionContext());
		list.getContentsInfo(0);
		list.setFilterInfo(0, null, new String[0], null);
		list.executeQuery(0, 10);
		assertEquals(3, list.getRowCount(0));
		list.closeResultSet(0);
		assertEquals(prepared + 1, preparedRows());

		Host.openMap(proc, "Perms");
		assertEquals(1, proc.getMap().getObjects(false, RunStoredProcess.class).size());
		// an empty name clears the association
		assertEquals(0, proc.setStoredProcess("", null));
		assertEquals(0, proc.getMap().getObjects(false, RunStoredProcess.class).size());
		proc.closeCurrentMap();
		proc.newMap(new String[] { Host.FOLDER, "Empty", null, null }, null, new boolean[] { false, false, false, true,
				false, true, true, false, false });
		// without a data source there is nothing to run it for
		assertEquals(1, proc.setStoredProcess("Prepare data", null));
	}

	@Test
	void metadataPermissionKeepsTheReadCondition() throws Exception {
		proc.saveMapToFolder("Perms", Host.FOLDER, null, false);
		proc.updateRLP(new int[] { 0, 0, 1 }, 2, "demo", new String[][] { { "Cust", "East" } });
		String condition = findFilterSet().getIntraModelID();
		// only ReadMetadata granted, no filters: the Read condition and its filter set stay
		proc.updateRLP(new int[] { 1, 0, 0 }, 2, "demo", null);
		assertEquals(condition, findFilterSet().getIntraModelID());
	}
}
