/*
 * Builds ReportDescriptor objects from report workspace rows and derives each report's status from
 * its analysis status. Where the query supplies data filter columns, the status is refined further
 * by comparing filter modification dates and ETL refresh dates. Descriptors can be read in four
 * ways: all reports, or a set of IDs, through three typed queries (single-dataset, complex and
 * subsetting); reports matching an AttributeFilter through one generic query; or reports that
 * reference a given data filter. Every read method creates fresh category and data source maps and
 * passes them to each row load, so a category or data source fetched once is reused for later rows
 * in that call only. Analysis types and data sources come from MetadataCache when caching is
 * active, otherwise from the inherited MetadataReader lookups.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.AttributeFilterUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportStatus;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportDescriptorReader extends MetadataReader
{
    public ReportDescriptorReader(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * Reads every report of all three kinds, in the order single-dataset, complex, subsetting.
     * forceRefreshCheck is false here, so a report whose analysis is submitted or updating keeps
     * the UPDATING status.
     */
    public Collection readReportDescriptors() throws WarrantyException {
        Statement stmt = null;
        ArrayList descriptors = new ArrayList();

        // Map of reports categories (ID, ReportCategory)
        Map rptCategoryMap = new HashMap();

        // Map of data sources (ID, DataSource)
        Map dataSourceMap = new HashMap();

        try {
            // Single-dataset reports
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    "userdl.select.REPORT_WORKSPACE.SDS",
                    null,
                    "userdl.where.REPORT_WORKSPACE.SDS.all",
                    null);
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, false);
                descriptors.add(report);
            }
            // Closing and nulling stmt before the next query closes each statement once; the
            // finally block then closes only the last statement, or the one open when an exception
            // struck.
            getSQLUtil().closeStatement(stmt); stmt = null;

            // Complex reports
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    "userdl.select.REPORT_WORKSPACE.CDS",
                    null,
                    "userdl.where.REPORT_WORKSPACE.CDS.all",
                    null);
            rs = stmt.getResultSet();
            while (rs.next()) {
                ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, false);
                descriptors.add(report);
            }
            // Same close-and-null step as after the first query, so the subsetting statement can
            // reuse stmt.
            getSQLUtil().closeStatement(stmt); stmt = null;

            // Subsetting reports
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    "userdl.select.REPORT_WORKSPACE.SUBSETTING",
                    null,
                    "userdl.where.REPORT_WORKSPACE.SUBSETTING.all",
                    null);
            rs = stmt.getResultSet();
            while (rs.next()) {
                ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, false);
                descriptors.add(report);
            }

        } catch (SQLException e) {
            // Any SQL failure in any of the three queries aborts the whole read; descriptors
            // already collected are discarded.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching report descriptors", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }

    /**
     * Uses no forced refresh check, so reports in the UPDATING state skip the outdated-definition
     * and outdated-data tests.
     */
    public Collection<ReportDescriptor> readReportDescriptors(Collection<ID> reportIds) throws WarrantyException {
        return readReportDescriptors(reportIds, false);
    }

    /**
     * A null ID collection returns an empty list without touching the database. The same IDs are
     * run through all three typed queries, so each ID is found by whichever query matches its kind
     * of report. With forceRefreshCheck true, even UPDATING reports go through the outdated tests
     * and may end up OUTDATED_DEF or OUTDATED_DATA.
     */
    public Collection<ReportDescriptor> readReportDescriptors(Collection<ID> reportIds, boolean forceRefreshCheck) throws WarrantyException {
        Statement stmt = null;
        List<ReportDescriptor> descriptors = new ArrayList();

        // Map of reports categories (ID, ReportCategory)
        Map rptCategoryMap = new HashMap();

        // Map of data sources (ID, DataSource)
        Map dataSourceMap = new HashMap();

        if (reportIds != null) {
            try {
                // Single-dataset reports
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                        "userdl.select.REPORT_WORKSPACE.SDS",
                        null,
                        "userdl.where.REPORT_WORKSPACE.SDS.ID.in",
                        new Object[] {reportIds});
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, forceRefreshCheck);
                    descriptors.add(report);
                }
                getSQLUtil().closeStatement(stmt); stmt = null;

                // Complex reports
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                        "userdl.select.REPORT_WORKSPACE.CDS",
                        null,
                        "userdl.where.REPORT_WORKSPACE.CDS.ID.in",
                        new Object[] {reportIds});
                rs = stmt.getResultSet();
                while (rs.next()) {
                    ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, forceRefreshCheck);
                    descriptors.add(report);
                }
                getSQLUtil().closeStatement(stmt); stmt = null;

                // Subsetting reports
                stmt = getSQLUtil().executeStatement(getSqlConnection(),
                        "userdl.select.REPORT_WORKSPACE.SUBSETTING",
                        null,
                        "userdl.where.REPORT_WORKSPACE.SUBSETTING.ID.in",
                        new Object[] {reportIds});
                rs = stmt.getResultSet();
                while (rs.next()) {
                    ReportDescriptor report = loadReportDescriptor(rs, true, rptCategoryMap, dataSourceMap, forceRefreshCheck);
                    descriptors.add(report);
                }

                // Each loaded report's ID is passed, together with the full requested ID
                // collection, to IDHelper.propogateSharedFlag; only this by-ID path does this, the
                // bulk read does not.
                propogateIdSharedFlag(descriptors, reportIds);
            } catch (SQLException e) {
                // The requested IDs appear in the error message to identify which lookup failed.
                throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching report descriptors: " + reportIds, e);
            } finally {
                getSQLUtil().closeStatement(stmt);
            }
        }
        return descriptors;
    }

    /**
     * The AttributeFilter is turned into a where clause and bound arguments by AttributeFilterUtil
     * and run as a prepared statement against the generic report select. Rows are loaded without
     * reading columns 15 onward, so these descriptors carry no data filter ID, name, refresh
     * dates, filter-data flag or link ID, and their status comes only from the analysis status.
     */
    public Collection readReportDescriptors(AttributeFilter af) throws WarrantyException {
        ArrayList descriptors = new ArrayList();

        // Map of reports categories (ID, ReportCategory)
        Map rptCategoryMap = new HashMap();

        // Map of data sources (ID, DataSource)
        Map dataSourceMap = new HashMap();

        Statement stmt = null;
        // The where clause and its arguments are taken from the same AttributeFilterUtil, so they
        // stay in step.
        AttributeFilterUtil afu = getSQLUtil().newAttributeFilterUtil(af);
        String whereClause = afu.getWhereClause();
        Object[] whereArgs = afu.getWhereArgs();
        try {
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
                "userdl.select.REPORT_WORKSPACE",
                null,
                whereClause,
                whereArgs,
                false);
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ReportDescriptor report = loadReportDescriptor(rs, false, rptCategoryMap, dataSourceMap);
                descriptors.add(report);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching reports by attribute: " + af, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }

    /**
     * Null IDs and IDs from which IDHelper derives no data filter type are rejected with
     * IllegalArgumentException before any query runs. The method first looks for reports whose
     * data source ID equals defId. Only if none match does it fall back to the typed query for the
     * filter's type, this time matching on the WSLINK column. Both paths skip the data filter
     * columns, so status comes only from the analysis status.
     */
    public Collection readReferencingReportDescriptors(ID defId) throws WarrantyException {
        if (defId == null) {
            throw new IllegalArgumentException("null definition ID");
        }

        if (IDHelper.getDataFilterTypeFromFilterId(defId) == null) {
            throw new IllegalArgumentException("defId must be data filter ID: " + defId);
        }

        Statement stmt = null;
        ArrayList descriptors = new ArrayList();

        // Map of reports categories (ID, ReportCategory)
        Map rptCategoryMap = new HashMap();

        // Map of data sources (ID, DataSource)
        Map dataSourceMap = new HashMap();

        try {
            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    "userdl.select.REPORT_WORKSPACE",
                    null,
                    "userdl.where.REPORT_WORKSPACE.DSID.eq",
                    new Object[] {defId});
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                ReportDescriptor report = loadReportDescriptor(rs, false, rptCategoryMap, dataSourceMap);
                descriptors.add(report);
            }
            // If nothing was found, read the reports that refer to the
            // supplied data filter via the WSLINK field
            if (descriptors.isEmpty()) {
                // The first statement is closed before stmt is reused for the fallback query;
                // otherwise it would never be closed.
                getSQLUtil().closeStatement(stmt); stmt = null;

                // The WSLINK condition is an IN clause, so the single ID is wrapped in a
                // one-element list.
                ArrayList defIdArray = new ArrayList(1);
                defIdArray.add(defId);

                // The type is looked up again from the ID. If it is none of SIMPLE, COMPLEX or
                // SUBSETTING, no fallback query runs and the result stays empty.
                DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(defId);
                if (DataFilterType.SIMPLE.equals(ftype)) {
                    stmt = getSQLUtil().executeStatement(getSqlConnection(),
                            "userdl.select.REPORT_WORKSPACE.SDS",
                            null,
                            "userdl.where.REPORT_WORKSPACE.SDS.WSLINK.in",
                            new Object[] {defIdArray});
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        ReportDescriptor report = loadReportDescriptor(rs, false, rptCategoryMap, dataSourceMap);
                        descriptors.add(report);
                    }

                } else if (DataFilterType.COMPLEX.equals(ftype)) {
                    stmt = getSQLUtil().executeStatement(getSqlConnection(),
                            "userdl.select.REPORT_WORKSPACE.CDS",
                            null,
                            "userdl.where.REPORT_WORKSPACE.CDS.WSLINK.in",
                            new Object[] {defIdArray});
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        ReportDescriptor report = loadReportDescriptor(rs, false, rptCategoryMap, dataSourceMap);
                        descriptors.add(report);
                    }

                } else if (DataFilterType.SUBSETTING.equals(ftype)) {
                    stmt = getSQLUtil().executeStatement(getSqlConnection(),
                            "userdl.select.REPORT_WORKSPACE.SUBSETTING",
                            null,
                            "userdl.where.REPORT_WORKSPACE.SUBSETTING.WSLINK.in",
                            new Object[] {defIdArray});
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        ReportDescriptor report = loadReportDescriptor(rs, false, rptCategoryMap, dataSourceMap);
                        descriptors.add(report);
                    }
                }
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching report descriptors: " + defId, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }

    /**
     * Count reports that match the supplied query filter.
     */
    public Integer countReports(AttributeFilter af) throws WarrantyException {
        Statement stmt = null;
        AttributeFilterUtil afu = getSQLUtil().newAttributeFilterUtil(af);
        String whereClause = afu.getWhereClause();
        Object[] whereArgs = afu.getWhereArgs();

        Integer count;
        try {
            // The where clause is built from the AttributeFilter the same way as in
            // readReportDescriptors(AttributeFilter), so the count covers the rows that method
            // would return for the same filter.
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.count.REPORT_WORKSPACE", null, whereClause, whereArgs, false);
            ResultSet rs = stmt.getResultSet();
            // The count comes from the count query's result set through SQLUtil rather than from
            // counting loaded rows.
            count = getSQLUtil().getCountValue(rs);
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem counting reports: " + af, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return count;
    }

    /**
     * Convenience overload for callers that never force the refresh check; it passes false for
     * forceRefreshCheck.
     */
    private ReportDescriptor loadReportDescriptor(ResultSet rs, boolean includesDataFilterColumns, Map rptCategoryMap, Map dataSourceMap) throws SQLException, WarrantyException {
        return loadReportDescriptor(rs, includesDataFilterColumns, rptCategoryMap, dataSourceMap, false);
    }

    /**
     * Maps one row by column position. Columns 1 to 14 are read for every row (6 and 10 are
     * skipped), and columns 15 to 23 only when includesDataFilterColumns is true. Categories and
     * data sources are looked up through the caller's maps, keyed by ID, and each new lookup
     * result is added to them for later rows.
     */
    private ReportDescriptor loadReportDescriptor(ResultSet rs, boolean includesDataFilterColumns,
                                                  Map rptCategoryMap, Map dataSourceMap,
                                                  boolean forceRefreshCheck) throws SQLException, WarrantyException {
        ID id = getSQLUtil().getIdColumnValue(rs, 1);
        String name = getSQLUtil().getStringColumnValue(rs, 2);
        String descr = getSQLUtil().getStringColumnValue(rs, 3);
        UserIdentity owner = getSQLUtil().getUserIdentityColumnValue(rs, 4);
        // Column 5 holds the report's category IDs; their list order sets the order of
        // reportCategories.
        List reportCategoryIds = getSQLUtil().getIdListColumnValue(rs, 5);

        // Collect the report categories
        int nCategories = reportCategoryIds.size();
        List reportCategories = new ArrayList(nCategories);
        if (nCategories > 0) {
            // One category reader is made per row, sharing this reader's SQLUtil and connection;
            // each category not yet in the map costs one query.
            ReportCategoryReader categoryReader = new ReportCategoryReader(getSQLUtil(), getSqlConnection());
            for (int i = 0; i < nCategories; i++) {
                ID rcid = (ID)reportCategoryIds.get(i);

                ReportCategory rc = (ReportCategory) rptCategoryMap.get(rcid);
                // Only found categories are cached. An ID with no category row is queried again
                // for every row that lists it, and it is left out of the report's category list.
                if (rc == null) {
                    rc = categoryReader.readReportCategory(rcid);
                    if (rc != null) {
                        rptCategoryMap.put(rcid, rc);
                    }
                }
                if (rc != null) {
                    reportCategories.add(rc);
                }
            }
        }
        Date createDate = getSQLUtil().getDateColumnValue(rs, 7);
        Date modifyDate = getSQLUtil().getDateColumnValue(rs, 8);

        String analMetaName = getSQLUtil().getStringColumnValue(rs, 9);
        // Obtain analysis type specification by the metadata
        // name column element
        AnalysisType analType;
        // The analysis type comes from the shared MetadataCache when it is active, otherwise from
        // a direct lookup on this connection.
        if (MetadataCache.isCachingActive()) {
            analType = MetadataCache.instance().getAnalysisType(getSQLUtil(), getSqlConnection(), analMetaName);
        } else {
            analType = getAnalysisType(analMetaName);
        }

        AnalysisStatus analStatus = getSQLUtil().getAnalysisStatusColumnValue(rs, 11);
        AutoUpdateType autoUpdateType = getSQLUtil().getAutoUpdateTypeColumnValue(rs, 12);
        // Column 13 is read as a double and truncated to int, for example 3.0 gives 3 and 2.9
        // gives 2.
        int autoUpdateCount = (int) rs.getDouble(13);
        ID previousInstanceId = getSQLUtil().getIdColumnValue(rs, 14);

        // ERROR maps to ERROR, SUBMITTED or UPDATING map to UPDATING, and any other value,
        // including null, maps to READY.
        ReportStatus rptStatus = null;
        if (AnalysisStatus.ERROR.equals(analStatus)) {
            rptStatus = ReportStatus.ERROR;
        } else if (AnalysisStatus.SUBMITTED.equals(analStatus) ||
                   AnalysisStatus.UPDATING.equals(analStatus)) {
            rptStatus = ReportStatus.UPDATING;
        } else {
            // Use a default status of READY
            rptStatus = ReportStatus.READY;
        }

        ID dataFilterId = null;
        ID wsLinkId = null;
        String dataFilterName = null;
        Date warehouseRefreshDate = null;
        Date etlRefreshDate = null;
        boolean hasFilterData = false;

        if (includesDataFilterColumns) {
            dataFilterId = getSQLUtil().getIdColumnValue(rs, 15);
            dataFilterName = getSQLUtil().getStringColumnValue(rs, 16);
            Date dataFilterModDate = getSQLUtil().getDateColumnValue(rs, 17);
            Date basedOnModDate = getSQLUtil().getDateColumnValue(rs, 18);
            warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 19);
            etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 20);
            // A non-zero value in column 22 means the report has filter data; 0, which getDouble
            // also returns for SQL NULL, means it has none.
            hasFilterData = rs.getDouble(22) != 0d;
            wsLinkId = getSQLUtil().getIdColumnValue(rs, 23);

            // Determine if the status of the report should be
            // refined based on the data filter and/or data sources
            // upon which the report is based
            if (!ReportStatus.UPDATING.equals(rptStatus) || forceRefreshCheck) {
                // The refinement runs unless the report is UPDATING and no forced check was asked
                // for, so ERROR and READY reports can become outdated. OUTDATED_DEF wins first: it
                // applies when the filter's modification date is earlier than that of the
                // definition it is based on. Only otherwise, and only when the report has an ETL
                // refresh date, are the data sources checked.
                if (dataFilterModDate != null && basedOnModDate != null &&
                   (dataFilterModDate.compareTo(basedOnModDate) < 0)) {
                    rptStatus = ReportStatus.OUTDATED_DEF;
                } else if (etlRefreshDate != null) {
                    // Column 21, the data source IDs, is read only on this path.
                    List dataSourceIds = getSQLUtil().getIdListColumnValue(rs, 21);

                    int nDataSources = dataSourceIds.size();
                    for (int i = 0; i < nDataSources; i++) {
                        ID dsid = (ID)dataSourceIds.get(i);
                        // Data sources not yet in the map are fetched from MetadataCache or
                        // directly, and only non-null results are cached, in the same way as
                        // categories.
                        DataSource ds = (DataSource)dataSourceMap.get(dsid);
                        if (ds == null) {
                            if (MetadataCache.isCachingActive()) {
                                ds = MetadataCache.instance().getDataSource(getSQLUtil(), getSqlConnection(), dsid);
                            } else {
                                ds = getDataSource(dsid);
                            }
                            if (ds != null) {
                                dataSourceMap.put(dsid, ds);
                            }
                        }
                        // The first data source refreshed later than the report's own ETL refresh
                        // date marks the report OUTDATED_DATA and ends the loop. Sources after it
                        // are neither fetched nor cached. Sources that are not found or have no
                        // refresh date are ignored.
                        if (ds != null && ds.getETLRefreshDate() != null &&
                                         (ds.getETLRefreshDate().compareTo(etlRefreshDate) > 0)) {
                            rptStatus = ReportStatus.OUTDATED_DATA;
                            break;
                        }
                    }
                }
            }
        }
        // The fields from the data filter columns stay null or false when
        // includesDataFilterColumns was false.
        ReportDescriptor report =
            new ReportDescriptor(id, analType, name, descr, owner, createDate, modifyDate, reportCategories,
                                 rptStatus, autoUpdateType, autoUpdateCount, previousInstanceId,
                                 warehouseRefreshDate, etlRefreshDate,
                                 dataFilterId, dataFilterName, hasFilterData, wsLinkId);
        return report;
    }

    /**
     * busObjs must contain only ReportDescriptor instances because of the cast. Each descriptor's
     * ID is passed with the whole primaryIds collection to IDHelper.
     */
    private void propogateIdSharedFlag(List busObjs, Collection primaryIds) {
        for (int i = 0; i < busObjs.size(); i++) {
            ReportDescriptor report = (ReportDescriptor)busObjs.get(i);
            IDHelper.propogateSharedFlag(report.getId(), primaryIds);
        }
    }

}
