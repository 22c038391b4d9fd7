/*
 * Loads a report and its analysis from the database for later tasks in the same job. The report ID
 * comes from the constructor or, when that is null, from the inter-task result that an earlier
 * task stored under itrReportIdForAnalysisId. Access is decided either by info map security or by
 * the restricted-view check. An accessible report gets its real analysis and publishes its data
 * filter ID and auto-update flag, while a restricted one gets a placeholder analysis carrying an
 * access error code. The report and analysis are then stored as inter-task results keyed by their
 * class names, and the report is returned as the task result.
 */
package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.FakeRestrictedAccessUtil;

import java.sql.Connection;

public class FetchReportTask extends BaseSqlTask {
 /**
  * Expects the report ID to be provided via ctor or ITR 
  */
	public static final String ITRNAME_REPORTID_FOR_ANALYSISID = "itrReportIdForAnalysisId";
	private ID _reportId;
	
	public FetchReportTask(SessionInfo si, ID reportId) {
		super(si);
		_reportId = reportId;
	}
	
	
	public boolean assignInfoMapForSecurity() { return true; }

	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
		if (_reportId == null) {
			// The resolved ID is kept in the field, so a later run of the same instance reuses it
			// and does not read the inter-task result again.
			_reportId = (ID)this.getInterTaskResult(ITRNAME_REPORTID_FOR_ANALYSISID);
			if (_reportId == null) {
				throw new IllegalArgumentException("Failed to find reportId for " +
				   this.getClass().getName());
			}
		}

		ReportReader reader = new ReportReader(getSQLUtil(), dbx);
		
		// When the holder has no report, every insert below is skipped: no Report or Analysis
		// inter-task result is published and null is returned.
		ReportHolder reportHolder = reader.readReportHolder(_reportId, false);
		Report report = reportHolder.getReport();
		
		if (report != null) {    
			Analysis anal = null;
			Boolean isAutoUpdateCreateNew = new Boolean(false);
			anal = reader.fetchAnalysis(reportHolder.getAnalysisID());
			
		    // Assume we can view the report, until proven otherwise:
		    boolean hasAccess = true;

		    // If info map security is enabled, check that the analysis is still accessible.
		    if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
		    	hasAccess = reader.isAccessible(anal);

		    } else {
		    	// Otherwise perform the fake restricted access check:
		    	if (FakeRestrictedAccessUtil.shouldRestrictView(report)) {
		    		hasAccess = false; 
		    	}
		    }
		    
		    if (hasAccess ) {
		    	// Continue as usual, setting the Analysis:
				report.setAnalysis(anal);
				// Only CREATE_NEW turns the flag true; every other auto-update type leaves it
				// false.
				if (report.getAnalysis().getAutoUpdateType().equals(AutoUpdateType.CREATE_NEW)) {
					isAutoUpdateCreateNew = new Boolean(true);
				}
				// make the data filter ID and auto-update flag available to later tasks
				insertInterTaskResult("itcDataFilterId",report.getDataFilterId());
				insertInterTaskResult("itrIsAutoUpdateCreateNewReport",isAutoUpdateCreateNew);				
		    
			} else {
	             // A restricted report is still returned and published, but with a placeholder
	             // analysis carrying ACCESS_RESTRICTED_FOR_VIEWING_REPORT, and without a data
	             // filter ID or auto-update flag inter-task result.
	             anal = reader.createDummyAnalysis
	                    (reportHolder.getAnalysisID(),
	                     ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_REPORT);
				 report.setAnalysis(anal);
			}
			
			// make these objects available in the ITC
			insertInterTaskResult(Report.class.getName(), report);
			if (anal != null) {
				insertInterTaskResult(Analysis.class.getName(), anal);
			}
		}		
		return report;
	}
	
	/**
	 * Returns true when there is no holder or no analysis ID; otherwise asks the reader whether
	 * that analysis ID is accessible.
	 */
	private boolean checkReadAccessOnVariables(ReportReader reader, ReportHolder reportHolder) throws WarrantyException {
	    
	    boolean hasRead = true;
	    
	    if ((reportHolder != null) && (reportHolder.getAnalysisID()!= null)) {
		    hasRead = reader.isAccessible(reportHolder.getAnalysisID());
	    }
	    return hasRead;
	}

} // end FetchReportTask
