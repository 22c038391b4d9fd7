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
	@Test
	void everyGenerator() throws Exception
	{
		SapFixture f = new SapFixture("codegen", true);
		String ext = BWMacroCodegen.genBWExtractCode(f.engineLib, f.metaLib, "E", 'Y', "zsales", "RC");
		assertTrue(ext.contains("%macro BWext(") && ext.contains("%macro _bwrc(") && ext.contains("%macro rsdgetname("));
		assertTrue(ext.contains("libname SAPLIB;") && ext.contains("%let bwlib=SAPMETA;"));
		assertTrue(ext.contains("%BWext(sapbwlib=SAPLIB, bwmetalib=SAPMETA,\n       merge=Y,") && ext.contains("object=ZSALES\n);"));
		String all = BWMacroCodegen.genBWExtractCode(f.engineLib, f.metaLib, "", 'N', true, false, true, true, "RC");
		assertTrue(all.contains("extfld=N") && all.contains("extio=Y") && all.contains("return=RC);") && all.contains("extio=Y,\n       return=RC);"));

		assertTrue(BWMacroCodegen.genBWInfoCubeListOfTablesCode("M", "ZC", "work", "T", "RC").contains("%BWListOfTables(\n       bwmetalib=M,\n       object=ZC,\n       objType=INFOCUBE,"));
		String ods = BWMacroCodegen.genBWListOfTablesCode("M", "ZO", false, "work", "T", "RC");
		assertTrue(ods.contains("objType=ODS") && ods.contains("%macro BWDatamodel(") && ods.contains("%checkvalidity;"));
		assertTrue(BWMacroCodegen.genBWDataModelCode("M", "ZC", true, true, "work", "DM", "RC").contains("sapColNm=FIELDNAME,\n   return=RC);"));
		assertTrue(BWMacroCodegen.genBWListOfInfoObjectsCode("M", "ZO", false, "work", "IO", "RC").contains("%macro BWlistOfInfoobjects(") );
		assertTrue(BWMacroCodegen.genBWTreeMacroCode("M", "work", "TREE", "RC").contains("%bwtree(\n   bwmetalib=M, \n   out=work.TREE,"));
		String io = BWMacroCodegen.genBWInfoObjectDataModelMacroCode("M", "work", "IN", "IOBJ", "work", "OUT", "RC");
		assertTrue(io.contains("%macro BWIODatamodel(") && io.contains("id=IOBJ,") && io.contains("delete OUT;"));
	}

	@Test
	void errorMessagesFromTheCatalogue()
	{
		assertEquals("The InfoCube or ODS object is not valid: ZX", BWMacroCodegen.getErrorMessage("ERROR_INVALID_OBJECT", "ZX"));
		assertEquals("The BW metadata code failed.", BWMacroCodegen.getErrorMessage(""));
		assertEquals("", BWMacroCodegen.getErrorMessage("something_else"));
	}

	/** The old log file in the home folder is deleted (it used to look for "home:log.txt"). */
	@Test
	void oldLogFileIsDeleted(@TempDir Path home) throws Exception
	{
		SapFixture f = new SapFixture("codegenlog", true);
		File log = Files.createFile(home.resolve("log.txt")).toFile();
		String old = System.getProperty("user.home");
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
}
