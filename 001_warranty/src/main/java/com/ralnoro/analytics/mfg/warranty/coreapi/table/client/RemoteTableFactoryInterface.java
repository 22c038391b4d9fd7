package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * The table factory service of the mid-tier: refreshes a table's metadata for a server type.
 */
public interface RemoteTableFactoryInterface {
	int getDefaultServerType();

	TableInfo getTableInfo(SessionInfo si, TableMetadata tm, int serverType) throws WarrantyException;
}
