/*
 * Loads project node descriptors (data nodes and analysis nodes) from SQL tables through statement
 * keys resolved by the inherited SQLUtil, and turns every result row into a ProjectNodeDescriptor
 * in loadProjectNodeDescriptors. The public reads select nodes by attribute filter, by a
 * referenced data filter, by single node id, or by whole project. The whole-project read is
 * assembled into a HashTree under a synthetic root by matching parent ids. Analysis rows first
 * carry their definition type as a raw string, which replaceMetaAnalysisTypes later swaps for the
 * mapped analysis type. Each query's statement is closed in a finally block, and most queries
 * report their elapsed time through QueueUtil.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.AttributeFilterUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.project.ProjectNodeAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptorComparator;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Relies on members inherited from MetadataReader: getSQLUtil, getSqlConnection, getProjectReader,
 * getDataFilterDescriptorReader and getAnalysisTypesMap.
 */
public class ProjectNodeDescriptorReader extends MetadataReader{

	/**
	  * Constructor.
	  */
	public ProjectNodeDescriptorReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Builds a where clause from the attribute filter and loads rows with completeStatus false.
	 * Data nodes therefore get only NOT_READY (no definition id) or READY, with no date-based
	 * status check. Results go into a HashSet, so descriptors that are equal collapse into one.
	 */
	public Collection readProjectNodeDescriptors(ProjectNodeAttributeFilter attrFilter) throws WarrantyException {
		if (attrFilter==null){
			throw new IllegalArgumentException("null attribute filter");
		}
		HashSet descriptors = new HashSet();
		Statement stmt = null;		
		try {
			// Prepare the where clause.
			AttributeFilterUtil afu = getSQLUtil().newAttributeFilterUtil(attrFilter);
			String whereClause = afu.getWhereClause();
			Object[] whereArgs = afu.getWhereArgs();		

			String selectKey;
			// Any node type other than DATA_NODE uses the analysis select, and a null node type
			// throws NullPointerException here.
			if (attrFilter.getProjectNodeType().equals(ProjectNodeType.DATA_NODE)){
				selectKey = getSQLUtil().getSqlString("userdl.select.PROJECT_DATA_NODE");
			}
			else{
				selectKey = getSQLUtil().getSqlString("userdl.select.PROJECT_ANALYSIS_NODE");				
			}
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),selectKey,
														null,whereClause,whereArgs,false);

			ResultSet rs = stmt.getResultSet();

			loadProjectNodeDescriptors(rs,descriptors,false);
			
