package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;

import java.util.ArrayList;
import java.util.List;

/**
 * This command persists a user-specified subsetting data node and data filter
 * in the database.
 */
public class PersistSubsettingDataNodeCommand extends BaseCommand {
    private PersistSubsettingDataNodeTask _task;

    /**
     * Defaults analyzeSeparately to false, so all drill indices are stored together in one filter
     * and one DataNode.
     */
    public PersistSubsettingDataNodeCommand(SessionInfo si, ID projectId, ID analNodeId, DrillType drillType, List drillIndices) {
        this(si, projectId, analNodeId, drillType, drillIndices, false );
    }

    /** Constructs a valid command instance.  If analyzeSeparately is true, 
     * a separate DataNode is persisted for each drill index.  Otherwise all 
     * drill indices are persisted together in a single DataNode. 
     */
    public PersistSubsettingDataNodeCommand(SessionInfo si, ID projectId, ID analNodeId, 
        DrillType drillType, List drillIndices, boolean analyzeSeparately) {       
        super( si );
        _task = new PersistSubsettingDataNodeTask(si, projectId, 
            analNodeId, drillType, drillIndices, analyzeSeparately);
    }
    
    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add( _task );
        // The single task is handed to the job's list, and the command keeps no reference to it
        // afterwards.
        _task = null;
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            // The result is whatever the job holds under "itcSqlResult". A QueuingException from
            // the lookup is rethrown as a WarrantyException with its cause kept.
            result = job.getInterTaskResult("itcSqlResult");
            
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        
        return result;
    }
}
