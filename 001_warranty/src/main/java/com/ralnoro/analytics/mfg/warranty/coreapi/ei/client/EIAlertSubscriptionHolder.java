/*
 * Carries a user's list of subscriptions together with the component holder used to edit them;
 * both are stored as the references given, and this class has no getters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import java.io.Serializable;
import java.util.List;

/**
 * A user's subscriptions with the component holder to edit them.
 */
public class EIAlertSubscriptionHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private List _subscriptions;
	private EIAlertSubscriptionComponentHolder _componentHolder;

	public void setSubscriptions(List subscriptions) {
		_subscriptions = subscriptions;
	}

	public void setComponentHolder(EIAlertSubscriptionComponentHolder componentHolder) {
		_componentHolder = componentHolder;
	}
}
