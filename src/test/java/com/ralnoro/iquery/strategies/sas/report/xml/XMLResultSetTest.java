package com.ralnoro.iquery.strategies.sas.report.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rows of embedded data read through the result set. */
class XMLResultSetTest {

	/** Two rows of one numeric column: 2.5, then a missing value. */
	private static XMLResultSet amounts() throws Exception {
		return new XMLResultSet(new EmbeddedData("<EmbeddedData><Variables>"
				+ "<Variable name=\"Amount\" type=\"Numeric\"/></Variables><ValuesList>"
				+ "<Values><Value>2.5</Value></Values><Values><Value missing=\"\">.</Value></Values>"
				+ "</ValuesList></EmbeddedData>"));
	}

	/** A missing number is read as null (and wasNull), a present one as its Double. */
	@Test
	void missingNumberIsNull() throws Exception {
		XMLResultSet rows = amounts();
		assertTrue(rows.next());
		assertEquals(2.5, rows.getObject(1));
		assertTrue(rows.next());
		assertNull(rows.getObject(1));
		assertTrue(rows.wasNull());
	}

	/** first() and absolute() report whether the cursor lands on a row. */
	@Test
	void cursorMovesTellWhetherTheyLandOnARow() throws Exception {
		XMLResultSet rows = amounts();
		assertTrue(rows.first());
		assertEquals(2.5, rows.getObject(1));
		assertFalse(rows.absolute(0));
		assertFalse(rows.absolute(-3));
		assertTrue(rows.absolute(-2));
	}
}
