/*
 * Describes a relational table as a physical resource that is also a property change listener: its
 * columns, keys, access paths, data set options as a string, DBMS and SAS names, and owning
 * schema.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A relational table.
 */
public interface Table extends PhysicalResource, PropertyChangeListener
{
	List<AccessPath> getAccessPaths() throws MetadataException;

	List<Column> getColumns() throws MetadataException;

	String getDataSetOptionsAsString() throws MetadataException;

	String getDbmsName() throws MetadataException;

	List<Key> getKeys() throws MetadataException;

	<T extends Key> List<T> getKeys(Class<T> type) throws MetadataException;

	/**
	 * Exposes the table's property change listeners as a list; unlike the metadata getters, it
	 * declares no MetadataException.
	 */
	List<PropertyChangeListener> getListeners();

	RelationalSchema getRelationalSchema() throws MetadataException;

	String getSasName() throws MetadataException;
}
