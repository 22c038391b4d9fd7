/*
 * Creates in-memory tables, columns and SAS libraries through one eagerly built shared instance.
 * newTable(BusinessQuery) fills a table with columns derived from the query's result items.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.util.DataSelectionUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InMemoryFactory {

	private static InMemoryFactory _instance = new InMemoryFactory();
	
	private InMemoryFactory() {
	}
	
	public static InMemoryFactory getInstance() {
		return _instance;
	}

	/**
	 * Keeps the order of the result items and skips items whose role is HIDDEN, so a query with
	 * three result items, one of them hidden, gives a two-column table. Each column is created
	 * with the new table passed in.
	 */
	public InMemoryTable newTable(BusinessQuery bizQuery) throws MetadataException {
		InMemoryTable table = new InMemoryTable();
		List columns = new ArrayList();
		List dataItems = bizQuery.getResultItems();
		for (Iterator it=dataItems.iterator(); it.hasNext(); ) {
			DataItem dataItem = (DataItem) it.next();
			if (bizQuery.getResultItemRole(dataItem) != Role.HIDDEN) {
				columns.add(DataSelectionUtilities.createColumn(dataItem, table));
			}
		}
		table.setColumns(columns);
		return table;
	}
	
	public InMemoryTable newTable() throws MetadataException {
		return new InMemoryTable();
	}
	
	public InMemoryColumn newColumn() throws MetadataException {
		return new InMemoryColumn();
	}

	public InMemorySASLibrary newSASLibrary() throws MetadataException {
		return new InMemorySASLibrary();
	}

}
