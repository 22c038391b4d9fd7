package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.net.URL;
import java.util.List;

/**
 * The report workspace service of the mid-tier.
 */
public interface RemoteReportWorkspaceInterface {
	Report getReport(SessionInfo si, ID reportId) throws WarrantyException;

	/** The descriptors (ReportDescriptor) of the reports the filter selects. */
	List getReports(SessionInfo si, RetrievalFilter rf) throws WarrantyException;

	boolean isDataFilterAccessible(SessionInfo si, ID dataFilterId) throws WarrantyException;

	/** Exports the report to a document and returns where it can be fetched. */
	URL exportReport(SessionInfo si, ID reportId, ExportAnalysisOptions options) throws WarrantyException;
}
