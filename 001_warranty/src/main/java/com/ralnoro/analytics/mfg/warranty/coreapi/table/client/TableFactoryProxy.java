package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Client side of the table factory: opens tables for one session.
 */
public class TableFactoryProxy {
	private final SessionInfo _sessionInfo;
	private final RemoteTableFactoryInterface _remote;

	public TableFactoryProxy(SessionInfo sessionInfo, RemoteTableFactoryInterface remote) {
		_sessionInfo = sessionInfo;
		_remote = remote;
	}

	/** Opens the table: its metadata is refreshed on the default server type. */
	public TableProxy getTable(TableMetadata tableMeta) throws WarrantyException {
		TableInfo info = _remote.getTableInfo(_sessionInfo, tableMeta, _remote.getDefaultServerType());
		return new TableProxy(_sessionInfo, info);
	}
}
