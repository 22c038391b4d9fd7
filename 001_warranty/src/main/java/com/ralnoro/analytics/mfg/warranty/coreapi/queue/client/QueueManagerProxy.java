/*
 * Adds the warranty queue operations to the base queue administration proxy: each method forwards
 * to the remote warranty queue service and hands back its result or WarrantyException unchanged.
 * Session-bound calls send the SessionInfo fixed at construction, while the cache, cache-reset and
 * self-diagnostic calls send none. The proxy keeps no other state of its own, so its calls may
 * come in any order.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The queue administration proxy of the warranty console: the general queue operations of the
 * base proxy plus the warranty ones, which call the warranty queue service for one session.
 */
public class QueueManagerProxy extends com.ralnoro.analytics.mfg.queueapi.client.QueueManagerProxy {
	private static final long serialVersionUID = 16448L;

	/**
	 * The session that every session-bound call sends; it is fixed for the proxy's life, so one
	 * proxy serves one session.
	 */
	private final SessionInfo _si;
	/**
	 * Transient, so Java serialization leaves it out; only the session and the base proxy's fields
	 * travel with a serialized proxy.
	 */
	private final transient RemoteQueueManagerInterface _remote;

	public QueueManagerProxy(SessionInfo si, RemoteQueueManagerInterface remote) {
		_si = si;
		_remote = remote;
	}

	/**
	 * Takes no session, so the service is not told which user asks; the same holds for the
	 * cache-reset and self-diagnostic calls.
	 */
	public List<CacheFileCategoryInfo> getCacheDescriptors() throws WarrantyException {
		return _remote.getCacheDescriptors();
	}

	/** The CacheResetEvent list. */
	public List getCacheResetEvents() throws WarrantyException {
		return _remote.getCacheResetEvents();
	}

	/** The ReportInfo list of the auto-updated reports of that type. */
	public List getAutoUpdateReportListing(String reportType) throws WarrantyException {
		return _remote.getAutoUpdateReportListing(_si, reportType);
	}

	/** The ReportInfo list of the instances of one report. */
	public List getReportAncestrySnapshot(String reportType, String analysisType, String analysisId)
			throws WarrantyException {
		// The three strings reach the service unchanged and in this order: report type, analysis
		// type, analysis id.
		return _remote.getReportAncestrySnapshot(_si, reportType, analysisType, analysisId);
	}

	public int getSelfDiagnosticTestStatus() throws WarrantyException {
		return _remote.getSelfDiagnosticTestStatus();
	}

	/**
	 * forceRefresh is passed through, and the int returned comes straight from the service, as
	 * does the status from getSelfDiagnosticTestStatus.
	 */
	public int invokeSelfDiagnosticTestResults(boolean forceRefresh) throws WarrantyException {
		return _remote.invokeSelfDiagnosticTestResults(forceRefresh);
	}

	public List getSelfDiagnosticTestResults() throws WarrantyException {
		return _remote.getSelfDiagnosticTestResults();
	}

	/** The OrphanedDataHeader list. */
	public List getOrphanedDataManagementInformation() throws WarrantyException {
		return _remote.getOrphanedDataManagementInformation(_si);
	}

	public void fixOrphanedData(boolean fixMetadataServerObjects) throws WarrantyException {
		// Returns nothing, so a failure shows only as a WarrantyException from the service.
		_remote.fixOrphanedData(_si, fixMetadataServerObjects);
	}

	public String runDiagnosticTrial(String sasCode, String sqlQuery) throws WarrantyException {
		return _remote.runDiagnosticTrial(_si, sasCode, sqlQuery);
	}

	public String runDriverProgram(String nameValuePairs) throws WarrantyException {
		return _remote.runDriverProgram(_si, nameValuePairs);
	}

	/** The MigratedAnalysisInfo list. */
	public List getAnalysisDefinitionsToMigrate() throws WarrantyException {
		return _remote.getAnalysisDefinitionsToMigrate(_si);
	}

	public void invokeMigratedAnalysisExecution() throws WarrantyException {
		_remote.invokeMigratedAnalysisExecution(_si);
	}

	public void invokeResetFailedMigrationAnalyses() throws WarrantyException {
		_remote.invokeResetFailedMigrationAnalyses(_si);
	}

	public boolean isMigrationStarted() throws WarrantyException {
		return _remote.isMigrationStarted(_si);
	}

	public int[] removeUnnecessaryFullAdminPrivs(boolean doingPrivsRemoval) throws WarrantyException {
		// The int array comes back from the service as is, without a copy.
		return _remote.removeUnnecessaryFullAdminPrivs(_si, doingPrivsRemoval);
	}
}
