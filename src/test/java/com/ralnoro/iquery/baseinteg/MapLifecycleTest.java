/*
 * Takes maps through their life in a repository folder, each test on a fresh session. One test
 * creates, saves, opens, edits, reopens and deletes a map, checking the return codes: 0 for a done
 * save or delete, 1 for deleting a map already gone. Another needs a folder that does not exist
 * and shows that saving with the last flag true creates it. A third shows that a new map without
 * the replace flags is refused over an existing one.
 */
package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.InformationMap;

/** Create, open, edit, save and delete a map in a folder. */
class MapLifecycleTest {
	private ProcInfoMaps proc;

	@BeforeEach
	void connect() throws Exception {
		proc = Host.connect();
	}

	@AfterEach
	void logOff() throws Exception {
		proc.destroySession();
	}

	@Test
	void createOpenEditSaveDelete() throws Exception {
		Host.newMap(proc, "Life");
		// 0 means the save succeeded.
		assertEquals(0, proc.saveMapToFolder("Life", Host.FOLDER, "created", false));
		proc.closeCurrentMap();

		// Element 1 of openMap's result is the map itself.
		InformationMap map = (InformationMap) Host.openMap(proc, "Life")[1];
		assertEquals("Life", map.getLabel());
		// The one data source is the Cust table that Host.newMap added.
		assertEquals(1, proc.getDataInfo(ProcInfoMaps.LIST_DATASOURCES).length);
		// edit: a new description, saved and read back
		proc.editCurrentMap(new String[] { "edited", null }, new boolean[5], new int[4], new Object[4]);
		proc.saveMapToFolder("Life", Host.FOLDER, "edited", false);
		proc.closeCurrentMap();
		// The description is read from a newly opened copy, so the check covers the save.
		assertEquals("edited", ((InformationMap) Host.openMap(proc, "Life")[1]).getDescription());
		proc.closeCurrentMap();

		assertEquals(0, proc.delMapFromFolder("Life", Host.FOLDER));
		// The second delete finds nothing and returns 1 instead of throwing.
		assertEquals(1, proc.delMapFromFolder("Life", Host.FOLDER));
		Exception e = assertThrows(Exception.class, () -> Host.openMap(proc, "Life"));
		assertTrue(e.getMessage().contains("Life"), e.getMessage());
	}

	@Test
	void missingFolders() throws Exception {
		String folder = "/Shared Data/Fleet/Maps";
		// These flags differ from Host.newMap's only at index 5, which is false here.
		boolean[] noCreate = { false, false, false, true, false, false, true, false, false };
		MetadataException e = assertThrows(MetadataException.class,
				() -> proc.newMap(new String[] { folder, "Fleet", null, null }, null, noCreate));
		assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
		// create_folder makes the folders on the path
		Host.newMap(proc, "Fleet");
		// The last argument true creates the missing folders on the path while saving.
		assertEquals(0, proc.saveMapToFolder("Fleet", folder, null, true));
		proc.closeCurrentMap();
		assertEquals(0, proc.delMapFromFolder("Fleet", folder));
	}

	@Test
	void existingMapIsNotReplacedWithoutAutoReplace() throws Exception {
		Host.newMap(proc, "Kept");
		proc.saveMapToFolder("Kept", Host.FOLDER, null, false);
		proc.closeCurrentMap();
		MetadataException e = assertThrows(MetadataException.class, () -> proc.newMap(
				new String[] { Host.FOLDER, "Kept", null, null }, null, new boolean[9]));
		assertTrue(e.getMessage().contains("Kept"), e.getMessage());
		// without an open map, the edit calls refuse
		assertThrows(MetadataException.class, () -> proc.addFilter("F", "<<Cust.REGION>>='East'", null, null));
	}
}
