/*
 * Extends a data filter retrieval filter with the ID of the composite filter the candidates are
 * meant for.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;

import java.util.List;

/**
 * Selects the data filters that may become components of the given composite filter.
 */
public class CompositeDataFilterRetrievalFilter extends DataFilterRetrievalFilter {
	private static final long serialVersionUID = 16448L;

	private final ID _compositeFilterId;

	public CompositeDataFilterRetrievalFilter(ID compositeFilterId, RetrievalFilterType type, List dataFilterTypes) {
		// Passes a null data source, so the inherited filter does not require the candidates to
		// cover any particular data source.
		super(null, type, dataFilterTypes);
		_compositeFilterId = compositeFilterId;
	}

	public ID getCompositeFilterId() {
		return _compositeFilterId;
	}
}
