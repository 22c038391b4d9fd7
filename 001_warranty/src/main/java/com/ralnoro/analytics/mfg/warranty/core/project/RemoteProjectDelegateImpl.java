/*
 * Serves every project operation of the remote project interface by forwarding it to the matching
 * method of a RemoteProjectImpl. Each public method first resolves the project through getDelegate
 * from the session and project id, then calls the same-named project method with the rest of its
 * arguments; projectId is consumed by the lookup and never passed on. The class has no fields, so
 * nothing is shared or cached between calls, and every call looks the project up again. Only
 * createDataNode does more than forward: it reuses createSimpleDataNode and narrows the returned
 * descriptor to its node id. No method catches anything, so each WarrantyException from the lookup
 * or the project reaches the remote caller unchanged.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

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
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNodeFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.PopulatedProjectNodeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectDelegateInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * Remote entry point for project operations. Each call looks up the open <code>RemoteProjectImpl</code> for the given
 * project and forwards the operation to it.
 */
public class 
RemoteProjectDelegateImpl
	implements RemoteProjectDelegateInterface 
	{
	//===========================================================================
	/**
	 * Returns the already opened project for the given project id.
	 */
	//===========================================================================
	//--------------------------------------------------------------------------------------------------------------------------------
	private RemoteProjectImpl
	getDelegate(
		SessionInfo	si,
		ID			projectId
		)
		throws WarrantyException
		{
		// The third argument, false, is passed as is to RemoteProjectImpl.getProject; the
		// workspace class uses the two-argument form instead. If the lookup throws a
		// WarrantyException, each public method below stops here, before any project method runs.
		RemoteProjectImpl	rpi	=	RemoteProjectImpl.getProject(si, projectId, false);
		
		// The result goes back without a check, and every public method calls straight into it.
		return rpi;
		} // getDelegate
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	//===========================================================================
	/**
	 * Adds the given analysis nodes to the project.
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public Collection
	addAnalysisNodes(
		SessionInfo	sessionInfo,
		ID			projectId,
		Collection	analysisNodes
		)
		throws WarrantyException
		{
		// The same session is passed to the lookup and to the project call, so both steps see one
		// caller context.
		RemoteProjectImpl rpi	=	this.getDelegate(sessionInfo, projectId);
		
		// The collection comes back raw, exactly as the project returns it; this layer converts
		// and copies nothing.
		return rpi.addAnalysisNodes(sessionInfo, analysisNodes);
		
		} // addAnalysisNodes
	//--------------------------------------------------------------------------------------------------------------------------------
	 
	
	public ID
	addEmergingIssueAlert(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			runGroupId,
		ID			alertId,
		EIType		eiType
		)
		throws WarrantyException
		{
		// Run group, alert and EI type are forwarded in the same order they arrive, and the
		// returned ID is whatever the project assigns.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		return rpi.addEmergingIssueAlert(sessionInfo, runGroupId, alertId, eiType);
		} // addEmergingIssueAlert
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public ID
	addReport(
		SessionInfo sessionInfo,
		ID          projectId,
		Report      report
		)
		throws WarrantyException
		{
		// The report object is handed over unchanged; the ID of the stored report comes from the
		// project.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		return rpi.addReport(sessionInfo, report);
		} // addReport
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public List<ProjectNodeEvent>
	analyzeSubset(
		SessionInfo			si,
		ID					projectId,
		ID					analysisNodeId,
        DrillType			dt,
        List				drillIndices,
        List				populatedAnalysisNodes, 
        AnalysisBatchType	analBatchType
		)
		throws WarrantyException
		{
		// drillIndices and populatedAnalysisNodes are raw lists whose element types are not
		// checked here, so the project method alone defines what they must hold; the drill type
		// and batch type go through untouched.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		List<ProjectNodeEvent>	events	=	
			rpi.analyzeSubset(si, analysisNodeId, dt, drillIndices, populatedAnalysisNodes, analBatchType);
		
		// The local variable only names the event list; it is returned exactly as the project
		// produced it.
		return events;
		} // analyzeSubset
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public AnalysisNode
	cloneAnalysisNodeForDetachedWindow(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			analNodeId
		)
		throws WarrantyException
		{
		// Only the analysis node id is needed, because the project already holds the node being
		// cloned.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		return rpi.cloneAnalysisNodeForDetachedWindow(sessionInfo, analNodeId);
		} // cloneAnalysisNodeForDetachedWindow
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Closes the project.
	 * 
	 * @param sessionInfo   SAS/Warranty session information
	 * @param projectId     the project to close
	 * @throws WarrantyException 
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public void
	close(
		SessionInfo	sessionInfo,
		ID			projectId
		)
		throws WarrantyException
		{
		// The lookup is done again even for close, because this class keeps no reference to
		// projects it has served.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId); 

		// Later calls with the same projectId go back through getDelegate, so nothing held here
		// can point to the closed project.
		rpi.close(sessionInfo);
		} // close
	//--------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Makes a copy of the node specified by <code>ID</code>.
	 * 
	 * @param id 	the node that the client wants to copy.
	 * @return ID 	the ID of the new node.
	 * @exception WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public ID
	copyNode(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			id,
		boolean		includeChildren
		)
		throws WarrantyException
		{
		// includeChildren is forwarded untouched, and the ID of the new node comes back from the
		// project.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		return rpi.copyNode(sessionInfo, id, includeChildren);
		} // copyNode
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public ID
	createDataNode(
		SessionInfo sessionInfo,
		ID			projectId
		)
		throws WarrantyException
		{
		// Starts as null, so a missing descriptor gives a null ID rather than an exception.
		ID	nodeId	=	null;
		// This goes through the class's own createSimpleDataNode, which does the project lookup,
		// so both methods share one path for creating data nodes.
		ProjectNodeDescriptor pnd	=	this.createSimpleDataNode(sessionInfo, projectId );
		
		// Example: if no descriptor comes back, the method returns null; given a descriptor for
		// the new node, only its node ID leaves this method and the rest of the descriptor is
		// dropped.
		if (
			(pnd != null)
			)
			{
			nodeId	=	pnd.getNodeId();
			}	
		
		return nodeId;
		} // createDataNode
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public ProjectNodeDescriptor
	createSimpleDataNode(
		SessionInfo sessionInfo,
		ID			projectId
		)
		throws WarrantyException
		{
		// Only the session is needed, because the looked-up project decides where the new data
		// node goes.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		// The full descriptor is returned, and createDataNode reduces it to the node ID.
		ProjectNodeDescriptor	newPND	=	rpi.createSimpleDataNode(sessionInfo);
		
		return newPND;
		} // createSimpleDataNode
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public ID
	createReport(
		SessionInfo      sessionInfo,
		ID               projectId,
		ID               analNodeId,
		Report           newReport,
		List             permissions,
		boolean          isShared,
		AutoUpdateType   type
		)
		throws WarrantyException
		{
		// The permissions, the shared flag and the auto-update type go along with the report and
		// the analysis node it belongs to; this layer validates none of them.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		return rpi.createReport(sessionInfo, analNodeId, newReport, permissions, isShared, type );
		} // createReport
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public ID
	createSubsettingDataNode(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			analNodeId,
		DrillType	drillType,
		List		drillIndices
		)
		throws WarrantyException
		{
		// drillType and drillIndices are the same pair that analyzeSubset takes; both methods
		// leave their meaning to the project.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		return rpi.createSubsettingDataNode(sessionInfo, analNodeId, drillType, drillIndices);
		} // createSubsettingDataNode
	//--------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Removes the object from the tree.
	 * @param projectId the SAS/Warranty project ID
	 * @param id the node to remove
	 * @exception WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public void
	deleteNode(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			id
		)
		throws WarrantyException
		{
		// The project performs the removal; an unknown node id is reported only through whatever
		// the project throws.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		
		rpi.deleteNode(sessionInfo, id);
		} // deleteNode
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Returns an analysis node factory for the supplied data node and analysis type.
	 * 
	 * @param si client's session information
	 * @param projectId    the project's id
	 * @param dataNodeId   the data node's id
	 * @param definitionType the type of analysis definition required
	 * @throws WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public AnalysisNodeFactory
	getAnalysisNodeFactory(
		SessionInfo		si,
		ID				projectId,
		ID				dataNodeId,
		AnalysisType	definitionType
		)
		throws WarrantyException
		{
		// dataNodeId and definitionType are forwarded unchanged, and the factory comes back as the
		// project built it.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.getAnalysisNodeFactory(si, dataNodeId, definitionType);
		} // getAnalysisNodeFactory
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Return the node specified by this <code>ID</code> within this <code>Project</code>.
	 * @param projectId the SAS/Warranty project ID
	 * @param id node ID
	 * @return  the node selected
	 * @exception WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public ProjectNode
	getNode(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			id
		)
		throws WarrantyException
		{
		// The null start value is always overwritten below, so the method returns whatever the
		// project's getNode yields.
		ProjectNode	result	=	null;
		
		// Looked up for each request; no node or project is cached here between calls.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		result	=	rpi.getNode(sessionInfo, id);
		
		return result;
		} // getNode
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public PopulatedProjectNodeHolder
	getNodeHolder(
		SessionInfo	si,
		ID			projectId,
		ID			id
		)
		throws WarrantyException
		{
		// As in getNode, the null start value is replaced unconditionally by the project's result.
		PopulatedProjectNodeHolder	result	=	null;
		
		RemoteProjectImpl	rpi	=	this.getDelegate(si, projectId);
		result	=	rpi.getNodeHolder(si, id);
				
		return result;
		} // getNodeHolder
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	//===========================================================================
	/**
	 * Returns the project descriptor object for this project
	 * @return the <code>ProjectDescriptor</code> object that defines this project
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public ProjectDescriptor
	getProjectDescriptor(
		SessionInfo	sessionInfo,
		ID			projectId
		)
		throws WarrantyException
		{
		// The descriptor is taken from the project each time, so an earlier
		// updateProjectDescriptor call is seen only as far as the project reflects it.
		ProjectDescriptor	result	=	null;
		
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		result	=	rpi.getProjectDescriptor(sessionInfo);
		
		return result;
		} // getProjectDescriptor
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Retrieve the tree of nodes defined within this project.
	 *
	 * @return the <code>Tree</code> object that represents the hierarchy of project nodes in the <code>Project</code>.
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public Tree
	getProjectTree(
		SessionInfo	sessionInfo,
		ID			projectId
		)
		throws WarrantyException
		{
		// The tree comes from getProjectTree on the project, while getNewProjectTree below calls a
		// different project method; any difference between the two trees is decided there.
		Tree	result	=	null;
		
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		result	=	rpi.getProjectTree(sessionInfo);
		
		return result;
		} // getProjectTree
	//--------------------------------------------------------------------------------------------------------------------------------


	public Tree
	getNewProjectTree(
		SessionInfo sessionInfo,
		ID projectId
		)
		throws WarrantyException
		{
		// Same shape as getProjectTree, but forwarded to the project's getNewProjectTree.
		Tree result = null;
		RemoteProjectImpl rpi = this.getDelegate(sessionInfo, projectId);
		result	=	rpi.getNewProjectTree(sessionInfo);	
		return result;
		} // getNewProjectTree

	
	/**
	 * Takes and returns raw lists; the list of analysis nodes passes through to the project
	 * unchanged.
	 */
	public List
	populateAnalysisNodes(
		SessionInfo	si,
		ID			projectId,
		List		analNodeList
		)
		throws WarrantyException
		{
		// The session goes along with the list, so the project fills the nodes in this caller's
		// context.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.populateAnalysisNodes(si, analNodeList);
		} // populateAnalysisNodes
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public void
	refreshDataNodeDefinition(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		boolean		isDataFilterDefinitionOutdated
		)
		throws WarrantyException
		{
		// The flag is passed on so the project receives the caller's statement about whether the
		// data filter definition is outdated.
		RemoteProjectImpl	rpi	=	this.getDelegate(si, projectId);
		rpi.refreshDataNodeDefinition(si, dataNodeId, isDataFilterDefinitionOutdated);
		} // refreshDataNodeDefinition
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public boolean
	replaceDataFilter(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		ID			newFWSFilterId
		)
		throws WarrantyException
		{
		// The boolean result comes straight from the project; ReplaceDataFilterCommand is one
		// command that swaps a data node's filter given these same three ids.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.replaceDataFilter(si, dataNodeId, newFWSFilterId);
		} // replaceDataFilter
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public void
	resetNode(
		SessionInfo	sessionInfo,
		ID			projectId,
		ID			id,
		DataSource	dataSource
		)
		throws WarrantyException
		{
		// dataSource is forwarded with the node id so the project can reset the node against it.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		rpi.resetNode(sessionInfo, id, dataSource);
		} // resetNode
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public void
	runAnalyses(
		SessionInfo sessionInfo,
		ID          projectId,
		Collection  analNodeIds,
		ProjectNodeDescriptor  dataNode
		)
		throws WarrantyException
		{
		// Unlike most methods here, the data node arrives as a full descriptor rather than an ID,
		// and it is forwarded in that form.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		rpi.runAnalyses(sessionInfo, analNodeIds, dataNode );
		} // runAnalyses
	//--------------------------------------------------------------------------------------------------------------------------------


	public void
	runAnalysesLater(
		SessionInfo sessionInfo,
		ID          projectId,
		Collection  analNodeIds
		)
		throws WarrantyException
		{
		// Takes the same analysis node ids as runAnalyses but no data node descriptor.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		rpi.runAnalysesLater(sessionInfo, analNodeIds);
		} // runAnalysesLater
	//--------------------------------------------------------------------------------------------------------------------------------


	public ID
	saveDataNodeAsEventSelection(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		String		eventSelectionName
		)
		throws WarrantyException
		{
		// The event selection name is passed through as given; the returned ID comes from the
		// project.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.saveDataNodeAsEventSelection(si, dataNodeId, eventSelectionName);
		} // saveDataNodeAsEventSelection
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public ID
	saveDataNodeAsProductSelection(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		String		productSelectionName
		)
		throws WarrantyException
		{
		// The product selection name is passed through as given; the returned ID comes from the
		// project.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.saveDataNodeAsProductSelection(si, dataNodeId, productSelectionName);
		} // saveDataNodeAsProductSelection
	//--------------------------------------------------------------------------------------------------------------------------------
	

	public ID
	saveDataNodeAsSimpleFilter(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		String      simpleFilterName,
		String      productSelectionName,
		String      eventSelectionName
		)
		throws WarrantyException
		{
		// All three names are forwarded in their original order: simple filter, product selection,
		// then event selection.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.saveDataNodeAsSimpleFilter(si, dataNodeId, simpleFilterName,
																	  productSelectionName, eventSelectionName);
		} // saveDataNodeAsSimpleFilter
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public ID
	saveDataNodeAsSubsettingDataFilter(
		SessionInfo	si,
		ID			projectId,
		ID			dataNodeId,
		String      subsettingDataFilterName
		)
		throws WarrantyException
		{
		// The subsetting data filter name is passed through as given, together with the source
		// data node.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.saveDataNodeAsSubsettingDataFilter(si, dataNodeId, subsettingDataFilterName);
		} // saveDataNodeAsSubsettingDataFilter
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Update the properties defined in the <code>AnalysisNodeDefinition</code> of the given analysis node within this
	 * <code>Project</code>.
	 *
	 * @param sessionInfo	SAS/Warranty session information
	 * @param projectId the SAS/Warranty project ID
	 * @param analNode the updated <code>AnalysisNode</code>
	 * @exception WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public void
	updateAnalysisNodeDefinition(
		SessionInfo	sessionInfo,
		ID			projectId,
		AnalysisNode analNode
		)
		throws WarrantyException
		{
		// The whole updated analysis node is sent; the project finds the node to change from the
		// object itself, since no separate node id is given.
		RemoteProjectImpl	rpi		=	this.getDelegate(sessionInfo, projectId);
		rpi.updateAnalysisNodeDefinition(sessionInfo, analNode);
		} // updateAnalysisNodeDefinition
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Update the properties defined in the <code>NodeDescription</code> of the given project node within this
	 * <code>Project</code>.
	 *
	 * @param sessionInfo	SAS/Warranty session information
	 * @param projectId the SAS/Warranty project ID
	 * @param pn the updated project node
	 * @exception WarrantyException
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public void
	updateNodeDescription(
		SessionInfo	sessionInfo,
		ID			projectId,
		ProjectNode pn
		)
		throws WarrantyException
		{
		// The whole updated node is sent, and the project works out from it which node to change.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		rpi.updateNodeDescription(sessionInfo, pn);
		} // updateNodeDescription
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Update the <code>ProjectDescriptor</code> object for this <code>Project</code> with the passed object.
	 * 
	 * @param pd the new <code>ProjectDescriptor</code>
	 * @throws WarrantyException 
	 */
	//--------------------------------------------------------------------------------------------------------------------------------
	public void
	updateProjectDescriptor(
		SessionInfo			sessionInfo,
		ID					projectId,
		ProjectDescriptor	pd
		)
		throws WarrantyException
		{
		// The project descriptor is handed over unchanged for the project to apply.
		RemoteProjectImpl	rpi	=	this.getDelegate(sessionInfo, projectId);
		rpi.updateProjectDescriptor(sessionInfo, pd);
		} // updateProjectDescriptor
	//--------------------------------------------------------------------------------------------------------------------------------						  
	
	
	public URL
	exportAnalysis(
		SessionInfo			si,
		ID					projectId,
		ID                  analysisNodeId,
		AnalysisType        type,
		ExportAnalysisOptions   options)
		throws WarrantyException
		{
		// The URL of the export comes straight from the project; the type and options are not
		// checked here.
		RemoteProjectImpl	rpi		=	this.getDelegate(si, projectId);
		return rpi.exportAnalysis(si, analysisNodeId, type, options);
		} // exportAnalysis
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public void
	setDataNodeAutoUpdateEnabled(
		SessionInfo	si,
		ID			projectId,
		List		projectNodeDescriptors,
		boolean		enabled
		)
		throws WarrantyException
		{
		// The enabled flag applies to every descriptor in the raw list in one forwarded call.
		RemoteProjectImpl	rpi	=	this.getDelegate(si, projectId);		
		rpi.setDataNodeAutoUpdateEnabled(si, projectNodeDescriptors, enabled);
		} // setDataNodeAutoUpdateEnabled
	//--------------------------------------------------------------------------------------------------------------------------------
	}
