package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.MetadataException;

/** Map folders: added, items and folders moved, kept through save and reopen. */
class FoldersTest {
	private ProcInfoMaps proc;

	@BeforeEach
	void connect() throws Exception {
		proc = Host.connect();
		Host.newMap(proc, "Folders");
	}

	@AfterEach
	void logOff() throws Exception {
		proc.closeCurrentMap();
		proc.destroySession();
	}

	/** The folder of a data item, as getDataInfo lists it. */
	private String folderOf(String id) throws Exception {
		for (String[] row : proc.getDataInfo(ProcInfoMaps.LIST_DATAITEMS))
			if (row[1].equals(id))
				return row[2];
		return null;
	}

	@Test
	void foldersAndMoves() throws Exception {
		proc.addNewFolder("A", null, "first", null, false);
		proc.addNewFolder("B", "/A", "second", null, false);
		proc.moveBusinessItem("NAME", "/A/B", false, false);
		assertEquals("/A/B", folderOf("NAME"));
		proc.moveFolder("B", "/A", "/", false);
		assertEquals("/B", folderOf("NAME"));
		// a folder created by a move
		proc.moveBusinessItems(new String[] { "REGION", "SALES" }, "/C/D", false, true);
		proc.saveMapToFolder("Folders", Host.FOLDER, null, false);
		proc.closeCurrentMap();

		Host.openMap(proc, "Folders");
		assertEquals("/B", folderOf("NAME"));
		assertEquals("/C/D", folderOf("SALES"));
	}

	@Test
	void refusedMoves() throws Exception {
		proc.addNewFolder("A", null, null, null, false);
		proc.addNewFolder("A", "/A", null, null, false);
		// a second "A" at the top, a missing folder, a missing item, a folder not created
		MetadataException dup = assertThrows(MetadataException.class, () -> proc.moveFolder("A", "/A", "/", false));
		assertTrue(dup.getMessage().contains("A"), dup.getMessage());
		assertNotNull(assertThrows(MetadataException.class, () -> proc.moveFolder("Z", "/", "/A", false)).getMessage());
		assertThrows(MetadataException.class, () -> proc.moveBusinessItem("NOPE", "/A", false, false));
		assertThrows(MetadataException.class, () -> proc.moveBusinessItem("NAME", "/X/Y", false, false));
		// a data item is not moved as a filter
		assertThrows(MetadataException.class, () -> proc.moveBusinessItem("NAME", "/A", true, false));
	}
}
