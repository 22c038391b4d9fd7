package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * Descriptor of a table built for an export; the exporter may move it to a work library under a
 * temporary name.
 */
public class ExportAdhocTableDescriptor extends DefaultTableDescriptor {
	private static final long serialVersionUID = 16448L;

	public ExportAdhocTableDescriptor(LibraryDescriptor library, ID id, String name, String label) {
		super(library, id, name, label);
	}

	/** Replaces library name and label and table name and label. */
	public void overrideAllNames(String libName, String libLabel, String tableName, String tableLabel) {
		setLibrary(new DefaultLibraryDescriptor(libName, libLabel));
		setName(tableName);
		setLabel(tableLabel);
	}
}
