/*
 * Saves maps with and without a text prompt through ProcInfoMaps, reads them back from Host.FOLDER
 * through IMEMapList, and checks the prompts listed; it also checks that addTextPrompt refuses bad
 * definitions. Each test gets a fresh session and a new map named "Prompted" from Host, and ends
 * by closing the map and destroying the session. To read a map, the tests call getContentsInfo,
 * initializeFilterInfo and initializePromptInfo on entry 0 in that order, and only then ask for
 * prompts.
 */
package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.report.config.StartPFS;

/** Prompts added to a map, saved, and listed by the reading host. */
class PromptsTest {
	/**
	 * Replaced before each test, so no state carries over between tests.
	 */
	private ProcInfoMaps proc;

	@BeforeEach
	void connect() throws Exception {
		proc = Host.connect();
		Host.newMap(proc, "Prompted");
	}

	@AfterEach
	void logOff() throws Exception {
		proc.closeCurrentMap();
		proc.destroySession();
	}

	@Test
	void textPromptSavedAndListed() throws Exception {
		// a text prompt the user fills in, used by a filter
		proc.addTextPrompt(new String[] { "Region", "RegionPrompt", "Which region", "Region", null, null, null, null },
				new int[8], new boolean[] { false, false, false, false, false, true, false, false }, // user values allowed
				new String[][] { { "East" }, null });
		// The filter names the prompt by its ID, RegionPrompt, not by its name Region;
		// getFilterPrompts below returns that ID.
		proc.addFilter("ByRegion", "<<Cust.REGION>> = prompt::<<RegionPrompt>>", null, null, "ByRegion", null, false, false);
		proc.saveMapToFolder("Prompted", Host.FOLDER, null, false);

		// Reads the map only after the save above, because the list loads it by folder and name.
		IMEMapList list = new IMEMapList("Foundation", Host.FOLDER, "Prompted", 0,
				StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"), proc.getSessionContext());
		list.getContentsInfo(0);
		list.initializeFilterInfo(0);
		// Index 2 of the returned counts is the one checked here, as the number of filter prompts.
		int[] counts = list.initializePromptInfo(0);
		String[][] prompts = list.getAllPromptsInfo(0);
		// one filter prompt: kind, ID, name, ..., type
		assertEquals(1, counts[2]);
		// Takes columns 0, 2 and 5 of the only prompt row. Column 1, the ID, is checked against
		// the filter's prompt list on the next line.
		assertEquals("[FILTER, Region, Char]", Arrays.toString(new String[] { prompts[0][0], prompts[0][2], prompts[0][5] }));
		// The filter's link to its prompt survives the save: ByRegion lists exactly the ID found
		// in column 1.
		assertEquals(Arrays.asList(prompts[0][1]), Arrays.asList(list.getFilterPrompts(0, "ByRegion")));
	}

	@Test
	void unpromptedMapListsNoMapPrompts() throws Exception {
		proc.saveMapToFolder("Prompted", Host.FOLDER, null, false);
		IMEMapList list = new IMEMapList("Foundation", Host.FOLDER, "Prompted", 0,
				StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"), proc.getSessionContext());
		list.getContentsInfo(0);
		list.initializeFilterInfo(0);
		list.initializePromptInfo(0);
		// Uses .length, so getMapPrompts must return an empty array here, not null.
		assertEquals(0, list.getMapPrompts(0).length);
	}

	@Test
	void refusedPrompts() {
		// a maximum length below the minimum
		MetadataException e = assertThrows(MetadataException.class, () -> proc.addTextPrompt(new String[] { "P", "P1", null,
				"P", null, null, null, null }, new int[] { 0, 0, 0, 0, 5, 3, 0, 0 }, new boolean[8], new String[2][]));
		// Checks only that the message contains 3, the value at index 5 of the int array.
		assertTrue(e.getMessage().contains("3"), e.getMessage());
		// A String array of 7 entries, not 8, is refused even though the int and boolean arrays
		// keep their length of 8.
		assertThrows(MetadataException.class, () -> proc.addTextPrompt(new String[7], new int[8], new boolean[8], new String[2][]));
	}
}
