package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.util.EventListener;

/**
 * The listener a {@link SessionContextDependentCache} stores as a session attribute: it hands the
 * session's state changes (object removed, session destroyed) to a local listener.
 */
public final class RemoteSessionContextStateChangedListenerImpl implements RemoteSessionContextStateChangedListener {

    /**
     * A local listener of session context state changes.
     */
    public interface SessionContextStateChangedListener extends EventListener {
        void contextStateChanged(SessionContextStateChangedEvent stateChangedEvent);
    }

    private final SessionContextStateChangedListener _listener;

    /**
     * @param listener the local listener told of each state change
     */
    public RemoteSessionContextStateChangedListenerImpl(SessionContextStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public void contextStateChanged(SessionContextStateChangedEvent stateChangedEvent) {
        _listener.contextStateChanged(stateChangedEvent);
    }
}
