/*
 * Identifies a table by library and name, with an optional ID and a display label. Equality takes
 * any TableDescriptor and compares table name and library name ignoring case, leaving out ID and
 * label; hashCode uses only the upper-cased table name, so descriptors differing just in case hash
 * alike. The protected setters let subclasses rename the table.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A table given by library, name and label. Descriptors are equal when library and table names
 * are (ignoring case).
 */
public class DefaultTableDescriptor implements TableDescriptor, Serializable {
	private static final long serialVersionUID = 16448L;

	private LibraryDescriptor _library;
	private ID _id;
	private String _name;
	private String _label;

	public DefaultTableDescriptor(LibraryDescriptor library, ID id, String name, String label) {
		_library = library;
		_id = id;
		_name = name;
		_label = label;
	}

	public DefaultTableDescriptor(LibraryDescriptor library, String name, String label) {
		// No ID is given, so getId returns null.
		this(library, null, name, label);
	}

	public LibraryDescriptor getLibrary() {
		return _library;
	}

	public ID getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _label;
	}

	protected void setLibrary(LibraryDescriptor library) {
		_library = library;
	}

	protected void setName(String name) {
		_name = name;
	}

	protected void setLabel(String label) {
		_label = label;
	}

	public boolean equals(Object o) {
		if (!(o instanceof TableDescriptor)) {
			return false;
		}
		TableDescriptor td = (TableDescriptor) o;
		// A missing library counts as a null library name, so two descriptors without a library
		// match on table name alone; SALES.Claims equals sales.CLAIMS.
		return equalsIgnoreCase(_name, td.getName()) && equalsIgnoreCase(libName(_library), libName(td.getLibrary()));
	}

	public int hashCode() {
		return _name == null ? 0 : _name.toUpperCase().hashCode();
	}

	public String toString() {
		// Gives library name, a dot and table name, with "null" for a missing part.
		return libName(_library) + "." + _name;
	}

	private static String libName(LibraryDescriptor ld) {
		return ld == null ? null : ld.getName();
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
