package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;

import java.util.List;

/**
 * Selects data filters by ownership/visibility, by type (DataFilterType) and optionally by a data
 * source they must cover.
 */
public class DataFilterRetrievalFilter extends RetrievalFilter {
	private static final long serialVersionUID = 16448L;

	private final DataSource _dataSource;
	private final List _dataFilterTypes;

	public DataFilterRetrievalFilter(DataSource dataSource, RetrievalFilterType type, List dataFilterTypes) {
		super(type);
		_dataSource = dataSource;
		_dataFilterTypes = dataFilterTypes;
	}

	/** The data source the filters must cover, or null for any. */
	public DataSource getDataSource() {
		return _dataSource;
	}

	/** The allowed types (DataFilterType). */
	public List getDataFilterTypes() {
		return _dataFilterTypes;
	}
}
