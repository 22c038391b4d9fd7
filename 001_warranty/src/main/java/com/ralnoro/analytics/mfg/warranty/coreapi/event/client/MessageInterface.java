package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

import java.io.Serializable;

/**
 * A message (event) the mid-tier queues for, or broadcasts to, client sessions.
 */
public interface MessageInterface extends Serializable {
}
