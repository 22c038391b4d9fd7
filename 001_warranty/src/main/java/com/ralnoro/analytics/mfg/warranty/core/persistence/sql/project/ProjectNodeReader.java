/*
 * Loads project tree nodes, which are data nodes and analysis nodes, through named SQL statements
 * run by SQLUtil, and turns their result-set rows into node objects. For a data node it also works
 * out a readiness status: it compares the filter's modification and based-on dates, checks its
 * linked filter components, and checks data-source ETL refresh dates. readProjectNode dispatches
 * on the node type encoded in the ID. readDataNode tries three tables in turn, and
 * readAnalysisNode then attaches the full Analysis. Other methods count nodes, check preconditions
 * for save-as, build analysis node factories limited by analysis-type chains, and produce unique
 * copy names. DataSource objects found while checking status are kept in a per-instance map and
 * reused.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.project.ProjectNodeByNameAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNodeFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Uses the SQL helper and connection handed to MetadataReader for every query, so all reads and
 * nested readers of one instance share a single connection.
 */
public class ProjectNodeReader extends MetadataReader {
	
	protected static Logger _logger = Logger.getLogger(ProjectNodeReader.class.getName());
	
	/**
	 * Maps data-source ID to DataSource and is filled lazily by determineDataNodeStatus. Only
	 * non-null lookups are stored, so a missing source is looked up again on each call. Stored
	 * entries are kept for the life of this reader, so later status checks use the ETL refresh
	 * dates seen at the first lookup.
	 */
	private HashMap	_dataSourceMap = new HashMap();


