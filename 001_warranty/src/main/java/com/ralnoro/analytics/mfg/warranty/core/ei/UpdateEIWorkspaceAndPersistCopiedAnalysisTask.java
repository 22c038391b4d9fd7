/*
 * Completes a report copy for an EI workspace. It does no metadata-server persistence, and in the
 * report step it updates the copied analysis in the database. It reads the existing workspace
 * report ID that the job stored under "itrReportIdForAnalysisId" and passes it, with the inherited
 * `_analysisCopy`, to EIAnalysisWriter on the same connection.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.report.PersistReportCopyAbstractBaseAbstractTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

public class UpdateEIWorkspaceAndPersistCopiedAnalysisTask extends PersistReportCopyAbstractBaseAbstractTask {
    
    private ID _eiExistingEIWorkspaceReportId;
    
    public UpdateEIWorkspaceAndPersistCopiedAnalysisTask(SessionInfo si) {
        super(si);
    }
    
    /**
     * Left empty because copying an EI analysis writes nothing to the metadata server.
     */
    @Override
    protected void persistMetadataServerChanges(Connection dbx) throws WarrantyException {
        // Not a requirement in this operation.
    }

    @Override
    protected void persistReportChanges(Connection dbx) throws WarrantyException {
        // Every exception is caught and rethrown as one WarrantyException. That includes a missing
        // inter-task result, a value that is not an ID, and writer failures.
        try {
            // The ID is stored in a field as well as used right away, so it stays on the task
            // after this call.
            _eiExistingEIWorkspaceReportId = (ID)getInterTaskResult("itrReportIdForAnalysisId");
            EIAnalysisWriter writer = new EIAnalysisWriter(getSQLUtil(), dbx);
            writer.updateForCopiedAnalysis(_eiExistingEIWorkspaceReportId, _analysisCopy);
        } catch (Exception e) {
            throw new WarrantyException("Failed to persist report and analysis copies", e);
        }
    }
}
