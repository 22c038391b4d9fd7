/*
 * Declares the remote filter workspace calls. Every method takes the caller's session information
 * first and may throw WarrantyException. FilterWorkspaceProxy forwards each of its calls here with
 * the session it stores.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The data filter workspace service of the mid-tier.
 */
public interface RemoteFilterWorkspaceInterface {
	DataFilter getDataFilter(SessionInfo sessionInfo, ID id) throws WarrantyException;

	List getDataFilterComponents(SessionInfo sessionInfo, ID id) throws WarrantyException;

	List getDataFilterComponents(SessionInfo sessionInfo, List filterIds) throws WarrantyException;

	List getDataFilterComponents(SessionInfo sessionInfo, DataFilter f) throws WarrantyException;

	/**
	 * The attribute arrives as its ID, its merged flag and a list of copied drill indices, not as
	 * one object.
	 */
	String getAttributeValueString(SessionInfo si, ID dataFilterId, ID attributeId, boolean isMergedAttribute,
		List copiedDrillIndices) throws WarrantyException;
}
