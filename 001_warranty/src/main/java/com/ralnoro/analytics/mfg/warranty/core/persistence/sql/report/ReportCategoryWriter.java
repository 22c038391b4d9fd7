/*
 * Inserts and updates report category rows. Both public methods reject a null category or a null
 * ID with IllegalArgumentException, then call the private execute helper, which runs the keyed
 * statement with optional where arguments, wraps a SQLException in a WarrantyException with
 * SQL_ERROR and closes the statement on every path.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts and updates report categories (ID, label and description).
 */
public class ReportCategoryWriter extends DomainObjectHandler
{
    public ReportCategoryWriter(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * Inserts the category, which must already carry its ID.
     */
    public void persistReportCategory(ReportCategory category) throws WarrantyException {
        if (category == null || category.getId() == null) {
            throw new IllegalArgumentException("null report category or ID: " + category);
        }
        // Insert arguments in placeholder order: ID, label, description; no where key is passed.
        execute("parmsl.insert.REPORT_CATEGORIES",
                new Object[] {category.getId(), category.getLabel(), category.getDescription()},
                null, null, category);
    }

    /**
     * Updates the label and description of the category with the category's ID.
     */
    public void updateReportCategory(ReportCategory category) throws WarrantyException {
        if (category == null || category.getId() == null) {
            throw new IllegalArgumentException("null report category or ID: " + category);
        }
        // The ID is passed only as the where argument, so it selects the row and is never changed;
        // the set arguments are label then description.
        execute("parmsl.update.REPORT_CATEGORIES",
                new Object[] {category.getLabel(), category.getDescription()},
                "parmsl.where.REPORT_CATEGORIES.ID.eq", new Object[] {category.getId()}, category);
    }

    /**
     * Insert and update share this helper and so share one failure message, built from the
     * category's toString.
     */
    private void execute(String sqlKey, Object[] sqlArgs, String whereKey, Object[] whereArgs, ReportCategory category)
        throws WarrantyException {
        PreparedStatement stmt = null;
        try {
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs, whereKey, whereArgs, false);
        } catch (SQLException e) {
            // The category is passed in just for this message; the statement itself is built only
            // from the keys and argument arrays.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving report category: " + category, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
    }
}
