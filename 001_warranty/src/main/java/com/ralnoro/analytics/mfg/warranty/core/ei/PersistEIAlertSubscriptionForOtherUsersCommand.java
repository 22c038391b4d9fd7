/*
 * Adds a set of EI alert subscriptions, each mapped to its list of components, to a list of other
 * users. It does this through one SQL task that calls
 * EIAlertSubscriptionWriter.setAlertSubscriptionsForOtherUsers. preprocess builds a new task from
 * the command's fields on each call. The task runs on the connection it is given, and writer
 * errors propagate instead of being recorded.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponent;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersistEIAlertSubscriptionForOtherUsersCommand extends BaseCommand {

	/**
	 * The policy/component combinations to subscribe to.
	 */
	private Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> _subscriptions;
	
	/**
	 * The users to whom the subscriptions should be added.
	 */
	private List<UserIdentity> _users;
	
	public PersistEIAlertSubscriptionForOtherUsersCommand(SessionInfo si, 
			Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions, List<UserIdentity> users) {
		super(si);
		_subscriptions = subscriptions;
		_users = users;
	}

	@Override
	protected List preprocess() throws WarrantyException {
        List task = new ArrayList(1);
        // The task takes the map and list references at this point, so reassigning the command's
        // fields afterwards does not affect a task already built.
        task.add(new PersistEIAlertSubscriptionForOtherUsersTask(getSessionInfo(), _subscriptions, _users));
		return task;
	}
	
	
	class PersistEIAlertSubscriptionForOtherUsersTask extends BaseSqlTask {
		
		   /**
		    * These fields shadow the command's fields of the same names; doExecute uses these
		    * copies of the references.
		    */
		   private Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> _subscriptions;
		   private List<UserIdentity> _users;

		    /**
		     * @param si
		     * @param subscriptions
		     * @param users   the list of users
		     */
		protected PersistEIAlertSubscriptionForOtherUsersTask(SessionInfo si,
				Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions, List<UserIdentity> users) {
				super(si);
				_subscriptions = subscriptions;
				_users = users;
		}
		 
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        	
            EIAlertSubscriptionWriter writer = 
                new EIAlertSubscriptionWriter(this.getSQLUtil(), dbx);
            
            // Both collections go to the writer in one call, with no null or empty check here.
            writer.setAlertSubscriptionsForOtherUsers(_subscriptions, _users);
            
            return null;
        }		
	}

}
