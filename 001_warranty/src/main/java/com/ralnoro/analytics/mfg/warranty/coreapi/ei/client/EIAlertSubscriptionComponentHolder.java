package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.List;

/**
 * The components of a subscription, the component used for new ones, and the attributes they may use.
 */
public class EIAlertSubscriptionComponentHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _subscriptionId;
	private List _subscriptionComponents;
	private EIAlertSubscriptionComponent _defaultComponentState;
	private EIAlertSubscriptionComponentAttributeHolder _holder;
	private boolean _accessible = true;

	public void setSubscriptionId(ID subscriptionId) {
		_subscriptionId = subscriptionId;
	}

	public void setSubscriptionComponents(List subscriptionComponents) {
		_subscriptionComponents = subscriptionComponents;
	}

	public void setDefaultComponentState(EIAlertSubscriptionComponent defaultComponentState) {
		_defaultComponentState = defaultComponentState;
	}

	public void setHolder(EIAlertSubscriptionComponentAttributeHolder holder) {
		_holder = holder;
	}

	/**
	 * Whether the user may see the subscription's run group.
	 */
	public void setAccessibilty(boolean accessible) {
		_accessible = accessible;
	}
}
