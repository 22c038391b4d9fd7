package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * A library (schema) holding tables: its name and display label.
 */
public interface LibraryDescriptor {
	String getName();

	String getLabel();
}
