/* Stand-in for the vendor platform's session context state change event (see README, "Stand-ins"). */
package com.ralnoro.services.session;

import java.io.Serializable;

public class SessionContextStateChangedEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The listener was removed from the session. */
	public static final int OBJECT_REMOVED = 1;
	/** The session was destroyed. */
	public static final int SESSION_CONTEXT_DESTROYED = 2;

	private final transient SessionContextInterface sessionContext;
	private final int stateChange;

	public SessionContextStateChangedEvent(SessionContextInterface sessionContext, int stateChange) {
		this.sessionContext = sessionContext;
		this.stateChange = stateChange;
	}

	public SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	public int getStateChange() {
		return stateChange;
	}

	@Override
	public String toString() {
		return "SessionContextStateChangedEvent[" + (stateChange == OBJECT_REMOVED ? "OBJECT_REMOVED"
			: stateChange == SESSION_CONTEXT_DESTROYED ? "SESSION_CONTEXT_DESTROYED" : String.valueOf(stateChange)) + "]";
	}
}
