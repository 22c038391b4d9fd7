package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Collection;

/**
 * Calls the project service for one open project of one session, through the project delegate
 * by the project's id.
 */
public class ProjectProxy {
	private final SessionInfo _si;
	private final RemoteProjectDelegateInterface _remote;
	private final ID _projectId;

	public ProjectProxy(SessionInfo si, RemoteProjectDelegateInterface remote, ID projectId) {
		_si = si;
		_remote = remote;
		_projectId = projectId;
	}

	public ID getProjectId() {
		return _projectId;
	}

	/**
	 * The project's tree of ProjectNodeDescriptors.
	 */
	public Tree getProjectTree() throws WarrantyException {
		return _remote.getProjectTree(_si, _projectId);
	}

	public ProjectNode getNode(ID nodeId) throws WarrantyException {
		return _remote.getNode(_si, _projectId, nodeId);
	}

	/**
	 * What a new analysis node under the data node takes.
	 */
	public AnalysisNodeFactory getAnalysisNodeFactory(ID dataNodeId) throws WarrantyException {
		return _remote.getAnalysisNodeFactory(_si, _projectId, dataNodeId, null);
	}

	/**
	 * Stores new analysis nodes; answers their ids.
	 */
	public Collection addAnalysisNodes(Collection analysisNodes) throws WarrantyException {
		return _remote.addAnalysisNodes(_si, _projectId, analysisNodes);
	}

	public void updateAnalysisNodeDefinition(AnalysisNode analNode) throws WarrantyException {
		_remote.updateAnalysisNodeDefinition(_si, _projectId, analNode);
	}

	/**
	 * Runs the analyses of the given analysis nodes now; editedDataNode, when not null, is a data
	 * node whose definition was just changed.
	 */
	public void runAnalyses(Collection analNodeIds, ProjectNodeDescriptor editedDataNode) throws WarrantyException {
		_remote.runAnalyses(_si, _projectId, analNodeIds, editedDataNode);
	}

	public void runAnalysesLater(Collection analNodeIds) throws WarrantyException {
		_remote.runAnalysesLater(_si, _projectId, analNodeIds);
	}

	/**
	 * Closes the project for the session.
	 */
	public void close() throws WarrantyException {
		_remote.close(_si, _projectId);
	}
}
