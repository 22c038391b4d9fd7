/* Stand-in for the vendor platform's base of host hooks for prompt XML writing (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.xmlpersist.IntegratedWritingContext;

/** Base of host hooks: holds the metadata server of the write and knows no objects until a subclass does. */
public abstract class BaseIntegratedWritingContext implements IntegratedWritingContext {
	private Object _server;

	public Object getServer() {
		return _server;
	}

	/** Sets the metadata server that prompt objects refer to while written. */
	public void setServer(Object server) {
		_server = server;
	}

	public String getReference(Object obj) {
		return null;
	}
}
