/*
 * Captures the initiating session's ID, the refreshed data sources and the initiating user once,
 * at construction.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The data warehouse of some data sources was refreshed; broadcast to all sessions.
 */
public class WarehouseRefreshEvent implements MessageInterface {
	private static final long serialVersionUID = 16448L;

	private final String _initiatingSessionId;
	private final ArrayList _dataSources;
	private final UserIdentity _initiator;

	public WarehouseRefreshEvent(SessionInfo initiatedBy, Collection dataSources, UserIdentity initiator) {
		_initiatingSessionId = initiatedBy == null ? null : initiatedBy.getSessionId();
		// Copies the collection so later changes by the caller don't alter the event; a null
		// collection becomes an empty list.
		_dataSources = dataSources == null ? new ArrayList() : new ArrayList(dataSources);
		_initiator = initiator;
	}
}
