/*
 * Offers the calls on one open project that, unlike the id-addressed project delegate, take no
 * project id: read the project's tree or one node, replace an analysis node's definition, and run
 * analyses at once or later. Each call passes the caller's session and may fail with a
 * WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Collection;

/**
 * The mid-tier's service for one open project.
 */
public interface RemoteProjectInterface {

	public Tree getProjectTree(SessionInfo sessionInfo) throws WarrantyException;

	public ProjectNode getNode(SessionInfo sessionInfo, ID nodeId) throws WarrantyException;

	public void updateAnalysisNodeDefinition(SessionInfo sessionInfo, AnalysisNode analNode) throws WarrantyException;

	public void runAnalyses(SessionInfo sessionInfo, Collection analNodeIds, ProjectNodeDescriptor editedDataNode)
			throws WarrantyException;

	public void runAnalysesLater(SessionInfo si, Collection analNodeIds) throws WarrantyException;
}
