package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;

/**
 * Selects which domain objects a workspace retrieval returns.
 */
public class RetrievalFilter implements Serializable {
	private static final long serialVersionUID = 16448L;

	private RetrievalFilterType _type;

	public RetrievalFilter(RetrievalFilterType type) {
		_type = type;
	}

	public RetrievalFilterType getType() {
		return _type;
	}
}
