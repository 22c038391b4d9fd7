package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Thrown when a data filter cannot be deleted because other objects (their descriptors are kept)
 * refer to it.
 */
public class DataFilterReferencedException extends WarrantyException {
	private static final long serialVersionUID = 16448L;

	private final ID _dataFilterId;
	private final Collection _referencedBy;

	public DataFilterReferencedException(ID dataFilterId, Collection referencedBy) {
		super("Data filter " + dataFilterId + " is referenced by " + referencedBy);
		_dataFilterId = dataFilterId;
		_referencedBy = referencedBy == null ? new ArrayList() : new ArrayList(referencedBy);
	}

	public ID getDataFilterId() { return _dataFilterId; }
	public Collection getReferencedBy() { return _referencedBy; }
}
