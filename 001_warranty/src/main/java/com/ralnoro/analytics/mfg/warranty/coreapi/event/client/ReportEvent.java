/*
 * Identifies a changed report by its ID, together with the kind of change, the initiating
 * session's ID and the initiating user. All of these are set once in the constructor, and this
 * class defines no getters for them.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.util.Locale;

/**
 * A report was changed; broadcast to all sessions.
 */
public class ReportEvent implements MessageInterface {
	private static final long serialVersionUID = 16448L;

	/**
	 * The only kind of change, since the private EventType constructor keeps other classes from
	 * creating more.
	 */
	public static final EventType EVENT_TYPE_UPDATE = new EventType(1, "update");

	private final String _initiatingSessionId;
	private final ID _reportId;
	private final EventType _eventType;
	private final UserIdentity _initiator;

	public ReportEvent(SessionInfo initiatedBy, ID reportId, EventType eventType, UserIdentity initiator) {
		// A null SessionInfo leaves the session ID null.
		_initiatingSessionId = initiatedBy == null ? null : initiatedBy.getSessionId();
		_reportId = reportId;
		_eventType = eventType;
		_initiator = initiator;
	}

	/**
	 * The kind of change.
	 */
	public static class EventType extends EnumeratedType {
		private static final long serialVersionUID = 16448L;

		private EventType(int ord, String strRep) {
			super(ord, strRep);
		}

		protected String getStringResource(String rbKey, Locale locale) {
			return null;
		}
	}
}
