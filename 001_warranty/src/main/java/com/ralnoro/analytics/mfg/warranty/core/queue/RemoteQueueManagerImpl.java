/*
 * Serves warranty administration requests on top of the inherited queue service: cache inspection,
 * job-control release, self-diagnostics, orphaned-data cleanup, diagnostic trials, analysis
 * migration and admin privilege cleanup. Most methods build a command object, call its execute()
 * and cast the result to the type the interface promises, usually wrapping failures in
 * WarrantyException. Cache work goes through the MetadataCache singleton. Self-diagnostics share
 * one static SelfDiagnosticChecker across all instances, run on a background thread and polled
 * through the status and results methods. Some methods need a fixed order of steps: releasing a
 * job-control row clears cached results first, and migration assigns locomotives to all items
 * before running any of them.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchAnalysisTypesCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchDataSourceGroupCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.security.StripFullAdminGroupOfAllExpliticlylAssignedPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheTestResultsToCompare;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.MigratedAnalysisInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.RemoteQueueManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportDataLineage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteQueueManagerImpl extends com.ralnoro.analytics.mfg.queue.dcwebapp.service.RemoteQueueManagerImpl implements RemoteQueueManagerInterface
{
    private static final long serialVersionUID = 16448L;

    private static Logger _logger = Logger.getLogger(RemoteQueueManagerImpl.class.getName());

    public static final String ITCPARAM_TEST_RESULT = "DiagnosticTestResult";

    /**
     * Static, so every instance and every request sees the same diagnostic run.
     * invokeSelfDiagnosticTestResults synchronizes on this object to decide whether a new run may
     * start.
     */
    private static SelfDiagnosticChecker _diagnosticChecker = new SelfDiagnosticChecker();

    public synchronized void close() throws WarrantyException
    {
        //---At this juncture, we do not have anything specific to close
    }

    public List getUnifiedBatchQueueSnapshot() throws QueuingException
    {
        List jobSnapshots = new ArrayList();
        try
        {
            // Jobs whose subject type is the NEWMODEL metadata name are left out of the snapshot
            // the superclass builds. Any failure is rethrown as QueuingException.
            String[] ignoreSubjectTypes = {EIType.NEWMODEL.getMetadataName()};
            jobSnapshots = super.getUnifiedBatchQueueSnapshot(ignoreSubjectTypes);
        }
        catch(Exception e)
        {
            throw new QueuingException("Failed to get batch queue snapshot",e);
        }
        return jobSnapshots;
    }

    public List<CacheFileCategoryInfo> getCacheDescriptors() throws WarrantyException
    {
        List<CacheFileCategoryInfo> items = MetadataCache.instance().getCacheDescriptors();
        return items;
    }

    /**
     * Validates the case name, then always fetches the analysis types and the first data source
     * group before dispatching, even for cases that use neither. The name is matched
     * case-insensitively, so "datatypes" selects the DataTypes case. An unknown name throws
     * WarrantyException.
     */
    public CacheTestResultsToCompare getCacheUnitTestResultsToCompare(SessionInfo si, String retrievalCaseName, Map args) throws WarrantyException
    {
        CacheTestResultsToCompare compareResults = null;
        if(QueueClientUtil.isEmpty(retrievalCaseName))
        {
            throw new WarrantyException("Need non-empty retrievalCaseName");
        }

        FetchAnalysisTypesCommand analTypeCmd = new FetchAnalysisTypesCommand(si,false);
        Map analTypes = (Map) analTypeCmd.execute();

        FetchDataSourceGroupCommand dsgCmd = new FetchDataSourceGroupCommand(si, MetadataCache.isCachingActive());
        List groups = (List) dsgCmd.execute();
        // Only the first group is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException, which is not wrapped here.
        DataSourceGroup group = (DataSourceGroup) groups.get(0);

        if(retrievalCaseName.equalsIgnoreCase("AnalysisOptions"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveAnalysisOptions(si, analTypes, group);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("DataSourceGroups"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveDataSourceGroups(si, analTypes, group);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("DataSourcesForGroups"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveDataSourcesForGroups(si, analTypes, group);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("DataTypes"))
        {
            // The DataTypes and AvailableAnalysisObject cases need a non-null args map holding
            // these keys. A missing key passes null on to the retriever.
            DataSource dataSource = (DataSource) args.get("DataSource");
            DataSelectionType dsType = (DataSelectionType) args.get("DataSelectionType");
            compareResults = CacheUnitTestDataRetriever.retrieveDataTypes(si, dataSource, dsType);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("AvailableAnalysisIds"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveProjectAnalysisIds(si);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("AvailableAnalysisObject"))
        {
            ID analId = (ID) args.get("AnalysisId");
            compareResults = CacheUnitTestDataRetriever.retrieveProjectAnalysisObject(si, analId);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("CompareSHAREJdbcToWspsJdbcSeparately"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveSHAREVersusWSPSJdbcTimingsSeparately(si);
        }
        else
        if(retrievalCaseName.equalsIgnoreCase("CompareSHAREJdbcToWspsJdbcTogether"))
        {
            compareResults = CacheUnitTestDataRetriever.retrieveSHAREVersusWSPSJdbcTimingsTogether(si);
        }
        else
        {
            throw new WarrantyException("Failed to receive known cache results test case name: [" + retrievalCaseName + "]");
        }

        return compareResults;
    }

    public List getCacheResetEvents() throws WarrantyException
    {
        List items = MetadataCache.instance().getCacheResetEvents();
        return items;
    }

    /**
     * Any exception from the command, including a failed cast of its result, comes back as
     * WarrantyException with the cause attached.
     */
    public List getAutoUpdateReportListing(SessionInfo sessionInfo, String reportType) throws WarrantyException
    {
        List reportSnapshot = new ArrayList();
        try
        {
            FetchAutoUpdateReportListingCommand cmd = new FetchAutoUpdateReportListingCommand(sessionInfo, reportType);
            reportSnapshot = (List) cmd.execute();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to get job control table snapshot",e);
        }
        return reportSnapshot;
    }

    public List getReportAncestrySnapshot(SessionInfo sessionInfo, String reportType, String analysisType, String analysisId) throws WarrantyException
    {
        List reportSnapshot = new ArrayList();
        try
        {
            FetchReportAncestrySnapshotCommand cmd = new FetchReportAncestrySnapshotCommand(sessionInfo, reportType,analysisType,analysisId);
            reportSnapshot = (List) cmd.execute();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to get job control table snapshot",e);
        }
        return reportSnapshot;
    }

    public ReportDataLineage getReportDataLineage(SessionInfo sessionInfo, String reportType, String analysisType, String analysisId, String jobId) throws WarrantyException
    {
        ReportDataLineage reportDataLineage = null;
        try
        {
            FetchReportDataLineageCommand cmd = new FetchReportDataLineageCommand(sessionInfo, reportType,analysisType,analysisId, jobId);
            reportDataLineage = (ReportDataLineage) cmd.execute();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to get report data lineage",e);
        }
        return reportDataLineage;
    }

    /**
     * Cached analysis results are cleared before the job-control row is released. Cache failures
     * are only logged inside clearCacheFilesForAnalyticalRun, so the release still runs when
     * clearing fails.
     */
    public void releaseJobControlTableItem(SessionInfo sessionInfo, String subjectId, String subjectType, String jobName, String jobType) throws WarrantyException
    {
        try
        {
            clearCacheFilesForAnalyticalRun(subjectType,subjectId);
            super.releaseJobControlTableItem(subjectId, subjectType, jobName, jobType);
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to release job control table record",e);
        }
    } //-- PUBLIC VOID RELEASEJOBCONTROLTABLEITEM --//

    /**
     * Picks the cache deletion by subject type, ignoring case. "EIAuto" is accepted as a second
     * spelling of the automated type. A threshold subject is deleted with a fixed first ID of "1"
     * and the subject ID as the second. Any other type clears nothing. Every exception, including
     * a NullPointerException from a null subjectType, is logged and never thrown.
     */
    private void clearCacheFilesForAnalyticalRun(String subjectType, String subjectId)
    {
        try
        {
            if(subjectType.equalsIgnoreCase(EIType.AUTOMATED.getMetadataName()) || subjectType.equalsIgnoreCase("EIAuto"))
            {
                MetadataCache.instance().deleteAnalysisResultsForRunGroup(EIType.AUTOMATED, new ID(subjectId));
            }
            else
            if(subjectType.equalsIgnoreCase(EIType.ANALYTICAL.getMetadataName()))
            {
                MetadataCache.instance().deleteAnalysisResultsForRunGroup(EIType.ANALYTICAL, new ID(subjectId));
            }
            else
            if(subjectType.equalsIgnoreCase(EIType.THRESHOLD.getMetadataName()))
            {
                MetadataCache.instance().deleteAnalysisResults(EIType.THRESHOLD,new ID("1"),new ID(subjectId));
            }
        }
        catch(Exception e)
        {
            _logger.error("Failed to clear cached analysis results for subject type [" + subjectType + "], subject id [" + subjectId + "]", e);
        }

    } //-- PRIVATE VOID CLEARCACHEFILESFORANALYTICALRUN --//

    public int getSelfDiagnosticTestStatus() throws WarrantyException
    {
        // Reads the status without taking the checker's lock, so it may change right after it is
        // returned.
        return _diagnosticChecker.getStatus();
    } //-- PUBLIC INT GETSELFDIAGNOSTICTESTSTATUS --//

    /**
     * The status is read again inside the lock, so two concurrent callers cannot both start a
     * thread. A run starts only when the status is 1, or when it is 3 and forceRefresh is true.
     * For example, status 3 with forceRefresh false returns 3 and starts nothing. Otherwise the
     * value read before the lock is returned.
     */
    public int invokeSelfDiagnosticTestResults(boolean forceRefresh) throws WarrantyException
    {
        try
        {
            int status = _diagnosticChecker.getStatus();
            synchronized(_diagnosticChecker)
            {
                if(_diagnosticChecker.getStatus() == 1 || (_diagnosticChecker.getStatus() == 3 && forceRefresh))
                {
                    // Old results are cleared and the status is set before the thread starts.
                    // Until the new run stores its own results, getSelfDiagnosticTestResults
                    // cannot return those of the previous run.
                    _diagnosticChecker.clearDiagnosticResults();
                    _diagnosticChecker.setStatusToRunning();
                    status = _diagnosticChecker.getStatus();
                    Thread thread = new Thread(_diagnosticChecker,"Diagnostic Checker");
                    thread.start();
                }
            }
            return status;
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to invoke self-diagnostic tests", e);
        }
    } //-- PUBLIC INT INVOKESELFDIAGNOSTICTESTRESULTS --//

    public List getSelfDiagnosticTestResults() throws WarrantyException
    {
        List testResults = null;
        try
        {
            if(_diagnosticChecker != null)
            {
                // An error recorded by the checker takes precedence over its results. Callers get
                // a WarrantyException rather than partial results.
                Throwable t = _diagnosticChecker.getDiagnosticError();
                if(t != null)
                {
                    throw new Exception("Diagnostic checker failed for an unknown reason",t);
                }
            }
            testResults = _diagnosticChecker == null ? null : _diagnosticChecker.getDiagnosticResults();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to access self-diagnostic test results", e);
        }
        return testResults;
    } //-- PUBLIC LIST GETSELFDIAGNOSTICTESTRESULTS --//

    public List getOrphanedDataManagementInformation(SessionInfo si) throws WarrantyException
    {
        GetOrphanedObjectManagementListsCommand cmd = new GetOrphanedObjectManagementListsCommand(si);
        return (List) cmd.execute();
    } //-- PUBLIC LIST GETORPHANEDDATAMANAGEMENTINFORMATION --//

    /**
     * The orphan lists are computed again here and are not taken from the caller. What gets fixed
     * matches the current state at call time, not an earlier getOrphanedDataManagementInformation
     * listing.
     */
    public void fixOrphanedData(SessionInfo si, boolean fixMetadataServerObjects) throws WarrantyException
    {
        GetOrphanedObjectManagementListsCommand cmd = new GetOrphanedObjectManagementListsCommand(si);
        List orphanGroupsToProcess = (List) cmd.execute();
        FixUpOrphanedObjectsCommand cmd2 = new FixUpOrphanedObjectsCommand(si,orphanGroupsToProcess,fixMetadataServerObjects);
        cmd2.execute();
    } //-- PUBLIC VOID FIXORPHANEDDATA --//

    public String runDiagnosticTrial(SessionInfo si, String sasCode, String sqlQuery) throws WarrantyException
    {
        RunDiagnosticTrialAndCreateLogCommand cmd = new RunDiagnosticTrialAndCreateLogCommand(si,sasCode,sqlQuery);
        // The command returns the absolute path of the job log it wrote.
        return (String) cmd.execute();
    } //-- PUBLIC STRING RUNDIAGNOSTICTRIAL --//

    public String runDriverProgram(SessionInfo si, String nameValuePairs) throws WarrantyException
    {
        RunDriverProgramAndCreateLogCommand cmd = new RunDriverProgramAndCreateLogCommand(si,nameValuePairs);
        return (String) cmd.execute();
    } //-- PUBLIC STRING RUNDRIVERPROGRAM --//

    public List getAnalysisDefinitionsToMigrate(SessionInfo si) throws WarrantyException
    {
        FetchMigrationAnalysisListCommand cmd = new FetchMigrationAnalysisListCommand(si);
        List items = (List) cmd.execute();
        return items;
    } //-- PUBLIC LIST GETANALYSISDEFINITIONSTOMIGRATE --//

    /**
     * Runs in two passes over the same list. The first pass links each item to the locomotive of
     * its filter subset. The second pass migrates the unprocessed items in list order and stops at
     * the first failure.
     */
    public void invokeMigratedAnalysisExecution(SessionInfo si) throws WarrantyException
    {
        try
        {
            //--fetch info for all analyses (processed and unprocessed)
            FetchMigrationAnalysisListCommand cmd = new FetchMigrationAnalysisListCommand(si);
            List items = (List) cmd.execute();

            //--must first assign locomotive for each filter subset ID
            MigratedAnalysisInfo locomotiveAnalysisSpec = null; //--new migrated analysis will replace this guy's value if needed
            // Locomotives follow consecutive runs in list order: the first item of each run of
            // equal filter subset IDs (case-insensitive) becomes the locomotive. For IDs A, A, B,
            // A, items 0, 2 and 3 are locomotives and item 1 is linked to item 0. Processed items
            // also take part, so an already processed item can be a locomotive for unprocessed
            // ones.
            for(int analysisIdx=0; analysisIdx<items.size(); analysisIdx++)
            {
                MigratedAnalysisInfo ai = (MigratedAnalysisInfo) items.get(analysisIdx);
                String filterSubsetId = ai.getFilterSubsetId();
                boolean isJobTrainLocomotive = false;
                if(locomotiveAnalysisSpec == null || (! locomotiveAnalysisSpec.getFilterSubsetId().equalsIgnoreCase(filterSubsetId)))
                {
                    isJobTrainLocomotive = true;
                    locomotiveAnalysisSpec = ai;
                }
                else
                {
                    // Only followers receive a locomotive reference. A locomotive itself is never
                    // given one.
                    ai.setLocomotiveAnalysisSpec(locomotiveAnalysisSpec);
                }
            }

            //--once the locomotive assignment is done, we can start the migration process
            int itemCount = items.size();
            for(int analysisIdx=0; analysisIdx<itemCount; analysisIdx++)
            {
                MigratedAnalysisInfo ai = (MigratedAnalysisInfo) items.get(analysisIdx);
                if(ai.isProcessed() == false)
                {
                    try
                    {
                        MigrateAnalysisResultsCommand runJobCmd = new MigrateAnalysisResultsCommand(si, ai);
                        runJobCmd.execute();
                    }
                    catch(Exception e)
                    {
                        // Positions are 1-based. A failure at index 2 of a 10-item list reports "3
                        // of 10". The outer catch wraps this exception a second time.
                        String message = MessageFormat.format("Failed to migrate analysis results {4} of {5} for user {0}, type={1}, job={2}, filter={3}. Remainder will be skipped.",
                            ai.getOwningUserUniqueName(), ai.getAnalysisType(), ai.getJobId(), ai.getFilterSubsetId(), new Integer(analysisIdx+1), new Integer(itemCount));
                        _logger.error(message,e);
                        throw new WarrantyException(message,e);
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to invoke analysis execution for migrated analyses",e);
        }
    } //-- PUBLIC VOID INVOKEMIGRATEDANALYSISEXECUTION --//

    public void invokeResetFailedMigrationAnalyses(SessionInfo si) throws WarrantyException
    {
        try
        {
            // The command clears the processed and error flags of failed rows. A following
            // invokeMigratedAnalysisExecution then retries them as unprocessed.
            ResetFailedAnalysisMigrationsCommand cmd = new ResetFailedAnalysisMigrationsCommand(si);
            cmd.execute();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to invoke analysis execution for migrated analyses",e);
        }
    } //-- PUBLIC VOID INVOKERESETFAILEDMIGRATIONANALYSES --//

    public boolean isMigrationStarted(SessionInfo si) throws WarrantyException
    {
        try
        {
            // Migration counts as started when the queue manager finds any job with this subject
            // type; "*" is passed as the subject ID.
            JobSpec runningJobSpec = AppCon.getQueueManager().findJobBySubjectId("warrantyAnalysis.MigrateAnalysisResults","*",true);
            return (runningJobSpec != null);
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to determine if migration has started",e);
        }
    } //-- PUBLIC BOOLEAN ISMIGRATIONSTARTED --//

    public int[] removeUnnecessaryFullAdminPrivs(SessionInfo si, boolean doingPrivsRemoval) throws WarrantyException
    {
        // The doingPrivsRemoval flag is passed to the command unchanged. The int array is the
        // command's own result, returned as is.
        StripFullAdminGroupOfAllExpliticlylAssignedPrivs cmd = new StripFullAdminGroupOfAllExpliticlylAssignedPrivs(si, doingPrivsRemoval);
        int[] values = (int[]) cmd.execute();
        return values;
    } //-- PUBLIC INT[] REMOVEUNNECESSARYFULLADMINPRIVS --//

}
