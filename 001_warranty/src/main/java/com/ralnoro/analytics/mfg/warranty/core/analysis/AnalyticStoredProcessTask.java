package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Analytic stored process task.
 */
public class AnalyticStoredProcessTask extends WarrantyStoredProcessTask
{
    /** Inter-task result. */
    public static final String ITRNAME_SASLOG_ANALYSIS_STATUS = "itrSASLogAnalysisStatus";

    /**
     * The module parameter names the driver module that the stored process runs.
     */
    private static final String MODULE_PARAM = "s_module";
    private static final String ANALYSIS_DRIVER__MODULE = "ANLDRIVER";

    private static final String ANALYSIS_ID_PARAM = "s_reportid";

    private static final String IGNORE_ETL_REFRESH_PARAM = "s_ignoreETL_refresh";
    private static final String DELETE_FILTER_SUBSET_VIEWS_PARAM = "s_deleteviews";

    /**
     * Names of the inter-task results passed to the stored process. The module is set at
     * construction, and the rest are set just in time.
     */
    private static final String [] STP_PARAM_NAMES = {MODULE_PARAM, ANALYSIS_ID_PARAM, IGNORE_ETL_REFRESH_PARAM, DELETE_FILTER_SUBSET_VIEWS_PARAM, PARAM_NAME_RESTRICTED_VARIABLE_IDS};

    private AnalysisRunContextInterface _context;

    /**
     * CTOR.
     *
     * @param owningJob The parent job of this task
     * @param context The runtime context for the task
     *
     * @throws QueuingException In case the CTOR failed
     */
    public AnalyticStoredProcessTask(final JobInterface owningJob, final AnalysisRunContextInterface context) throws QueuingException
    {
        // The SAS log is processed, and the stored process runs asynchronously.
        super(owningJob, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES, true, true);
        // Set once per task and not removed in removeJustAfterTimeInterTaskResults, unlike the
        // other parameters.
        insertInterTaskResult(MODULE_PARAM, ANALYSIS_DRIVER__MODULE);
        _context = context;
    }

    /**
     * This task creates no temporary work artifacts for downstream tasks.
     */
    public boolean getCreatesTemporaryWorkArtifactsForDownstreamUseTask()
    {
        return false;
    } // end method getCreatesTemporaryWorkArtifactsForDownstreamUseTask()

    /**
     * Defines the just in time inter-task results.
     *
     * @exception QueuingException Throws the exception if occurred when adding just in time inter-task results
     */
    public void defineJustInTimeInterTaskResults() throws QueuingException
    {
        // Requires a non-null context with a non-null analysis id.
        insertInterTaskResult(ANALYSIS_ID_PARAM, _context.getAnalysisId().getInternalRep());

        // The boolean is passed in the form produced by SQLUtil.createBooleanSQLColumnValue.
        String ignoreETL_refresh = SQLUtil.createBooleanSQLColumnValue(_context.getIgnoreETLRefresh());
        insertInterTaskResult(IGNORE_ETL_REFRESH_PARAM, ignoreETL_refresh);

        boolean deleteViews = _context.getDeleteFilterSubsetViews();
        insertInterTaskResult(DELETE_FILTER_SUBSET_VIEWS_PARAM, SQLUtil.createBooleanSQLColumnValue(deleteViews));
        
        // The value is "" when info map security is off or no ids are restricted.
        insertRestrictedVariableIdsParam();
    }

    /**
     * Removes the just in time inter-task results specific to this task.
     */
    public void removeJustAfterTimeInterTaskResults()
    {
       try
       {
           // remove the inter-task results pertaining to the stp
           removeInterTaskResult(ANALYSIS_ID_PARAM);
           removeInterTaskResult(IGNORE_ETL_REFRESH_PARAM);
           removeInterTaskResult(DELETE_FILTER_SUBSET_VIEWS_PARAM);
           
           // Must mirror each insert in defineJustInTimeInterTaskResults.
           removeRestrictedVariableIdsParam();
       }
       catch(Exception e)
       {
          // log only, do not throw
          _logger.error("Failed to remove inter-task results");
       }
    }

    /**
     * Processes the stored process user messages after the normal log handling and stores
     * the analysis status reported as "analysisStatus=code" as an inter-task result.
     */
    @Override
    public void handleLog()
    {
        // If several status messages appear, the last one wins.
        AnalysisStatus analStat = null;

        // Base log handling runs first, before the user messages are read.
        super.handleLog();

        List<SASLogLineItem> items = getStoredProcUserMessages();

        for(int logItemIdx=0; logItemIdx<items.size(); logItemIdx++)
        {
            SASLogLineItem item = items.get(logItemIdx);
            String message = item.getMessage();

            if(!QueueClientUtil.isEmpty(message))
            {
                // A message of the form "analysisStatus=<code>" splits into the key and the code.
                StringTokenizer tokens = new StringTokenizer(message, "=");
                String key = tokens.nextToken();

                if(!QueueClientUtil.isEmpty(key))
                {
                    // The key is trimmed and matched ignoring case. The code text is passed on
                    // untrimmed.
                    if(key.trim().equalsIgnoreCase("analysisStatus") && tokens.hasMoreTokens())
                    {
                        String status = tokens.nextToken();

                        if(!QueueClientUtil.isEmpty(status))
                        {
                            analStat = SQLUtil.getAnalysisStatusForCode(status);
                        }
                    }
                }
            }
        }

        // No inter-task result is stored when the log reports no status.
        if(analStat != null)
        {
            try
            {
                insertInterTaskResult(ITRNAME_SASLOG_ANALYSIS_STATUS, analStat);
            }
            catch(Exception e)
            {
                // An insert failure is recorded as the task's execution error instead of being
                // thrown.
                setExecutionError(e);
            }
        }
    }

    /**
     * Gets the analysis context data.
     *
     * @return AnalysisRunContextInterface See signature definition.
     */
    AnalysisRunContextInterface getContext()
    {
        return _context;
    }

}
