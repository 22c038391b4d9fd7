package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;

/**
 * What the emerging issues workspace services share: reading an alerts table.
 */
public interface RemoteBaseEIWorkspaceInterface {

	public TableInfo getAlertsTable(SessionInfo sessionInfo, EITableDescriptor tableDefinitionAlertsOrganizer)
			throws WarrantyException;
}
