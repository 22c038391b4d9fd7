/*
 * Deletes a project by first removing its entire node hierarchy through the project node
 * destructor, then deleting the project workspace row on the same connection. The hierarchy step
 * adds the IDs of deleted analyses to the caller's collection and decides the returned flag, which
 * is true when a removed data node left a versioned filter subset orphaned.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

/**
 * SQL Destructor for Project objects.
 */
public class ProjectDestructor extends DomainObjectHandler {

    public ProjectDestructor(SQLUtil sqlUtil, Connection db) {
        super(sqlUtil, db);
    }

    /**
     * A null ID, or one that IDHelper does not recognise as a project ID, fails with
     * IllegalArgumentException before anything is deleted.
     */
    public boolean deleteProject(final ID projectId, Collection<ID> idsOfDeletedAnalyses) throws WarrantyException {

        // Validate
        if ((projectId == null) || (!IDHelper.isProjectId(projectId))) {
            throw new IllegalArgumentException("invalid project ID: " + projectId);
        }

        // Delete the primary project node (hierarchy)
        boolean orphanReferencedFilterSubset = getProjectNodeDestructor().deleteProjectNode(projectId, null, idsOfDeletedAnalyses); // delete the entire hierarchy

        // Delete the project
        Statement stmt = null;
        try {
            // Only the project ID is bound and no where-fragment is added, so the statement's own
            // parameter selects the workspace row.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.delete.PROJECT_WORKSPACE", new Object[] { projectId }, null, null);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting project: " + projectId, e);
        } finally {
            // This runs even when executeStatement throws, in which case stmt is still null when
            // it is passed to closeStatement.
            getSQLUtil().closeStatement(stmt);
        }

        // The workspace delete does not change this flag; it comes only from the hierarchy
        // deletion.
        return orphanReferencedFilterSubset;
    }
}
