/*
 * Saves one user's EI alert subscriptions through a single SQL task that hands the subscription
 * map and the user's unique name to EIAlertSubscriptionWriter. The command builds the task at
 * construction, preprocess gives it to the job once, and postprocess has nothing to return.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersistEIAlertSubscriptionCommand extends BaseCommand {

    private PersistEIAlertSubscriptionTask _task = null;

    /**
     * 
     * @param si
     * @param subscriptions
     * @param userUniqueName   user name formatted per data system
     */
	@SuppressWarnings("unchecked")
	protected PersistEIAlertSubscriptionCommand(SessionInfo si, Map subscriptions, String userUniqueName) {
		super(si);
		// The map is kept by reference, so changes made to it before the job runs reach the
		// writer.
		_task = new PersistEIAlertSubscriptionTask(si, subscriptions, userUniqueName);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // Clearing the field means only the first call returns the task; a second call would put
        // null in the list.
        _task = null;
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		// nothing to return
		return null;
	}


	static class PersistEIAlertSubscriptionTask extends BaseSqlTask {

        @SuppressWarnings("unchecked")
		private Map _subscriptions = null;
        private String _userUniqueName = null;

        /**
         * @param si
         * @param subscriptions
         * @param userUniqueName   user name formatted per data system
         */
		@SuppressWarnings("unchecked")
        protected PersistEIAlertSubscriptionTask(SessionInfo si, Map subscriptions, String userUniqueName) {
			super(si);
			_subscriptions = subscriptions;
			_userUniqueName = userUniqueName;
		}

        /**
         * Unlike the alert note and status tasks, errors are not caught here. A WarrantyException
         * or QueuingException from the writer propagates out of doExecute, and the writer works on
         * the connection passed in rather than one fetched from the base class.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        	
            EIAlertSubscriptionWriter writer = 
                new EIAlertSubscriptionWriter(this.getSQLUtil(), dbx);
            
            writer.persistAlertSubscriptions(_subscriptions, _userUniqueName);
            
            return null;
        }
        
    }

}
