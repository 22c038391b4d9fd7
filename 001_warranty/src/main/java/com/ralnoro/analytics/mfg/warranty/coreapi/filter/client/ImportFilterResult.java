package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * The result of importing a data filter: the source ID and the ID of the copy (null when the
 * filter was not accessible).
 */
public class ImportFilterResult implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _sourceId;
	private final ID _newId;

	public ImportFilterResult(ID sourceId, ID newId) {
		_sourceId = sourceId;
		_newId = newId;
	}
}
