package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Obtains an emerging issues alert from the database.  Does appropriate checks for if a
 * prior version exists for the same alert - use the previous instance if it exists.
 *
 */
public class FetchEmergingIssueAlertCommand extends BaseCommand {
    // process instance id
    private final ID _alertKeyId;
    // type
    private final EIType _eiType;

    // map of this instance's ID to it's predecessor id (if it's the 
    // second or greater iteration of the same computation)
    // this stores THE WHOLE THING...you better not have a ton of these
    // in memory.
    private Map _instanceChainMap = new HashMap();

    public FetchEmergingIssueAlertCommand(final SessionInfo si, final ID alertKeyId, final EIType eiType) {
        super(si);
        _alertKeyId = alertKeyId;
        _eiType = eiType;

    }

    @Override
    protected List preprocess() throws WarrantyException {
        // we simply need the task to handle the work
        ArrayList tasks = new ArrayList(2);
        // Listed first because FetchAlertTask walks the predecessor map this task fills. In the
        // other order every alert would resolve to itself.
        tasks.add(new FetchPredecessorLookupInfo());
        tasks.add(new FetchAlertTask(getSessionInfo(), _alertKeyId, _eiType));
        return tasks;
    }

    @Override
    protected Object postprocess(final JobInterface job) throws WarrantyException {
        try {
            // Expects the EIAnalysis that FetchAlertTask returns under this result name.
            return job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException qe) {
            throw new WarrantyException("Failed to retrieve results in postprocess", qe);
        }
    }

    class FetchPredecessorLookupInfo extends TaskJdbcSql {
        public FetchPredecessorLookupInfo() {
            super(null, 3);
        }

        public String getSql() {
            StringBuffer sb = new StringBuffer();
            // Reads every row of the analysis table without a filter, so the map grows with the
            // table.
            sb.append("select id, previousinstanceid from ");
            sb.append(Configuration.USERDL_SCHEMA.getValue());
            sb.append(".analysis");
            return sb.toString();
        }

        public void handleResultSet(final ResultSet rs) {
            try {
                while (rs.next()) {
                    String analId = rs.getString("id");
                    String prevAnalId = rs.getString("previousinstanceid");

                    // do we have a predecessor?
                    if (!QueueClientUtil.isEmpty(prevAnalId)) {
                        // Both sides are trimmed so padded column values still match the internal
                        // representation used for lookups. Rows with an empty predecessor get no
                        // entry, which is how the chain start is recognised.
                        _instanceChainMap.put(analId.trim(), prevAnalId.trim());
                    }
                }
            } catch (Exception e) {
                // Errors are recorded on the task instead of thrown; rows read before the failure
                // stay in the map.
                setExecutionError(e);
            }
        }
    }

    // task that reads the EI analysis for the alert key
    class FetchAlertTask extends BaseSqlTask {
        // our stored id and eitype
        private ID _analysisIdFromEIAlert;
        /**
         * Holds the same value as the outer command's _eiType, passed in explicitly.
         */
        private EIType _eiType;

        public FetchAlertTask(final SessionInfo si, final ID alertKeyId, final EIType eiType) {
            super(si);
            _analysisIdFromEIAlert = alertKeyId;
            _eiType = eiType;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            // obtain the reader
            EIAnalysisReader eiReader = new EIAnalysisReader(getSQLUtil(), dbx);

            // we now need to iterate for the 'earliest' value...it'll be the first one in the predecessor chain
            // and recall, if the ID is not found, we are at the first one
            ID analId = _analysisIdFromEIAlert;
            ID earliestAnalId = _analysisIdFromEIAlert;
            // Follows predecessor links back to the first instance: with C mapped to B and B
            // mapped to A, starting at C ends at A. The loop stops only on an ID with no entry in
            // the map.
            while (analId != null) {
                // the earliest value is the one found in the map
                // (if we don't find a value, we are at the earliest
                // and this would be most likely the first run
                // hence the knockout condition)
                earliestAnalId = analId;

                // create an ID based on the found ID as a string...if it is not
                // empty, we'll keep searching
                String testForAnalIdStr = analId.getInternalRep();

                // try for the string
                String analIdStr = (String)_instanceChainMap.get(testForAnalIdStr);

                // do we have one to keep searching higher?
                if (!QueueClientUtil.isEmpty(analIdStr)) {
                    // up the chain we go!
                    analId = new ID(analIdStr);
                } else {
                    // abort
                    analId = null;
                }
            }

            // The earliest instance supplies the EI analysis. If none is found, this throws
            // IllegalArgumentException, not WarrantyException.
            EIAnalysis eiAnalysisObject = eiReader.getEIAnalysisByAlertKeyId(earliestAnalId, _eiType);
            if (eiAnalysisObject == null) {
                throw new IllegalArgumentException("Failed to find EI Analysis for ID=" + earliestAnalId);
            }

            // now, in spite of having found the 'earliest one', take the warranty type, data filter
            // and input fields from the 'latest one'
            if (!earliestAnalId.equals(_analysisIdFromEIAlert)) {
                // re-read because this one was different so we can reach out and take in what we want
                Analysis analysisTableRecord = eiReader.readAnalysis(_analysisIdFromEIAlert);
                
                // assign the values you want from it!
                eiAnalysisObject.setWarrantyType(analysisTableRecord.getWarrantyType());
                eiAnalysisObject.setDataFilterId(analysisTableRecord.getDataFilterId());
                eiAnalysisObject.setInputFields(analysisTableRecord.getInputFields());                
            }
            // Only warranty type, data filter and input fields come from the latest instance;
            // everything else keeps the earliest instance's values. When the alert is its own
            // chain start, no second read is made.
            return eiAnalysisObject;
        }
    }
}
