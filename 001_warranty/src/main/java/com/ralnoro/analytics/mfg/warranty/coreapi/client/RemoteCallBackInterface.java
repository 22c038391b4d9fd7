package com.ralnoro.analytics.mfg.warranty.coreapi.client;

/**
 * The mid-tier's per-session event queues.
 */
public interface RemoteCallBackInterface {

	public void createClientQueue(String sessionId, String userUniqueName);

	public void destroyClientQueue(String sessionId);
}
