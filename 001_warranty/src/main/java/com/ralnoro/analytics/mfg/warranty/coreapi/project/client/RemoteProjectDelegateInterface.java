package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * The mid-tier's project service that addresses projects by id: each call works on the open
 * project of that id for the session.
 */
public interface RemoteProjectDelegateInterface {

	public Collection addAnalysisNodes(SessionInfo sessionInfo, ID projectId, Collection analysisNodes) throws WarrantyException;

	public ID addEmergingIssueAlert(SessionInfo sessionInfo, ID projectId, ID runGroupId, ID alertId, EIType eiType)
			throws WarrantyException;

	public ID addReport(SessionInfo sessionInfo, ID projectId, Report report) throws WarrantyException;

	public List<ProjectNodeEvent> analyzeSubset(SessionInfo si, ID projectId, ID analysisNodeId, DrillType dt, List drillIndices,
			List populatedAnalysisNodes, AnalysisBatchType analBatchType) throws WarrantyException;

	public AnalysisNode cloneAnalysisNodeForDetachedWindow(SessionInfo sessionInfo, ID projectId, ID analNodeId)
			throws WarrantyException;

	public void close(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	public ID copyNode(SessionInfo sessionInfo, ID projectId, ID id, boolean includeChildren) throws WarrantyException;

	public ID createDataNode(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	public ProjectNodeDescriptor createSimpleDataNode(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	public ID createReport(SessionInfo sessionInfo, ID projectId, ID analNodeId, Report newReport, List permissions, boolean isShared,
			AutoUpdateType type) throws WarrantyException;

	public ID createSubsettingDataNode(SessionInfo sessionInfo, ID projectId, ID analNodeId, DrillType drillType, List drillIndices)
			throws WarrantyException;

	public void deleteNode(SessionInfo sessionInfo, ID projectId, ID id) throws WarrantyException;

	/**
	 * What a new analysis node under the data node takes (definitionType null: the analysis types
	 * of the data node; else those that take that type as a child).
	 */
	public AnalysisNodeFactory getAnalysisNodeFactory(SessionInfo si, ID projectId, ID dataNodeId, AnalysisType definitionType)
			throws WarrantyException;

	public ProjectNode getNode(SessionInfo sessionInfo, ID projectId, ID id) throws WarrantyException;

	public PopulatedProjectNodeHolder getNodeHolder(SessionInfo si, ID projectId, ID id) throws WarrantyException;

	public ProjectDescriptor getProjectDescriptor(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	/**
	 * The project's tree of ProjectNodeDescriptors.
	 */
	public Tree getProjectTree(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	public Tree getNewProjectTree(SessionInfo sessionInfo, ID projectId) throws WarrantyException;

	public List populateAnalysisNodes(SessionInfo si, ID projectId, List analNodeList) throws WarrantyException;

	public void refreshDataNodeDefinition(SessionInfo si, ID projectId, ID dataNodeId, boolean isDataFilterDefinitionOutdated)
			throws WarrantyException;

	public boolean replaceDataFilter(SessionInfo si, ID projectId, ID dataNodeId, ID newFWSFilterId) throws WarrantyException;

	public void resetNode(SessionInfo sessionInfo, ID projectId, ID id, DataSource dataSource) throws WarrantyException;

	/**
	 * Runs the analyses of the given analysis nodes now; dataNode, when not null, is a data node
	 * whose definition was just changed.
	 */
	public void runAnalyses(SessionInfo sessionInfo, ID projectId, Collection analNodeIds, ProjectNodeDescriptor dataNode)
			throws WarrantyException;

	public void runAnalysesLater(SessionInfo sessionInfo, ID projectId, Collection analNodeIds) throws WarrantyException;

	public ID saveDataNodeAsEventSelection(SessionInfo si, ID projectId, ID dataNodeId, String eventSelectionName)
			throws WarrantyException;

	public ID saveDataNodeAsProductSelection(SessionInfo si, ID projectId, ID dataNodeId, String productSelectionName)
			throws WarrantyException;

	public ID saveDataNodeAsSimpleFilter(SessionInfo si, ID projectId, ID dataNodeId, String simpleFilterName,
			String productSelectionName, String eventSelectionName) throws WarrantyException;

	public ID saveDataNodeAsSubsettingDataFilter(SessionInfo si, ID projectId, ID dataNodeId, String subsettingDataFilterName)
			throws WarrantyException;

	public void updateAnalysisNodeDefinition(SessionInfo sessionInfo, ID projectId, AnalysisNode analNode) throws WarrantyException;

	public void updateNodeDescription(SessionInfo sessionInfo, ID projectId, ProjectNode pn) throws WarrantyException;

	public void updateProjectDescriptor(SessionInfo sessionInfo, ID projectId, ProjectDescriptor pd) throws WarrantyException;

	public URL exportAnalysis(SessionInfo si, ID projectId, ID analysisNodeId, AnalysisType type, ExportAnalysisOptions options)
			throws WarrantyException;

	public void setDataNodeAutoUpdateEnabled(SessionInfo si, ID projectId, List projectNodeDescriptors, boolean enabled)
			throws WarrantyException;
}
