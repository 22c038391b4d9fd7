/*
 * Binds one session to the New Model service: listing run groups, reading one run group's header
 * and loading a result table for a hierarchy node. Calls forward with the stored session, and
 * getTable wraps the returned TableInfo in a new TableProxy for that session.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;

import java.util.List;

/**
 * Calls the New Model service for one session.
 */
public class NewModelProxy {
	private final SessionInfo _si;
	private final RemoteNewModelInterface _remote;

	public NewModelProxy(SessionInfo si, RemoteNewModelInterface remote) {
		_si = si;
		_remote = remote;
	}

	/**
	 * The EIAlertOrganizer list of the New Model run groups.
	 */
	public List getRunGroups() throws WarrantyException {
		return _remote.getRunGroups(_si);
	}

	public EIHeaderInformation getRunGroupHeaderInformation(ID runGroupId) throws WarrantyException {
		return _remote.getRunGroupHeaderInformation(_si, runGroupId);
	}

	/**
	 * The node picks the run group and hierarchy level, and the filter picks all results or only
	 * the user's.
	 */
	public TableProxy getTable(NewModelHierarchyNode node, NewModelResultFilter resultFilter) throws WarrantyException {
		return new TableProxy(_si, _remote.getTable(_si, node, resultFilter));
	}
}
