/*
 * Callback interface through which a listener receives a MessageInterface.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

/**
 * Receives messages.
 */
public interface MessageListenerInterface {

	public void onMessage(MessageInterface msg);
}
