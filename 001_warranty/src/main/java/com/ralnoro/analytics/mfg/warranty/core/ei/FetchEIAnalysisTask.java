package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

/**
 * Fetches one EI analysis definition.
 */
public class FetchEIAnalysisTask extends BaseSqlTask {

    protected ID _eiId;

    // Is this an automated EI?
    protected boolean _isEIAutomated;

    /**
     * Create a task for fetching a particular EIAnalysis definition.
     *
     * @param si
     *            the user session information
     * @param eiId
     *            the emerging issue Id
     * @param isEIAutomated
     *            true if this is an automated EI
     */
    public FetchEIAnalysisTask(SessionInfo si, ID eiId, boolean isEIAutomated) {
        super(si);
        this._eiId = eiId;
        this._isEIAutomated = isEIAutomated;
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        EIAnalysisReader eiReader = new EIAnalysisReader(getSQLUtil(), dbx);

        // Without an explicit id, use the report id left by an earlier task
        if (_eiId == null) {
            // The field is overwritten, so the looked-up id stays in use for the rest of this
            // task's life.
            _eiId = (ID) getInterTaskResult("itrReportIdForAnalysisId");
        }

        EIAnalysis analysis = eiReader.readEIAnalysis(_eiId, _isEIAutomated);

        // Only non-automated analyses that have a data filter are checked and published. A null
        // analysis is returned as-is and publishes nothing.
        if ((analysis != null) && (analysis.getDataFilterId() != null) && !_isEIAutomated) {

            // An analysis that is SUBMITTED or UPDATING aborts with UPDATE_WHILE_UPDATING_ERROR
            // before any inter-task result is inserted.
            if (AnalysisStatus.SUBMITTED.equals(analysis.getStatus())
                    || AnalysisStatus.UPDATING.equals(analysis.getStatus())) {
                throw new WarrantyException(ErrorCode.UPDATE_WHILE_UPDATING_ERROR);
            }

            insertInterTaskResult("itcDataFilterId", analysis.getDataFilterId());

            // Keyed by the Analysis class name, not by a literal string.
            insertInterTaskResult(Analysis.class.getName(), analysis);
        }

        return analysis;
    }

}
