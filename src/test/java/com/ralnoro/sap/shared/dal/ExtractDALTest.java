/*
 * Tests the two extract layers. Each writes its generated program to a file in a temporary folder.
 * The test reads the file back, or the server log, for the macro calls and options. It also checks
 * that a nonzero return code from the warehouse extract becomes an exception carrying the
 * catalogue message.
 */
package com.ralnoro.sap.shared.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.sap.shared.SapFixture;
import com.ralnoro.workspace.WsAppServerFailException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The extract programs: ERP metadata extract and BW metadata extract. */
class ExtractDALTest
{
	@Test
	void erpExtractProgram(@TempDir Path dir) throws Exception
	{
		SapFixture f = new SapFixture("erpextract", false);
		SAPExtractDataAccessLayer dal = f.init(new SAPExtractDataAccessLayer());
		// Each pair is low and high. A low value alone gives EQ, both give BETWEEN, and a pair of
		// nulls is skipped. Values are upper-cased and the conditions are joined with "\n OR "
		// inside one pair of parentheses.
		String clause = dal.getRangeClause(new String[][] { { "mara", null }, { null, null }, { "a", "c" } });
		assertEquals("(TABNAME EQ 'MARA'\n OR TABNAME BETWEEN 'A' and 'C')", clause);
		// When no pair has a value, the result is null rather than an empty clause.
		assertNull(dal.getRangeClause(new String[][] { { null, null } }));

		File code = dir.resolve("extract.sas").toFile();
		// The written program starts with a libname statement and holds the WHERE clause from
		// above; the %extrr3fl call appears only in the server log.
		dal.extractMetaData(clause, true, true, true, false, true, false, code);
		String text = new String(Files.readAllBytes(code.toPath()));
		assertTrue(text.startsWith("libname SAPMETA;"));
		assertTrue(text.contains("%extrr3tb(outlib = SAPMETA,") && text.contains("WHERE=(TABNAME EQ 'MARA'"));
		assertTrue(text.contains("TABLES_ONLY=N") && text.contains("%extrr3dh(outlib=SAPMETA,"));
		assertTrue(f.server.getLog().contains("%extrr3fl(outlib = SAPMETA,"));
	}

	@Test
	void bwExtractReportsTheMacroError(@TempDir Path dir) throws Exception
	{
		SapFixture f = new SapFixture("bwextract", false);
		BWExtractDataAccessLayer dal = f.init(new BWExtractDataAccessLayer());
		// The return-code table is created after init and read when the extract runs; its single
		// row of 0 lets the first extract pass.
		f.sql("CREATE TABLE WORK.RETURNCODETAB (RETURNCODE INT, MSGCODE VARCHAR(40), MESSAGE VARCHAR(200))",
			"INSERT INTO WORK.RETURNCODETAB VALUES (0, '', '')");
		File code = dir.resolve("bw.sas").toFile();
		dal.extractMetaData(true, true, true, false, false, code);
		assertTrue(new String(Files.readAllBytes(code.toPath())).contains("%BWext(sapbwlib=SAPLIB, bwmetalib=SAPMETA,"));

		// A return code of 8 makes the three-argument overload throw, here with a null file, using
		// the message for error_missing_table plus the MESSAGE value.
		f.sql("UPDATE WORK.RETURNCODETAB SET RETURNCODE = 8, MSGCODE = 'error_missing_table', MESSAGE = 'RSDCUBE'");
		WsAppServerFailException e = assertThrows(WsAppServerFailException.class, () -> dal.extractMetaData("zsales", true, null));
		assertEquals("A table is missing: RSDCUBE", e.getMessage());
	}
}
