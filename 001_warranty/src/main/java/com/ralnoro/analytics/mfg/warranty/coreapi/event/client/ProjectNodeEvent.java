/*
 * Records which node of which project was added or updated, together with the initiating session's
 * ID and the initiating user. All fields are fixed at construction, and only the project ID has a
 * getter in this class.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.util.Locale;

/**
 * A project node was added or changed; sent to the sessions of the project.
 */
public class ProjectNodeEvent implements MessageInterface {
	private static final long serialVersionUID = 16448L;

	public static final EventType EVENT_TYPE_ADD = new EventType(1, "add");
	public static final EventType EVENT_TYPE_UPDATE = new EventType(2, "update");

	private final String _initiatingSessionId;
	private final ID _projectId;
	private final ID _nodeId;
	private final EventType _eventType;
	private final UserIdentity _initiator;

	public ProjectNodeEvent(SessionInfo initiatedBy, ID projectId, ID nodeId, EventType eventType, UserIdentity initiator) {
		// A null SessionInfo gives a null session ID rather than a NullPointerException.
		_initiatingSessionId = initiatedBy == null ? null : initiatedBy.getSessionId();
		_projectId = projectId;
		_nodeId = nodeId;
		_eventType = eventType;
		_initiator = initiator;
	}

	public ID getProjectId() {
		return _projectId;
	}

	/**
	 * The kind of change.
	 */
	public static class EventType extends EnumeratedType {
		private static final long serialVersionUID = 16448L;

		/**
		 * Private, so EVENT_TYPE_ADD and EVENT_TYPE_UPDATE are the only kinds that can exist.
		 */
		private EventType(int ord, String strRep) {
			super(ord, strRep);
		}

		protected String getStringResource(String rbKey, Locale locale) {
			return null;
		}
	}
}
