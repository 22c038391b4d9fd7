/*
 * Declares the New Model service that NewModelProxy calls. Unlike the workspace services, it does
 * not extend RemoteBaseEIWorkspaceInterface and serves result tables through getTable; each method
 * takes the session first.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;

import java.util.List;

/**
 * The mid-tier's New Model (emerging issues on new models) service.
 */
public interface RemoteNewModelInterface {

	/**
	 * Returns a raw list; NewModelProxy documents its elements as EIAlertOrganizer.
	 */
	public List getRunGroups(SessionInfo si) throws WarrantyException;

	public EIHeaderInformation getRunGroupHeaderInformation(SessionInfo si, ID runGroupId) throws WarrantyException;

	public TableInfo getTable(SessionInfo si, NewModelHierarchyNode node, NewModelResultFilter resultFilter)
			throws WarrantyException;
}
