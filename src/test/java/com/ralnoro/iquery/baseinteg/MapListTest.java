/*
 * Reads maps through IMEMapList, which lists the maps of a folder and runs one as a query over the
 * H2 rows. Before all tests, ListA is saved with filters East, Big and NotEast, and ListB with
 * none, on one session that all tests share. Queries follow a fixed order: getContentsInfo,
 * setFilterInfo, executeQuery, then getRowCount or getRows, and closeResultSet. A filter clause
 * refers to the filters by their indexes in the array passed with it, and a dyF filter refers to
 * data items by their indexes.
 */
package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.report.config.StartPFS;

/** The maps of a folder listed, and read as data with rows from H2 (filter-index clauses). */
class MapListTest {
	/**
	 * Static so that the maps saved once in twoMaps serve every test, and the list gets its
	 * session context from here.
	 */
	private static ProcInfoMaps proc;

	@BeforeAll
	static void twoMaps() throws Exception {
		proc = Host.connect();
		Host.newMap(proc, "ListA");
		proc.addFilter("East", "<<Cust.REGION>>='East'", null, null, "East", null, false, false);
		proc.addFilter("Big", "<<Cust.SALES>> > 1000", null, null, "Big", null, false, false);
		proc.addFilter("NotEast", "<<Cust.REGION>> ne 'East'", null, null, "NotEast", null, false, false);
		proc.saveMapToFolder("ListA", Host.FOLDER, null, false);
		Host.newMap(proc, "ListB");
		proc.saveMapToFolder("ListB", Host.FOLDER, null, false);
		proc.closeCurrentMap();
	}

	@AfterAll
	static void logOff() throws Exception {
		proc.destroySession();
	}

	private static IMEMapList list(String folder, String map) throws Exception {
		// A null map name lists the whole folder. The list runs on proc's session context, so proc
		// must still be signed in.
		return new IMEMapList("Foundation", folder, map, 0,
				StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"), proc.getSessionContext());
	}

	/** The NAME column of the rows the map returns with the filter clause. */
	private static List<String> names(String clause, String[] filters, String[] dataItems) throws Exception {
		IMEMapList list = list(Host.FOLDER, "ListA");
		list.getContentsInfo(0);
		list.setFilterInfo(0, clause, filters, dataItems);
		list.executeQuery(0, 100);
		int columns = list.getColumnCount(0);
		// getRows gives every value of the requested rows in one string split by NUL characters,
		// row after row.
		String[] values = list.getRows(0, 1, list.getRowCount(0)).split("\0");
		list.closeResultSet(0);
		List<String> names = new ArrayList<String>();
		// NAME is column 1 of each row. With 4 columns and 3 rows, the names sit at indexes 1, 5
		// and 9.
		for (int i = 1; i < values.length; i += columns)
			names.add(values[i]);
		return names;
	}

	@Test
	void listFolder() throws Exception {
		IMEMapList list = list(Host.FOLDER, null);
		assertEquals(2, list.getCountOfMaps());
		assertEquals("ListA", list.getMapMetadata()[0]);
		// Both the metadata array and getMap keep the maps in the order ListA, ListB.
		assertEquals("ListB", list.getMap(1).getMapAttribute("name"));
		// the contents: name, type and length of each column
		String[][] contents = list.getContentsInfo(0);
		// Column 3 is SALES: numeric, length 8, with format DOLLAR12.2. Only the first four fields
		// are compared.
		assertArrayEquals(new String[] { "SALES", "N", "8", "DOLLAR12.2" }, java.util.Arrays.copyOf(contents[3], 4));
		list.initializeFilterInfo(0);
		// The filter IDs come back in the order they were added to ListA.
		assertArrayEquals(new String[] { "East", "Big", "NotEast" }, list.getFilterID(0));
	}

	@Test
	void readRowsWithFilterClauses() throws Exception {
		assertEquals(List.of("Acme", "Birch", "Cobalt"), names(null, new String[0], null));
		String[] filters = { "East", "Big" };
		// Clause "0" is filter 0, East, which keeps Acme and Cobalt. Each call gets its own copy
		// of the array.
		assertEquals(List.of("Acme", "Cobalt"), names("0", filters.clone(), null));
		// East and not Big (above 1000): Acme, with 1200.5, is Big, so only Cobalt stays.
		assertEquals(List.of("Cobalt"), names("0 AND NOT 1", filters.clone(), null));
		assertEquals(List.of("Birch"), names("0", new String[] { "NotEast" }, null));
		// Filter 2 compares data item 0, NAME, with 'Cobalt'. Acme is East and Big, so NOT (East
		// AND NOT Big) holds. Birch is not East, so it holds too. Cobalt is East and not Big, so
		// it is dropped. Neither kept row is named Cobalt.
		assertEquals(List.of("Acme", "Birch"), names("NOT (0 AND NOT 1) AND NOT 2", new String[] { "East", "Big",
				"dyF(\" <<0>> = 'Cobalt'\")" }, new String[] { "NAME" }));
	}

	@Test
	void refusedReads() throws Exception {
		assertTrue(assertThrows(IMLEException.class, () -> list(Host.FOLDER, "Nope")).getMessage().contains("information map"));
		// The folder exists but holds no maps, which is refused with its own message.
		assertTrue(assertThrows(IMLEException.class, () -> list("/Shared Data/Tables", null)).getMessage().contains("no information maps"));
		assertEquals("The folder does not exist or cannot be read.",
				assertThrows(IMLEException.class, () -> list("/Shared Data/Nope", null)).getMessage());
		// XOR is not accepted in a filter clause.
		assertTrue(assertThrows(Exception.class, () -> names("0 XOR 1", new String[] { "East", "Big" }, null)).getMessage()
				.contains("filter clause"));
		// The dyF filter's data item NOPE is not in the map, and the error names it.
		assertTrue(assertThrows(Exception.class, () -> names("0", new String[] { "dyF(\" <<0>> = 'x'\")" },
				new String[] { "NOPE" })).getMessage().contains("NOPE"));
	}

	@Test
	void secondQueryCountsItsOwnRows() throws Exception {
		IMEMapList list = list(Host.FOLDER, "ListA");
		list.getContentsInfo(0);
		list.setFilterInfo(0, null, new String[0], null);
		list.executeQuery(0, 100);
		assertEquals(3, list.getRowCount(0));
		list.closeResultSet(0);
		// The same list runs again after closeResultSet. The count of 2 (Acme and Cobalt) shows
		// that it counts the new result and not the first one.
		list.setFilterInfo(0, "0", new String[] { "East" }, null);
		list.executeQuery(0, 100);
		assertEquals(2, list.getRowCount(0));
		list.closeResultSet(0);
	}
}
