package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The report reader.
 */
public class ReportReader extends DomainObjectHandler {

	/**
	 * Constructs a new report reader.
	 * 
	 * @param sqlUtil   the SQL utility
	 * @param dbx  the database connection.
	 */
	public ReportReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Reads the report, including its analysis.
	 * 
	 * @param reportId      the report ID.
	 * 
	 * @return the report.
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public Report readReport(ID reportId) throws WarrantyException {
		ReportHolder holder = readReportHolder(reportId, true);
		// Null when no report row matches the ID; the holder is always returned, never null.
		return holder.getReport();
	}

	/**
	 * Reads the report.
	 * 
	 * @param reportId      the report ID
	 * @param fetchAnalysis whether to fetch the corresponding analysis
	 * 
	 * @return the report holder
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public ReportHolder readReportHolder(ID reportId, boolean fetchAnalysis) throws WarrantyException {
		ReportHolder holder = null;
		Report report = null;
		ID analysisId = null;

		Statement stmt = null;
		try {
			// fetch basic report information
			stmt = getSQLUtil().executeStatement(getSqlConnection(),
					"userdl.select.REPORT_WORKSPACE", null, 
					"userdl.where.REPORT_WORKSPACE.ID.eq", 
					new Object[] { reportId } );

			// populate report; a report that is not found stays null
			ResultSet rs = stmt.getResultSet();
            if (rs.next()) {
				// The ID is taken from the row, so later SQL error messages use the stored value.
				reportId = getSQLUtil().getIdColumnValue(rs, 1);
				String name = getSQLUtil().getStringColumnValue(rs, 2);
				String descr = getSQLUtil().getStringColumnValue(rs, 3);
				UserIdentity owner = getSQLUtil().getUserIdentityColumnValue(rs, 4);
				List reportCategories = getSQLUtil().getIdListColumnValue(rs, 5);
				// A second query runs only for a non-empty ID list; an empty list is stored as
				// read.
				if (!reportCategories.isEmpty()) {
					// read the full information on the categories
					ReportCategoryReader categoryReader = new ReportCategoryReader(getSQLUtil(), getSqlConnection());
					reportCategories = categoryReader.readReportCategories(reportCategories);
				}
				analysisId = getSQLUtil().getIdColumnValue(rs, 6);

				// now create the report
				report = new Report();
				report.setId(reportId);

				report.setName(name);
				report.setDescription(descr);
				report.setOwner(owner);
				report.setReportCategories(reportCategories);

				// fetch the whole analysis if requested
				if (analysisId != null && fetchAnalysis) {
					// NOTE: close the basic report statement
					stmt.close();
					// Closed before the analysis is read, because that read runs its own
					// statements on the same connection. The null stops the finally block from
					// closing it again.
					stmt = null;

					Analysis anal = fetchAnalysis(analysisId);
					report.setAnalysis(anal);
				}
			}
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching report: " + reportId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
        // The analysis ID is returned even when the analysis was not fetched; both values are null
        // when no report matched.
        return new ReportHolder(report, analysisId);
	}
	
	/**
	 * Reads the full analysis through a new reader on this handler's connection.
	 */
	public Analysis fetchAnalysis(ID analysisId) throws WarrantyException {
		AnalysisReader reader = new AnalysisReader(getSQLUtil(), getSqlConnection());
		Analysis anal = reader.readAnalysis(analysisId);
		return anal;
	}
	
	/**
	 * Determines the name for a copy of a report. The chain of previous
	 * instances is followed back to the original report, whose name is used as
	 * the base name. The new name is the base name followed by a space and a
	 * number one higher than any number already appended to a report name that
	 * starts with the base name (at least 1).
	 *  
	 * @param analysisId the id of the analysis
	 * @return the copied report name
	 * @throws WarrantyException if an SQL error occurs.
	 */
	public String fetchReportCopyName(ID analysisId) throws WarrantyException {
		String baseName = "";
		String newName = "";
		Statement stmt = null;
		// Starts at 1, so a base name with no numbered copies gets " 1".
		int lastVal = 1;

		try {
			boolean found = false;
			String name = "";
			ID previousInstanceId = null;
			/*
			 * Loop until there isn't a previous instance of the report being
			 * checked.
			 */
			while (found == false) {
				// Closes the previous pass's statement before the next query; the finally block
				// closes the last one.
				getSQLUtil().closeStatement(stmt);
				// fetch basic report information
				stmt = getSQLUtil().executeStatement(getSqlConnection(),
						"userdl.select.REPORT_WORKSPACEBASE", null,
						"userdl.where.REPORT_WORKSPACE.ANALID.eq",
						new Object[] { analysisId });
				// populate report
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					name = getSQLUtil().getStringColumnValue(rs, 2);
					previousInstanceId = getSQLUtil().getIdColumnValue(rs, 6);
				}

				// When no report has this analysis ID, previousInstanceId stays null and name
				// keeps its value from the last pass, which is empty on the first.
				if (previousInstanceId == null) {
					// The base name of the report has been retrieved
					baseName = name;
					found = true;
				} else {
					// There was a previous instance, go find its name
					analysisId = previousInstanceId;
					// Without this reset, a lookup that finds no row would keep the old ID and the
					// loop would never end.
					previousInstanceId = null; // reset this value while going
												// through the loop.
				}
			}

			getSQLUtil().closeStatement(stmt);
			// Determine the next available number for the base name
			stmt = getSQLUtil().executeStatement(getSqlConnection(),
					"userdl.select.REPORT_WORKSPACENAME", null,
					"userdl.where.REPORT_WORKSPACE.NAME.like",
					new Object[] { baseName + "%" });

			// The LIKE pattern matches every name that starts with the base name. For "Claims",
			// "Claims 1" and "Claims 3" give lastVal 4 and the name "Claims 4". "Claims Summary 7"
			// also matches and would give 8.
			ResultSet rs = stmt.getResultSet();

			while (rs.next()) {
				name = getSQLUtil().getStringColumnValue(rs, 2);

				// the copy count is the text after the last space in the name
				int index = name.lastIndexOf(" ");
				// A name with no space adds nothing.
				if (index > -1) {
					String counter = name.substring(index + 1, name.length());
					try {
						int val = Integer.parseInt(counter);
						// Lower or repeated numbers leave lastVal as it is, so the result is one
						// above the highest number found.
						if (val >= lastVal) {
							// this number is taken, use the next one
							lastVal = val + 1;
						}
					} catch (Exception e) {
						// the text after the last space is not a number - ignored
					}
				}
			}

			// create the new name based on the base name and lastVal index
			newName = baseName + " " + lastVal;
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem fetching report name based on : " + baseName, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return newName;
	}
}
