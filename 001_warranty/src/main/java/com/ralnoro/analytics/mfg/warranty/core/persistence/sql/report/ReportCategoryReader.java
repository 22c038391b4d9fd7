/*
 * Reads report category rows and turns each into a ReportCategory that carries its ID, label and
 * description. The list method runs the named category select, either narrowed by an IN clause
 * over the given IDs or with no restriction when the collection is null. It maps every row through
 * the private loader and closes the statement whether or not the read succeeded. The single-ID
 * method wraps its ID in a one-element list and returns the first match or null. SQL failures come
 * back as WarrantyException with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReportCategoryReader extends DomainObjectHandler
{
    public ReportCategoryReader(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * Returns null when no row matches the ID; if several rows come back, only the first in result
     * order is returned.
     */
    public ReportCategory readReportCategory(ID reportCategoryId) throws WarrantyException {
        ArrayList ids = new ArrayList(1);
        ids.add(reportCategoryId);
        List categories = readReportCategories(ids);
        if (!categories.isEmpty()) {
            return (ReportCategory)categories.get(0);
        }
        return null;
    }

    public List readReportCategories(Collection reportCategoryIds) throws WarrantyException {
        Statement stmt = null;
        ArrayList reportCategories = new ArrayList();
        try {
            // A null collection selects every category rather than none, so callers wanting a
            // filtered read must pass a non-null collection.
            if (reportCategoryIds != null) {
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                        "parmsl.select.REPORT_CATEGORIES",
                        null,
                        "parmsl.where.ReportCategoryCode.in",
                        new Object[] {reportCategoryIds});
            } else {
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                        "parmsl.select.REPORT_CATEGORIES",
                        null,
                        null,
                        null);
            }
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ReportCategory category = loadReportCategory(rs);
                reportCategories.add(category);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching report categories: " + reportCategoryIds, e);
        } finally {
            // stmt is still null here if executeStatement itself threw; closing in finally covers
            // both the normal and the failing path.
            getSQLUtil().closeStatement(stmt);
        }
        return reportCategories;
    }

    /**
     * Columns are read by position (1 ID, 2 label, 3 description), so the select must keep that
     * column order.
     */
    private ReportCategory loadReportCategory(ResultSet rs) throws SQLException {
        ID id = getSQLUtil().getIdColumnValue(rs, 1);
        String label = getSQLUtil().getStringColumnValue(rs, 2);
        String description = getSQLUtil().getStringColumnValue(rs, 3);
        ReportCategory category = new ReportCategory(label, description);
        category.setId(id);
        return category;
    }
}
