package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Persists project nodes and related information, such as those associated to the given upper project node.
 */
public class ProjectNodeWriter extends DomainObjectHandler {
	
	/**
	 * Constructor
	 * @param sqlUtil The SQLUtil instance to hold in memory for this instance.
	 * @param dbx A SQL database connection to retain for database access.
	 */
	public ProjectNodeWriter(SQLUtil sqlUtil, Connection dbx){
		super(sqlUtil, dbx);
	}

	/**
	 * Persists the new or revised project node.
	 * For analysis nodes, use {@link #persistAnalysisNodes(java.util.Collection)}, which is typically more efficient.
	 * @param node The project node to be saved.
	 * @return The new node ID or null if no node ID was allocated.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public ID persistProjectNode(ProjectNode node) throws WarrantyException {
		if ( node == null ) throw new IllegalArgumentException("null project node");
		// Every node type other than DATA_NODE is handled as an analysis node and must be an
		// AnalysisNode, or the cast fails.
		if ( ProjectNodeType.DATA_NODE.equals(node.getNodeType()) ) {
			return persistDataNode((DataNode)node);
		} else {
			ArrayList analysisNodes = new ArrayList(1);
			analysisNodes.add(node);
			List ids = persistAnalysisNodes(analysisNodes);
			// Returns null only if the analysis path allocated no ID. A single valid node normally
			// yields one ID.
			if ( ids.isEmpty() ) {
				return null;
			} else {
				return (ID)ids.get(0);
			}
		}
		
	}
	
	/**
	 * Persists a simple project data node (not a data node with inner data sets).
	 * @param node The project data node object to be persisted. The data node's data filter ID may be null, indicating the need to create an empty simple data selection.
	 * @return The newly added project data node descriptor instance based on the data node object that was added.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 * @see #persistProjectNode(ProjectNode)
	 */
	public ProjectNodeDescriptor createSimpleDataNode(DataNode node) throws WarrantyException {
		if ( node == null ) throw new IllegalArgumentException("null data node");
		ProjectNodeDescriptor pnd = persistNewSimpleDataNodeInternal(node);
		return pnd;
	}
	
	
	private ProjectNodeDescriptor persistNewSimpleDataNodeInternal(DataNode dataNode) throws WarrantyException {
		ProjectNodeDescriptor result = null;
		// A new node ID is always allocated, replacing any ID already set on the node.
		ID dataNodeId = IDHelper.newProjectNodeId(ProjectNodeType.DATA_NODE);
		dataNode.setNodeId(dataNodeId);
		
		// With no filter, an empty default simple filter is created in the project workspace. The
		// node then takes its name from that filter, replacing any name it was given.
		if ( dataNode.getDataFilterId() == null ) {
			DataFilter filter = getDataFilterWriter().newDefaultSimpleDataFilter(
					WorkspaceFlag.PROJECT_WORKSPACE_DN, new ArrayList(0)
			);
			dataNode.setDataFilterId(filter.getId());
			dataNode.setName(filter.getName());
		}
		
		PreparedStatement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
				"userdl.insert.PROJECT_NODE", 
				new Object[] {
					dataNode.getProjectId(),
					dataNode.getNodeId(),
					dataNode.getNodeType(),
					dataNode.getName(),
					dataNode.getParentId(),
					new Integer(1),
					dataNode.getDataFilterId()
				}, 
				null, null,
				false
			);
			// A null filter type is reported as SIMPLE in the descriptor. The stored row does not
			// include the type.
			Object defType = dataNode.getDataFilterType();
			if ( defType == null ) defType = DataFilterType.SIMPLE;
			// The descriptor mirrors the inserted row: version 1, READY, batch type NOW. It is
			// non-null whenever this method returns normally.
			result = new ProjectNodeDescriptor(
					dataNodeId,
					dataNode.getProjectId(),
					dataNode.getParentId(),
					1,
					dataNode.getNodeType(),
					dataNode.getName(),
					ProjectNodeStatus.READY,
					AnalysisBatchType.NOW,
					dataNode.getDataFilterId(),
					defType,
					false,
					false,
					false
			);
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem saving project data node: " + dataNode,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return result;
	}

	/**
	 * Persists a simple project data node (not a data node with inner data sets).  Same as {@link #createSimpleDataNode(DataNode)}, but returns just the data node ID instead of a project node descriptor instance.
	 * @param dataNode the project data node instance to be added to the database. The data node's data filter ID may be null,
	 * indicating the need to create an empty simple data selection.
	 * @return The newly added project node's unique identifier.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 * @see #persistProjectNode(ProjectNode)
	 */
	public ID persistDataNode(DataNode dataNode) throws WarrantyException {
		ID nodeId = null;
		ProjectNodeDescriptor pnd = persistNewSimpleDataNodeInternal(dataNode);
		// pnd is non-null after a normal return, so this yields the new node ID.
		if ( pnd != null ) {
			nodeId = pnd.getNodeId();
		}
		return nodeId;
	}

	/**
	 * Persists a collection of analysis nodes belonging to the same project and the same data node.
	 * @param analysisNodes A collection of one or more analysis nodes to be persisted.
	 * @return If analysisNodes is a list, this variable contains a list of the newly allocated node IDs in order.
	 * If analysisNodes is a set, the order of the list of node IDs is not guaranteed. This object can be an empty list if there is nothing to do.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public List persistAnalysisNodes(Collection analysisNodes) throws WarrantyException {
		ArrayList analNodeIds = new ArrayList();
		
		ID projectId = null;
		ID dataNodeId = null;
		Iterator itr = analysisNodes.iterator();
		// This first pass validates every node before anything is written. A bad node therefore
		// throws before any analysis or node row exists.
		while ( itr.hasNext() ) {
			AnalysisNode analNode = (AnalysisNode)itr.next();
			assertValidAnalysisNode(analNode);
			ID pid = analNode.getProjectId();
			// Only the project ID must match across nodes. The parent data node is not compared,
			// so dataNodeId ends up as the parent of the last node and the status check below uses
			// only that node.
			if ( projectId != null && ! pid.equals(projectId) ) {
				throw new IllegalArgumentException("analysis nodes from different projects: " + analysisNodes);
			}
			projectId = pid;
			ID dnId = analNode.getParentId();
			dataNodeId = dnId;
		}
		
		PreparedStatement stmt = null;
		try {
			Iterator itr2 = analysisNodes.iterator();
			while ( itr2.hasNext() ) {
				AnalysisNode analNode = (AnalysisNode)itr2.next();
				
				ID analNodeId = IDHelper.newProjectNodeId(ProjectNodeType.ANALYSIS_NODE);
				analNode.setNodeId(analNodeId);
				analNodeIds.add(analNodeId);
				Analysis analysis = analNode.getAnalysis();
				// A new analysis ID is allocated only when none is set. The analysis and its node
				// are kept on the same ID.
				if ( analysis.getAnalysisId() == null ) {
					ID analId = IDHelper.newAnalysisId();
					analysis.setAnalysisId(analId);
					analNode.setAnalysisId(analId);
				}
				// Created and modified dates share one instant, so a freshly written analysis
				// never looks edited.
				Date now = new Date();
				analysis.setCreatedDate(now);
				analysis.setModifiedDate(now);
				// The analysis is written before its node row, because the node row stores the
				// analysis ID as its definition.
				getAnalysisWriter().persistAnalysis(analysis);
				
				Object[] sqlArgs = new Object[] {
					analNode.getProjectId(),
					analNode.getNodeId(),
					analNode.getNodeType(),
					analNode.getName(),
					analNode.getParentId(),
					new Integer(1),
					analysis.getAnalysisId()
				};
				// The first node prepares the insert statement, and later nodes rebind the same
				// statement with new arguments. The single finally block closes it once, even if a
				// later row fails.
				if ( stmt == null ) {
					stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
						"userdl.insert.PROJECT_NODE", 
						sqlArgs, 
						null, null,
						false
					);
				} else {
					getSQLUtil().executePreparedStatement(stmt,
						sqlArgs, 
						null
					);
				}
			}
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem saving project data nodes: " + analysisNodes,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		
		//if the parent data node that the analysis nodes consume is 
		//based on a data selection in the filter workspace and has no upstream
		//data nodes then its states may need to be updated to reflect the consumer of that data
		ProjectNodeDescriptor dataNode = getProjectNodeDescriptorReader().getParentDataNode(projectId, dataNodeId);
		// The subset step applies only to a top-level data node, one whose parent is null or
		// ROOT_ID. Nodes below another data node are left untouched.
		if ( dataNode.getParentId() == null || dataNode.getParentId().equals(ProjectNodeDescriptor.ROOT_ID) ) {
			//no upstream data nodes
			FilterSubsetProducer f = (FilterSubsetProducer)getDataFilterReader().readDataFilter(dataNode.getDefinitionId());
			ID fsId = f.getFilterSubsetId();
			String fsVersion = f.getFilterSubsetVersion();
			// Runs only while the filter has no subset version but is still based on a filter
			// workspace selection. setFilterSubsetInformation may then fill in a subset ID and
			// version on f.
			if ( getSQLUtil().isNullOrEmpty(fsVersion) && ((DataFilter)f).getBasedOnDataSelectionId() != null ) {
				getDataFilterWriter().setFilterSubsetInformation(f);
				ID newFsId = f.getFilterSubsetId();
				String newFsVersion = f.getFilterSubsetVersion();
				// A save is needed only when a usable subset now exists and its ID or version
				// differs from the values read before. With an unchanged pair nothing new was
				// produced and nothing is written.
				if ( 
						newFsId != null 
						&& 
						! getSQLUtil().isNullOrEmpty(newFsVersion)
						&&
						(
								! newFsId.equals(fsId)
								||
								! newFsVersion.equals(fsVersion)
						)
				) {
					//looks like a new filter subset was created here (data node was in a ready state) - so save the new size, etc.
					getDataFilterWriter().saveDataFilterDefinitionChanges(((DataFilter)f), new ArrayList(0));
				}
			}
		}
		
		return analNodeIds;
	}
	
	private void assertValidAnalysisNode(AnalysisNode node) throws WarrantyException {
		ID parentId = node.getParentId();
		if ( parentId == null ) throw new IllegalStateException("Analysis node does not have a parent.");
		DataNode parent = getProjectNodeReader().readDataNode( parentId );
		if ( parent == null ) {
			throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, parentId.getInternalRep());
		}
		// A parent with a null status or NOT_READY cannot take children. Every other status is
		// accepted.
		if ( parent.getStatus() == null || ProjectNodeStatus.NOT_READY.equals(parent.getStatus()) ) {
			throw new IllegalStateException(	
				"The parent of the analysis node is in an invalid state to allow for a "
				+ "child to be added: " + parent );
		}
		Analysis analysis = node.getAnalysis();
		if ( analysis == null ) {
			throw new IllegalStateException(	
				"Analysis node " + node.getNodeId() + " does not have analysis instance: "
				+ node );
		}
		// Only a null input field list is rejected. An empty list passes.
		List options = analysis.getInputFields();
		if ( options == null ) {
			throw new IllegalStateException(	
				"The analysis contained in the analysis node " + node.getNodeId()
				+ "  does not have options: "
				+ analysis );
		}
	}

	/**
	 * Updates only the display name for this project node.
	 * @param node The revised project node. The node ID is used for identifying the existing persistent instance.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateProjectNodeDescription(ProjectNode node) throws WarrantyException {
		// The return value is not used here, so this call has an effect only through what it does
		// itself.
		getProjectNodeDescriptorReader().isProjectNodeUpdating(node.getProjectId(), node.getNodeId(), true);
		
		PreparedStatement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
				"userdl.update.PROJECT_NODE_Description_NODEID", 
				new Object[] {
					node.getName(),
					node.getNodeId()
				}, 
				null, null,
				false
			);
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem updating proejct node description: " + node,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Updates the display name for all project nodes substantiated using the given definitions.
	 * @param defIds A collection of one or more definition IDs.
	 * @param newName The name to be assigned to the relevant project nodes.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateProjectNodeNameFromDefinitionId(Collection defIds, String newName) throws WarrantyException {
		PreparedStatement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
				"userdl.update.PROJECT_NODE_Description_DEFID", 
				new Object[] {
					newName,
					defIds
				}, 
				null, null,
				false
			);
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem updating the name of project nodes having DEFIDs: " + defIds,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Updates the display name for all project nodes substantiated using based on a data selection in the filter workspace based on the given filter definition ID.
	 * @param basedOnFType The data filter type identifying the type of data filter object associated with the basedOnId argument value.
	 * @param basedOnId the data filter definition ID in the filter workspace to which some project data nodes can refer
	 * @param newName The name to be assigned to the relevant project nodes.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateProjectNodeNameFromBasedOnDSId(DataFilterType basedOnFType, ID basedOnId, String newName) throws WarrantyException {
		PreparedStatement stmt = null;
		try {
			String sqlKey = null;
			if ( DataFilterType.SIMPLE.equals(basedOnFType) ) sqlKey = "userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_SDS";
			else if ( DataFilterType.COMPLEX.equals(basedOnFType) ) sqlKey = "userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_CDS";
			else if ( DataFilterType.SUBSETTING.equals(basedOnFType) ) sqlKey = "userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_SUBSETTING";
			// Any other filter type, including null, matches no key. No statement runs, and
			// closeStatement receives null.
			if ( sqlKey != null ) {
				stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					sqlKey, 
					new Object[] {
						newName,
						basedOnId
					}, 
					null, null,
					false
				);
			}
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem updating the name of a project node having WSLINK: " + basedOnId,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Updates the display name for this project node definition ID to the new name given.
	 * @param defId Identifies the definition associated with the project node.
	 * @param newName The name to be assigned to the project node.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateProjectNodeNameFromDefinitionId(ID defId, String newName) throws WarrantyException {
		ArrayList defIds = new ArrayList(1);
		defIds.add(defId);
		// A single ID is wrapped in a one-element list so both overloads share the same SQL key.
		updateProjectNodeNameFromDefinitionId(defIds, newName);
	}
	
	/**
	 * Persists revisions made to the definition of the specified project node.
	 * Use {@link #updateProjectNodeDescription(ProjectNode)} for simple updates - name changes only.
	 * @param node The revised project node.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateProjectNodeDefinition(ProjectNode node) throws WarrantyException {
		if ( node == null || node.getNodeId() == null ) throw new IllegalArgumentException("null project node or ID: " + node);
		
		PreparedStatement stmt = null;
		try {
			//update the top level row
			ID defId = null;
			if ( ProjectNodeType.DATA_NODE.equals(node.getNodeType()) ) {
				defId = ((DataNode)node).getDataFilterId();
			} else {
				AnalysisNode analNode = (AnalysisNode)node;
				assertValidAnalysisNode(analNode);
				
				getProjectNodeDescriptorReader().isProjectNodeUpdating(analNode.getProjectId(), analNode.getNodeId(), true);
				
				// The original node is read before updateAnalysis writes the new one, so the
				// comparison is against the stored values. Moving the read after the write would
				// always find no change.
				AnalysisNode orig = getProjectNodeReader().readAnalysisNode(node.getNodeId());
				// If the analysis ID, type, data filter ID or input fields change, stored results
				// and errors are cleared and the status drops to NOT_READY. A change to the name
				// alone keeps the results.
				if ( 
						! orig.getAnalysis().getAnalysisId().equals(analNode.getAnalysis().getAnalysisId())
						|| ! orig.getAnalysis().getAnalysisType().equals(analNode.getAnalysis().getAnalysisType())
						|| ! orig.getAnalysis().getDataFilterId().equals(analNode.getAnalysis().getDataFilterId())
						|| ! InputFieldHolder.equivalentInputFieldLists(orig.getAnalysis().getInputFields(),analNode.getAnalysis().getInputFields())
				) {
					//analysis definition changed - remove analysis results - user needs to run it again to get results
					analNode.getAnalysis().setResult(null);
					analNode.getAnalysis().setError(null);
					analNode.getAnalysis().setStatus(AnalysisStatus.NOT_READY);
				}
				
				analNode.getAnalysis().setModifiedDate(new Date());
				getAnalysisWriter().updateAnalysis(analNode.getAnalysis());
				// For analysis nodes the definition column holds the analysis ID. For data nodes,
				// at 429, it holds the data filter ID.
				defId = analNode.getAnalysisId();
			}
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					"userdl.update.PROJECT_NODE", 
					new Object[] {
						node.getName(),
						new Integer(1),
						defId,
						node.getNodeId()
					}, 
					null, null,
					false
			);

		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem updating proejct node: " + node,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Updates whether data nodes identified by the collection of data node descriptor instances as either automatically updated or not according to the given flag.
	 * @param projectNodeDescriptors a list of project descriptors if data nodes whose auto-update flags should be changed.
	 * @param enableAutoUpdate Set to true for the flag to indicate an automatically updated data node. Set to false to disable auto-update otherwise.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateDataNodeAutoUpdateStatus(
			List<ProjectNodeDescriptor> projectNodeDescriptors,
			boolean enableAutoUpdate
	) throws WarrantyException {
		PreparedStatement stmt = null;
		try {
			//collect the node IDs so all data nodes are updated in one statement
			List<ID> nodeIds = new ArrayList<ID>();
			// The IDs are collected in list order, and the whole list is passed as one argument to
			// a single statement.
			for(int i=0,cnt=projectNodeDescriptors.size(); i<cnt; ++i) {
				ProjectNodeDescriptor pnd = projectNodeDescriptors.get(i);
		        ID nodeId = pnd.getNodeId();
		        nodeIds.add(nodeId);
			}
	
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					"userdl.update.PROJECT_DATA_NODE.autoUpdate", 
					new Object[] {
						new Boolean(enableAutoUpdate),
						nodeIds
					}, 
					null, null,
					false
			);

		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem updating data nodes to auto-update status==" + enableAutoUpdate,
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Resets the given data node to a state in which there is a simple data selection consuming the given data source with blank product and event data selections.
	 * @param projectId the unique ID associated with the desired project.
	 * @param dataNodeId the node ID associated with the data node in the project.
	 * @param dataSource The data source to which the new data selection is assigned.
	 * @param deletedSmartObjectInfo Output argument. Holds IDs for filter child objects that have been deleted from the database.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void resetDataNode(
			ID projectId,
			ID dataNodeId, 
			DataSource dataSource, 
			Collection deletedSmartObjectInfo
	) throws WarrantyException {
		DataNode dataNode = getProjectNodeReader().readDataNode(dataNodeId);
		DataFilter currFilter = getDataFilterReader().readDataFilter(dataNode.getDataFilterId());
		// A simple filter is reset in place and keeps its ID. A null data source falls back to the
		// filter's current one.
		if ( DataFilterType.SIMPLE.equals(currFilter.getType()) ) {
			if ( dataSource == null ) {
				dataSource = ((SimpleDataFilter)currFilter).getDataSource();
			}
			
			// The product and event selections are both reset against the same data source, and
			// removed items go into deletedSmartObjectInfo.
			DataSelection currProducts = (DataSelection)getDataFilterReader().readDataFilter(((SimpleDataFilter)currFilter).getProductDataSelectionId());
			getDataFilterWriter().resetDataSelection(currProducts, dataSource, deletedSmartObjectInfo, false);
			DataSelection currClaims = (DataSelection)getDataFilterReader().readDataFilter(((SimpleDataFilter)currFilter).getClaimDataSelectionId());
			getDataFilterWriter().resetDataSelection(currClaims, dataSource, deletedSmartObjectInfo, false);
			
			if ( ((SimpleDataFilter)currFilter).getSubsetDataSelectionComponentId() != null ) {
				((SimpleDataFilter)currFilter).setSubsetDataSelectionComponentId(null);
			}
			String fName = RB.getStringResource("default.simpleDataSelection.name.txt", getSessionInfo().getLocale());
			currFilter.setName(fName);
			currFilter.setDescription("");
			getDataFilterWriter().updateDataFilterDefinition(currFilter, deletedSmartObjectInfo, false);
		} else {
			// A non-simple filter is replaced only when the node has no consumers. A hierarchy
			// larger than the node itself throws.
			if ( getProjectNodeDescriptorReader().readProjectHierarchy(projectId, dataNode.getNodeId()).size() > 1 ) {
				throw new WarrantyException(ErrorCode.DATA_SELECTION_REPLACEMENT_ERROR);
			}
			
			DataFilter oldFilter = currFilter;
			
			//create new default simple data filter for removed filter
			currFilter = getDataFilterWriter().newDefaultSimpleDataFilter(
					WorkspaceFlag.PROJECT_WORKSPACE_DN, new ArrayList(0)
			);
			
			getDataFilterDestructor().deleteDataFilterComponents(oldFilter.getId(), deletedSmartObjectInfo);
		}
		
		//update the persisted data node's data selection name and ID
		this.setDataNodeDataFilter(dataNode, currFilter.getId(), currFilter.getName());
	}
	
	/**
	 * Refreshes the project node's data selection definition based on any updates to the parent data selection in the filter workspace, or drops the filter subset if necessary.
	 * If the data node does not refer to a data selection in the filter workspace, then the filter subset is dropped instead.
	 * 
	 * @param projectId The unique ID associated with the project (ProjectDescriptor).
	 * @param dataNodeId The unique ID associated with the data node in the project to be refreshed.
	 * @param deletedFilterSmartObjectInfo Output argument. The list of orphaned data selection elements that have been deleted from the database.
	 * @exception WarrantyException Thrown if there is a problem.
	 */
	public void refreshDataNodeDefinition(
			ID projectId, 
			ID dataNodeId, 
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		getProjectNodeDescriptorReader().isProjectNodeUpdating(projectId, dataNodeId, true);
		DataNode dn = getProjectNodeReader().readDataNode(dataNodeId);
		if ( dn == null ) {
			throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, dataNodeId.getInternalRep());
		}

		DataFilter dnDataFilter = getDataFilterReader().readDataFilter(dn.getDataFilterId());
		
		ID wslink = dnDataFilter.getBasedOnDataSelectionId();
		// Data nodes that neither own their subset nor have a workspace link are refreshed only if
		// composite. Their subset reuse is then broken.
		if ( dnDataFilter.isAuthorAndFsOwnerSame() || wslink != null ) {
			//either this data filter thinks it created its filter subset, or
			//it is based on a data selection from the filter workspace.
			if ( wslink != null ) {
				replaceDataFilter3(
						projectId, 
						dn, 
						dnDataFilter, 
						dnDataFilter.getBasedOnDataSelectionId(), 
						deletedFilterSmartObjectInfo
				);
			} else if ( DataFilterType.SIMPLE.equals(dnDataFilter.getType()) ) {
				ID dnProductId = ((SimpleDataFilter)dnDataFilter).getProductDataSelectionId();
				DataSelection dnProducts = (DataSelection)getDataFilterReader().readDataFilter(dnProductId);
				
				ID pscWsLink = dnProducts.getBasedOnDataSelectionId();
				// A product link refreshes the node from that workspace selection. The event link
				// is handled the same way below, so both can apply.
				if ( pscWsLink != null ) {
					replaceDataFilter2(projectId, dn, dnProducts.getBasedOnDataSelectionId(), deletedFilterSmartObjectInfo);
				}
				
				ID dnClaimId = ((SimpleDataFilter)dnDataFilter).getClaimDataSelectionId();
				DataSelection dnClaims = (DataSelection)getDataFilterReader().readDataFilter(dnClaimId);
				ID escWsLink = dnClaims.getBasedOnDataSelectionId();
				
				if ( escWsLink != null ) {
					replaceDataFilter2(projectId, dn, dnClaims.getBasedOnDataSelectionId(), deletedFilterSmartObjectInfo);
				} 
				
				ID filterSubsetID = ((SimpleDataFilter)dnDataFilter).getFilterSubsetId();
				// With no workspace links at any level, a subset shared with other filters is
				// replaced by a new subset ID owned by this filter alone.
				if (wslink == null && pscWsLink == null && escWsLink == null && filterSubsetID != null) {
					DataFilterWriter writer = getDataFilterWriter();
					boolean isUsedByOthers = writer.isFilterSubsetUsedByOthers(dnDataFilter.getId(), filterSubsetID);
					if (isUsedByOthers) {
						//the filter subset is shared with other data filters - give this data filter its own filter subset
						((SimpleDataFilter)dnDataFilter).clearFilterSubsetInformation();
						((SimpleDataFilter)dnDataFilter).setFilterSubsetId(IDHelper.newFilterSubsetId(dnDataFilter.getType()));
						writer.saveDataFilterDefinitionChanges(dnDataFilter, new ArrayList(0));
					}
				}
			}
			
		} else if ( DataFilterType.isCompositeDataSelectionType(dnDataFilter.getType()) ) {
			//the composite data filter no longer refers to the same data and cannot keep reusing its filter subset
			getDataFilterWriter().updateDataFilterBreakFilterSubsetReuse((CompositeDataSelection)dnDataFilter);
		}
	}

	/**
	 * Replaces the data filter object associated with the data node associated with the given project and data node IDs based on the collection of new data filters.
	 * @param projectId the unique ID associated with the desired project.
	 * @param dataNodeId the node ID associated with the data node in the project.
	 * @param fwsDataFilterId The ID of the filter workspace data filter used to update the project node's data filter.
	 * @param deletedFilterSmartObjectInfo Output argument. The list of orphaned data selection elements that have been deleted from the database.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void replaceDataFilter(
			ID projectId,
			ID dataNodeId,
			ID fwsDataFilterId,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		getProjectNodeDescriptorReader().isProjectNodeUpdating(projectId, dataNodeId, true);
		// The node type is read from the ID itself, so a non-data ID is rejected before any
		// database read.
		if ( ! ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId)) ) {
			throw new IllegalArgumentException("Node ID does not identify a data node: " +dataNodeId);
		}
		DataNode dataNode = getProjectNodeReader().readDataNode(dataNodeId);
		if ( dataNode == null ) {
			throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, dataNodeId.getInternalRep());
		}
		replaceDataFilter2(
				projectId, 
				dataNode,
				fwsDataFilterId,
				deletedFilterSmartObjectInfo
		);
	}
	
	private void replaceDataFilter2(
			ID projectId,
			DataNode dataNode,
			ID fwsDataFilterId,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		DataFilter currFilter = getDataFilterReader().readDataFilter(dataNode.getDataFilterId());
		replaceDataFilter3(
				projectId, 
				dataNode,
				currFilter,
				fwsDataFilterId,
				deletedFilterSmartObjectInfo
		);
	}
	
	private void replaceDataFilter3(
			ID projectId,
			DataNode dataNode,
			DataFilter currFilter,
			ID fwsDataFilterId,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		// The data node already uses this exact filter, so nothing is read or written.
		if ( dataNode.getDataFilterId().equals(fwsDataFilterId) ) {
			//new filter same as current - nothing to do here
			return;
		}
		
		DataFilter fwsDataFilter = getDataFilterReader().readDataFilter(fwsDataFilterId);
		// Only filter workspace objects can be the source of a replacement. A project workspace
		// filter is refused.
		if ( ! fwsDataFilter.isInFilterWorkspace() ) {
			throw new IllegalArgumentException("New data selection not from filter workspace: " + fwsDataFilter.getId());
		}
		
		// A product or event selection replaces just the matching component of the node's simple
		// filter. The filter keeps its ID, so the node row itself needs no update.
		if ( DataFilterType.isDataSelectionType(fwsDataFilter.getType()) ) {
			//cannot replace just a product data selection or just an event data selection if the
			//data node is not associated with a simple data selection
			if ( ! DataFilterType.SIMPLE.equals(currFilter.getType()) ) {
				throw new IllegalArgumentException("cannot replace a data selection component on a data node that does not contain a simple filter");
			}
			// Any data selection type other than PRODUCT is treated as an event (claim) component.
			ID componentId = ( DataFilterType.PRODUCT.equals(fwsDataFilter.getType()) ? ((SimpleDataFilter)currFilter).getProductDataSelectionId() : ((SimpleDataFilter)currFilter).getClaimDataSelectionId() );
			DataSelection currDS = (DataSelection)getDataFilterReader().readDataFilter(componentId);
			getDataFilterWriter().updateDataSelectionInPlace((DataSelection)fwsDataFilter, currDS, null, deletedFilterSmartObjectInfo);
			getDataFilterWriter().updateDataFilterDefinition(currFilter, deletedFilterSmartObjectInfo);
		} else if ( ! currFilter.getType().equals(fwsDataFilter.getType()) ) {
			//the type of data filter being replaced is different.  First make sure that this data node is only consumed by
			//one analysis - if not, that is a problem
			if ( getProjectNodeDescriptorReader().readProjectHierarchy(projectId, dataNode.getNodeId()).size() > 1 ) {
				throw new WarrantyException(ErrorCode.DATA_SELECTION_REPLACEMENT_ERROR);
			}
			
			//insert a copy of the filter workspace data selection into the project workspace
			ID copyId = getDataFilterWriter().copyDataFilter(
					fwsDataFilter, 
					WorkspaceFlag.PROJECT_WORKSPACE_DN, 
					false,
					new ArrayList(0),
					false
			);
			// The node is pointed at the new copy before the old filter is deleted. The node row
			// never references a deleted filter.
			dataNode.setDataFilterId(copyId);
			dataNode.setName(fwsDataFilter.getName());
			updateProjectNodeDefinition(dataNode);
			
			//delete the old data selection associated with the data node if it is orphaned
			getDataFilterDestructor().deleteDataFilterComponents(currFilter.getId(), deletedFilterSmartObjectInfo);
		} else if ( DataFilterType.SIMPLE.equals(fwsDataFilter.getType()) ) {
			// For the same type, the current filter is updated in place and keeps its ID. Only the
			// node name changes.
			getDataFilterWriter().updateDataFilterDefinitionInPlace(currFilter, fwsDataFilter);
			dataNode.setName(fwsDataFilter.getName());
			updateProjectNodeDefinition(dataNode);
		} else if ( DataFilterType.COMPLEX.equals(fwsDataFilter.getType()) ) {
			getDataFilterWriter().updateDataFilterDefinitionInPlace(currFilter, fwsDataFilter);
			dataNode.setName(fwsDataFilter.getName());
			updateProjectNodeDefinition(dataNode);
		} else if ( DataFilterType.SUBSETTING.equals(fwsDataFilter.getType()) ) {
			// A same-type replacement that matches none of these branches falls through without
			// making any change.
			throw new UnsupportedOperationException("Not allowed to replace a data node's data selection with a subset data selection."); 
		}
	}

	/**
	 * Replaces the product and event components of the simple data filter configured for the data node associated with the given project and data node IDs
	 * based on the product and event data selections in the filter workspace (or creating them in the filter workspace if necessary).  The product and event 
	 * data selections will be given the specified names if new ones are created in the filter workspace.<br>
	 * <br>
	 * Also, the project node's data selection and the project node are renamed to the requested simple filter name,
	 * and the project node's data selection is linked to the simple filter in the filter workspace.
	 * @param projectId the unique ID associated with the desired project.
	 * @param dataNodeId the node ID associated with the data node in the project.
	 * @param simpleFilterName the name of the simple filter definition the data node consumes in the data workspace
	 * @param productSelectionName the name of the product data selection definition in the data workspace
	 * @param eventSelectionName the name of the event data selection definition in the data workspace
	 * @param newDataFilterSmartObjectInfo Output argument. The list of data selection elements newly added to the database. Elements look like those given in view dview.element.DataFilterElementDescriptor.getAllElementDescriptors()
	 * @param deletedFilterSmartObjectInfo Output argument. The list of orphaned data selection elements that have been deleted from the database. Elements look like those given in view dview.element.DataFilterElementDescriptor.getAllElementDescriptors()
	 * @return A three-element ID array is returned, indicating (1) the simple data filter in the filter workspace that the data node's data filter was based on, (2) the copy of the simple data filter that the data node was consuming.  If the filter subset is not to be copied, the last two IDs are null.
	 * @exception WarrantyException Thrown if there is an SQL problem or if other information makes it impossible to complete the operation.
	 */
	public ID[] saveDataNodeAsSimpleFilter(
			ID projectId,
			ID dataNodeId, 
			String simpleFilterName,
			String productSelectionName, 
			String eventSelectionName,
			Collection newDataFilterSmartObjectInfo, 
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		if ( dataNodeId == null || simpleFilterName == null || productSelectionName == null || eventSelectionName == null ) {
			throw new IllegalArgumentException("one or more null arguments where none should be null");
		}
		
		Object[] pnrResult = getProjectNodeReader().checkPreconditionsForSaveDataNodeAs(projectId, dataNodeId, DataFilterType.SIMPLE);
		DataNode dn = (DataNode)pnrResult[0];

		SimpleDataFilter dnSimpleFilter = (SimpleDataFilter)pnrResult[1];

		//save the product data selection in the workspace
		DataSelection dnProductSelection = (DataSelection)getDataFilterReader().readDataFilter(dnSimpleFilter.getProductDataSelectionId());
		DataSelection workspaceProductSelection = (DataSelection)getDataFilterReader().readDataFilter(DataFilterType.PRODUCT, productSelectionName);
		ID workspaceProductSelectionId = null;
		// An existing workspace selection with this name is overwritten in place and keeps its ID.
		// Otherwise a new workspace copy is made, and the node's selection is linked to that copy.
		if ( workspaceProductSelection != null ) {
			//replace the contents of the workspace object with the data node's product data selection object, but keep its ID
			getDataFilterWriter().updateDataSelectionInPlace(dnProductSelection, workspaceProductSelection, productSelectionName, deletedFilterSmartObjectInfo);
			workspaceProductSelectionId = workspaceProductSelection.getId();
		} else {
			dnProductSelection.setName(productSelectionName);
			workspaceProductSelectionId = getDataFilterWriter().copyDataFilter(
					dnProductSelection, 
					WorkspaceFlag.FILTER_WORKSPACE, 
					false,
					newDataFilterSmartObjectInfo,
					false
			);
			// The link and the renamed selection are written back so the node's selection records
			// where it was saved.
			dnProductSelection.setBasedOnDataSelectionId(workspaceProductSelectionId);
			getDataFilterWriter().updateDataFilterDescription(dnProductSelection);
		}

		//save the event data selection in the workspace
		DataSelection dnEventSelection = (DataSelection)getDataFilterReader().readDataFilter(dnSimpleFilter.getClaimDataSelectionId());
		DataSelection workspaceEventSelection = (DataSelection)getDataFilterReader().readDataFilter(DataFilterType.CLAIM, eventSelectionName);
		ID workspaceEventSelectionId = null;
		if ( workspaceEventSelection != null ) {
			//replace the contents of the workspace object with the data node's event data selection object, but keep its ID
			getDataFilterWriter().updateDataSelectionInPlace(dnEventSelection, workspaceEventSelection, eventSelectionName, deletedFilterSmartObjectInfo);
			workspaceEventSelectionId = workspaceEventSelection.getId();
		} else {
			dnEventSelection.setName(eventSelectionName);
			workspaceEventSelectionId = getDataFilterWriter().copyDataFilter(
					dnEventSelection, 
					WorkspaceFlag.FILTER_WORKSPACE, 
					false,
					newDataFilterSmartObjectInfo,
					false
			);
			dnEventSelection.setBasedOnDataSelectionId(workspaceEventSelectionId);
			getDataFilterWriter().updateDataFilterDescription(dnEventSelection);
		}
		
		//save the simple data filter in the workspace
		SimpleDataFilter workspaceSimpleFilter = (SimpleDataFilter)getDataFilterReader().readDataFilter(DataFilterType.SIMPLE, simpleFilterName);
		ID workspaceSimpleFilterId = null;
		if ( workspaceSimpleFilter != null ) {
			workspaceSimpleFilterId = workspaceSimpleFilter.getId();
			//use the ID, type, and name of the simple data filter in the workspace
			workspaceSimpleFilter = (SimpleDataFilter)dnSimpleFilter.clone(workspaceSimpleFilter.getWorkspaceFlag()); //includes filter subset pointer
			workspaceSimpleFilter.setId(workspaceSimpleFilterId);
			workspaceSimpleFilter.setName(simpleFilterName);
			//save the updated simple data filter (insert, delete, and update the filter collections if necessary)
			workspaceSimpleFilter.setBasedOnDataSelectionId(null);
			workspaceSimpleFilter.setProductDataSelectionId(workspaceProductSelectionId);
			workspaceSimpleFilter.setClaimDataSelectionId(workspaceEventSelectionId);
			workspaceSimpleFilter.clearFilterSubsetInformation(); //always since we are 'overwriting' this filter in the workspace
			getDataFilterWriter().saveDataFilterDefinitionChanges(workspaceSimpleFilter, deletedFilterSmartObjectInfo);
		} else {
			workspaceSimpleFilter = (SimpleDataFilter)dnSimpleFilter.clone(WorkspaceFlag.FILTER_WORKSPACE); //includes filter subset pointer
			// A null ID makes persistDataFilter insert a new workspace filter and return its
			// allocated ID.
			workspaceSimpleFilter.setId(null);
			workspaceSimpleFilter.setName(simpleFilterName);
			//insert a new simple data filter
			workspaceSimpleFilter.setBasedOnDataSelectionId(null);
			workspaceSimpleFilter.setProductDataSelectionId(workspaceProductSelectionId);
			workspaceSimpleFilter.setClaimDataSelectionId(workspaceEventSelectionId);
			workspaceSimpleFilter.clearFilterSubsetInformation(); //always since we are 'overwriting' this filter in the workspace
			workspaceSimpleFilterId = getDataFilterWriter().persistDataFilter(workspaceSimpleFilter, newDataFilterSmartObjectInfo);
		}
		
		//update the data node's data selection to set its name and link it to the workspace simple filter
		boolean createdNewFilterSubset = 
			(
					! getSQLUtil().isNullOrEmpty(dnSimpleFilter.getFilterSubsetVersion())
					&&
					dnSimpleFilter.getBasedOnDataSelectionId() != null
					&&
					! dnSimpleFilter.getBasedOnDataSelectionId().equals(workspaceSimpleFilterId)
			);
		dnSimpleFilter.setName(simpleFilterName);
		// The link is captured here, before line 872 replaces it, so the reuse decision reflects
		// the node's original workspace link.
		ID wsLink = dnSimpleFilter.getBasedOnDataSelectionId();
		//for project node 'save as' operations, when the author and filter subset owner 
		//are the same user ID, if this data node's filter subset was based on 
		//this user's data selection in the workspace (as indicated by the WSLINK objects), 
		//then do not break filter subset reuse for this data node
		if ( 
				! dnSimpleFilter.isAuthorAndFsOwnerSame() 
				&& 
				wsLink == null 
		) {
			breakFilterSubsetReuse(dnSimpleFilter);
		}
		dnSimpleFilter.setBasedOnDataSelectionId(workspaceSimpleFilterId);
		//replaces all children
		getDataFilterWriter().saveDataFilterDefinitionChanges(dnSimpleFilter, deletedFilterSmartObjectInfo);
		// A null filter ID keeps the node on the same filter. Only its name changes, and the row
		// is rewritten.
		setDataNodeDataFilter(dn, null, simpleFilterName);
		
		ID[] rv = null;
		// Slot 0 is always the workspace simple filter ID. Slots 1 and 2 both hold the node's own
		// filter ID when a new subset was detected, and both are null otherwise.
		if ( createdNewFilterSubset ) {
			rv = new ID[] { workspaceSimpleFilterId, dnSimpleFilter.getId(), dnSimpleFilter.getId() };
		} else {
			rv = new ID[] { workspaceSimpleFilterId, null, null };
		}
		return rv;
	}
	
	/**
	 * Owner, subset ID, version and size are reset together. The instance starts a new subset at
	 * version "001" with size 0.0, owned by the current session user.
	 */
	private void breakFilterSubsetReuse(FilterSubsetProducer f) {
		//always set the filter subset owner to the current user if changes have been made
		f.setFilterSubsetOwner(
				getSessionInfo().getUserIdentity()
		);
		
		//create a new filter subset ID for the saved instance and reset the version 
		//number and size
		ID filterSubsetId = IDHelper.newFilterSubsetId(f.getType());
		f.setFilterSubsetId(filterSubsetId);
		f.setFilterSubsetVersion("001");
		f.setSize(0.0);
	}
	
	/**
	 * Saves the product data selection of the given data node's simple data filter as a product data selection in the filter workspace,
	 * creating it there if necessary.
	 * @param projectId
	 * @param dataNodeId
	 * @param productSelectionName
	 * @return the ID of the product data selection in the filter workspace
	 * @throws WarrantyException
	 */
	public ID saveDataNodeAsProductSelection(
			ID projectId, 
			ID dataNodeId, 
			String productSelectionName,
			Collection newDataFilterSmartObjectInfo,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		return saveDataNodeAsDataSelectionSelection(
				DataSelectionType.PRODUCT, 
				projectId, 
				dataNodeId, 
				productSelectionName, 
				newDataFilterSmartObjectInfo, 
				deletedFilterSmartObjectInfo
		);
	}
	
	/**
	 * Saves the event data selection of the given data node's simple data filter as an event data selection in the filter workspace,
	 * creating it there if necessary.
	 * @param projectId
	 * @param dataNodeId
	 * @param eventSelectionName
	 * @return the ID of the event data selection in the filter workspace
	 * @throws WarrantyException
	 */
	public ID saveDataNodeAsEventSelection(
			ID projectId, 
			ID dataNodeId, 
			String eventSelectionName,
			Collection newDataFilterSmartObjectInfo,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		return saveDataNodeAsDataSelectionSelection(
				DataSelectionType.CLAIM, 
				projectId, 
				dataNodeId, 
				eventSelectionName, 
				newDataFilterSmartObjectInfo, 
				deletedFilterSmartObjectInfo
		);
	}
	
	private ID saveDataNodeAsDataSelectionSelection(
			DataSelectionType dataSelectionType, 
			ID projectId, 
			ID dataNodeId, 
			String dataSelectionName,
			Collection newDataFilterSmartObjectInfo,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		if ( dataNodeId == null || dataSelectionName == null ) 
			throw new IllegalArgumentException("one or more null arguments when none can be null");
		
		Object[] rv = getProjectNodeReader().checkPreconditionsForSaveDataNodeAs(
				projectId, dataNodeId, DataFilterType.SIMPLE
		);
		SimpleDataFilter dnSimpleFilter = (SimpleDataFilter)rv[1];
		
		//lookup the product or event data selection twice - once from the project node's simple data filter and
		//again from the filter workspace
		DataSelection dnDataSelection = null, workspaceDataSelection = null;
		if ( DataSelectionType.PRODUCT.equals(dataSelectionType) ) {
			dnDataSelection = (DataSelection)getDataFilterReader().readDataFilter(dnSimpleFilter.getProductDataSelectionId());
			workspaceDataSelection = (DataSelection)getDataFilterReader().readDataFilter(DataFilterType.PRODUCT, dataSelectionName);
		} else {
			dnDataSelection = (DataSelection)getDataFilterReader().readDataFilter(dnSimpleFilter.getClaimDataSelectionId());
			workspaceDataSelection = (DataSelection)getDataFilterReader().readDataFilter(DataFilterType.CLAIM, dataSelectionName);
		}

		//save the data selection in the workspace
		
		ID workspaceDataSelectionId = null;
		if ( workspaceDataSelection != null ) {
			// If the node's selection is already linked to this workspace selection, the method
			// returns at once. No writes happen, and the simple filter's own link is left as it
			// was.
			if ( workspaceDataSelection.getId().equals(dnDataSelection.getBasedOnDataSelectionId()) ) {
				return workspaceDataSelection.getId();
			}
			//replace the contents of the workspace object with the data node's data selection object, but keep its ID
			getDataFilterWriter().updateDataSelectionInPlace(dnDataSelection, workspaceDataSelection, dataSelectionName, deletedFilterSmartObjectInfo);
			workspaceDataSelectionId = workspaceDataSelection.getId();
		} else {
			dnDataSelection.setName(dataSelectionName);
			workspaceDataSelectionId = getDataFilterWriter().copyDataFilter(
					dnDataSelection, 
					WorkspaceFlag.FILTER_WORKSPACE, 
					false,
					newDataFilterSmartObjectInfo,
					false
			);
			dnDataSelection.setBasedOnDataSelectionId(workspaceDataSelectionId);
			getDataFilterWriter().updateDataFilterDescription(dnDataSelection);
		}
		
		//update the data node's simple filter if it is based on something in the workspace
		if ( dnSimpleFilter.getBasedOnDataSelectionId() != null ) {
			dnSimpleFilter.setBasedOnDataSelectionId(null);
			getDataFilterWriter().saveDataFilterDefinitionChanges(dnSimpleFilter, deletedFilterSmartObjectInfo);
		}
		
		return workspaceDataSelectionId;
	}
	
	/**
	 * Gets the combined data filter or subsetting data filter associated with the given data node. 
	 * The data filter is copied into the filter workspace under the given name and linked to the data node's data filter.
	 * A subsetting data node is handled through the composite data filter of its parent data node.
	 * The project node is then renamed to the given name.
	 * @param projectId
	 * @param dataNodeId
	 * @param wsDataFilterName
	 * @param newDataFilterSmartObjectInfo Output argument. Filter objects copied for linkage into the filter workspace.
	 * @param deletedFilterSmartObjectInfo Output argument. Prior data filter objects deleted in linkage to the filter workspace.
	 * @return the ID of the outer data filter copy being linked to the data node.
	 * @throws WarrantyException
	 */
	public ID saveDataNodeAsSubsettingFilter(
			ID projectId, 
			ID dataNodeId, 
			String wsDataFilterName,
			Collection newDataFilterSmartObjectInfo,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		if ( projectId == null ) throw new IllegalArgumentException("null projectId");
		if ( dataNodeId == null ) throw new IllegalArgumentException("null dataNodeId");
		if ( wsDataFilterName == null ) throw new IllegalArgumentException("null wsDataFilterName");
		if ( newDataFilterSmartObjectInfo == null ) throw new IllegalArgumentException("null newDataFilterSmartObjectInfo");
		if ( deletedFilterSmartObjectInfo == null ) throw new IllegalArgumentException("null deletedFilterSmartObjectInfo");
		
		// A null filter type accepts any filter type here. Subsetting and composite filters are
		// separated just below.
		Object[] rv = getProjectNodeReader().checkPreconditionsForSaveDataNodeAs(projectId, dataNodeId, null);
		DataNode dn = (DataNode)rv[0];
		DataFilter dnDataFilter = (DataFilter)rv[1];
		if ( dnDataFilter.getType().equals(DataFilterType.SUBSETTING) ) {
			return saveSubsetDataNodeAsSubsettingFilter(
					(SubsettingDataFilter)dnDataFilter, //a subsetting filter, which is _expected_ to have an ancestor data node with a combined data filter (both created from the 'reuse data node' GUI command), 
					dn, 
					wsDataFilterName, 
					newDataFilterSmartObjectInfo,
					deletedFilterSmartObjectInfo
			);
		}
		
		//check that the subset data selection component is not null
		ID subsetDataSelectionComponentId = ((CompositeDataSelection)dnDataFilter).getSubsetDataSelectionComponentId();
		// A composite filter without a subset component cannot be saved this way and is rejected
		// before anything is written.
		if ( subsetDataSelectionComponentId == null ) {
			throw new IllegalArgumentException(					
					"Not a Subset Data Selection, or not a Simple or Combined Data Selection with a Subset Data Selection Component: "+dnDataFilter);
		}
		
		//assert filter name is unique amongst types in the workspace
		getDataFilterDescriptorReader().assertFilterWorkspaceNameUniqueness(wsDataFilterName, dnDataFilter.getType());

		//insert a 'copy' of the data filter into the workspace with the name specified here
		dnDataFilter.setName(wsDataFilterName);
		ID wsCopyOfDNDataFilterId = getDataFilterWriter().copyDataFilter(
				dnDataFilter, 
				WorkspaceFlag.FILTER_WORKSPACE, 
				false, 
				newDataFilterSmartObjectInfo,
				true //clear filter subset and hashes
		);
		ID wslink = dnDataFilter.getBasedOnDataSelectionId();
		// Subset reuse is broken only when the author does not own the subset and the filter has
		// no workspace link. Otherwise the filter is just linked to the copy.
		if (  
				! dnDataFilter.isAuthorAndFsOwnerSame() && wslink == null ) {
			getDataFilterWriter().updateDataFilterLinkageAndBreakFilterSubsetReuse(wsCopyOfDNDataFilterId, ((CompositeDataSelection)dnDataFilter));
		} else {
			getDataFilterWriter().updateDataFilterLinkage(wsCopyOfDNDataFilterId, dnDataFilter.getId());
		}
		getDataFilterWriter().updateDataFilterDescription(dnDataFilter);
		
		//update the data node definition with the new name
		setDataNodeDataFilter(dn, null, wsDataFilterName);
		
		return wsCopyOfDNDataFilterId;
	}
	
	/**
	 * Pre-condition: getProjectNodeReader().checkPreconditionsForSaveDataNodeAs() has been called on the given data node.
	 * @param dnSubsettingFilter
	 * @param dn
	 * @param wsDataFilterName
	 * @param newDataFilterSmartObjectInfo
	 * @param deletedFilterSmartObjectInfo
	 * @return The ID of the copy of the parent data node's composite data filter in the workspace.
	 */
	private ID saveSubsetDataNodeAsSubsettingFilter(
			SubsettingDataFilter dnSubsettingFilter,
			DataNode dn,
			String wsDataFilterName,
			Collection newDataFilterSmartObjectInfo,
			Collection deletedFilterSmartObjectInfo
	) throws WarrantyException {
		
		// A subsetting node is saved through its parent. The parent must be a data node whose
		// definition ID encodes a composite filter type.
		ProjectNodeDescriptor parentDataNode = getProjectNodeDescriptorReader().getParentDataNode(dn.getProjectId(), dn.getNodeId());
		if ( 
				parentDataNode == null 
				|| 
				! ProjectNodeType.DATA_NODE.equals(parentDataNode.getNodeType()) 
				|| 
				parentDataNode.getDefinitionId() == null
				||
				! DataFilterType.isCompositeDataSelectionType(
						IDHelper.getDataFilterTypeFromFilterId(parentDataNode.getDefinitionId())
				)
		) {
			throw new IllegalStateException("Could not find a parent data node containing a composite data selection for " + dn.getNodeId());
		}
		DataFilter parentDataFilter = getDataFilterReader().readDataFilter(parentDataNode.getDefinitionId());
		CompositeDataSelection dnParentDataFilter = (CompositeDataSelection)parentDataFilter;
		// Uniqueness is checked against the parent's composite type, because the parent's copy is
		// the one that gets the new name.
		getDataFilterDescriptorReader().assertFilterWorkspaceNameUniqueness(wsDataFilterName, dnParentDataFilter.getType());

		dnParentDataFilter.setName(wsDataFilterName);
		ID wsCopyOfParentDataFilterId = getDataFilterWriter().copyDataFilter(
				dnParentDataFilter, 
				WorkspaceFlag.FILTER_WORKSPACE, 
				false, 
				newDataFilterSmartObjectInfo,
				true //clear filter subset and hashes
		);
		
		//repoint the copied composite data selection (being inserted into the workspace) to a copy of the data node's data filter object and name it
		//a 'workspace hidden' subsetting selection
		CompositeDataSelection wsCopyOfParentDataFilter =  (CompositeDataSelection)getDataFilterReader().readDataFilter(wsCopyOfParentDataFilterId);
		// The workspace copy still points at the parent's subset component. It is repointed to a
		// hidden copy of this node's subsetting filter, and the replaced component is deleted only
		// when it differs from the new one.
		ID origSufCompId = wsCopyOfParentDataFilter.getSubsetDataSelectionComponentId();
		ID wsCopySufCompId = getDataFilterWriter().copyDataFilter(
				dnSubsettingFilter, 
				WorkspaceFlag.FILTER_WORKSPACE_HIDDEN, 
				false, 
				newDataFilterSmartObjectInfo,
				true //clear filter subset information and hashes
		);
		wsCopyOfParentDataFilter.setSubsetDataSelectionComponentId(wsCopySufCompId);
		getDataFilterWriter().saveDataFilterDefinitionChanges(wsCopyOfParentDataFilter, deletedFilterSmartObjectInfo);
		if ( origSufCompId != null && ! wsCopySufCompId.equals(origSufCompId)) {
			//delete old subsetting data filter
			getDataFilterDestructor().deleteDataFilter(origSufCompId, deletedFilterSmartObjectInfo);
		}
		
		//rename the data node's data filter and link it to the workspace copy
		dnSubsettingFilter.setName(wsDataFilterName);
		getDataFilterWriter().updateDataFilterDescription(dnSubsettingFilter);
		// The node's subsetting filter is linked to the hidden copy, not to the visible composite
		// copy that this method returns.
		getDataFilterWriter().updateDataFilterLinkage(wsCopySufCompId, dnSubsettingFilter.getId());
		
		//update the data node definition with the new name
		setDataNodeDataFilter(dn, null, wsDataFilterName);
		return wsCopyOfParentDataFilterId;
	}
	
	private void setDataNodeDataFilter(DataNode dn, ID newFilterId, String newName) throws WarrantyException {
		// A null filter ID keeps the node's current filter, and only the name is changed.
		if ( newFilterId != null ) dn.setDataFilterId(newFilterId);
		dn.setName(newName);
		// This goes through updateProjectNodeDefinition, so the node row is rewritten with its
		// data filter ID as the definition.
		updateProjectNodeDefinition(dn);
	}
	
	/**
	 * Sets the batch status of given nodes to the desired status.
	 * @param projectId the project ID
	 * @param analNodeIds a collection of NodeIDs
	 * @param batchType The the desired batch type status.
	 * @exception WarrantyException Thrown if there is an SQL problem.
	 */
	public void updateStatusOfAnalysisNodes(
			ID projectId,
			Collection analNodeIds,
			AnalysisBatchType batchType
	) throws WarrantyException {
		//one SQL round trip for all analysis nodes
		Statement stmt = null;
		try {
			// The SET arguments and WHERE arguments come from separate SQL keys, so every listed
			// node is updated in one statement.
			stmt = getSQLUtil().executeStatement(
					getSqlConnection(),
					"userdl.update.ANALYSIS_NODE.BATCHTYPE",
					new Object[] {batchType},
					"userdl.update.ANALYSIS_NODE.BATCHTYPE.where",
					new Object[] {analNodeIds}
			);
		} catch (SQLException e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR, 
					"Problem configuring analysis nodes to run later: " + analNodeIds, 
					e
			);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

}
