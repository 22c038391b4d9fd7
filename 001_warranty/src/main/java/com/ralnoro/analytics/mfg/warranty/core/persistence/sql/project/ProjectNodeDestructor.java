package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * SQL Destructor for ProjectNode objects.
 */
public class ProjectNodeDestructor extends DomainObjectHandler {

    public ProjectNodeDestructor(SQLUtil sqlUtil, Connection db) {
        super(sqlUtil, db);
    }

    /**
     * Recursively removes the persistent components of given project node from the persistent store. Maintains foreign key relationships.
     * @param projectId the opaque ID of project containing the project node
     * @param nodeId    the opaque ID of project node, or null to delete the entire project hierarchy
     * @param idsOfDeletedAnalyses receives the IDs of the analyses referenced by the deleted nodes
     * @return true if a deleted data node referenced a versioned filter subset
     * @throws WarrantyException on a database problem
     */
    public boolean deleteProjectNode(final ID projectId, final ID nodeId, Collection<ID> idsOfDeletedAnalyses) throws WarrantyException {

        // Validate
        if ((projectId == null) || (!IDHelper.isProjectId(projectId))) {
            // A null nodeId is allowed and means the whole project; only projectId is checked.
            throw new IllegalArgumentException("invalid projectId id: " + projectId);
        }
        // Note, null nodeId is valid: delete all children, i.e. entire project

        // Obtain the project hierarchy as model
        Tree projectHierarchy = getProjectNodeDescriptorReader().readProjectHierarchy(projectId, null);

        // Determine which branch to delete
        Tree hierarchyToDelete = null;
        boolean orphanReferencedFilterSubset = false;
        ProjectNodeDescriptor root = (ProjectNodeDescriptor)projectHierarchy.getRoot();
        // Only direct children of the root count here. Deeper data nodes are never checked for an
        // orphaned filter subset.
        int nTopLevelDataNodes = projectHierarchy.getChildCount(root);
        if (nodeId == null) {
            // Delete all children
            hierarchyToDelete = projectHierarchy;
            for (int i = 0; i < nTopLevelDataNodes; i++) {
                ProjectNodeDescriptor dataNode = (ProjectNodeDescriptor)projectHierarchy.getChild(root, i);
                // Only a childless data node can set the flag. The loop stops at the first
                // versioned subset, since one is enough to return true.
                if (projectHierarchy.getChildCount(dataNode) == 0) {
                    // A childless data node whose filter subset carries a version leaves that subset orphaned
                    FilterSubset fs = getDataFilterReader().readFilterSubset(dataNode.getDefinitionId());
                    if (fs != null && fs.getId() != null && !getSQLUtil().isNullOrEmpty(fs.getVersion())) {
                        orphanReferencedFilterSubset = true;
                        break;
                    }
                }
            }
        } else if (ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId))) {
            // Removing a top-level data node: delete its subtree
            for (int i = 0; i < nTopLevelDataNodes; i++) {
                ProjectNodeDescriptor dataNode = (ProjectNodeDescriptor)projectHierarchy.getChild(root, i);
                // When a matching data node has children, its subtree is still taken but the loop
                // keeps scanning. The general search below is then skipped because
                // hierarchyToDelete is set.
                if (dataNode.getNodeId().equals(nodeId)) {
                    hierarchyToDelete = projectHierarchy.subTree(dataNode);
                    if (projectHierarchy.getChildCount(dataNode) == 0) {
                        // A childless data node whose filter subset carries a version leaves that subset orphaned
                        FilterSubset fs = getDataFilterReader().readFilterSubset(dataNode.getDefinitionId());
                        if (fs != null && fs.getId() != null && !getSQLUtil().isNullOrEmpty(fs.getVersion())) {
                            orphanReferencedFilterSubset = true;
                        }
                        break;
                    }
                }
            }
        }

        // locate branch at node
        if (nodeId != null && hierarchyToDelete == null) {
            // Fallback for analysis or other node IDs. If the ID is not in the hierarchy, nothing
            // is deleted, nothing is thrown, and false is returned.
            List<ProjectNodeDescriptor> nodes = (List<ProjectNodeDescriptor>)projectHierarchy.asList();
            int nNodes = nodes.size();
            for (int i = 0; i < nNodes; i++) {
                ProjectNodeDescriptor node = nodes.get(i);
                if (node.getNodeId().equals(nodeId)) {
                    hierarchyToDelete = projectHierarchy.subTree(node);
                    break;
                }
            }
        }

        // Delete the nodes from the database
        ArrayList<ID> idsOfNodesToDelete = new ArrayList<ID>();
        ArrayList<ID> idsOfDataFiltersToDelete = new ArrayList<ID>();
        if (hierarchyToDelete != null) {
            List<ProjectNodeDescriptor> nodes = (List<ProjectNodeDescriptor>)hierarchyToDelete.breadthFirstListing();
            // Reversing a breadth-first listing puts deeper levels before their ancestors. For
            // example, root, A, B, A1 becomes A1, B, A, root.
            Collections.reverse(nodes); // start with leaves first and work in towards root
            for (int i = 0, len = nodes.size(); i < len; i++) {
                ProjectNodeDescriptor node = nodes.get(i);
                // Only data and analysis nodes are collected. Nodes of any other type are not
                // deleted here.
                if (node.getNodeType().equals(ProjectNodeType.DATA_NODE)) {
                    idsOfNodesToDelete.add(node.getNodeId());
                    idsOfDataFiltersToDelete.add(node.getDefinitionId());
                } else if (node.getNodeType().equals(ProjectNodeType.ANALYSIS_NODE)) {
                    idsOfNodesToDelete.add(node.getNodeId());
                    // The caller's collection is appended to, so it must be non-null even when no
                    // analysis is removed.
                    idsOfDeletedAnalyses.add(node.getDefinitionId());
                }
            }
        }
        // All node rows go in one statement. The statement is skipped when nothing was collected.
        if (!idsOfNodesToDelete.isEmpty()) {
            Statement stmt = null;
            try {
                stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.delete.PROJECT_NODE", null, "userdl.where.NODEID.in", new Object[] { idsOfNodesToDelete });
            } catch (SQLException e) {
                // nodeId is null here when the whole project is being deleted.
                throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting project node: " + nodeId, e);
            } finally {
                getSQLUtil().closeStatement(stmt);
            }
        }

        // Data nodes have associated data filters, delete their components
        for (int i = 0, len = idsOfDataFiltersToDelete.size(); i < len; i++) {
            ID dataFilterId = idsOfDataFiltersToDelete.get(i);
            // The set of deleted smart objects is filled per filter and then discarded.
            HashSet<SmartObjectInfo> deletedFilterSmartObjectInfo = new HashSet<SmartObjectInfo>();
            getDataFilterDestructor().deleteDataFilterComponents(dataFilterId, deletedFilterSmartObjectInfo);
        }

        // Analysis nodes reference analyses, delete those
        Iterator<ID> itr = idsOfDeletedAnalyses.iterator();
        while (itr.hasNext()) {
            ID analysisId = itr.next();
            getAnalysisDestructor().deleteAnalysis(analysisId);
        }

        return orphanReferencedFilterSubset;
    }
}
