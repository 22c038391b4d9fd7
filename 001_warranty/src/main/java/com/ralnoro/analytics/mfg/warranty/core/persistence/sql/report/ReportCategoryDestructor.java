/*
 * Removes report category rows in one statement whose IN where clause matches all given IDs at
 * once. A null collection is rejected with IllegalArgumentException, an empty one returns without
 * a database call, and a SQLException is rethrown as a WarrantyException with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Deletes report categories by ID.
 */
public class ReportCategoryDestructor extends DomainObjectHandler
{
    public ReportCategoryDestructor(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * Deletes the category rows with the given IDs. IDs with no row are ignored; an empty
     * collection deletes nothing.
     */
    public void deleteReportCategories(Collection reportCategoryIds) throws WarrantyException {
        if (reportCategoryIds == null) {
            throw new IllegalArgumentException("null report category ID collection");
        }
        // The early return also avoids building an IN clause with no elements.
        if (reportCategoryIds.isEmpty()) {
            return;
        }
        PreparedStatement stmt = null;
        try {
            // The whole collection is one where argument for the IN clause, so all IDs go in a
            // single statement rather than one per ID.
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
                    "parmsl.delete.REPORT_CATEGORIES",
                    null,
                    "parmsl.where.ReportCategoryCode.in",
                    new Object[] {reportCategoryIds},
                    false);
        } catch (SQLException e) {
            // The message holds the collection's toString, so it lists the requested IDs.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting report categories: " + reportCategoryIds, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
    }
}
