package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.filter.RefreshDataFilterTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command for fetching EI analyses. One can either use the FetchEIAnalysisCommand(SessionInfo si, EIType type)
 * constructor to get the analysis list of a particular type or alternatively use the
 * FetchEIAnalysisCommand(SessionInfo si, ID eiId, boolean refreshDataSelectionDefinition) constructor to get the
 * entire analysis definition with a given id. With the latter one can also choose to refresh the data filter using
 * the refreshDataSelectionDefinition param.
 */
public class FetchEIAnalysisCommand extends BaseCommand {

    /**
     * The type of the EI Analyses to query
     */
    private final EIType _type;

    /**
     * The analysis id .
     */
    private final ID _eiId;

    /**
     * Set true to make the command refresh the data filter definition rather than using a cached copy.
     */
    private final boolean _refreshDataSelectionDefinition;

    /**
     * Create a command for listing all of a particular EIType
     * 
     * @param si
     *            the user session information
     * @param type
     *            the Emerging Issues type
     */
    public FetchEIAnalysisCommand(SessionInfo si, EIType type) {
        super(si);
        // Rejecting null keeps the rule preprocess relies on: a null _type means the id-based
        // constructor was used.
        if (type == null) {
            throw new IllegalArgumentException("invalid EI Type");
        }
        this._type = type;
        this._eiId = null;
        this._refreshDataSelectionDefinition = false;
    }

    /**
     * Create a command for fetching a particular EI Analysis definition.
     * 
     * @param si
     *            the user session information
     * @param eiId
     *            the emerging issue id
     * @param refreshDataSelectionDefinition
     *            true if the data filter definition is to be refreshed--invalidating any cached copy.
     */
    public FetchEIAnalysisCommand(SessionInfo si, ID eiId, boolean refreshDataSelectionDefinition) {
        super(si);
        // eiId is not checked. When it is null, FetchEIAnalysisTask falls back to the report id
        // under "itrReportIdForAnalysisId".
        this._eiId = eiId;
        this._type = null;
        this._refreshDataSelectionDefinition = refreshDataSelectionDefinition;
    }

    /**
     * Helper Task to get a list of Analyses of a particular EIType and save it to the ITC Table
     */
    static private class FetchEIAnalysesListTask extends BaseSqlTask {
        private EIType _type;

        /**
         * @param si
         *            UserSession
         * @param type
         *            EIAnalysis type
         */
        public FetchEIAnalysesListTask(SessionInfo si, EIType type) {
            super(si);
            this._type = type;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            EIAnalysisReader eiReader = new EIAnalysisReader(getSQLUtil(), dbx);
            List analyses = eiReader.readEIAnalyses(_type);
            return analyses;
        }
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // At most two tasks: the fetch, plus the optional refresh.
        ArrayList tasks = new ArrayList(2);

        if (_type == null) {
            // Refreshing the data filter is only done for non-automated analyses
            boolean isEIAutomated = !_refreshDataSelectionDefinition;
            // Queued before the refresh task. For non-automated analyses this fetch stores
            // "itcDataFilterId" and the Analysis in the inter-task results.
            tasks.add(new FetchEIAnalysisTask(getSessionInfo(), _eiId, isEIAutomated));// Get only that particular
                                                                                        // Emerging Issue

            if (_refreshDataSelectionDefinition) {
                // Queued only when refresh was requested, which also means the analysis was read
                // as non-automated.
                tasks.add(new RefreshDataFilterTask(getSessionInfo(), null));
            }

        } else { // get the entire list for that particular type
            tasks.add(new FetchEIAnalysesListTask(getSessionInfo(), _type));
        }

        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }
}
