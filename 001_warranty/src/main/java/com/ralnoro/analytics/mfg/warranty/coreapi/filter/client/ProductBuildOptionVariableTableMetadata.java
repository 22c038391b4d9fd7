package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;

import java.util.List;

/**
 * The lookup table of a data source's product build option variables: variable codes (without
 * the variable name prefix) and descriptions, with the data mart table they belong to.
 */
public class ProductBuildOptionVariableTableMetadata extends LookupTableMetadata {
	private static final long serialVersionUID = 16448L;

	private final DataSource _dataSource;
	private final ID _dataMartTableId;
	private final String _varPrefix;

	public ProductBuildOptionVariableTableMetadata(TableDescriptor td, List columnMetadata, Pagination pagination,
		String whereClause, DataSource dataSource, ID dataMartTableId, String varPrefix) {
		super(td, columnMetadata, pagination, whereClause);
		_dataSource = dataSource;
		_dataMartTableId = dataMartTableId;
		_varPrefix = varPrefix;
	}

	public DataSource getDataSource() {
		return _dataSource;
	}

	public ID getDataMartTableId() {
		return _dataMartTableId;
	}

	/** The prefix that makes a variable name from a code. */
	public String getVarPrefix() {
		return _varPrefix;
	}
}
