package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The mid-tier's service for a user's own emerging issues: subscriptions and subscribed alerts.
 */
public interface RemoteMyEIWorkspaceInterface extends RemoteBaseEIWorkspaceInterface {

	/**
	 * The keys (Integer) of the alerts of the organizer the user subscribed to.
	 */
	public List getMySubscribedAlertsKeys(SessionInfo sessionInfo, EIType eiType, EIAlertOrganizer alertOrganizer)
			throws WarrantyException;
}
