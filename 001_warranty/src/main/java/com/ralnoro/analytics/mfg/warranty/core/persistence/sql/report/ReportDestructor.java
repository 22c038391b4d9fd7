/*
 * Deletes one report workspace row by ID with the named delete statement, passing the ID as the
 * statement argument. A null ID is rejected before the database is touched, an SQL failure is
 * reported as WarrantyException with SQL_ERROR, and the statement is closed in finally.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ReportDestructor extends DomainObjectHandler
{
    public ReportDestructor(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * The statement's result is never examined, so the method returns normally whether or not a
     * row matched the ID.
     */
    public void deleteReport(ID reportId) throws WarrantyException {
        if (reportId == null) {
            throw new IllegalArgumentException("null report id");
        }
        Statement stmt = null;
        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    "userdl.delete.REPORT_WORKSPACE",
                    new Object[] {reportId},
                    null,
                    null);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting report: " + reportId, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
    }
}
