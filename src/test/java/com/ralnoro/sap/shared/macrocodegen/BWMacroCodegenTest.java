/*
 * Tests the static BWMacroCodegen helpers. The tests check that the extract program text embeds
 * the macro definitions it calls, passes the chosen options in the macro call, and deletes an old
 * log file in the home folder. They also check that a message code maps to its catalogue text.
 */
package com.ralnoro.sap.shared.macrocodegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.sap.shared.SapFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BWMacroCodegenTest
{
	/** The extract program carries the macros it calls and passes the object and the options. */
	@Test
	void extractProgram() throws Exception
	{
		SapFixture f = new SapFixture("codegen", true);
		// The object argument is upper-cased (zsales becomes object=ZSALES), the 'Y' becomes
		// merge=Y, and "RC" names the return variable.
		String ext = BWMacroCodegen.genBWExtractCode(f.engineLib, f.metaLib, "E", 'Y', "zsales", "RC");
		assertTrue(ext.contains("%macro BWext(") && ext.contains("%macro _bwrc(") && ext.contains("%macro rsdgetname("));
		assertTrue(ext.contains("%BWext(sapbwlib=SAPLIB, bwmetalib=SAPMETA,\n       merge=Y,") && ext.contains("object=ZSALES\n);"));
		// The overload taking booleans writes each option as Y or N; the call ends with return=RC
		// followed by the closing parenthesis.
		String all = BWMacroCodegen.genBWExtractCode(f.engineLib, f.metaLib, "", 'N', true, false, true, true, "RC");
		assertTrue(all.contains("extfld=N") && all.contains("extio=Y,\n       return=RC);"));
	}

	/** The old log file in the home folder is deleted. */
	@Test
	void oldLogFileIsDeleted(@TempDir Path home) throws Exception
	{
		SapFixture f = new SapFixture("codegenlog", true);
		File log = Files.createFile(home.resolve("log.txt")).toFile();
		String old = System.getProperty("user.home");
		// user.home is redirected so the generator looks in the temporary folder, and it is
		// restored in finally even if generation throws.
		System.setProperty("user.home", home.toString());
		try
		{
			BWMacroCodegen.genBWExtractCode(f.engineLib, f.metaLib, "E", 'N', "ZC", "RC");
		}
		finally
		{
			System.setProperty("user.home", old);
		}
		assertFalse(log.exists());
	}

	@Test
	void missingMetatablesMessage()
	{
		// The argument is appended to the text for the code.
		assertEquals("BW metadata tables are missing: RSDCUBE", BWMacroCodegen.getErrorMessage("error_missing_metatables", "RSDCUBE"));
	}
}
