package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The analysis manager service of the mid-tier: analysis types, analysis options and map data for
 * graphs.
 */
public interface RemoteAnalysisManagerInterface {
	/** The AnalysisTypes of the application. */
	List getAnalysisTypes(SessionInfo si) throws WarrantyException;

	/** The options of an analysis type for a warranty type, not yet initialized for a data selection. */
	InputFieldHolder getUninitializedAnalysisOptions(SessionInfo si, WarrantyType wrtyType, AnalysisType analType)
		throws WarrantyException;

	/** The initialization XML of the options for a data selection (see InputFieldHolder.initialize). */
	String getAnalysisOptionsInitialization(SessionInfo si, AnalysisType analType, WarrantyType wrtyType, ID dataFilterId)
		throws WarrantyException;

	/** The map coordinates XML cached under the ID. */
	String getMapCoordinatesDataXml(SessionInfo si, ID mapDataCacheId) throws WarrantyException;
}
