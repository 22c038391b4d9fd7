/*
 * Serves My EI subscription requests. Each public method builds one fetch or persist command, runs
 * it and casts its result. A run group id and category passed together are first checked by
 * assertParams. Saving subscriptions for other users then broadcasts one subscription-change event
 * per affected EI type, excluding the calling user. Only some methods are synchronized, so only
 * calls to those methods on one instance run one at a time.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.warranty.core.RemoteCallBackImpl;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAllWarrantyUsersCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponent;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionSummary;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAutomatedDataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteMyEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Remote object for EI Workspace My EI functionality
 */
public class RemoteMyEIWorkspaceImpl extends RemoteBaseEIWorkspaceImpl implements RemoteMyEIWorkspaceInterface
{
	private static final long serialVersionUID = 16448L;

	/**
	 * {@inheritDoc}
	 */
	public synchronized EIAlertSubscriptionHolder getAlertSubscriptions(SessionInfo sessionInfo, ID runGroupId, EIType runGroupAlertCategory) throws WarrantyException
	{
		EIAlertSubscriptionHolder holder = null;
		// assertParams accepts an id and a category only when both are null, or both are set with
		// a known category; a mixed pair throws WarrantyException.
		assertParams(runGroupId, runGroupAlertCategory);
		if ((runGroupId == null) && (runGroupAlertCategory == null))
		{
			// With both values null, the category defaults to THRESHOLD and the run group id stays
			// null, so the fetch runs with (THRESHOLD, null).
			runGroupAlertCategory = EIType.THRESHOLD;
		}
		holder = getEIAlertSubscriptions(sessionInfo, runGroupAlertCategory, 
				runGroupId, sessionInfo.getUserUniqueName(), sessionInfo.getLocale());
		return holder;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized EIAlertSubscriptionHolder getAlertSubscriptionsForAnotherUser(SessionInfo sessionInfo, ID runGroupId, EIType runGroupAlertCategory, UserIdentity user) throws WarrantyException
	{
		EIAlertSubscriptionHolder holder = null;
		assertParams(runGroupId, runGroupAlertCategory);
		// Unlike getAlertSubscriptions there is no THRESHOLD default, so a (null, null) pair
		// reaches the fetch with a null category; lookups use the given user's internal
		// representation rather than the session user's name.
		holder = getEIAlertSubscriptions(sessionInfo, runGroupAlertCategory, 
				runGroupId, user.getInternalRep(), sessionInfo.getLocale());
		return holder;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void saveAlertSubscriptions(SessionInfo sessionInfo, Map subscriptions) throws WarrantyException
	{
		// This save is stored under the session user's unique name, and no change event is fired.
		PersistEIAlertSubscriptionCommand cmd = new PersistEIAlertSubscriptionCommand(
				sessionInfo, subscriptions, sessionInfo.getUserUniqueName()
		);
		cmd.execute();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void saveAlertSubscriptionsForAnotherUser(SessionInfo sessionInfo, UserIdentity user,
	        Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions)
	        throws WarrantyException
	{
		PersistEIAlertSubscriptionCommand cmd = new PersistEIAlertSubscriptionCommand(
				sessionInfo, subscriptions, user.getInternalRep() 
		);
		cmd.execute();
		// The single user is wrapped in a list for the event helper; if that user is the caller,
		// the helper drops them and sends nothing.
		ArrayList<UserIdentity> users = new ArrayList<UserIdentity>(1);
		users.add(user);
		fireSubscriptionChangeEvent(sessionInfo, users, subscriptions.keySet());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized EIAutomatedDataSelectionDetails getEIAutomatedDataSelectionDetails(
			SessionInfo sessionInfo, ID runGroupId) throws WarrantyException 
	{
		FetchEIAutomatedDataSelectionDetailsCommand cmd = new FetchEIAutomatedDataSelectionDetailsCommand(
				sessionInfo, runGroupId);
        return (EIAutomatedDataSelectionDetails) cmd.execute();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public synchronized EIAlertSubscriptionComponentHolder getAlertSubscriptionComponents(
			SessionInfo sessionInfo, EIAlertSubscription subscription) throws WarrantyException 
	{
		FetchEIAlertSubscriptionComponentHolderCommand cmd = new FetchEIAlertSubscriptionComponentHolderCommand(
				sessionInfo, subscription);
        return (EIAlertSubscriptionComponentHolder) cmd.execute();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void setAlertSubscriptionsForOtherUsers(SessionInfo sessionInfo,
	        Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions,
	        List<UserIdentity> users) throws WarrantyException
	{
		PersistEIAlertSubscriptionForOtherUsersCommand cmd = new PersistEIAlertSubscriptionForOtherUsersCommand(
				sessionInfo, subscriptions, users 
		);
		cmd.execute();
		// Events are fired only after execute returns, so a failed save sends no notification.
		fireSubscriptionChangeEvent(sessionInfo, users, subscriptions.keySet());
	}

	/**
	 * Rejects a run group id without a category and a category without an id, and accepts only the
	 * AUTOMATED, ANALYTICAL and THRESHOLD categories.
	 */
	private void assertParams(ID runGroupId, EIType runGroupAlertCategory) throws WarrantyException
	{
		if ((runGroupId == null) && (runGroupAlertCategory != null))
		{
			throw new WarrantyException("Invalid parameter passed. The RunGroup Id must not be null for category "+runGroupAlertCategory);
		}
		if ((runGroupId != null) && (runGroupAlertCategory == null))
		{
			throw new WarrantyException("Invalid parameter passed. The RunGroup category must not be null for id "+runGroupId);
		}
		// The category check runs only when a category is given, so a (null, null) pair passes all
		// three checks.
		if ((runGroupAlertCategory != null) && (! EIType.AUTOMATED.equals(runGroupAlertCategory)) 
				&& (! EIType.ANALYTICAL.equals(runGroupAlertCategory))
				&& (! EIType.THRESHOLD.equals(runGroupAlertCategory))
		)
		{
			throw new IllegalArgumentException("Unknown Emerging Issues type: "+runGroupAlertCategory);
		}
	}
	
	private EIAlertSubscriptionHolder getEIAlertSubscriptions(SessionInfo sessionInfo, EIType eiType, ID runGroupId, String userUniqueName, Locale locale) throws WarrantyException
	{
        FetchEIRunGroupAlertSubscriptionCommand cmd = new FetchEIRunGroupAlertSubscriptionCommand(
				sessionInfo, eiType, runGroupId, userUniqueName, locale
		);
		EIAlertSubscriptionHolder holder = (EIAlertSubscriptionHolder) cmd.execute();
		return holder;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public List getMySubscribedAlertsKeys(SessionInfo sessionInfo, EIType eiType,
			EIAlertOrganizer alertOrganizer) throws WarrantyException 
	{
		// No assertParams check is made here; the EI type and organizer go straight to the
		// command.
		FetchMySubscribedEIAlertsKeysCommand alertsKeysCommand = new  FetchMySubscribedEIAlertsKeysCommand(sessionInfo, eiType, alertOrganizer);
		List accessibleAlertKeys = (List) alertsKeysCommand.execute();
		return accessibleAlertKeys;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void close(SessionInfo sessionInfo)
	{
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public List<EIAlertSubscriptionSummary> getAlertSubscriptionSummaries(SessionInfo sessionInfo) throws WarrantyException
	{
		// Fetches every warranty user and the names of active subscribers, then merges them into
		// one summary entry per user.
		FetchAllWarrantyUsersCommand cmd = new FetchAllWarrantyUsersCommand(sessionInfo);
		List<IdentityInfo> allUsers = (List<IdentityInfo>) cmd.execute();
		FetchEIAlertActiveSubscribersCommand cmd2 = new FetchEIAlertActiveSubscribersCommand(sessionInfo);
		List<String> activeSubcribers = (List<String>) cmd2.execute();
		List<EIAlertSubscriptionSummary> summary = createEIAlertSubscriptionSummary(allUsers, activeSubcribers);
		return summary;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public EIAlertSubscriptionHolder getAvailableAlertSubscriptions(
			SessionInfo sessionInfo, ID runGroupId, EIType runGroupAlertCategory)
			throws WarrantyException 
	{
		// No parameter check is made here; note that the command takes the category before the run
		// group id.
		FetchEIAvailableSubscriptionsCommand cmd = new FetchEIAvailableSubscriptionsCommand(sessionInfo, runGroupAlertCategory, runGroupId);
		return (EIAlertSubscriptionHolder) cmd.execute();
	}
	

	/**
	 * The method merges two list as an EIAlertSubscriptionSummary list
	 * @param allUsers all warranty users
	 * @param activeSubcribers names of the users that have subscriptions
	 * @return one summary entry per user
	 */
	private List<EIAlertSubscriptionSummary> createEIAlertSubscriptionSummary(List<IdentityInfo> allUsers, List<String> activeSubcribers)
	{
		List<EIAlertSubscriptionSummary> summary = new ArrayList<EIAlertSubscriptionSummary>();
		for (int index=0; index < allUsers.size(); index++)
		{
			IdentityInfo user = allUsers.get(index);
			boolean hasSubscriptions = false;
			// Each user's name is trimmed before it is compared with the subscriber names, so a
			// name such as "abc " still matches "abc"; a null subscriber list marks every user as
			// having no subscriptions.
			if ((activeSubcribers != null) 
					&& activeSubcribers.contains(user.getName().trim())
			)
			{
				hasSubscriptions = true;
			}
			// The UserIdentity keeps the untrimmed name.
			UserIdentity userId = new UserIdentity(user.getName(), user.getDisplayName());
			EIAlertSubscriptionSummary entry = new EIAlertSubscriptionSummary(userId, hasSubscriptions);
			summary.add(entry);
		}
		return summary;
	}
	
	/**
	 * Sends callback to other users about a subscription change
	 * @param thisUser the user performing the updates
	 * @param users list of the affected users
	 * @param subscriptions the subscriptions that were updated
	 */
	private void fireSubscriptionChangeEvent(SessionInfo thisUser, List<UserIdentity> users, Collection<EIAlertSubscription> subscriptions)
	{
		// trim thisUser from the users list
		ArrayList<UserIdentity> affectedUsers = new ArrayList<UserIdentity>(users.size());
		// The caller is removed by UserIdentity equality with the session's identity, so the
		// caller is never notified of their own change.
		int len = users.size();
		for (int i=0; i < len; i++)
		{
			UserIdentity user = users.get(i);
			if ( ! user.equals(thisUser.getUserIdentity()))
			{
				affectedUsers.add(user);
			}
		}
		if ( ! affectedUsers.isEmpty())
		{
			//collect the alert categories of the updated subscriptions
			HashSet<EIType> eiTypes = new HashSet<EIType>();
			// A set collects the distinct categories so that one event goes out per category, not
			// per subscription; for example, three threshold subscriptions and one automated
			// subscription yield two events.
			Iterator<EIAlertSubscription> itr = subscriptions.iterator();
			while (itr.hasNext())
			{
				EIAlertSubscription sub = itr.next();
				eiTypes.add(sub.getRunGroupAlertCategory());
			}
			// The callback service is looked up by bean name from the application context on each
			// call.
			RemoteCallBackImpl cbi = (RemoteCallBackImpl)AppCon.getApplicationContext().getBean("WarrantyCallbackService");
			Iterator<EIType> itr1 = eiTypes.iterator();
			while (itr1.hasNext())
			{
				EIType eiType = itr1.next();
				// Each event carries the caller as its source and has no analysis; the same list
				// of affected users is attached to every event sent.
				EIAnalysisEvent event = new EIAnalysisEvent(thisUser, null,
					EIAnalysisEvent.EVENT_TYPE_SUBSCRIPTION_CHANGE,
					thisUser.getUserIdentity());
				event.setEIType(eiType);
				event.setAffectedUsers(affectedUsers);
				cbi.broadcastEvent(event);
			}
		}
	}
}
