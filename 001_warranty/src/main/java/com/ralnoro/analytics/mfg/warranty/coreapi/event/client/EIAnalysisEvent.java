/*
 * Carries which emerging issues analysis changed and how, as a serializable message. The
 * constructor fixes the initiating session's ID, the analysis ID, the change kind and the
 * initiator. The EI type and the affected users are filled in afterwards through their setters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.event.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An emerging issues analysis or the alert subscriptions changed; broadcast to all sessions.
 */
public class EIAnalysisEvent implements MessageInterface {
	private static final long serialVersionUID = 16448L;

	public static final EventType EVENT_TYPE_UPDATE = new EventType(1, "update");
	public static final EventType EVENT_TYPE_SUBSCRIPTION_CHANGE = new EventType(2, "subscriptionChange");

	private final String _initiatingSessionId;
	private final ID _eiAnalysisId;
	private final EventType _eventType;
	private final UserIdentity _initiator;
	/**
	 * Not final, unlike the fields above, so it stays null unless setEIType is called after
	 * construction.
	 */
	private EIType _eiType;
	/**
	 * Stays null unless setAffectedUsers is called.
	 */
	private ArrayList<UserIdentity> _affectedUsers;

	public EIAnalysisEvent(SessionInfo initiatedBy, ID eiAnalysisId, EventType eventType, UserIdentity initiator) {
		// Only the session ID is kept, not the SessionInfo; a null session leaves the ID null
		// instead of failing.
		_initiatingSessionId = initiatedBy == null ? null : initiatedBy.getSessionId();
		_eiAnalysisId = eiAnalysisId;
		_eventType = eventType;
		_initiator = initiator;
	}

	public void setEIType(EIType eiType) {
		_eiType = eiType;
	}

	/**
	 * The users whose subscriptions changed.
	 */
	public void setAffectedUsers(ArrayList<UserIdentity> users) {
		// The list is stored as passed, not copied, so later changes the caller makes to it show
		// in the event.
		_affectedUsers = users;
	}

	/**
	 * The kind of change.
	 */
	public static class EventType extends EnumeratedType {
		private static final long serialVersionUID = 16448L;

		/**
		 * Private, so EVENT_TYPE_UPDATE and EVENT_TYPE_SUBSCRIPTION_CHANGE are the only instances.
		 */
		private EventType(int ord, String strRep) {
			super(ord, strRep);
		}

		protected String getStringResource(String rbKey, Locale locale) {
			return null;
		}
	}
}
