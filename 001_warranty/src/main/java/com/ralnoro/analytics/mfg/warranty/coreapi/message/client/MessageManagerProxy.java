/*
 * Binds one session to the remote message service. Each method forwards to the matching
 * RemoteMessageManagerInterface call with the stored SessionInfo and returns that call's list
 * unchanged. Any WarrantyException passes straight through.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.message.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * Calls the message service for one session.
 */
public class MessageManagerProxy {
	/**
	 * Passed on every call, so all requests from this proxy run as the same session.
	 */
	private final SessionInfo _si;
	private final RemoteMessageManagerInterface _remote;

	public MessageManagerProxy(SessionInfo si, RemoteMessageManagerInterface remote) {
		_si = si;
		_remote = remote;
	}

	/** The LinkItem list. */
	public List getLinks() throws WarrantyException {
		return _remote.getLinks(_si);
	}

	/** The NewsItem list. */
	public List getNews() throws WarrantyException {
		return _remote.getNews(_si);
	}

	/** The DataWarehouseRefreshInfo list. */
	public List getWarehouseRefreshItems() throws WarrantyException {
		return _remote.getWarehouseRefreshItems(_si);
	}
}
