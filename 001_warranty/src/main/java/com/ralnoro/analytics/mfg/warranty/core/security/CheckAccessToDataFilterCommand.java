/*
 * Answers whether the current session may use one data filter. preprocess queues a single task
 * with the filter ID. The task returns Boolean.TRUE unless info map security is switched on in the
 * queue configuration; in that case it asks a DataFilterReader on its connection whether that
 * filter is accessible. postprocess returns the job's inter-task result stored under itcSqlResult,
 * wrapping a failed lookup in a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Check that the client passes the permissions check
 * for data filter processing.
 * When info map security is disabled, access is always granted.
 * 
 */
public class CheckAccessToDataFilterCommand extends BaseCommand {
	private ID _datafilterId;

	
    /**
     * Constructor
     * @param si
     */
    public CheckAccessToDataFilterCommand(SessionInfo si, ID wsLinkId) {
        super(si);
        // The constructor's wsLinkId argument is what gets stored here and later checked as the
        // data filter ID.
        _datafilterId = wsLinkId;
    }

    protected List preprocess() throws WarrantyException {
        // Raw types are used, with an initial capacity of one to match the single task queued
        // here.
        ArrayList tasks = new ArrayList(1);
        tasks.add(new CheckAccessToFilterAttributesTask(getSessionInfo(), _datafilterId));
        return tasks;

    }

   
    /**
     * Retrieve the results
     *
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch(QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
        

    }

    class CheckAccessToFilterAttributesTask extends BaseSqlTask {
    	private ID _datafilterId;
        protected CheckAccessToFilterAttributesTask(SessionInfo si, ID datafilterId) {
            super(si);
            _datafilterId = datafilterId;
        }

        /**
         * just return true if you populate map with ItemPojos.
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

      
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            DataFilterReader reader = new DataFilterReader(getSQLUtil(), dbx);
            Boolean result = Boolean.TRUE;
           // The flag is read on each execution, not at construction, so a configuration change
           // between building the command and running it takes effect.
           if(AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
        	   result = reader.isDataFilterAccessible(_datafilterId);
           }
			// For example, this is TRUE for any ID when security is off; otherwise it is whatever
			// the reader reports for this filter.
			return result;
        }


       
    }
}
