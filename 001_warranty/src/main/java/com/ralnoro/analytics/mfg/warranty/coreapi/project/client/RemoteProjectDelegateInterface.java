package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Collection;

/**
 * The mid-tier's project service that addresses projects by id: each call works on the open
 * project of that id for the session.
 */
public interface RemoteProjectDelegateInterface {

	public Collection addAnalysisNodes(SessionInfo sessionInfo, ID projectId, Collection analysisNodes) throws WarrantyException;

	public void close(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	/**
	 * What a new analysis node under the data node takes (definitionType null: the analysis types
	 * of the data node; else those that take that type as a child).
	 */
	public AnalysisNodeFactory getAnalysisNodeFactory(SessionInfo si, ID projectId, ID dataNodeId, AnalysisType definitionType)
			throws WarrantyException;

	public ProjectNode getNode(SessionInfo sessionInfo, ID projectId, ID id) throws WarrantyException;

	/**
	 * The project's tree of ProjectNodeDescriptors.
	 */
	public Tree getProjectTree(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	/**
	 * Runs the analyses of the given analysis nodes now; dataNode, when not null, is a data node
	 * whose definition was just changed.
	 */
	public void runAnalyses(SessionInfo sessionInfo, ID projectId, Collection analNodeIds, ProjectNodeDescriptor dataNode)
			throws WarrantyException;

	public void runAnalysesLater(SessionInfo sessionInfo, ID projectId, Collection analNodeIds) throws WarrantyException;

	public void updateAnalysisNodeDefinition(SessionInfo sessionInfo, ID projectId, AnalysisNode analNode) throws WarrantyException;
}
