package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the automated status of an EI analysis from the error list that saving it (and running
 * the run-group stored procedure) produced.
 */
public class UpdateEIAutomatedStatusCommand extends BaseCommand {

    private UpdateEIAutomatedStatusTask _task;

    /**
     * @param anal the saved EI analysis, with its ID
     * @param results the logged errors of the save, may be null or empty
     */
    public UpdateEIAutomatedStatusCommand(SessionInfo si, EIAnalysis anal, List results) {
        super(si);
        if(anal == null || anal.getAnalysisId() == null) {
            throw new IllegalArgumentException("null anal");
        }
        _task = new UpdateEIAutomatedStatusTask(si, anal, results);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        _task = null;
        return tasks;
    }

    private static class UpdateEIAutomatedStatusTask extends BaseSqlTask {

        private EIAnalysis _anal;
        private List _results;
        
        public UpdateEIAutomatedStatusTask(SessionInfo si, EIAnalysis anal, List results) {
            super(si);
            _anal = anal;
            _results = results;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            EIAnalysisWriter writer = new EIAnalysisWriter(getSQLUtil(), dbx);
            writer.updateAutomatedStatus(_anal, _results);
            return null;
        }        
    }
}
