package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * A table: its library, name, label and optional unique ID.
 */
public interface TableDescriptor {
	LibraryDescriptor getLibrary();

	String getName();

	String getLabel();

	ID getId();
}
