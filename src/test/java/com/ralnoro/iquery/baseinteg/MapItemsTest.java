package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.MetadataException;

/** Data sources, data items, joins and filters added, listed, saved, read back and deleted. */
class MapItemsTest {
	private ProcInfoMaps proc;

	@BeforeEach
	void connect() throws Exception {
		proc = Host.connect();
		Host.newMap(proc, "Items");
	}

	@AfterEach
	void logOff() throws Exception {
		proc.closeCurrentMap();
		proc.destroySession();
	}

	/** The values of one column of getDataInfo's rows, sorted. */
	private static String[] column(String[][] rows, int column) {
		return Arrays.stream(rows).map(r -> r[column]).sorted().toArray(String[]::new);
	}

	@Test
	void itemsJoinsFilters() throws Exception {
		// a second table without columns, an item, a filter and a join, all verified on the data
		assertNull(proc.addDataSourceTable(Host.SERVER, Host.LIBRARY, Host.TABLE, "Peer", false, null, null, 0)[0]);
		proc.addDataItem(new String[] { "Sales x2", "<<Cust.SALES>>*2", null, null, "DOLLAR12.2", null, null, null, "X2" },
				new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 }, new String[3][]);
		proc.addFilter("East", "<<Cust.REGION>>='East'", null, "Eastern", "East", null, false, false);
		proc.addRelationship("Cust", "Peer", ProcInfoMaps.JOIN_TYPE_LEFT, "<<Cust.CUST_ID>>=<<Peer.CUST_ID>>", null, "J",
				ProcInfoMaps.ONE_TO_ONE, null);
		proc.saveMapToFolder("Items", Host.FOLDER, null, false);
		proc.closeCurrentMap();

		Host.openMap(proc, "Items");
		assertArrayEquals(new String[] { "Cust", "Peer" }, column(proc.getDataInfo(ProcInfoMaps.LIST_DATASOURCES), 1));
		assertArrayEquals(new String[] { "CUST_ID", "NAME", "REGION", "SALES", "X2" },
				column(proc.getDataInfo(ProcInfoMaps.LIST_DATAITEMS), 1));
		assertEquals("<<Cust.SALES>>*2", proc.getDataInfo(ProcInfoMaps.LIST_DATAITEMS)[4][4]);
		assertEquals("<<Cust.REGION>> = 'East'", proc.getDataInfo(ProcInfoMaps.LIST_FILTERS)[0][4]);
		assertEquals("[J, Sales Library.CUSTOMERS, Sales Library.CUSTOMERS, ONE_TO_ONE, LEFT, <<Cust.CUST_ID>>=<<Peer.CUST_ID>>]",
				Arrays.toString(proc.getDataInfo(ProcInfoMaps.LIST_RELATIONSHIPS)[0]));

		// delete items: a data item, the filter, the join; an unknown one only warns
		proc.deleteBMO("X2", 1, false);
		proc.deleteBMO("East", 2, false);
		proc.deleteBMO("J", 6, false);
		assertEquals(4, proc.getDataInfo(ProcInfoMaps.LIST_DATAITEMS).length);
		assertEquals(0, proc.getDataInfo(ProcInfoMaps.LIST_FILTERS).length);
		assertEquals(0, proc.getDataInfo(ProcInfoMaps.LIST_RELATIONSHIPS).length);
		assertEquals("%2zThere is no filter with the ID Stump.%n", proc.deleteBMO("Stump", 2, false)[0]);
	}

	@Test
	void updatesKeepTheItemsInTheMap() throws Exception {
		proc.addFilter("East", "<<Cust.REGION>>='East'", null, null, "East", null, false, false);
		// new IDs for the data source, a data item and the filter; the filter gets a new condition
		proc.updDataSource("Cust", "Buyers", "Buyers", null, 0);
		proc.updDataItem(new String[] { null, null, null, null, null, null, null, "NAME", "CNAME" }, new int[10],
				new String[6][]);
		proc.updFilter("East", null, "<<Buyers.REGION>>='West'", null, "West", 0, null, null, false);
		// the table keeps its columns: a new item on it, and the map saved and opened again
		proc.addDataItem(new String[] { "Sales x2", "<<Buyers.SALES>>*2", null, null, null, null, null, null, "X2" },
				new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 }, new String[3][]);
		assertEquals(0, proc.saveMapToFolder("Items", Host.FOLDER, null, false));
		proc.closeCurrentMap();

		Host.openMap(proc, "Items");
		assertArrayEquals(new String[] { "Buyers" }, column(proc.getDataInfo(ProcInfoMaps.LIST_DATASOURCES), 1));
		assertArrayEquals(new String[] { "CNAME", "CUST_ID", "REGION", "SALES", "X2" },
				column(proc.getDataInfo(ProcInfoMaps.LIST_DATAITEMS), 1));
		String[] filter = proc.getDataInfo(ProcInfoMaps.LIST_FILTERS)[0];
		assertEquals("West", filter[1]);
		assertEquals("<<Buyers.REGION>> = 'West'", filter[4]);
	}

	@Test
	void refusedItems() throws Exception {
		// a character format on a numeric item
		MetadataException format = assertThrows(MetadataException.class, () -> proc.addDataItem(
				new String[] { "Bad", "<<Cust.SALES>>+1", null, null, "$20.", null, null, null, "Bad" },
				new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 }, new String[3][]));
		assertTrue(format.getMessage().contains("$20."), format.getMessage());
		// a join to a table the map does not hold
		MetadataException join = assertThrows(MetadataException.class, () -> proc.addRelationship("Cust", "Nope",
				ProcInfoMaps.JOIN_TYPE_INNER, "<<Cust.CUST_ID>>=<<Nope.CUST_ID>>", null, null, 0, null));
		assertTrue(join.getMessage().contains("Nope"), join.getMessage());
		// a filter on a column that does not exist fails verification and is not added
		assertThrows(Exception.class, () -> proc.addFilter("Bad", "<<Cust.NOPE>>='x'", null, null, "Bad", null, false, false));
		assertEquals(0, proc.getDataInfo(ProcInfoMaps.LIST_FILTERS).length);
	}

	@Test
	void failedJoinUpdateLeavesTheJoin() throws Exception {
		proc.addDataSourceTable(Host.SERVER, Host.LIBRARY, Host.TABLE, "Peer", false, null, null, 0);
		proc.addRelationship("Cust", "Peer", ProcInfoMaps.JOIN_TYPE_LEFT, "<<Cust.CUST_ID>>=<<Peer.CUST_ID>>", null, "J",
				ProcInfoMaps.ONE_TO_ONE, null);
		// a new ID with a condition on a column that does not exist
		assertThrows(MetadataException.class, () -> proc.updRelationship("J", 0, "<<Cust.NOPE>>=<<Peer.CUST_ID>>", null,
				"J2", 0, 0, null, null));
		assertEquals("J", proc.getDataInfo(ProcInfoMaps.LIST_RELATIONSHIPS)[0][0]);
	}
}
