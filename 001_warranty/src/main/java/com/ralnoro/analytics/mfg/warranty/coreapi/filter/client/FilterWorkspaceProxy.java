package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the data filter workspace: calls the workspace service for one session.
 */
public class FilterWorkspaceProxy {
	private final SessionInfo _sessionInfo;
	private final RemoteFilterWorkspaceInterface _remote;

	public FilterWorkspaceProxy(SessionInfo sessionInfo, RemoteFilterWorkspaceInterface remote) {
		_sessionInfo = sessionInfo;
		_remote = remote;
	}

	public DataFilter getDataFilter(ID id) throws WarrantyException {
		return _remote.getDataFilter(_sessionInfo, id);
	}

	/** The component filters (DataFilter) of the filter with the given ID. */
	public List getDataFilterComponents(ID id) throws WarrantyException {
		return _remote.getDataFilterComponents(_sessionInfo, id);
	}

	/** The component filters (DataFilter) of the filters with the given IDs. */
	public List getDataFilterComponents(List filterIds) throws WarrantyException {
		return _remote.getDataFilterComponents(_sessionInfo, filterIds);
	}

	/** The component filters (DataFilter) of the given filter. */
	public List getDataFilterComponents(DataFilter f) throws WarrantyException {
		return _remote.getDataFilterComponents(_sessionInfo, f);
	}

	/**
	 * The full value string of a drill information attribute of a subsetting filter (its shown
	 * value may be a preview).
	 */
	public String getAttributeValueString(ID subsettingFilterId, DrillInformationAttribute attribute) throws WarrantyException {
		return _remote.getAttributeValueString(_sessionInfo, subsettingFilterId, attribute.getId(), attribute.isMerged(),
			new ArrayList(attribute.getCopiedDrillIndices()));
	}
}
