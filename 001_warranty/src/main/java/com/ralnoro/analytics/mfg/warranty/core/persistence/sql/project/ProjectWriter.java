/*
 * Inserts and updates project workspace rows. Both public methods reject a null descriptor or a
 * null ID with IllegalArgumentException before they touch the database, then pass their arguments
 * to the private execute helper. That helper runs the keyed statement with no where key and
 * rethrows a SQLException as a WarrantyException with SQL_ERROR and a message naming the project.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL Writer for Project objects.
 */
public class ProjectWriter extends DomainObjectHandler {

    public ProjectWriter(SQLUtil sqlUtil, Connection db) {
        super(sqlUtil, db);
    }

    /**
     * Inserts the project descriptor, which must already carry its ID, owner and dates.
     */
    public void persistProjectDescriptor(ProjectDescriptor project) throws WarrantyException {
        if (project == null || project.getId() == null)
            throw new IllegalArgumentException("null project descriptor or ID: " + project);
        // Argument order must match the placeholders of the insert: ID, name, description, owner,
        // created date, completion date; both dates pass through handlePossibleNullDateValue
        // before binding.
        execute("userdl.insert.PROJECT_WORKSPACE", new Object[] {
                project.getId(),
                project.getName(),
                project.getDescription(),
                project.getOwner(),
                getSQLUtil().handlePossibleNullDateValue(project.getCreatedDate()),
                getSQLUtil().handlePossibleNullDateValue(project.getCompletionDate()) },
            "Problem saving project: " + project);
    }

    /**
     * Changes the user-editable project properties (name, description and completion date).
     */
    public void updateProjectDescriptor(ProjectDescriptor project) throws WarrantyException {
        if (project == null || project.getId() == null)
            throw new IllegalArgumentException("null project descriptor or ID: " + project);
        // The ID is last because no where key is passed, so the update's own SQL must hold the ID
        // condition; owner and created date are not passed and stay as stored.
        execute("userdl.update.PROJECT_WORKSPACE", new Object[] {
                project.getName(),
                project.getDescription(),
                getSQLUtil().handlePossibleNullDateValue(project.getCompletionDate()),
                project.getId() },
            "Problem updating project: " + project);
    }

    private void execute(String sqlKey, Object[] sqlArgs, String problem) throws WarrantyException {
        PreparedStatement stmt = null;
        try {
            // Both null values mean only sqlArgs are bound; any row condition has to be in the
            // keyed SQL itself.
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs, null, null, false);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, problem, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
    }
}
