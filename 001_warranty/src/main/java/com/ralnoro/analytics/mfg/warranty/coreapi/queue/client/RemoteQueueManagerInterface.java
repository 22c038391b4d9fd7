/*
 * Declares the warranty queue administration calls the proxy forwards to: cache listings and reset
 * events, report listings, self-diagnostic tests, orphaned data checks and repair, diagnostic and
 * driver runs, analysis migration, and admin privilege cleanup. Calls that act for a user take its
 * SessionInfo first; the cache and self-diagnostic calls take none.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The warranty part of the mid-tier's queue administration service.
 */
public interface RemoteQueueManagerInterface {

	/**
	 * Session-free, like getCacheResetEvents and the three self-diagnostic calls.
	 */
	public List<CacheFileCategoryInfo> getCacheDescriptors() throws WarrantyException;

	public List getCacheResetEvents() throws WarrantyException;

	public List getAutoUpdateReportListing(SessionInfo sessionInfo, String reportType) throws WarrantyException;

	public List getReportAncestrySnapshot(SessionInfo sessionInfo, String reportType, String analysisType,
			String analysisId) throws WarrantyException;

	public int getSelfDiagnosticTestStatus() throws WarrantyException;

	/**
	 * forceRefresh is the caller's choice; the result is an int, as getSelfDiagnosticTestStatus
	 * also returns.
	 */
	public int invokeSelfDiagnosticTestResults(boolean forceRefresh) throws WarrantyException;

	public List getSelfDiagnosticTestResults() throws WarrantyException;

	public List getOrphanedDataManagementInformation(SessionInfo si) throws WarrantyException;

	public void fixOrphanedData(SessionInfo si, boolean fixMetadataServerObjects) throws WarrantyException;

	public String runDiagnosticTrial(SessionInfo si, String sasCode, String sqlQuery) throws WarrantyException;

	public String runDriverProgram(SessionInfo si, String nameValuePairs) throws WarrantyException;

	public List getAnalysisDefinitionsToMigrate(SessionInfo si) throws WarrantyException;

	public void invokeMigratedAnalysisExecution(SessionInfo si) throws WarrantyException;

	public void invokeResetFailedMigrationAnalyses(SessionInfo si) throws WarrantyException;

	public boolean isMigrationStarted(SessionInfo si) throws WarrantyException;

	public int[] removeUnnecessaryFullAdminPrivs(SessionInfo si, boolean doingPrivsRemoval) throws WarrantyException;
}
