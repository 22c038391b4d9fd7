package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Collection;

/**
 * Calls the service of one open project for one session.
 */
public class ProjectProxy {
	private final SessionInfo _si;
	private final RemoteProjectInterface _remote;

	public ProjectProxy(SessionInfo si, RemoteProjectInterface remote) {
		_si = si;
		_remote = remote;
	}

	/**
	 * The project's tree of ProjectNodeDescriptors.
	 */
	public Tree getProjectTree() throws WarrantyException {
		return _remote.getProjectTree(_si);
	}

	public ProjectNode getNode(ID nodeId) throws WarrantyException {
		return _remote.getNode(_si, nodeId);
	}

	public void updateAnalysisNodeDefinition(AnalysisNode analNode) throws WarrantyException {
		_remote.updateAnalysisNodeDefinition(_si, analNode);
	}

	/**
	 * Runs the analyses of the given analysis nodes now; editedDataNode, when not null, is a data
	 * node whose definition was just changed.
	 */
	public void runAnalyses(Collection analNodeIds, ProjectNodeDescriptor editedDataNode) throws WarrantyException {
		_remote.runAnalyses(_si, analNodeIds, editedDataNode);
	}

	public void runAnalysesLater(Collection analNodeIds) throws WarrantyException {
		_remote.runAnalysesLater(_si, analNodeIds);
	}
}
