package com.ralnoro.sap.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class R3SDUtilTest
{
	@Test
	void nameChecks()
	{
		assertTrue(R3SDUtil.isValidSASName("MARA_1"));
		assertFalse(R3SDUtil.isValidSASName("/BIC/AZSALES00"));
		assertFalse(R3SDUtil.isValidSASName("1ABC", R3SDUtil.CREATE_TABLE_NAME));
		assertTrue(R3SDUtil.isValidSASName("1ABC", R3SDUtil.CREATE_COLUMN_NAME));
		assertFalse(R3SDUtil.isValidSASName("", R3SDUtil.CREATE_COLUMN_NAME));
		assertFalse(R3SDUtil.isValidSASName("A234567890123456789012345678901", R3SDUtil.CREATE_COLUMN_NAME));
		assertEquals("_1st_qtr_sales", R3SDUtil.createSASName("1st qtr-sales", R3SDUtil.CREATE_COLUMN_NAME));
		assertEquals("_BIC_AZSA", R3SDUtil.createSASName("/BIC/AZSALES00", R3SDUtil.CREATE_TABLE_NAME, 9, true));
	}

	@Test
	void typeCodes()
	{
		assertEquals(R3SDUtil.ABAP_CHAR, R3SDUtil.convertStringToAbapType("CHAR"));
		assertEquals(R3SDUtil.ABAP_VARC, R3SDUtil.convertStringToAbapType("VARC"));
		assertEquals(R3SDUtil.ABAP_UNKNOWN, R3SDUtil.convertStringToAbapType("char"));
	}
}
