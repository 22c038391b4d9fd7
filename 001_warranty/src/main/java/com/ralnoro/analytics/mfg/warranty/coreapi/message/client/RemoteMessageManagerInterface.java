/*
 * Declares the three calls of the message service. Each takes the caller's session and answers a
 * raw List of LinkItem, NewsItem or DataWarehouseRefreshInfo elements, or throws
 * WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.message.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The mid-tier's message service: links, news and warehouse refresh notices.
 */
public interface RemoteMessageManagerInterface {

	public List getLinks(SessionInfo si) throws WarrantyException;

	public List getNews(SessionInfo si) throws WarrantyException;

	public List getWarehouseRefreshItems(SessionInfo si) throws WarrantyException;
}