	public ProjectNodeReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}
	
	
	
	/**
	 * Decodes the node type from the ID itself, with no database access. Data and analysis IDs go
	 * to their typed readers, which may return null when no row exists. Any other type raises
	 * IllegalArgumentException.
	 */
	public ProjectNode readProjectNode(ID nodeId) throws WarrantyException {
		
		if (ProjectNodeType.DATA_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId)) ) {
			return readDataNode(nodeId);
		} else if (ProjectNodeType.ANALYSIS_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId)) ) {
			return readAnalysisNode(nodeId);
		} else {
			throw new IllegalArgumentException("not a project node ID: " + nodeId);
		}
	}
	
	
	
	/**
	 * Returns null when none of the three probed queries finds a row for the ID.
	 */
	public DataNode readDataNode(ID nodeId) throws WarrantyException {
		if (!ProjectNodeType.DATA_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId))) {
			throw new IllegalArgumentException("not a data node ID: " + nodeId);
		}
		
		DataNode result = null;
        java.sql.Statement stmt = null;
        long startRS = -1;
        try {
        	// check SDS 
        	stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_DATA_NODE.SDS", null, "userdl.where.PROJECT_DATA_NODE.SDS.NODEID.eq", new Object[]{nodeId});
            // Timing starts only after the first query has run. The fallback queries reset it to
            // -1 before the finally block writes it.
            startRS = System.currentTimeMillis();
    		java.sql.ResultSet rs = stmt.getResultSet();
    		if (rs.next()) {
				result = loadDataNode(rs);
			} else {
				// check data subsetting
				getSQLUtil().closeStatement(stmt);
				// The previous statement is closed before the variable is reassigned, so each
				// probe leaves at most one open statement for the finally block to close.
				stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_DATA_NODE.SUBSETTING", null, "userdl.where.PROJECT_DATA_NODE.SUBSETTING.NODEID.eq", new Object[]{nodeId});
				startRS = -1;
	    		rs = stmt.getResultSet();
	    		if (rs.next()) {
	 				result = loadDataNode(rs);
	 			} else {
					// check CDS 
					getSQLUtil().closeStatement(stmt);
					stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_DATA_NODE.CDS", null, "userdl.where.PROJECT_DATA_NODE.CDS.NODEID.eq", new Object[]{nodeId});
					startRS = -1;
					rs = stmt.getResultSet();
					if (rs.next()) {
						result = loadDataNode(rs);
					}
				}
			}	
		} catch (java.sql.SQLException e) {
			throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem fetching project data node: " + nodeId, e);
		} finally {
			// Runs on success and on failure. It closes whichever statement is current and records
			// the timing even when an SQLException was rethrown.
			getSQLUtil().closeStatement(stmt);
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}
		
		return result;
	}
	
	
	
	/**
	 * Reads the node row first. When the node carries an analysis ID, the full Analysis is read
	 * with a new AnalysisReader on the same connection and attached. Returns null when no row
	 * matches.
	 */
	public AnalysisNode readAnalysisNode(ID nodeId) throws WarrantyException {
		if (!ProjectNodeType.ANALYSIS_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId))) {
			throw new IllegalArgumentException("not an analysis node ID: " + nodeId);
		}
		
		AnalysisNode result = null;
        java.sql.Statement stmt = null;
        long startRS = -1;
        try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_ANALYSIS_NODE", null, "userdl.where.PROJECT_ANALYSIS_NODE.NODEID.eq", new Object[]{nodeId});
	        startRS = System.currentTimeMillis();
			java.sql.ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				result = loadAnalysisNode(rs);
				ID analId = result.getAnalysisId();
				if (analId != null) {
		            // The node's statement is closed before the nested read, and the variable is
		            // cleared so the finally block does not receive the already-closed statement.
		            stmt.close();
		            stmt = null;
					long finish = System.currentTimeMillis();
					// Timing is written only on this path. A missing row, or a node without an
					// analysis ID, records no timing.
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
					AnalysisReader reader = new AnalysisReader(getSQLUtil(), getSqlConnection());
					Analysis anal = reader.readAnalysis(analId);
					result.setAnalysis(anal);
				}
			}
		} catch (java.sql.SQLException e) {
			throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem fetching project analysis node: " + nodeId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		
		return result;
	}
	
	

	/**
	 * Both the project ID and the node type are bound as select arguments, not as where-clause
	 * arguments. The count is read from the first result row by getCountValue.
	 */
	public Integer countProjectNodes(ID projectId, ProjectNodeType nodeType) throws WarrantyException {
		if (projectId == null || !IDHelper.isProjectId(projectId)) {
			throw new IllegalArgumentException("invalid project ID: " + projectId);
		} else if (nodeType == null) {
    		throw new IllegalArgumentException("null project node type");
    	}
		
		Integer count;
        java.sql.Statement stmt = null;
        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.count.PROJECT_NODE", new Object[]{projectId, nodeType}, null, null);
            java.sql.ResultSet rs = stmt.getResultSet();
            count = getSQLUtil().getCountValue(rs);           
        } catch (java.sql.SQLException e) {
        	throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem fetching project node count: " + projectId + ", " + nodeType, e);
        } finally {
        	getSQLUtil().closeStatement(stmt);
        }
	
        return count;
	}
	

	
	/**
	 * Works like countProjectNodes but filters analysis nodes by analysis type. A null project ID,
	 * a non-project ID or a null type is rejected before any SQL runs.
	 */
	public Integer countAnalysisNodes(ID projectId, AnalysisType analType) throws WarrantyException {
		if (projectId == null || !IDHelper.isProjectId(projectId)) {
			throw new IllegalArgumentException("invalid project ID: " + projectId);
		} else if (analType == null) {
    		throw new IllegalArgumentException("null analysis type");
    	}
		
		Integer count;
        java.sql.Statement stmt = null;
        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.count.ANALYSIS_NODE_BY_ANALTYPE", new Object[]{projectId, analType}, null, null);
            java.sql.ResultSet rs = stmt.getResultSet();
            count = getSQLUtil().getCountValue(rs);           
        } catch (java.sql.SQLException e) {
        	throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem fetching analysis node count: " + projectId + ", " + analType, e);
        } finally {
        	getSQLUtil().closeStatement(stmt);
        }
	
        return count;
	}
	

	
	/**
	 * Consumes every remaining row of the cursor and adds one DataNode per row in row order. The
	 * result set is left exhausted.
	 */
	protected void loadDataNodes(java.sql.ResultSet rs, Collection nodes) throws java.sql.SQLException, WarrantyException {
        while (rs.next()) {  		
    		DataNode node = loadDataNode(rs);
    		nodes.add(node);
        }
	}

	
	/**
	 * Reads columns 1, 2, 4 and 6 to 12, plus the auto-update flag. Columns 3 and 5 are skipped.
	 * The filter type is decoded from the filter ID rather than read from a column.
	 */
	protected DataNode loadDataNode(java.sql.ResultSet rs) throws java.sql.SQLException, WarrantyException {
		ID projId = getSQLUtil().getIdColumnValue(rs, 1);
		ID nodeId = getSQLUtil().getIdColumnValue(rs, 2);
		String name = getSQLUtil().getStringColumnValue(rs, 4);
		ID parentId =  getSQLUtil().getIdColumnValue(rs, 6);
		ID dataFilterId =  getSQLUtil().getIdColumnValue(rs, 7);
		Date dataFilterModDate = getSQLUtil().getDateColumnValue(rs, 8);
		Date basedOnDataFilterModDate = getSQLUtil().getDateColumnValue(rs, 9);
		Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 10);
		Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 11);
		List dataSourceIds = getSQLUtil().getIdListColumnValue(rs, 12);

		DataFilterType dataFilterType = IDHelper.getDataFilterTypeFromFilterId(dataFilterId);
		boolean autoUpdateEnabled=false; 
		// the auto-update flag is in column 16 for subsetting filters and in column 17 otherwise
		if(DataFilterType.SUBSETTING.equals(dataFilterType)) { 
			autoUpdateEnabled = getSQLUtil().getBooleanColumnValue(rs, 16);
		} else {
			autoUpdateEnabled = getSQLUtil().getBooleanColumnValue(rs, 17);
		}
		// Status may run further queries on the same connection while the caller's result set is
		// still open, and it uses the instance's data-source map.
		ProjectNodeStatus status = determineDataNodeStatus(dataFilterId, dataFilterModDate, basedOnDataFilterModDate,
											warehouseRefreshDate, etlRefreshDate, dataSourceIds);
		
		DataNode result = new DataNode(nodeId, projId, name, parentId);
		result.setDataFilterId(dataFilterId);
		result.setDataFilterType(dataFilterType);
		result.setStatus(status);
		result.setWarehouseRefreshDate(warehouseRefreshDate);
		result.setETLRefreshDate(etlRefreshDate);
		result.setAutoUpdateEnabled(autoUpdateEnabled);
		
		return result;
	}

	

	protected void loadAnalysisNodes(java.sql.ResultSet rs, Collection nodes) throws java.sql.SQLException {
        while (rs.next()) {  		
    		AnalysisNode node = loadAnalysisNode(rs);
    		nodes.add(node);
        }
	}
	
	/**
	 * Reads columns 1, 2, 4, 6 and 7 only. The constructor takes parent before name, the reverse
	 * of DataNode. Only the analysis ID is set here; readAnalysisNode attaches the Analysis
	 * itself.
	 */
	protected AnalysisNode loadAnalysisNode(java.sql.ResultSet rs) throws java.sql.SQLException {
		ID projId = getSQLUtil().getIdColumnValue(rs, 1);
		ID nodeId = getSQLUtil().getIdColumnValue(rs, 2);
		String name = getSQLUtil().getStringColumnValue(rs, 4);
		ID parentId =  getSQLUtil().getIdColumnValue(rs, 6);
		ID analId = getSQLUtil().getIdColumnValue(rs, 7);
		
		AnalysisNode result = new AnalysisNode(nodeId, projId, parentId, name);
		result.setAnalysisId(analId);
		
		return result;
	}
	
	
	
	/**
	 * The status is decided in three stages. A null filter ID gives NOT_READY. A null based-on
	 * date triggers a check of the linked components. Otherwise the filter's own modification date
	 * is compared with its based-on date. Example: modified at 100 and based on 120 gives
	 * OUTDATED_DEF. Only a result still READY goes on to the data-source ETL check.
	 */
	ProjectNodeStatus determineDataNodeStatus(ID dataFilterId, Date dataFilterModDate, Date basedOnDataFilterModDate, Date dataFilterWarehouseRefreshDate, Date dataFilterETLRefreshDate, List dataSourceIds) throws WarrantyException {
		ProjectNodeStatus status = ProjectNodeStatus.READY;
		
		if (dataFilterId == null) {
			status = ProjectNodeStatus.NOT_READY;
		} else if (basedOnDataFilterModDate == null) {
			// no based-on date on the filter itself; check the based-on dates of its linked components
			DataFilterReader dfReader = new DataFilterReader(getSQLUtil(), getSqlConnection());
			
			// The returned component collection includes the filter itself and is changed in place
			// by the removal below.
			Collection componentIds = dfReader.readDataFilterComponentIds(dataFilterId);
			componentIds.remove(dataFilterId); // don't check the subsetting filter itself
			
			status = ProjectNodeStatus.READY;
			// Components are grouped by filter type so each type needs one query. The loop stops
			// as soon as any group moves the status away from READY.
			Map componentIdsByType = dfReader.groupDataFilterIdsByType(componentIds);
			Iterator itr = componentIdsByType.entrySet().iterator();
			while (itr.hasNext() && ProjectNodeStatus.READY.equals(status)) {
				Map.Entry mapEntry = (Map.Entry)itr.next();
				DataFilterType ftype = (DataFilterType)mapEntry.getKey();
				Collection idsOfType = (Collection)mapEntry.getValue();
				
				if (ftype != null && idsOfType != null && !idsOfType.isEmpty()) {
					// load based-on leg data for each filter of this type
					String selectSQL = null;
					String whereSQL = null;
					int basedOnModDateColIdx = -1;
					// Each supported type maps to a select key, a where key, and the column index
					// of the based-on modification date in that select's rows. Any other type
					// leaves the index at -1 and runs no query.
					if (ftype.equals(DataFilterType.PRODUCT)) {
						selectSQL = "userdl.select.PSC.LinkedTo";
						whereSQL = "userdl.select.PSC.LinkedTo.where.ID.in";
						basedOnModDateColIdx = 18;
					} else if (ftype.equals(DataFilterType.CLAIM)) {
						selectSQL = "userdl.select.ESC.LinkedTo";
						whereSQL = "userdl.select.ESC.LinkedTo.where.ID.in";
						basedOnModDateColIdx = 17;
					} else if (ftype.equals(DataFilterType.SIMPLE)) {
						selectSQL = "userdl.select.SDS.LinkedTo";
						whereSQL = "userdl.select.SDS.LinkedTo.where.ID.in";
						basedOnModDateColIdx = 24;
					} else if (ftype.equals(DataFilterType.COMPLEX)) {
						selectSQL = "userdl.select.CDS.LinkedTo";
						whereSQL = "userdl.select.CDS.LinkedTo.where.ID.in";
						basedOnModDateColIdx = 23;
					}
					
					if (selectSQL != null && whereSQL != null && basedOnModDateColIdx != -1) {
						java.sql.Statement stmt = null;
						try {
							// The whole ID collection of one type is bound as a single argument to
							// the IN-style where clause.
							stmt = getSQLUtil().executeStatement(getSqlConnection(), selectSQL, null, whereSQL, new Object[]{idsOfType});
							java.sql.ResultSet rs = stmt.getResultSet();
						
							while (rs.next()) {
								// Column 6 holds the component's own modification date. A
								// component modified earlier than its based-on date, such as 100
								// against 120, makes the node OUTDATED_DEF and ends the scan. Rows
								// with either date null are ignored.
								Date componentModDate =  getSQLUtil().getDateColumnValue(rs, 6);
								Date basedOnModDate = getSQLUtil().getDateColumnValue(rs, basedOnModDateColIdx);
								
								if (componentModDate != null && basedOnModDate != null && componentModDate.compareTo(basedOnModDate) < 0) {
									status = ProjectNodeStatus.OUTDATED_DEF;
									break;
								}
							}
						} catch (java.sql.SQLException e) {
							// A read failure is reported as an SQL_ERROR WarrantyException that
							// names the IDs being read.
							throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem reading linked-to data filter components: " + idsOfType);
						} finally {
							getSQLUtil().closeStatement(stmt);
						}
					}
				}
			}
		} else if (dataFilterModDate.compareTo(basedOnDataFilterModDate) < 0) {
			status = ProjectNodeStatus.OUTDATED_DEF;
		}
		
		// The ETL check runs only when the status is still READY and the filter has an ETL refresh
		// date. dataSourceIds must then be a non-null list.
		if (ProjectNodeStatus.READY.equals(status) && dataFilterETLRefreshDate != null) {
			// check if data source refresh date is newer
			int nDataSources = dataSourceIds.size();
			for (int i = 0; i < nDataSources; i++) {
				ID dsid = (ID)dataSourceIds.get(i);
				// Lookup order is this instance's map first, then MetadataCache when caching is
				// active, otherwise the base reader's getDataSource.
				DataSource ds = (DataSource)_dataSourceMap.get(dsid);
				if (ds == null) {
					if (MetadataCache.isCachingActive()) {
						ds = MetadataCache.instance().getDataSource(getSQLUtil(), getSqlConnection(), dsid);
					} else {
						ds = getDataSource(dsid);
					}
					if (ds != null) {
						_dataSourceMap.put(dsid, ds);	
					}
				}
				if (ds != null) {
					// A source with no ETL refresh date is only logged and never downgrades the
					// status.
					if (ds.getETLRefreshDate() == null) {
						_logger.error("Data Selection with READY status does not have etl refresh date: " + ds);
					} else if (dataFilterETLRefreshDate.compareTo(ds.getETLRefreshDate()) < 0) {
						status = ProjectNodeStatus.OUTDATED_DATA;
						// stop checking
						_logger.info("Data filter id ["+dataFilterId+"] is outdated because the etl refresh date" +
								" on this filter ["+dataFilterETLRefreshDate+"] is lesser than the etl refresh date" +
										" ["+ds.getETLRefreshDate()+"] for data source ["+ds.getId()+"]");
						return status;
					}
				}
			}
		}
		
		return status;
	}



	/**
	 * Returns a two-element array of the DataNode and its full DataFilter. Before that it checks,
	 * in order, that the ID is a data-node ID, that the node exists, and that the filter type
	 * matches when an expected type is given, with null skipping this check. It then calls the
	 * updating check with flag true.
	 */
	public Object[] checkPreconditionsForSaveDataNodeAs(ID projectId, ID dataNodeId, DataFilterType expectedFilterType) throws WarrantyException {
		if (!ProjectNodeType.DATA_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
			throw new IllegalArgumentException("Node ID does not identify a data node: " + dataNodeId);
		}
		
		DataNode dn = (DataNode)readProjectNode(dataNodeId); 
		if (dn == null) {
			throw new IllegalArgumentException("No such data node: " + dataNodeId);
		}
		
		ID dataFilterId = dn.getDataFilterId();
		if ((expectedFilterType != null) && !expectedFilterType.equals(IDHelper.getDataFilterTypeFromFilterId(dataFilterId))) {
			throw new IllegalArgumentException("Data node does not contain the expected data filter type: " + dataFilterId);
		}
		
		
		// check if the node is already being updated
		getProjectNodeDescriptorReader().isProjectNodeUpdating(projectId, dataNodeId, true);
		
		// acquire original data filter object
		DataFilter f = getDataFilterReader().readDataFilter(dataFilterId);
		
		return new Object[]{dn, f};
	}
	
	
	
	
	/**
	 * Same as the full overload with no subset analysis and no definition type. Allowed analysis
	 * types are then restricted only when the parent node holds a subsetting filter.
	 */
	public AnalysisNodeFactory createAnalysisNodeFactory(ID projectId, ID parentDataNodeId) throws WarrantyException {
		return createAnalysisNodeFactory(projectId, parentDataNodeId, false, null);
	}
	
	
	/*
	 * When isSubsetAnalysis is set and definitionType is given, the new analysis node factory
	 * gets the child analysis execution type and the allowed analysis types are restricted
	 * to those that accept definitionType as a child.
	 */
	public AnalysisNodeFactory createAnalysisNodeFactory(ID projectId, ID parentDataNodeId, boolean isSubsetAnalysis, AnalysisType definitionType) throws WarrantyException {
		
		// Unlike readDataNode, a missing node is reported as NO_SUCH_OBJECT_ERROR rather than as a
		// null result.
		if (!ProjectNodeType.DATA_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(parentDataNodeId))) {
			throw new IllegalArgumentException("Node ID does not identify a data node: " + parentDataNodeId);
		}
		
		DataNode parentDataNode = readDataNode(parentDataNodeId);
		if (parentDataNode == null) {
			throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.NO_SUCH_OBJECT_ERROR, "Node ID: " + parentDataNodeId);
		}

		AnalysisExecutionType analExeType = null;
		// A subset analysis with a definition type is always CHILD. Otherwise a root data node,
		// one whose parent ID is null, gives PARENT and any nested data node gives CHILD.
		if (isSubsetAnalysis && definitionType != null) {
			analExeType = AnalysisExecutionType.CHILD;
		} else {
			analExeType = (parentDataNode.getParentId() == null ? AnalysisExecutionType.PARENT : AnalysisExecutionType.CHILD);
		}
		
		List analysisTypes = null;
		// For a subsetting parent, the chain comes from the filter, and definitionType is appended
		// to that same list. Only analysis types that accept every chain entry as a child remain
		// allowed.
		if (parentDataNode.getDataFilterType().equals(DataFilterType.SUBSETTING)) {
			SubsettingDataFilter filter = (SubsettingDataFilter)getDataFilterReader().readDataFilter(parentDataNode.getDataFilterId());
			Map validAnalysisTypesMap = new HashMap();
			List analysisChainList = filter.getAnalysisTypeChain();
			if (definitionType != null) {
				analysisChainList.add(definitionType);
			}
			analysisTypes = getAllowedAnalysisTypes(validAnalysisTypesMap, analysisChainList);
		} else if (isSubsetAnalysis && definitionType != null) {
			Map validAnalysisTypesMap = new HashMap();
			List analysisChainList = new ArrayList(1);
			analysisChainList.add(definitionType);
			analysisTypes = getAllowedAnalysisTypes(validAnalysisTypesMap, analysisChainList);
		}
		
		DataFilterDescriptor f = getDataFilterDescriptorReader().readDataFilterDescriptor(parentDataNode.getDataFilterId());
		
		// fetch analysis types and the node names already in use
		ArrayList analTypeInfo = new ArrayList();
		// The name format is resolved for the session locale. The names-in-use map is keyed by
		// each analysis type's internal representation, which matches the lookup below.
		String analNodeNameFormat = RB.getStringResource("default.analysisNode.name.fmt.txt", getSessionInfo().getLocale());
		Map analysisNodeNamesMap = loadCurrentlyUsedAnalysisNodeNames(projectId, parentDataNodeId);
		Map analysisTypesMap;
		if (MetadataCache.isCachingActive()) {
			analysisTypesMap = MetadataCache.instance().getAnalysisTypesMap(getSQLUtil(), getSqlConnection(), analysisTypes);
		} else {
			analysisTypesMap = getAnalysisTypesMap(analysisTypes);
		}
		
		Iterator itr = analysisTypesMap.values().iterator();
		while (itr.hasNext()) {
			AnalysisType analType = (AnalysisType)itr.next();
			// Only types in the MAIN report group become factory entries. Each entry carries the
			// names already used for that type under this parent, or an empty list when none are
			// used.
			if (analType.getReportGroup().equals( ReportGroupType.MAIN )) {
				List currentlyUsedNames = (List)analysisNodeNamesMap.get(analType.getInternalRepresentation());
				if (currentlyUsedNames == null) {
					currentlyUsedNames = new ArrayList(0);
				}
				AnalysisNodeFactory.AnalysisTypeInfo info = new AnalysisNodeFactory.AnalysisTypeInfo(analType,
						true,
						true,
						currentlyUsedNames,
						analNodeNameFormat);
				analTypeInfo.add(info);
			}
		}
		

		// The factory takes the parent filter's descriptor ID and warranty type, plus the
		// execution type chosen above.
		AnalysisNodeFactory factory = new AnalysisNodeFactory(projectId, parentDataNodeId, f.getId(), f.getWarrantyType(), analExeType, analTypeInfo);
		
		return factory;
	}

	/**
	 * Returns the internal representations of the analysis types that list every type
	 * of the analysis chain as a child type.
	 * @param validAnalysisTypesMap map filled with the number of matching chain entries per analysis type
	 * @param analysisChainList chain of analysis types to match
	 * @return list of allowed analysis type internal representations
	 * @throws WarrantyException if the analysis types cannot be read
	 */
	private List getAllowedAnalysisTypes(Map validAnalysisTypesMap, List analysisChainList) throws WarrantyException {
		// Counts, per analysis type, how many chain entries it lists as children, then keeps the
		// types whose count equals the chain length. Example: with chain [A, B], type X with
		// children {A, B} scores 2 and is kept, while Y with {A} scores 1 and is dropped. An empty
		// chain yields an empty list.
		int analysisChainListCount = analysisChainList.size();
		Iterator analysisChainIterator = analysisChainList.iterator();
		while(analysisChainIterator.hasNext()) {
			AnalysisType chainAnalysisType = (AnalysisType)analysisChainIterator.next();
			Map allAnalysisTypesMap;
			// The full type map is fetched again for each chain entry. The cache is asked with an
			// empty list, while the direct reader gets null, which is marked as get-all.
			if (MetadataCache.isCachingActive()) {
				allAnalysisTypesMap = MetadataCache.instance().getAnalysisTypesMap(getSQLUtil(), getSqlConnection(), new ArrayList(1));
			} else {
				allAnalysisTypesMap = getAnalysisTypesMap(null); // get all
			}
			
			Iterator allAnalysisTypesMapIterator = allAnalysisTypesMap.values().iterator();
			while(allAnalysisTypesMapIterator.hasNext()) {
				AnalysisType currentAnalysisType = (AnalysisType)allAnalysisTypesMapIterator.next();
				List childAnalysisTypes = currentAnalysisType.getChildTypes();
				if (childAnalysisTypes.contains(chainAnalysisType.getInternalRepresentation())) {
					// A type's first match stores 1 and later matches store the previous count
					// plus one. A chain entry that appears twice therefore counts twice.
					Integer count = new Integer(1);
					if (validAnalysisTypesMap.containsKey(currentAnalysisType.getInternalRepresentation())) {
						count = (Integer)validAnalysisTypesMap.get(currentAnalysisType.getInternalRepresentation());
						int icount = count.intValue();
						icount ++;
						count = new Integer(icount);	
					} 
					validAnalysisTypesMap.put(currentAnalysisType.getInternalRepresentation(),count);
				}
			}
		}	
		/*
	 	* Only the right ones should show up in the end, throw out analysis types that not used
	 	* as many times as there are elements in the analysisChainList
 		*/
		List analysisTypes = new ArrayList();
		Iterator validIterator = validAnalysisTypesMap.keySet().iterator();
		while(validIterator.hasNext()) {
			String key = (String)validIterator.next();
			Integer count = (Integer)validAnalysisTypesMap.get(key);
			// Requires an exact equality with the chain length, so a type listing only some chain
			// entries never qualifies.
			if (count.intValue() == analysisChainListCount) {
				analysisTypes.add(key);
			}			
		}
		return analysisTypes;
	}
	
	
	/**
	 * Both IDs are bound as select arguments. Column 1 holds the analysis type string and column 2
	 * holds the node name. Names are grouped per type in row order, and duplicates are kept.
	 */
	private Map loadCurrentlyUsedAnalysisNodeNames(ID projectId, ID dataNodeId) throws WarrantyException {
		HashMap analysisNodeNamesMap = new HashMap();
		
        java.sql.Statement stmt = null;
		try {			
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.ANALYSIS_NODE_ANALTYPE_AND_NAME_BY_PARENT", new Object[]{projectId, dataNodeId}, null, null);
		
			java.sql.ResultSet rs = stmt.getResultSet();
			while (rs.next()) {  		
			   	String metaAnalType =  getSQLUtil().getStringColumnValue(rs, 1); 
			   	String analNodeName = getSQLUtil().getStringColumnValue(rs, 2);
			   	
		    	ArrayList names = (ArrayList)analysisNodeNamesMap.get(metaAnalType);
		    	if (names == null) {
		    		names = new ArrayList();
		    		analysisNodeNamesMap.put(metaAnalType, names);
		    	}
		    	names.add(analNodeName);
			}
	
		} catch (java.sql.SQLException e) {
			throw new WarrantyException(com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode.SQL_ERROR, "Problem loading analysis node name map for project " + projectId + " node " + dataNodeId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		
		return analysisNodeNamesMap;
	}
	
	
	public String createProjectNodeCopyName(ProjectNode orig) throws WarrantyException {
		String origName = orig.getName();
		
		// check if straight copy name is unique
		String template = RB.getStringResource("copy.node.name.fmt.txt", getSessionInfo().getLocale());
		// First tries the plain copy format with the original name as {0}.
		String newName = MessageFormat.format(template, new Object[] { origName });
		
		template = RB.getStringResource("altcopy.node.name.fmt.txt", getSessionInfo().getLocale());
		
		// Each time the name is taken, the alternate format is tried with the name as {0} and the
		// next sequence number as {1}, starting at 1. Example: if the plain copy and sequence 1
		// are both taken, the result uses 2. Every attempt runs a database lookup, and the loop
		// only ends once a free name is found.
		int seqNo = 0;
		while (!isProjectNodeNameUnique(orig.getProjectId(), orig.getNodeType(), newName, orig.getParentId())) {
			Object[] os = new Object[]{origName, String.valueOf(++seqNo)};
			newName = MessageFormat.format(template, os);
		}
		return newName;
	}


	
	/**
	 * A name is unique when no node descriptor matches the same project, node type, name and
	 * parent. A fresh descriptor reader on the shared connection runs the query. A null name is
	 * rejected.
	 */
	private boolean isProjectNodeNameUnique(ID projectId, ProjectNodeType ntype, String nname, ID parentNodeId) throws WarrantyException {
		if (nname == null) {
			throw new IllegalArgumentException("null name");
		}
		ProjectNodeByNameAttributeFilter af = new ProjectNodeByNameAttributeFilter(projectId, ntype, nname, parentNodeId);
	 	ProjectNodeDescriptorReader reader = new ProjectNodeDescriptorReader(getSQLUtil(), getSqlConnection());
	 	Collection nodesWithSameName = reader.readProjectNodeDescriptors(af);
		return nodesWithSameName.isEmpty();
	}
	
	
}
