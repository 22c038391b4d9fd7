package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

/**
 * Tells listeners that the connection to the mid-tier went down or came back.
 */
public class ConnectionDownEvent implements MessageInterface {
	private static final long serialVersionUID = 16448L;

	private final boolean _connectionDown;

	public ConnectionDownEvent(boolean connectionDown) {
		_connectionDown = connectionDown;
	}

	public boolean isConnectionDown() {
		return _connectionDown;
	}
}
