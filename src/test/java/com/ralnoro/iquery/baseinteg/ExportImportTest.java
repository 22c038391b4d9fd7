/*
 * Round-trips a saved map through three export formats and brings it back through their imports.
 * Before each test the map "Exp" is saved in Host.FOLDER with one filter, East, and then closed.
 * Each test exports it to a temporary directory, imports it back and reads the result. The import
 * lands in the open map or in another folder. An XML import makes a current map on the session
 * that can be saved or edited straight away. Failing names must raise MetadataException. Each test
 * ends by destroying the session.
 */
package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;

/** XML, localization and package export and import of saved maps. */
class ExportImportTest {
	/**
	 * One session per test, made in savedMap and ended in logOff.
	 */
	private ProcInfoMaps proc;

	/** Export takes the folder with its repository ("/Foundation/...") or without (in the default repository). */
	private static final String REPOS_FOLDER = "/Foundation" + Host.FOLDER;

	/**
	 * JUnit makes a new empty directory for each test, so files written there cannot clash between
	 * tests.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void savedMap() throws Exception {
		// Host.connect starts the services and loads the rows only once per JVM. Later calls only
		// sign in again.
		proc = Host.connect();
		Host.newMap(proc, "Exp");
		proc.addFilter("East", "<<Cust.REGION>>='East'", null, "Eastern customers", "East", null, false, false);
		proc.saveMapToFolder("Exp", Host.FOLDER, null, false);
		// The map is closed so that each test begins with no map open and must open or import one
		// itself.
		proc.closeCurrentMap();
	}

	@AfterEach
	void logOff() throws Exception {
		proc.destroySession();
	}

	@Test
	void xmlExportAndImport() throws Exception {
		// The string form returns the XML, which names each filter by its imid attribute.
		String xml = proc.exportInformationMap("Exp", Host.FOLDER);
		assertTrue(xml.contains("imid=\"East\""), xml);
		File file = dir.resolve("Exp.xml").toFile();
		proc.exportInformationMap("Exp", Host.FOLDER, file.getPath());

		// The import makes the map current. Index 2 of the result holds its name and index 3 the
		// kind of data source.
		Object[] imported = proc.importInformationMap(null, null, file.getPath(), false);
		assertEquals("Exp", imported[2]);
		assertEquals("TABLE", imported[3]);
		// Saved under a new name so that the original "Exp" stays as it was.
		proc.saveMapToFolder("Imported", Host.FOLDER, null, false);
		proc.closeCurrentMap();
		Host.openMap(proc, "Imported");
		assertEquals("East", proc.getDataInfo(ProcInfoMaps.LIST_FILTERS)[0][1]);
		proc.closeCurrentMap();
		// A map that does not exist in the folder cannot be exported.
		assertThrows(MetadataException.class, () -> proc.exportInformationMap("Nope", Host.FOLDER));
	}

	@Test
	void localizationExportAndImport() throws Exception {
		File file = dir.resolve("Exp.locprop").toFile();
		// The folder is given with its repository prefix. A null first element of the result means
		// the export reported no error.
		assertNull(proc.exportLocProperties(new String[][] { { REPOS_FOLDER, "Exp" } }, new boolean[] { false },
				file.getPath(), false)[0]);
		// The properties file is read as UTF-8.
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.contains("Eastern customers"), text);

		// the French translation sits beside it as Exp_fr.locprop; the import takes the base name
		// and sets the texts on the open map, which keeps them when saved and opened again
		Files.write(dir.resolve("Exp_fr.locprop"), text.replace("Eastern customers", "Clients de l'est").getBytes("UTF-8"));
		Host.openMap(proc, "Exp");
		assertNull(proc.importLocProperties(new String[] { "fr_FR" }, dir.resolve("Exp").toString())[0]);
		proc.saveMapToFolder("Exp", Host.FOLDER, null, false);
		proc.closeCurrentMap();
		// Element 1 of openMap's result is the map object. It is cast to InformationMapImpl2 to
		// read its properties for a given locale.
		InformationMapImpl2 map = (InformationMapImpl2) Host.openMap(proc, "Exp")[1];
		StringWriter french = new StringWriter();
		map.getLocalizableProperties(Locale.FRANCE).save(french);
		proc.closeCurrentMap();
		assertTrue(french.toString().contains("Description=Clients de l'est"), french.toString());
		// A blank base name is refused.
		assertThrows(MetadataException.class, () -> proc.importLocProperties(new String[] { "fr_FR" }, " "));
	}

	@Test
	void localizationFileNameRelativeToWorkingDirectory() throws Exception {
		// a relative name is the file in the working directory, not at the filesystem root
		File file = new File("target", "ExpRel.locprop");
		// The file is deleted first, so a true from the delete below shows that this export
		// created it.
		file.delete();
		// The name is given without an extension, and the export adds ".locprop" to it.
		assertNull(proc.exportLocProperties(new String[][] { { REPOS_FOLDER, "Exp" } }, new boolean[] { false },
				"target" + File.separator + "ExpRel", false)[0]);
		assertTrue(file.delete());
		// After the delete no ExpRel file is left to import, so the import fails.
		assertThrows(MetadataException.class, () -> proc.importLocProperties(new String[] { "fr_FR" }, "ExpRel"));
	}

	@Test
	void packageExportAndImport() throws Exception {
		File spk = dir.resolve("maps.spk").toFile();
		// Here the folder has no repository prefix, which REPOS_FOLDER's comment allows.
		assertNull(proc.exportToPackage(new String[][] { { Host.FOLDER, "Exp" } }, new boolean[] { false }, spk.getPath(),
				false, false, false)[0]);
		assertTrue(spk.length() > 0);
		// Imports the package into /Shared Data/Tables with every flag false.
		proc.importFromPackage(new String[] { spk.getPath(), "/Shared Data/Tables", null, null }, new boolean[5], 0);
		// A 0 shows that the map was found and deleted in the target folder, which also clears it
		// away.
		assertEquals(0, proc.delMapFromFolder("Exp", "/Shared Data/Tables"));
	}

	@Test
	void importedMapEditedOnAFreshInstance() throws Exception {
		File file = dir.resolve("Exp.xml").toFile();
		proc.exportInformationMap("Exp", Host.FOLDER, file.getPath());
		// A second session, apart from proc, that has never opened a map.
		ProcInfoMaps fresh = Host.connect();
		// The import alone gives the new session a current map, which the edit then changes. The
		// test passes if no call throws.
		fresh.importInformationMap(null, null, file.getPath(), false);
		fresh.editCurrentMap(new String[] { "edited", null }, new boolean[5], new int[4], new Object[4]);
		fresh.closeCurrentMap();
		fresh.destroySession();
	}
}
