/*
 * Pairs a user with a flag saying whether that user has any alert subscriptions; both are fixed at
 * construction and have no accessors here.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;

/**
 * Whether a user has alert subscriptions.
 */
public class EIAlertSubscriptionSummary implements Serializable {
	private static final long serialVersionUID = 16448L;

	private UserIdentity _user;
	private boolean _hasSubscriptions;

	public EIAlertSubscriptionSummary(UserIdentity user, boolean hasSubscriptions) {
		_user = user;
		_hasSubscriptions = hasSubscriptions;
	}
}