			getSQLUtil().closeStatement(stmt);
		} catch (SQLException e){
			throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem fetching project node by attribute: "+attrFilter,e);
		} finally{
			getSQLUtil().closeStatement(stmt);
		}
		// Type mapping runs after the statement is closed, and only for analysis queries, because
		// data-node definition types are already DataFilterType values.
		if (attrFilter.getProjectNodeType().equals(ProjectNodeType.ANALYSIS_NODE)){
			replaceMetaAnalysisTypes(descriptors);
		}
		return descriptors;
	}

	/**
	 * Returns the collection of projects and/or data nodes which reference
	 * a filter.
	 * @param dataFilterId the id of the referenced filter.
	 * @param includeDataNodes if <code>true</code> references to the data filter 
	 * from nodes within projects are included in the result.
	 * @param includeProjects if <code>true</code> references to the data filter 
	 * from the nodes of projects are included in the result (otherwise projects which
	 * reference the filter from their nodes are not included).
	 */
	public Collection readReferencingDataNodes(ID dataFilterId,boolean includeDataNodes,
												boolean includeProjects) throws WarrantyException{
		// Either flag must be true, otherwise the result would always be empty.
		if (dataFilterId==null){
			throw new IllegalArgumentException("null dataFilterId");
		}
		if (!includeDataNodes&&!includeProjects){
			throw new IllegalArgumentException("includeDataNodes and includeProjects are both false");
		}

		//matches on the filter itself
		HashSet nodes = new HashSet();

		// The filter type is derived from the id itself and picks which table family is queried.
		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(dataFilterId);
		
		Statement stmt = null;
		long startRS = -1;		
		try {
			// For simple, complex and subsetting filters one query matches nodes whose definition
			// id or workspace link equals the filter id, which is why the id is passed twice.
			if (DataFilterType.SIMPLE.equals(ftype)){
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.SDS", 
														null,"userdl.where.PROJECT_DATA_NODE.SDS.DEFID.or.WSLINK.eq", 
														new Object[]{dataFilterId,dataFilterId});
			} else if (DataFilterType.COMPLEX.equals(ftype)){
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.CDS", 
															null,"userdl.where.PROJECT_DATA_NODE.CDS.DEFID.or.WSLINK.eq", 
															new Object[]{dataFilterId,dataFilterId});
			} else if (DataFilterType.SUBSETTING.equals(ftype)){
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.SUBSETTING", 
															null,"userdl.where.PROJECT_DATA_NODE.SUBSETTING.DEFID.or.WSLINK.eq", 
															new Object[]{dataFilterId,dataFilterId});
			} else if (DataFilterType.isDataSelectionType(ftype)){
				String sqlKey;
				if (DataFilterType.PRODUCT.equals(ftype)){
					sqlKey = "userdl.where.PROJECT_DATA_NODE.PSC.PSCID.or.PSCWSLINK.eq";
				} else{
					sqlKey = "userdl.where.PROJECT_DATA_NODE.ESC.ESCID.or.ESCWSLINK.eq";					
				}
				stmt = getSQLUtil().executeStatement(getSqlConnection(),sqlKey, new Object[]{dataFilterId,dataFilterId},
														null,null);

				startRS = System.currentTimeMillis();
				ResultSet rs = stmt.getResultSet();
				HashSet nodeIds = new HashSet();
				while (rs.next()) {
					ID nodeId = getSQLUtil().getIdColumnValue(rs,1);
					nodeIds.add(nodeId);
				}
				// Closing and nulling the first statement keeps the finally block from closing it
				// again or logging a second timing for it.
				getSQLUtil().closeStatement(stmt);
				stmt = null;
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
				// With no matching ids stmt stays null, so nothing is loaded and the result is
				// empty.
				if (!nodeIds.isEmpty()){
					stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.SDS", 
															null,"userdl.where.PROJECT_DATA_NODE.SDS.NODEID.in", 
															new Object[]{nodeIds});
				}
			}

			// stmt is null when the filter type matched no branch or the selection had no
			// referencing nodes.
			if (stmt!=null){
				startRS = System.currentTimeMillis();				
				loadProjectNodeDescriptors(stmt.getResultSet(),nodes,true);
			}
		} catch (SQLException e){
			throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem getting referencing project data nodes for: "+dataFilterId,e);
		} finally{
			getSQLUtil().closeStatement(stmt);
			// Timing is logged only when a loading statement ran; startRS was reset just before
			// loading, so it measures result-set reading.
			if (stmt!=null){
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
			}			
		}
		
		// With includeProjects alone the returned set holds only project descriptors, not the
		// nodes that led to them.
		HashSet rv = new HashSet();
		if (includeDataNodes){
			rv.addAll(nodes);
		}
		if (includeProjects&&!nodes.isEmpty()){
			// Several nodes in one project add that project id more than once; the list goes to
			// readProjectDescriptors as is.
			ArrayList projectIds = new ArrayList(nodes.size());
			Iterator itr = nodes.iterator();
			while (itr.hasNext()){
				ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)itr.next();
				projectIds.add(pnd.getProjectId());
			}
			Collection projects = getProjectReader().readProjectDescriptors(projectIds);
			rv.addAll(projects);
		}		
		return rv;
	}
	
	/**
	 * Appends to the supplied list descriptors of all project data nodes which reference 
	 * the data filter or workspace data selection, including data nodes which reference 
	 * a filter or workspace data selection that builds upon this filter or workspace data 
	 * selection, or references a data filter or workspace data selection which is a 
	 * component of the data filter or workspace data selection. Note that if the same 
	 * node appears more than once, an entry already in referencing is replaced unless
	 * it is subsetted.
	 */
	public void readAllReferencingDataNodes(Object f,List referencing) throws WarrantyException{
		// f must be a DataFilter or a DataFilterDescriptor; any other type fails with
		// ClassCastException in the else branch.
		ID filterId;
		WorkspaceFlag wsFlag;
		if (f instanceof DataFilter){
			filterId = ((DataFilter)f).getId();
			wsFlag = ((DataFilter)f).getWorkspaceFlag();
		} else{
			filterId = ((DataFilterDescriptor)f).getId();
			wsFlag = ((DataFilterDescriptor)f).getWorkspaceFlag();			
		}
		
		// Filter-workspace items add no nodes themselves: they only recurse into the descriptors
		// from componentOf and from findDataFiltersBasedOnAnother. Example: filter A in the filter
		// workspace is returned by componentOf for a project-workspace B, so the recursive call on
		// B gathers B's nodes. A flag that is neither filter nor project workspace does nothing.
		if (WorkspaceFlag.isFilterWorkspaceFlag(wsFlag)){
			Collection componentOf = getDataFilterDescriptorReader().componentOf(filterId);
			Iterator itr = componentOf.iterator();
			while (itr.hasNext()){
				DataFilterDescriptor descriptor = (DataFilterDescriptor)itr.next();
				readAllReferencingDataNodes(descriptor,referencing);
			}				
			Collection filtersBasedOnDSId = getDataFilterDescriptorReader().findDataFiltersBasedOnAnother(filterId);
			Iterator itr1 = filtersBasedOnDSId.iterator();
			while (itr1.hasNext()){
				DataFilterDescriptor descriptor = (DataFilterDescriptor)itr1.next();
				readAllReferencingDataNodes(descriptor,referencing);
			}			
		} else if (WorkspaceFlag.isProjectWorkspaceFlag(wsFlag)){
			Collection componentOf = getDataFilterDescriptorReader().componentOf(filterId);
			Iterator itr = componentOf.iterator();
			while (itr.hasNext()){
				DataFilterDescriptor descriptor = (DataFilterDescriptor)itr.next();
				readAllReferencingDataNodes(descriptor,referencing);
			}				
			// Passing includeDataNodes true and includeProjects false guarantees every element is
			// a ProjectNodeDescriptor, so the cast below holds.
			Collection tmp = readReferencingDataNodes(filterId,true,false);
				Iterator itr1 = tmp.iterator();
				while (itr1.hasNext()){
					ProjectNodeDescriptor tmpNode = (ProjectNodeDescriptor)itr1.next();
					// indexOf uses ProjectNodeDescriptor.equals. A node already present is
					// replaced by the newly read one unless the existing entry is subsetted.
					// Example: referencing holds subsetted n1, tmp yields n1 and n2, so n1 is kept
					// and n2 is appended.
					int idx = referencing.indexOf(tmpNode);
					if (idx>=0){
						ProjectNodeDescriptor refNode = (ProjectNodeDescriptor)referencing.get(idx);
						if (!refNode.isSubsetted()){
							referencing.set(idx,tmpNode);
						}
					}
					else{
						referencing.add(tmpNode);
					}
				}				
		}
	}

	/**
	 * The node type encoded in the id picks the data or analysis loader. Those loaders filter by
	 * node id alone, so projectId is only validated here and quoted in error text. Returns null
	 * when no table has the node.
	 */
	public ProjectNodeDescriptor readProjectNodeDescriptor(ID projectId,ID nodeId) throws WarrantyException{
		if ((projectId==null)||!IDHelper.isProjectId(projectId)){
			throw new IllegalArgumentException("invalid project ID: "+projectId);
		}
		ArrayList nodesToLoad = new ArrayList(1);
		//determine the project node type from the id
		ProjectNodeType ntype = IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId);
		if (ProjectNodeType.DATA_NODE.equals(ntype)){
			loadDataNodes(projectId,nodeId,nodesToLoad);
		}else if (ProjectNodeType.ANALYSIS_NODE.equals(ntype)){
			loadAnalysisNodes(projectId,nodeId,nodesToLoad);
		} else{
			throw new IllegalArgumentException("not a project node id: "+nodeId);
		}
		if (nodesToLoad.isEmpty()){
			return null;
		}
		// Only analysis nodes carry an unmapped string definition type needing replacement.
		if (ProjectNodeType.ANALYSIS_NODE.equals(ntype)){
			replaceMetaAnalysisTypes(nodesToLoad);
		}		
		return (ProjectNodeDescriptor)nodesToLoad.get(0);
	}
	
	/**
	 * Uses isNewProject false, so data-node status is always computed from the row dates.
	 */
	public Tree readProjectHierarchy(ID projectId,ID subtreeRootNodeId) throws WarrantyException{
		return readProjectHierarchy(projectId,subtreeRootNodeId,false);
	}
	

	/**
	 * Returns the set of definition ids of all analysis nodes 
	 * within a project.
	 */
	public Set<ID> fetchAllAnalysisNodeIds(ID projectId) throws WarrantyException {
		// Collects definition ids, not node ids, so two analysis nodes sharing a definition yield
		// one entry. The synthetic root is ROOT_NODE and never matches.
		Set<ID> analysesNodeIds = new HashSet<ID>();
		Tree projectHierarchy = readProjectHierarchy(projectId, null);
		// With a null subtree id readProjectHierarchy returns the full tree rather than null.
		if (projectHierarchy != null) {
			List<ProjectNodeDescriptor> nodes = projectHierarchy.breadthFirstListing();
			// Reversing the breadth-first listing changes only the visiting order; the result is a
			// set, so the order has no effect on it.
			Collections.reverse(nodes);
			int len = nodes.size();
			for (int i=0; i<len; i++) {
				ProjectNodeDescriptor node = nodes.get(i);
				if (node.getNodeType().equals(ProjectNodeType.ANALYSIS_NODE)) {
					analysesNodeIds.add(node.getDefinitionId());
				}
			}
		}
		return analysesNodeIds;
	}

	/**
	 * Loads all data nodes, then all analysis nodes of the project, into one flat list before
	 * building the tree. isNewProject reaches only the simple-filter data query, whose nodes then
	 * become READY without the date check; complex and subsetting nodes are still checked.
	 */
	public Tree readProjectHierarchy(ID projectId,ID subtreeRootNodeId,boolean isNewProject) throws WarrantyException{
		if ((projectId==null)||!IDHelper.isProjectId(projectId)){
			throw new IllegalArgumentException("invalid project ID: "+projectId);
		}
		ArrayList nodesToLoad = new ArrayList();
		loadDataNodes(projectId,null,nodesToLoad,isNewProject);
		loadAnalysisNodes(projectId,null,nodesToLoad);
		//we create a fake root node (not stored in the database) for the hierarchy.
		ProjectNodeDescriptor rootNode = new ProjectNodeDescriptor(ProjectNodeDescriptor.ROOT_ID,
														projectId,null,-1,ProjectNodeType.ROOT_NODE,
														ProjectNodeType.ROOT_NODE.toString(),ProjectNodeStatus.READY,
														AnalysisBatchType.NOW,null,null,false,false,false);
		HashTree hierarchy = new HashTree(rootNode);
		// A null parent means the root. Nodes with a null parentId hang directly under it, and
		// nodes whose parentId matches no loaded node are never attached.
		buildProjectHierarchy(null,nodesToLoad,hierarchy);
		// The root's ROOT_NODE type is skipped by the mapping, so including it in asList is
		// harmless.
		replaceMetaAnalysisTypes(hierarchy.asList());
		
		// The subtree root is found by linear search over node ids. An unknown id returns null
		// rather than the whole tree.
		if (subtreeRootNodeId!=null){
			List nodes = hierarchy.asList();
			int nNodes = nodes.size();
			for (int i=0;i<nNodes;i++){
				ProjectNodeDescriptor node = (ProjectNodeDescriptor)nodes.get(i);
				if (node.getNodeId().equals(subtreeRootNodeId)){
					return hierarchy.subTree(node);
				}
			}
			return null;
		}		
		return hierarchy;
	}

	private void loadDataNodes(ID projectId,ID dataNodeId,Collection nodesToLoad) throws WarrantyException{
		loadDataNodes(projectId,dataNodeId,nodesToLoad,false);
	}

	/**
	 * Queries the simple-filter, complex-filter and subsetting tables in turn, appending every row
	 * to nodesToLoad. With a node id it stops after the first table that produced a row. This
	 * relies on nodesToLoad being empty on entry, which readProjectNodeDescriptor ensures with a
	 * fresh list.
	 */
	private void loadDataNodes(ID projectId,ID dataNodeId,Collection nodesToLoad,boolean isNewProject) throws WarrantyException{

		Statement stmt = null;
		// The single where argument is the node id when given, otherwise the project id, matching
		// the NODEID or PROJECTID where keys chosen below.
		ID[] whereArg = (dataNodeId!=null)?(new ID[]{dataNodeId}):(new ID[]{projectId});
		try {			
			//load the simple filter data project nodes
			long startRS = -1;
			try{
				String whereKey = (dataNodeId!=null)?"userdl.where.PROJECT_DATA_NODE.SDS.NODEID.eq":"userdl.where.PROJECT_DATA_NODE.SDS.PROJECTID.eq";				
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.SDS",
														null,whereKey,whereArg);
				startRS = System.currentTimeMillis();				
				loadProjectNodeDescriptors(stmt.getResultSet(),nodesToLoad,true,isNewProject);
			} finally{
				getSQLUtil().closeStatement(stmt);
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
			}			
			// Example: a node stored in the complex table leaves the size at 0 after the simple
			// query and 1 after the complex one, so the subsetting query is skipped.
			if ((dataNodeId!=null)&&(nodesToLoad.size()==1)){
				return;
			}
			//load the complex filter data project nodes
			startRS = -1;			
			try{
				String whereKey = (dataNodeId!=null)?"userdl.where.PROJECT_DATA_NODE.CDS.NODEID.eq":"userdl.where.PROJECT_DATA_NODE.CDS.PROJECTID.eq";				
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.CDS",
													null,whereKey,whereArg);
				startRS = System.currentTimeMillis();								
				loadProjectNodeDescriptors(stmt.getResultSet(),nodesToLoad,true);
			} finally{
				getSQLUtil().closeStatement(stmt);
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
			}			
			if ((dataNodeId!=null)&&(nodesToLoad.size()==1)){
				return;
			}
			//load the subsetting data project nodes
			startRS = -1;
			try{			
				String whereKey = (dataNodeId!=null)?"userdl.where.PROJECT_DATA_NODE.SUBSETTING.NODEID.eq":"userdl.where.PROJECT_DATA_NODE.SUBSETTING.PROJECTID.eq";
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_DATA_NODE.SUBSETTING",
													null,whereKey,whereArg);
				startRS = System.currentTimeMillis();								
				loadProjectNodeDescriptors(stmt.getResultSet(),nodesToLoad,true);
			} finally{
				getSQLUtil().closeStatement(stmt);
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
			}			
			if ((dataNodeId!=null)&&(nodesToLoad.size()==1)){
				return;
			}
		} catch (SQLException e){
			throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem loading data node(s): "+projectId,e);
		}

	}
	
	/**
	 * A single analysis table is queried, by node id when given, else by project id.
	 */
	private void loadAnalysisNodes(ID projectId,ID analNodeId,Collection nodesToLoad) throws WarrantyException{

		Statement stmt = null;
		ID[] whereArg = (analNodeId!=null)?(new ID[]{analNodeId}):(new ID[]{projectId});
		String whereKey = (analNodeId!=null)?"userdl.where.PROJECT_ANALYSIS_NODE.NODEID.eq":"userdl.where.PROJECT_ANALYSIS_NODE.PROJECTID.eq";				
		
		try {			
			//load the analysis project nodes
			long startRS = -1;			
			try{
				stmt = getSQLUtil().executeStatement(getSqlConnection(),"userdl.select.PROJECT_ANALYSIS_NODE",
														null,whereKey,whereArg);

				startRS = System.currentTimeMillis();																
				loadProjectNodeDescriptors(stmt.getResultSet(),nodesToLoad,true);
			} finally{
				getSQLUtil().closeStatement(stmt);
				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);				
			}			
		} catch (SQLException e){
			throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem loading analysis nodes: "+projectId,e);
		}
		
	}

	  /**
	   * Populates the collection of ProjectNodeDescriptors with data from the result set.
	   * The full status of data nodes is only determined if completeStatus is <code>true</code>.
	   */
	  private void loadProjectNodeDescriptors(ResultSet rs,Collection nodes,boolean completeStatus) 
	  		throws SQLException, WarrantyException {
		  loadProjectNodeDescriptors(rs,nodes,completeStatus,false);
	  }	
	  
	  /**
	   * Column layout: 1 project id, 2 node id, 3 node type, 4 name, 5 sequence, 6 parent id, 7
	   * definition id. Columns from 8 on differ between analysis rows and data rows. Data rows
	   * only read columns 8 onward when completeStatus is true, so the caller's select must supply
	   * them in that case.
	   */
	  private void loadProjectNodeDescriptors(ResultSet rs,Collection nodes,boolean completeStatus,boolean isNewProject) 
	  		throws SQLException, WarrantyException {
		  
		// A ProjectNodeReader sharing this reader's SQLUtil and connection is created per call; it
		// is used only to compute data-node status.
		ProjectNodeReader pnReader = new ProjectNodeReader(getSQLUtil(),getSqlConnection());  

		while (rs.next()){
			ID projId = getSQLUtil().getIdColumnValue(rs,1);
			ID nodeId = getSQLUtil().getIdColumnValue(rs,2);
			ProjectNodeType ntype = getSQLUtil().getProjectNodeTypeColumnValue(rs,3);
			String name = getSQLUtil().getStringColumnValue(rs,4);
			int seqNo = rs.getInt(5);
			ID parentId = getSQLUtil().getIdColumnValue(rs,6);
			ID defId = getSQLUtil().getIdColumnValue(rs,7);

			ProjectNodeStatus status;
			// Data nodes keep the NOW batch type; only analysis rows read one from column 10.
			AnalysisBatchType batchType = AnalysisBatchType.NOW;
			Object defType=null;	
			boolean subsetting=false;
			boolean subsetted=false;
			boolean hasFilterData=false;
			boolean autoUpdateEnabled = false;
			
			if (ProjectNodeType.ANALYSIS_NODE.equals(ntype)){
				AnalysisStatus analStatus = getSQLUtil().getAnalysisStatusColumnValue(rs,8);
				// Left as a raw string here, which is how replaceMetaAnalysisTypes tells unmapped
				// types apart.
				defType = getSQLUtil().getStringColumnValue(rs,9); //the definition type is mapped later by replaceMetaAnalysisTypes.
				// NOT_READY and READY map directly and SUBMITTED or UPDATING become UPDATING.
				// Anything else, including a null status, becomes ERROR.
				if (AnalysisStatus.NOT_READY.equals(analStatus)){
					status = ProjectNodeStatus.NOT_READY;
				} else if (AnalysisStatus.SUBMITTED.equals(analStatus)||
						AnalysisStatus.UPDATING.equals(analStatus)){
					status = ProjectNodeStatus.UPDATING;
				} else if (AnalysisStatus.READY.equals(analStatus)){
					status = ProjectNodeStatus.READY;	
				} else {
					status = ProjectNodeStatus.ERROR;
				}
				batchType = getSQLUtil().getAnalysisBatchTypeColumnValue(rs,10);
			} else{
				// A data node's definition type comes from its definition id, not from a column.
				defType = IDHelper.getDataFilterTypeFromFilterId(defId);
				if (completeStatus){
					Date dataFilterModDate = getSQLUtil().getDateColumnValue(rs,8);
					Date basedOnDataFilterModDate = getSQLUtil().getDateColumnValue(rs,9);
					Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs,10);
					Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs,11);
					List dataSourceIds = getSQLUtil().getIdListColumnValue(rs,12);								
					// For simple and complex rows: subsetting when column 13 holds an id,
					// subsetted when column 14 has an id and column 15 a non-empty version, and
					// hasFilterData when column 16 is non-zero.
					if (DataFilterType.SIMPLE.equals(defType) || DataFilterType.COMPLEX.equals(defType)) {
						ID subsetDataSelectionId = getSQLUtil().getIdColumnValue(rs,13);
						if (subsetDataSelectionId != null) {
							subsetting = true;
						}

						ID fsId = getSQLUtil().getIdColumnValue(rs,14);
						String fsVersion = getSQLUtil().getStringColumnValue(rs,15);
						subsetted = (fsId!=null && !getSQLUtil().isNullOrEmpty(fsVersion));
						hasFilterData = (rs.getDouble(16) !=0);										
					}
					// Column 16 holds the auto-update flag for subsetting rows but the filter-data
					// number for simple and complex rows, which read the flag from column 17.
					// Column positions therefore depend on which select produced the row.
					if (DataFilterType.SUBSETTING.equals(defType)){
						autoUpdateEnabled = getSQLUtil().getBooleanColumnValue(rs, 16);
					}else{
						autoUpdateEnabled = getSQLUtil().getBooleanColumnValue(rs, 17);						
					}

					// A new project skips the date comparison and treats the node as READY.
					if (isNewProject){
						status = ProjectNodeStatus.READY;		
					}else{
						status = pnReader.determineDataNodeStatus(defId,
							dataFilterModDate, basedOnDataFilterModDate, warehouseRefreshDate,
							etlRefreshDate, dataSourceIds);
					}
				} else {
					// Without the full status, the only check is whether the node has a definition
					// at all.
					if (defId==null){
						status = ProjectNodeStatus.NOT_READY;
					}else{
						status = ProjectNodeStatus.READY;
					}
				}
			}

			ProjectNodeDescriptor node = new ProjectNodeDescriptor(nodeId, projId, parentId, seqNo, 
					ntype, name, status, batchType, defId, defType, subsetting, subsetted,
					hasFilterData);
			// The constructor takes no auto-update argument, so the flag is set afterwards.
			node.setAutoUpdateEnabled(autoUpdateEnabled);
			nodes.add(node);
		}
	}

	/**
	 * Replaces each analysis node's string definition type with the value from the analysis-types
	 * map. The map is fetched lazily, at most once per call, and only if some node still has a
	 * string type. Already mapped, non-string types are skipped, so a second call changes nothing.
	 * An unknown name gets whatever Map.get returns, typically null.
	 */
	private void replaceMetaAnalysisTypes(Collection projectNodeDescriptors) throws WarrantyException{
		Map analTypes = null;
		Iterator itr = projectNodeDescriptors.iterator();
		while (itr.hasNext()){
			ProjectNodeDescriptor descriptor = (ProjectNodeDescriptor)itr.next();
			if (ProjectNodeType.ANALYSIS_NODE.equals(descriptor.getNodeType())){
				Object defType = descriptor.getDefinitionType();
				//try to find the definition type (it may already be mapped)
				if (defType instanceof String){
					if (analTypes==null){
						// Uses the shared MetadataCache when caching is active, otherwise reads
						// the map through the inherited getAnalysisTypesMap.
						if (MetadataCache.isCachingActive()){
							analTypes = MetadataCache.instance().getAnalysisTypesMap(getSQLUtil(),getSqlConnection(),new ArrayList(1));
						}
						else{
							analTypes = getAnalysisTypesMap(null);
						}
					
					}
					defType = analTypes.get(defType);
					descriptor.setDefinitiionType(defType);
				}
			}
		}		
	}

	
	/**
	 * Recursive depth-first build: each call rescans the whole list for children of parent,
	 * attaches them, then descends into each child.
	 */
	private void buildProjectHierarchy(ProjectNodeDescriptor parent,List nodesToSearch,HashTree hierarchy){
		Collection children = findChildNodes(parent,nodesToSearch);
		Iterator itr = children.iterator();
		while (itr.hasNext()){
			ProjectNodeDescriptor child = (ProjectNodeDescriptor)itr.next();
			hierarchy.add((parent==null)?hierarchy.getRoot():parent,child);
			buildProjectHierarchy(child,nodesToSearch,hierarchy);
		}		
	}
	
	private Collection findChildNodes(ProjectNodeDescriptor parent,List nodesToSearch){
		// The TreeSet orders siblings by the comparator's ID mode and drops any two nodes that
		// comparator reports equal.
		TreeSet children = new TreeSet(new ProjectNodeDescriptorComparator(ProjectNodeDescriptorComparator.ID));		
		int nNodes = nodesToSearch.size();
		for (int i=0;i<nNodes;i++){
			ProjectNodeDescriptor child = (ProjectNodeDescriptor)nodesToSearch.get(i);
			// A null parent selects top-level nodes with a null parentId; otherwise a child
			// matches on its parentId equal to the parent's node id.
			if (((parent==null)&&(child.getParentId()==null)) ||
				((parent!=null)&&(parent.getNodeId().equals(child.getParentId())))){
				children.add(child);
			}
		}
		return children;
	}


	/**
	 * Checks to see if any analysis node in the subtree (of the project) rooted in the 
	 * supplied nodeId is being updated.
	 * @param nodeId the id of the project node root.
	 * @param assertNotUpdating if <code>true</code> an exception will be thrown
	 * if any analysis node in the subtree (of the project) rooted in the 
	 * supplied nodeId is being updated.
	 * @throws WarrantyException
	 */
	public void isProjectNodeUpdating(ID projectId,ID nodeId,boolean assertNotUpdating)
			throws WarrantyException{
		// With assertNotUpdating false nothing is read and the method returns at once.
		if (assertNotUpdating){
			Tree subtree = readProjectHierarchy(projectId, nodeId);
			// A node id absent from the project gives a null subtree and the check passes
			// silently.
			if (subtree==null){
				return;
			}
			List nodes = subtree.asList();
			int len = nodes.size();
			for (int i=0;i<len;i++) {
				ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)nodes.get(i);
				// Only analysis nodes are checked. UPDATING here covers both SUBMITTED and
				// UPDATING analysis statuses, as mapped in loadProjectNodeDescriptors.
				if (ProjectNodeType.ANALYSIS_NODE.equals(pnd.getNodeType())
						&&ProjectNodeStatus.UPDATING.equals(pnd.getStatus())) {
					throw new WarrantyException(ErrorCode.UPDATE_WHILE_UPDATING_HIERARCHY_ERROR,
							pnd.toString());
				}
			}
		}
	}	
	
	
	/**
	 * Returns the top-level data node whose subtree contains the supplied node.
	 * Returns <code>null</code> if no such data node exists. 
	 * @param projectId the id of the project containing the data node and its parent.
	 * @param nodeId the id of the data node.
	 * @return the descriptor, or <code>null</code>.
	 * @throws WarrantyException
	 */
	public ProjectNodeDescriptor getParentDataNode(ID projectId,ID nodeId) throws WarrantyException{

		// The root's children are the nodes with a null parentId. If nodeId is itself top-level,
		// its own subtree contains it and that node is returned.
		Tree hierarchy = readProjectHierarchy(projectId,null);
		ProjectNodeDescriptor root = (ProjectNodeDescriptor)hierarchy.getRoot();
		int nParentDataNodes = hierarchy.getChildCount(root);
		for (int i=0;i<nParentDataNodes;i++){
			ProjectNodeDescriptor parent = (ProjectNodeDescriptor)hierarchy.getChild(root,i);
			Tree parentHierarchy = hierarchy.subTree(parent);
			Iterator itr = parentHierarchy.asList().iterator();
			while (itr.hasNext()){
				ProjectNodeDescriptor node = (ProjectNodeDescriptor)itr.next();
				// Each top-level subtree is searched in full until nodeId is found; no match in
				// any of them gives null.
				if (node.getNodeId().equals(nodeId)){
					return parent;
				}
			}
		}
		
		return null;
	}	

}
