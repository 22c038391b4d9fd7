package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageInterface;

import java.util.List;

/**
 * The mid-tier's per-session event queues.
 */
public interface RemoteCallBackInterface {

	public void createClientQueue(String sessionId, String userUniqueName);

	public void destroyClientQueue(String sessionId);

	/**
	 * Drains the session's queue, waiting a while for messages when it is empty; null when none
	 * came.
	 */
	public List<MessageInterface> getMessages(String sessionId) throws WarrantyException;
}
