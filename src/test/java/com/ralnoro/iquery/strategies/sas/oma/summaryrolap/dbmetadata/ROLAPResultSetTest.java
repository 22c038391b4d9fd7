package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ralnoro.storage.olap.AxisInterface;

import org.junit.jupiter.api.Test;

/** Cells of a ROLAP result set, as its metadata factory makes it. */
class ROLAPResultSetTest {

	/** A reversed range writes the values from the start ordinal on. */
	@Test
	void reversedRangeWritesFromTheStart() throws Exception {
		// four columns on one row
		Axis columns = new Axis(0);
		Axis rows = new Axis(1);
		for (int i = 0; i < 4; i++) {
			columns.addTuple(new Tuple(null));
		}
		rows.addTuple(new Tuple(null));
		ROLAPMetadataFactory factory = new ROLAPMetadataFactory();
		ROLAPResultSet cells = factory.newRolapResultSet(factory.newResultSetMetadata(new AxisInterface[] { columns, rows }), false);
		cells.setCells(0, 3, new Object[] { "a", "b", "c", "d" });
		cells.setCells(2, -1, new Object[] { "x", "y" });
		assertArrayEquals(new Object[] { "a", "b", "x", "y" }, cells.getCells(0, -1));
	}
}
