/*
 * Reads project workspace rows into ProjectDescriptor objects, either all rows or only those whose
 * IDs are in a given collection, and also counts the rows for the current session's user. Both
 * read methods run the same select and map each row through loadProjectDescriptor, collecting the
 * results in a HashSet. Both record their timing under "SQLTime" in a finally block, so a timing
 * entry is written even when the query fails. The count does not record any timing.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;

/**
 * SQL Reader for Project objects.
 */
public class ProjectReader extends DomainObjectHandler {

    public ProjectReader(SQLUtil sqlUtil, Connection db) {
        super(sqlUtil, db);
    }

    /**
     * Runs the select with no parameters and no where-fragment. It returns an empty set, never
     * null, when there are no rows.
     */
    public Collection<ProjectDescriptor> readProjectDescriptors() throws WarrantyException {
        HashSet<ProjectDescriptor> projects = new HashSet<ProjectDescriptor>();

        Statement stmt = null;
        // If executeStatement throws, startRS is still -1 when the timing is written. Because
        // startRS is taken after the statement runs, the recorded span covers reading and closing
        // the results but not executing the query.
        long startRS = -1;

        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_WORKSPACE", null, null, null);
            startRS = System.currentTimeMillis();

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ProjectDescriptor project = loadProjectDescriptor(rs);
                projects.add(project);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching project descriptors: ", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
        }

        return projects;
    }

    /**
     * A null or empty ID collection returns an empty set without running any query.
     */
    public Collection<ProjectDescriptor> readProjectDescriptors(Collection<ID> projectIds) throws WarrantyException {
        HashSet<ProjectDescriptor> projects = new HashSet<ProjectDescriptor>();
        if (projectIds == null || (projectIds.isEmpty())) {
            return projects;
        }

        Statement stmt = null;
        long startRS = -1;

        try {
            // The whole ID collection is passed as a single argument, which the "ID.in"
            // where-fragment uses for the match.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PROJECT_WORKSPACE", null, "userdl.where.ID.in", new Object[] { projectIds });
            startRS = System.currentTimeMillis();

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ProjectDescriptor project = loadProjectDescriptor(rs);
                projects.add(project);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching project descriptors: " + projectIds, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
        }

        return projects;
    }

    /**
     * The current session's user identity is bound as the statement's parameter, and getCountValue
     * reads the count from the result set.
     */
    public Integer countProjectDescriptors() throws WarrantyException {
        Integer count;
        Statement stmt = null;

        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.count.PROJECT_WORKSPACE", new Object[] { getSessionInfo().getUserIdentity() }, null, null);

            ResultSet rs = stmt.getResultSet();
            count = getSQLUtil().getCountValue(rs);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem counting project descriptors for user: " + getSessionInfo().getUserIdentity(), e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }

        return count;
    }

    /**
     * Columns are read by position, so the select must return ID, name, description, owner,
     * created date and completion date as columns 1 to 6, in that order.
     */
    private ProjectDescriptor loadProjectDescriptor(ResultSet rs) throws SQLException {
        ProjectDescriptor project = new ProjectDescriptor();

        project.setId(getSQLUtil().getIdColumnValue(rs, 1));
        project.setName(getSQLUtil().getStringColumnValue(rs, 2));
        project.setDescription(getSQLUtil().getStringColumnValue(rs, 3));
        project.setOwner(getSQLUtil().getUserIdentityColumnValue(rs, 4));
        project.setCreatedDate(getSQLUtil().getDateColumnValue(rs, 5));
        project.setCompletionDate(getSQLUtil().getDateColumnValue(rs, 6));

        return project;
    }

}
