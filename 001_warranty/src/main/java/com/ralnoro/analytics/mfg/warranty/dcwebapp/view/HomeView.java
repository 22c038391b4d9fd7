/*
 * Renders the diagnostics home page as HTML appended to a shared StringBuffer: a dashboard row of
 * failure counts and cache and log sizes, followed by four rows of paired link tables grouped by
 * topic. getPageContent opens one outer table, writes the dashboard through
 * writeErrorLogDashboardRow, then writes each row as two side-by-side cells separated by spacer
 * rows, and closes the outer table last. The dashboard reads six model entries whose names are
 * registered through registerRequiredModelAttributeNames, so the model must carry them with the
 * expected types before rendering.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeView extends BaseWarrantyView
{
    /**
     * Keys into the model map that writeErrorLogDashboardRow reads: the four counts must be
     * Integer values, the log file size a Long, and the cache items a List of
     * CacheFileCategoryInfo, or the casts there fail.
     */
    public static final String MODELATTR_ANALYSIS_ERROR_COUNT = "modattrAnalysisErrorCount";
    public static final String MODELATTR_JOB_SYNCH_ERROR_COUNT = "modattrJobSynchErrorCount";
    public static final String MODELATTR_SERVER_CONNECT_ERROR_COUNT = "modattrServerConnectErrorCount";
    public static final String MODELATTR_NON_ANALYSIS_OR_JOB_SYNCH_ERROR_COUNT = "modattrNonAnalysisOrJobSynchErrorCount";
    public static final String MODELATTR_LOG_FILE_SIZE = "modattrLogFileSize";
    public static final String MODELATTR_CACHE_ITEMS = "modattrCacheItems";
    
    /**
     * Gathers all six names so registerRequiredModelAttributeNames can add them in one loop; a new
     * dashboard attribute needs its constant added here as well.
     */
    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = new String[] {MODELATTR_ANALYSIS_ERROR_COUNT, MODELATTR_JOB_SYNCH_ERROR_COUNT,
    	MODELATTR_SERVER_CONNECT_ERROR_COUNT, MODELATTR_NON_ANALYSIS_OR_JOB_SYNCH_ERROR_COUNT, MODELATTR_LOG_FILE_SIZE, MODELATTR_CACHE_ITEMS};
    
    @Override
    protected void registerRequiredModelAttributeNames(List<String> requiredNames){
    	super.registerRequiredModelAttributeNames(requiredNames);
    	
	    for (int i=0; i<REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++){
	    	requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
	    }
    }

    protected void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception
    {
		// The outer layout table opened here is closed by the final writeEndTable; every section
		// in between is a two-column row, so nested tables must be opened and closed in matching
		// pairs.
		writeStartTable(sb, null, false, false);

    	writeErrorLogDashboardRow(sb, model);

    	// A spacer row spanning both columns; the same markup separates each pair of section rows
    	// below.
    	sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");

		sb.append("<tr><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.interactive.txt");
	    writeStartTable(sb);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.runtimeInteractiveStatsDesc.txt", "jobStat.menuScreen.runtimeInteractiveStatsLabel.txt", "runtimeInteractiveStats.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.jobStatusInteractiveDesc.txt", "jobStat.menuScreen.jobStatusInteractiveLabel.txt", "interactiveJobStatus.dc");
	    // The job performance link here passes batchFlag=N, while the batch section passes Y to
	    // the same target, so one page serves both sections.
	    writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.jobPerformTableDesc.txt", RB.getStringResource("jobStat.menuScreen.jobPerformTableLabel.txt"), "jobPerformTableStatistics.dc", "batchFlag", "N");
	    writeEndTable(sb);
	    sb.append("</td><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.reports.txt");
	    writeStartTable(sb);
	    // All three report links go to autoUpdateReports.dc and differ only in the reportType
	    // value passed.
	    writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.reports.autoUpdateCreateNewDesc.txt", RB.getStringResource("jobStat.menuScreen.reports.autoUpdateCreateNewLabel.txt"), "autoUpdateReports.dc", "reportType", "rptTypeRegular");
	    writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.reports.eiAnalyticDesc.txt", RB.getStringResource("jobStat.menuScreen.reports.eiAnalyticLabel.txt"), "autoUpdateReports.dc", "reportType", "rptTypeEIAnalytic");
	    writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.reports.eiThresholdDesc.txt", RB.getStringResource("jobStat.menuScreen.reports.eiThresholdLabel.txt"), "autoUpdateReports.dc", "reportType", "rptTypeEIThreshold");
	    
	    writeEndTable(sb);
	    sb.append("</td></tr>");
	    
    	sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");

		sb.append("<tr><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.batch.txt");
	    writeStartTable(sb);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.runtimeBatchStatsDesc.txt", "jobStat.menuScreen.runtimeBatchStatsLabel.txt", "runtimeBatchStats.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.jobStatusBatchDesc.txt", "jobStat.menuScreen.jobStatusBatchLabel.txt", "batchJobStatus.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.jobControlTableDesc.txt", "jobStat.menuScreen.jobControlTableLabel.txt", "jobControlTableSnapshot.dc");
	    writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.jobPerformTableDesc.txt", RB.getStringResource("jobStat.menuScreen.jobPerformTableLabel.txt"), "jobPerformTableStatistics.dc", "batchFlag", "Y");
	    writeEndTable(sb);
	    sb.append("</td><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.logs.txt");
	    writeStartTable(sb);
	    // The four log listing rows pass the same pair NameFilter=AnalysisLog_ and
	    // NameFilterMatch=Y, the same filter the dashboard's analysis failure count uses for
	    // listErrorJobLog.dc.
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveAllJobLogDesc.txt", "jobStat.menuScreen.retrieveAllJobLogLabel.txt", "listAllJobLog.dc", "jobStat.menuScreen.retrieveAnalysisOnlyLogs.txt", "NameFilter", "AnalysisLog_", "NameFilterMatch", "Y");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveByUserJobLogDesc.txt", "jobStat.menuScreen.retrieveByUserJobLogLabel.txt", "listByUserJobLog.dc", "jobStat.menuScreen.retrieveAnalysisOnlyLogs.txt", "NameFilter", "AnalysisLog_", "NameFilterMatch", "Y");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveErrorJobLogDesc.txt", "jobStat.menuScreen.retrieveErrorJobLogLabel.txt", "listErrorJobLog.dc", "jobStat.menuScreen.retrieveAnalysisOnlyLogs.txt", "NameFilter", "AnalysisLog_", "NameFilterMatch", "Y");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveErrorByUserJobLogDesc.txt", "jobStat.menuScreen.retrieveErrorByUserJobLogLabel.txt", "listErrorByUserJobLog.dc", "jobStat.menuScreen.retrieveAnalysisOnlyLogs.txt", "NameFilter", "AnalysisLog_", "NameFilterMatch", "Y");
	    // Here the second label key is paired with listErrorEIAutoChildLogs.dc instead of filter
	    // parameters.
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveEIAutoChildLogsDesc.txt", "jobStat.menuScreen.retrieveEIAutoChildLogsLabel.txt", "listAllEIAutoChildLogs.dc", "jobStat.menuScreen.retrieveEIAutoChildErrors.txt", "listErrorEIAutoChildLogs.dc");
	    // The meta message log path is resolved from QueueUtil on every render and passed as the
	    // LogFile parameter value; the second label is already resolved text rather than a key.
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.retrieveMetaMessageLogsDesc.txt", "jobStat.menuScreen.retrieveMetaMessageLogsLabel.txt", "listMetaMesgLogs.dc", RB.getStringResource("jobStat.menuScreen.retrieveMetaMessageLogToday.txt"), "retrieveMetaMesgLog.dc", "LogFile", QueueUtil.getMetaMessageLogFile().getAbsolutePath());
	    writeEndTable(sb);
	    sb.append("</td></tr>");
	    
    	sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");

		sb.append("<tr><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.performanceListings.txt");
	    writeStartTable(sb);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.configExecQueueDesc.txt", "jobStat.menuScreen.configExecQueueLabel.txt", "execQueues.dc");
	    // Both branches link jobStreamTimings.dc; only the label key and the trailing flag change,
	    // so the row is written whether or not job timings are enabled.
	    if (LogCaptureUtil.isJobTimingsEnabled()) {
		    writeLabelLinkRow(sb, model, "jobStat.menuScreen.jobStreamTimingsDesc.txt", "jobStat.menuScreen.jobStreamTimingsLabel.txt", "jobStreamTimings.dc", false);
	    } else {
		    writeLabelLinkRow(sb, model, "jobStat.menuScreen.jobStreamTimingsDesc.txt", "jobStat.menuScreen.disabledLabel.txt", "jobStreamTimings.dc", true);
	    }
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.cacheViewDesc.txt", "jobStat.menuScreen.cacheViewLabel.txt", "cacheSummaryView.dc", false);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.batchDensityViewDesc.txt", "jobStat.menuScreen.batchDensityViewLabel.txt", "batchDensity.dc");
	    writeEndTable(sb);
	    sb.append("</td><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.miscellaneousTools.txt");
	    writeStartTable(sb);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.objectOwnershipAcrossUsersDesc.txt", "jobStat.menuScreen.objectOwnershipAcrossUsersLabel.txt", "objectOwnershipAcrossUsers.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.whatsUpByUserDesc.txt", "jobStat.menuScreen.whatsUpByUserLabel.txt", "whatsUpByUser.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.diagnosticTrialDesc.txt", "jobStat.menuScreen.diagnosticTrialLabel.txt", "inputDiagnosticTrial.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.diagnosticDriverDesc.txt", "jobStat.menuScreen.diagnosticDriverLabel.txt", "inputDriverProperties.dc");
	    writeEndTable(sb);
	    sb.append("</td></tr>");
	    
    	sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");

		sb.append("<tr><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.metaSynch.txt");
	    writeStartTable(sb);
	    // The description here is text built by MessageFormat, filling the format resource with
	    // the configured system version number, instead of a resource key as the other rows pass.
	    writeLabelLinkRow(sb, model, MessageFormat.format(RB.getStringResource("jobStat.menuScreen.metaSynch.reExecuteMigratedAnalysisResultsDesc.fmt.txt"), Configuration.WARRANTY_SYSTEM_VERSION_NUMBER_ONLY.getValue()), "jobStat.menuScreen.metaSynch.reExecuteMigratedANalysisResultsLabel.txt", "reExecuteMigratedAnalyses.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.metaSynch.manageOrphanedMetadataServerObjectsDesc.txt", "jobStat.menuScreen.metaSynch.manageOrphanedMetadataServerObjectsLabel.txt", "manageOrphanedMetadataObjects.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.metaSynch.manageOrphanedDomainObjectTableContentDesc.txt", "jobStat.menuScreen.metaSynch.manageOrphanedDomainObjectTableContentLabel.txt", "manageOrphanedDomainObjects.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.metaManage.removeUnnecessaryFullAdminPrivsDesc.txt", "jobStat.menuScreen.metaManage.removeUnnecessaryFullAdminPrivsLabel.txt", "removeUnnecessaryFullAdminPrivs.dc");
	    writeEndTable(sb);
	    sb.append("</td><td valign=\"top\">");
	    writeTableTitle(sb, "jobStat.menuScreen.config.txt");
	    writeStartTable(sb);
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.configParametersDesc.txt", "jobStat.menuScreen.configParametersLabel.txt", "configParams.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.configTestDesc.txt", "jobStat.menuScreen.configTestLabel.txt", "configTest.dc");
	    writeLabelLinkRow(sb, model, "jobStat.menuScreen.configProcOptionsDesc.txt", "jobStat.menuScreen.configProcOptionsLabel.txt", "retrieveProcOptions.dc");
	    writeEndTable(sb);
	    sb.append("</td></tr>");
	    
	    // Closes the outer table opened at the start of the method.
	    writeEndTable(sb);
    }

    private void writeErrorLogDashboardRow(StringBuffer sb, Map<String, Object> model) throws Exception
    {
    	// Unboxing throws NullPointerException if an entry is missing, and the casts throw
    	// ClassCastException on another type; a count of zero is still written as a link.
    	int analysisErrorCount = ((Integer)model.get(MODELATTR_ANALYSIS_ERROR_COUNT)).intValue();
    	int jobSynchErrorCount = ((Integer)model.get(MODELATTR_JOB_SYNCH_ERROR_COUNT)).intValue();
    	int serverConnectErrorCount = ((Integer)model.get(MODELATTR_SERVER_CONNECT_ERROR_COUNT)).intValue();
    	int nonAnalysisOrJobSynchErrorCount = ((Integer)model.get(MODELATTR_NON_ANALYSIS_OR_JOB_SYNCH_ERROR_COUNT)).intValue();
    	long logFileSize = ((Long)model.get(MODELATTR_LOG_FILE_SIZE)).longValue();
    	List cacheItems = (List)model.get(MODELATTR_CACHE_ITEMS);
    	
    	// Counts and sizes are formatted for the user's locale, so 12345 becomes "12,345" in US
    	// English and "12.345" in German.
    	Locale userLocale = getUserLocale(model);
    	NumberFormat numFmt = NumberFormat.getInstance(userLocale);
    	
    	sb.append("<tr><td valign=\"top\" colspan=\"2\">");
	    writeTableTitle(sb, "jobStat.menuScreen.diagnosticTitle.txt");
	    writeStartTable(sb);
		// Seven headers; the data cells below must keep this order, which is why the server
		// connect count, read third, is written fourth.
		sb.append("<tr><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.failedJobs.analysisJobsColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.failedJobs.jctSynchJobsColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.failedJobs.otherJobsColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.serverConnectErrorsColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.memoryCacheSizeColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.fileCacheSizeColHead.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.menuScreen.logFileSizeColHead.txt"));
		sb.append("</th></tr>");
		sb.append("<tr><td align=\"center\">");
    	// Only the analysis count passes filter parameters, restricting the error log list to
    	// names matching AnalysisLog_; the other counts link to their own targets.
    	writeLink(sb, model, numFmt.format(analysisErrorCount), "listErrorJobLog.dc", "NameFilter", "AnalysisLog_", "NameFilterMatch", "Y");
		sb.append("</td><td align=\"center\">");
		sb.append("<a href=\"\">");
    	writeLink(sb, model, numFmt.format(jobSynchErrorCount), "listErrorJCTSynchJobLog.dc", true);
		sb.append("</a>");
		sb.append("</td><td align=\"center\">");
		sb.append("<a href=\"\">");
    	writeLink(sb, model, numFmt.format(nonAnalysisOrJobSynchErrorCount), "listErrorNonAnalysisOrJCTSynchJobLog.dc", true);
		sb.append("</a>");
		sb.append("</td><td align=\"center\">");
		sb.append("<a href=\"\">");
    	writeLink(sb, model, numFmt.format(serverConnectErrorCount), "listServerConnectionErrors.dc", true);
		sb.append("</a>");
		sb.append("</td><td align=\"center\">");

		// Adds each category's cumulative size to exactly one total, chosen by isMemoryCache; an
		// empty list leaves both totals at zero, and a null list fails at size().
		long memorySize = 0;
		long fileSize = 0;
		int cnt = cacheItems.size();
		for (int i=0; i<cnt; i++){
			CacheFileCategoryInfo category = (CacheFileCategoryInfo)cacheItems.get(i);
			if (category.isMemoryCache()){
				memorySize += category.getCumSize();
			}else{
				fileSize += category.getCumSize();
			}
		}
		
		//Round off the sizes to whole thousands for display.
		BigDecimal memorySizeDisplay = QueueClientUtil.round(memorySize/1000.0, 0);
		// Dividing by 1000.0 forces floating-point division, so the fraction survives until round
		// is asked for zero decimal places: a total of 1234567 gives 1234.567 before rounding,
		// whereas dividing by the integer 1000 would truncate to 1234 first.
		BigDecimal fileSizeDisplay = QueueClientUtil.round(fileSize/1000.0, 0);
		BigDecimal logSizeDisplay = QueueClientUtil.round(logFileSize/1000.0, 0);

		sb.append("<a href=\"\">");
    	// Both cache totals link to cacheSummaryView.dc, the same page the cache view menu link
    	// opens; the log size links to logFileSizeView.dc.
    	writeLink(sb, model, numFmt.format(memorySizeDisplay), "cacheSummaryView.dc", true);
		sb.append("</a>");
		sb.append("</td><td align=\"center\">");
		sb.append("<a href=\"\">");
    	writeLink(sb, model, numFmt.format(fileSizeDisplay), "cacheSummaryView.dc", true);
		sb.append("</a>");
		sb.append("</td><td align=\"center\">");
		sb.append("<a href=\"\">");
    	writeLink(sb, model, numFmt.format(logSizeDisplay), "logFileSizeView.dc", true);
		sb.append("</a>");
		sb.append("</td></tr>");
		
		writeEndTable(sb);
		sb.append("</td></tr>");
    }
}
