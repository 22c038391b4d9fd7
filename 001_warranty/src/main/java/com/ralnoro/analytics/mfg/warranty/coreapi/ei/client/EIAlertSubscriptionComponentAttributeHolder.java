package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import java.io.Serializable;

/**
 * The attributes a subscription component may use.
 */
public class EIAlertSubscriptionComponentAttributeHolder implements Serializable {
	private static final long serialVersionUID = 16448L;
}
