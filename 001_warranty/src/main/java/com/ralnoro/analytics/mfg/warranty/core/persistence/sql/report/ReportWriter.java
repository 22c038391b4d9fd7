package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByNameInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * The report writer.
 */
public class ReportWriter extends DomainObjectHandler {

	/**
	 * Constructs a new report writer.
	 * 
	 * @param sqlUtil   the SQL utility
	 * @param dbx  the database connection.
	 */
	public ReportWriter(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Creates a new report for the submitted object.
	 *
	 * @param report the report to persist.
	 * 
	 * @return the ID of the new report.
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public ID persistReport(Report report) throws WarrantyException {
		return persistReport(report, true);
	}

	/**
	 * Creates a new report for the submitted object.
	 * 
	 * @param report        the report to persist.
	 * @param overrideOwner whether to override the owner using the session
	 *                      information.
	 * 
	 * @return the ID of the new report.
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public ID persistReport(Report report, boolean overrideOwner) throws WarrantyException {
		// Name and analysis are required. ID, name and owner are then set on the caller's object,
		// and any ID it already had is replaced.
		if (report == null || report.getName() == null || report.getAnalysis() == null)
			throw new IllegalArgumentException("incomplete report object: " + report);

		// May become a numbered variant when the name is taken.
		report.setName(createReportName(report.getName()));
		report.setId(IDHelper.newReportId());
		// Copies pass false so they keep the owner already set on them.
		if (overrideOwner)
			report.setOwner(getSessionInfo().getUserIdentity());

		// we need the analysis
		Analysis anal = report.getAnalysis();
		if (anal != null) {
			// persist the analysis
	        AnalysisWriter writer = new AnalysisWriter(getSQLUtil(), getSqlConnection());
			// The analysis is written before the report row that refers to its ID.
			writer.persistAnalysis(anal);
		}

		// now persist a report
		PreparedStatement stmt = null;
		try {
			// Values are bound in this order: ID, name, description, owner, categories, analysis
			// ID.
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					"userdl.insert.REPORT_WORKSPACE",
					new Object[] { 
					report.getId(),
					report.getName(),
					report.getDescription(),
					report.getOwner(), 
					report.getReportCategories(),
					report.getAnalysisId() },
                    null, null, false);
        } catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving report: " + report, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}

		return report.getId();
	}

	/**
	 * Creates and validates the report name - generating another name to make it
	 * unique if needed.
	 * 
	 * @param baseName the proposed report name
	 * 
	 * @return a unique name
	 * 
	 * @throws WarrantyException if unable to create a new name.
	 */
	private String createReportName(String baseName) throws WarrantyException {
		// allow the name without change - the default
		if (availableReportName(baseName))
			return baseName;

		// check if we can construct a name
		String nameTemplate = RB.getStringResource("default.report.name.fmt.txt", getSessionInfo().getLocale());
		// start at 1, just to make the numbers human readable.
		for (int seqno = 1; seqno < 1000; seqno++) {
			// Argument {0} is the proposed name and {1} the sequence number as plain digits.
			// Numbers 1 to 999 are tried before giving up.
			String name = MessageFormat.format(nameTemplate, baseName, String.valueOf(seqno));
			if (availableReportName(name))
				return name;

			// check the next one...
		}

		// no name available - fail completely.
		throw new WarrantyException("Unable to create a report name based on: " + baseName);
	}

	/**
	 * Determines whether the report name is available in the current user's
	 * corresponding namespace.
	 * 
	 * @param reportName the report name.
	 * 
	 * @return whether the name is available.
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	private boolean availableReportName(String reportName) throws WarrantyException {
		ByNameInUserNamespaceAttributeFilter af = new ByNameInUserNamespaceAttributeFilter(ReportDescriptor.class,
				reportName);
        ReportDescriptorReader reader = new ReportDescriptorReader(getSQLUtil(), getSqlConnection());
		// Available only when the filter counts no report with this exact name.
		return reader.countReports(af).intValue() < 1;
	}

	/**
	 * Changes the user-editable report properties (name, description and
	 * categories) and the auto-update settings of the report's analysis.
	 * 
	 * @param report the report
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public void updateReport(Report report) throws WarrantyException {
		// Only the report and its ID are checked; the other values are written as given.
		if (report == null || report.getId() == null)
			throw new IllegalArgumentException("null report or ID: " + report);

		PreparedStatement stmt = null;
		try {
			Analysis anal = report.getAnalysis();
			// update the auto-update settings and locale of the analysis
			if (anal != null) {
				stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
						"userdl.update.ANALYSISAFTERCOPY",
						new Object[] { 
						anal.getAutoUpdateType(),
						anal.getAutoUpdateCounter(),
						anal.getLocale(), 
						anal.getAnalysisId() }, 
                        null, null, false);
				// Closed here because stmt is reused for the second update, and the finally block
				// closes only the last one.
				getSQLUtil().closeStatement(stmt);
            }

			// name, description and categories only
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), 
					"userdl.update.REPORT_WORKPACE",
					new Object[] {
					report.getName(), 					
					report.getDescription(),
					report.getReportCategories(), 
					report.getId() }, 
                    null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating report: " + report, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * Persists a copy of the specified report and then updates the analysis of
	 * the original report after the copy.
	 * 
	 * @param report     the report to copy.
	 * @param reportCopy the report copy.
	 * 
	 * @return the report ID.
	 * 
	 * @throws WarrantyException if an unexpected error occurs.
	 */
	public ID persistReportCopy(Report report, Report reportCopy) throws WarrantyException {
		// create the copied report - this also persists the analysis of the copy
		ID reportId = persistReport(reportCopy, false);

		// update the analysis of the original report
		Analysis anal = report.getAnalysis();
		// The copy and its analysis are stored first; the original's analysis is updated only
		// after that succeeds.
		if (anal != null) {
            AnalysisWriter writer = new AnalysisWriter(getSQLUtil(), getSqlConnection());
			writer.updateAnalysisAfterCopy(anal);
		}
		return reportId;
	}
}
