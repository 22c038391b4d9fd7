package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/*
 * Queues N tasks that read every column of every row from the metadata tables
 * parmsl.Analysisoptionattributes and parmsl.Analysismacvars, so the JDBC throughput
 * shows up in the job statistics.
 */
public class FetchTimingsForJDBCThroughputCommand extends BaseCommand
{
    private int serverType;
    
    public FetchTimingsForJDBCThroughputCommand(SessionInfo si, int serverType)
    {
        super(si);
        this.serverType = serverType;
    }

    protected List preprocess() throws WarrantyException
    {
        List tasks = new ArrayList();

        // Each pass queues two tasks, one per table, so 5 passes give 10 tasks that alternate
        // between the tables.
        int timesToExec = 5;
        for ( int i=0; i<timesToExec; i++ )
        {
            // Read tasks for the same table share the column list that the first one records. The
            // first reads "select * from parmsl.Analysisoptionattributes", and later ones select
            // the recorded columns by name.
            tasks.add(new ReadEveryColumnOfEveryRowTask(null
                                                      , this.serverType
                                                      , "parmsl.Analysisoptionattributes"
                                                        ));
            
            tasks.add(new ReadEveryColumnOfEveryRowTask(null
                                                      , this.serverType
                                                      , "parmsl.Analysismacvars"
                                                        ));
        }
        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        try
        {
            // The read tasks queued here publish only their column-list map, so the timing
            // comes from the job statistics.
    		return job.getStatistics().getCumTaskTimeToExecute();
        }
        catch (Exception e)
        {
            // Any failure is rethrown as a WarrantyException with the original cause.
            throw new WarrantyException("Failed to retrieve project-based analysis IDs", e); //$NON-NLS-1$
        }
    }


}
