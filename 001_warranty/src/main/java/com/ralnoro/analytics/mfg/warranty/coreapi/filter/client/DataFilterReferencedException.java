package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.Collection;

/**
 * Thrown when a data filter cannot be deleted because other objects (whose descriptors the message
 * lists) refer to it.
 */
public class DataFilterReferencedException extends WarrantyException {
	private static final long serialVersionUID = 16448L;

	public DataFilterReferencedException(ID dataFilterId, Collection referencedBy) {
		super("Data filter " + dataFilterId + " is referenced by " + referencedBy);
	}
}
