package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command for fetching the definitions of components/variables used by an EIAlertSubscription
 */
public class FetchEIAlertSubscriptionComponentHolderCommand extends BaseCommand {

    /**
     * Held only until preprocess hands it to the job.
     */
    private FetchEIAlertSubscriptionComponentHolderTask _task;
    
    /**
     * Create a command for fetching all definitions used by an EI alert subscription.
     * @param si the user session information
     * @param subscription the alert subscription
     */
    public FetchEIAlertSubscriptionComponentHolderCommand(
                        SessionInfo si,
	                    EIAlertSubscription subscription) {
        super(si);
        _task = new FetchEIAlertSubscriptionComponentHolderTask(si, subscription);
    }

    /**
     * Only need one task since all the component (variable) definitions are retrieved by a single task.
     * 
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // Cleared once handed over, so preprocess must run only once per instance; a second call
        // would queue null.
        _task = null;
        return tasks;
    }

    /**
     * Get the result from the FetchEIAlertSubscriptionComponentHolderTask. Will throw an exception if the results cannot be retrieved.
     * 
     * @param job
     *            the job
     * @return the EIAlertSubscriptionComponentHolder
     * @throws WarrantyException
     *             if the inter task results are not available
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        EIAlertSubscriptionComponentHolder result = null;
        try {
            // Anything other than an EIAlertSubscriptionComponentHolder under this key raises
            // ClassCastException, which is not wrapped. Only QueuingException becomes
            // WarrantyException.
            result = (EIAlertSubscriptionComponentHolder)job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException e) {
        	throw new WarrantyException("Failed to retrieve alert subscriptions in postprocess", e);
        }
        return result;
    }

    /**
     * Task for fetching all definitions for the components/variables for a specific EIAlertSubscription and
     * return the results in an instance of EIAlertSubscriptionComponentHolder.
     */
    static class FetchEIAlertSubscriptionComponentHolderTask extends BaseSqlTask {

        private EIAlertSubscription subscription;

        protected FetchEIAlertSubscriptionComponentHolderTask(SessionInfo si, EIAlertSubscription subscription) {
            super(si);
            this.subscription = subscription;
        }

    	public boolean assignInfoMapForSecurity() {
    		return true;
    	}

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            EIAlertSubscriptionReader reader = new EIAlertSubscriptionReader(getSQLUtil(), dbx);
            // Definitions are read using the session's locale, so the holder's content can differ
            // between users.
            EIAlertSubscriptionComponentHolder holder = reader.getAlertSubscriptionComponents(subscription, getSessionInfo().getLocale());
            return holder;
        }

    }

}
