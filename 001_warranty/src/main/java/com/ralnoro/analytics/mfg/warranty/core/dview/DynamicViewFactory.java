package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * Hands out the Dynamic View for a session. The view holds only the session and runs its
 * commands on demand, so each call returns a new, cheap view.
 */
public final class DynamicViewFactory {

	private DynamicViewFactory() {
	}

	/**
	 * Returns the Dynamic View that carries out its business functions for the given session.
	 * 
	 * @param si
	 *            session information, including sign-in ID
	 * @return the Dynamic View of the session
	 */
	public static DynamicView getInstance(SessionInfo si) {
		if (si == null) {
			throw new IllegalArgumentException("null session info");
		}
		return new DynamicView(si);
	}
}
