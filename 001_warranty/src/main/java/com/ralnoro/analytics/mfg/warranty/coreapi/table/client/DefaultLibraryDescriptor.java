/*
 * Holds a library's name and label in plain fields; the package-private setters let same-package
 * code rename it after construction, and toString gives the name alone, without the label.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;

/**
 * A library given by name and label.
 */
public class DefaultLibraryDescriptor implements LibraryDescriptor, Serializable {
	private static final long serialVersionUID = 16448L;

	private String _name;
	private String _label;

	public DefaultLibraryDescriptor(String name, String label) {
		_name = name;
		_label = label;
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _label;
	}

	void setName(String name) {
		_name = name;
	}

	void setLabel(String label) {
		_label = label;
	}

	public String toString() {
		return _name;
	}
}
