/*
 * Index key that holds the index, table and key columns given at construction and hands them back
 * unchanged. OMAIndex builds one even when its repository lookups failed, so the table and the
 * column list may be null. Label and description are always null.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.List;

public class OMAIndexKey extends IQObjectConvenience implements IndexKey {

	private OMAIndex omaIndex;
	private OMATable omaTable;
	private List omaColumns;
	
	public OMAIndexKey(OMAIndex omaIndex, OMATable omaTable, List omaColumns) {
		this.omaIndex = omaIndex;
		this.omaTable = omaTable;
		// Stored as returned by newList; getColumns hands out this same stored list on every call.
		this.omaColumns = newList(omaColumns);
	}
	
	public Index getIndex() {
		return omaIndex;
	}
	
	public List getColumns() throws MetadataException {
		return omaColumns;
	}

	public Table getTable() throws MetadataException {
		return omaTable;
	}

	public String getLabel() {
		return null;
	}

	public String getDescription() {
		return null;
	}
    
}
