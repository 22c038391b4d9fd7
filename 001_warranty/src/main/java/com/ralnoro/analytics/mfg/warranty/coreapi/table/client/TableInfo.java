package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;

/**
 * A table's metadata with the type of server its rows are read from.
 */
public class TableInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final TableMetadata _tableMetadata;
	private final int _serverType;

	public TableInfo(TableMetadata tableMetadata, int serverType) {
		_tableMetadata = tableMetadata;
		_serverType = serverType;
	}

	public TableMetadata getTableMetadata() {
		return _tableMetadata;
	}

	public int getServerType() {
		return _serverType;
	}
}
