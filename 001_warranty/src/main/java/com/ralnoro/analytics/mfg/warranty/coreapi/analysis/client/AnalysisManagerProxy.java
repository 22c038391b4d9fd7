package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Client side of the analysis manager: calls the service for one session.
 */
public class AnalysisManagerProxy {
	private final SessionInfo _sessionInfo;
	private final RemoteAnalysisManagerInterface _remote;

	public AnalysisManagerProxy(SessionInfo sessionInfo, RemoteAnalysisManagerInterface remote) {
		_sessionInfo = sessionInfo;
		_remote = remote;
	}

	/** The options of the analysis's type and warranty type, not yet initialized. */
	public InputFieldHolder getAnalysisOptions(Analysis analysis) throws WarrantyException {
		return _remote.getUninitializedAnalysisOptions(_sessionInfo, analysis.getWarrantyType(), analysis.getAnalysisType());
	}

	/** Initializes the holder for the analysis's data selection. */
	public void initializeInputFieldHolder(InputFieldHolder holder, Analysis analysis) throws WarrantyException {
		String xml = _remote.getAnalysisOptionsInitialization(_sessionInfo, analysis.getAnalysisType(), analysis.getWarrantyType(),
			analysis.getDataFilterId());
		if (xml != null && xml.length() > 0) {
			holder.initialize(xml);
		}
	}

	/** The map coordinates XML cached under the ID. */
	public String getMapCoordinatesDataXml(ID mapDataCacheId) throws WarrantyException {
		return _remote.getMapCoordinatesDataXml(_sessionInfo, mapDataCacheId);
	}
}
