/*
 * Tests SearchDataAccessLayer in two steps: a table search by name, then a search within its
 * results by text. Each SearchSubObject has createSearchResults called on it before
 * getSearchResults reads what was found. The second object names the first as its parent, so only
 * the first search's results are searched.
 */
package com.ralnoro.sap.shared.visual.metadata.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.sap.shared.SapFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

class SearchDataAccessLayerTest
{
	@Test
	void tableSearchAndSearchWithin() throws Exception
	{
		SapFixture f = new SapFixture("search", true);
		SearchDataAccessLayer dal = f.init(new SearchDataAccessLayer());
		SearchInput input = new SearchInput("mar", SearchInput.CONTAINS, false, new short[] { SearchInput.PART_NAME }, 10);
		SearchSubObject tables = new SearchSubObject(input, SearchSubObject.TABLE, 1, null);
		// Results must be created before they can be read for the same sub-object.
		dal.createSearchResults(tables);
		List found = dal.getSearchResults(tables);
		assertEquals(2, found.size());
		// A result prints as "name - description" and reports node type 'T' for a table.
		assertEquals("MARA - General Material Data", found.get(0).toString());
		assertEquals('T', ((SearchResultObject)found.get(0)).getNodeType());

		SearchInput text = new SearchInput("Plant", SearchInput.CONTAINS, true, new short[] { SearchInput.PART_TEXT }, 0);
		// The parent argument limits this search to the two tables found above; the label is the
		// type label, then ": ", then the search text.
		SearchSubObject within = new SearchSubObject(text, SearchSubObject.TABLE, 2, tables);
		dal.createSearchResults(within);
		found = dal.getSearchResults(within);
		// Of the two tables, only MARC has text containing "Plant".
		assertEquals(1, found.size());
		assertEquals("MARC", ((SearchResultObject)found.get(0)).getName());
		assertEquals("Tables: Plant", within.getLabel());
	}
}
