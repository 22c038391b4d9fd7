/*
 * Declares lookups in the preference store for a session: a node by its path, and the properties
 * of a given node. Either call can throw WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The mid-tier's hierarchical preference store.
 */
public interface RemotePreferenceStoreInterface {

	public PreferenceNode fetchNode(SessionInfo sessionInfo, String nodePath) throws WarrantyException;

	/**
	 * Takes the node object itself, such as one returned by fetchNode, and answers a raw List.
	 */
	public List fetchNodeProperties(SessionInfo sessionInfo, PreferenceNode node) throws WarrantyException;
}
