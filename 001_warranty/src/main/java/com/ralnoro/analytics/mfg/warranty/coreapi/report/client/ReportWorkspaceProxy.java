/*
 * Binds a report workspace service to one session: every method adds the stored SessionInfo as the
 * first argument and returns the service's result or WarrantyException unchanged. It mirrors
 * RemoteReportWorkspaceInterface method for method.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.net.URL;
import java.util.List;

/**
 * Client side of the report workspace: calls the service for one session.
 */
public class ReportWorkspaceProxy {
	/**
	 * Fixed at construction; acting for another session takes another proxy.
	 */
	private final SessionInfo _sessionInfo;
	private final RemoteReportWorkspaceInterface _remote;

	public ReportWorkspaceProxy(SessionInfo sessionInfo, RemoteReportWorkspaceInterface remote) {
		_sessionInfo = sessionInfo;
		_remote = remote;
	}

	public Report getReport(ID reportId) throws WarrantyException {
		return _remote.getReport(_sessionInfo, reportId);
	}

	/** The descriptors (ReportDescriptor) of the reports the filter selects. */
	public List getReports(RetrievalFilter rf) throws WarrantyException {
		return _remote.getReports(_sessionInfo, rf);
	}

	public boolean isDataFilterAccessible(ID dataFilterId) throws WarrantyException {
		return _remote.isDataFilterAccessible(_sessionInfo, dataFilterId);
	}

	/**
	 * The returned URL is the service's location of the exported document; nothing is fetched
	 * here.
	 */
	public URL exportReport(ID reportId, ExportAnalysisOptions options) throws WarrantyException {
		return _remote.exportReport(_sessionInfo, reportId, options);
	}
}
