/*
 * Keeps values cached per session and per cache instance, and drops them when the session ends.
 * Each instance holds two maps keyed by the session's entity key: one from cache key to value, and
 * one to the end listeners to call when that session ends. Registering the first end listener for
 * a session stores a remote state-changed listener on the session, under an attribute name built
 * from this instance's UUID. Ending a session, through removeSession or a state 1 or 2 event,
 * empties both maps for that key, removes the attribute, and calls each end listener after the map
 * locks are released. Where both maps are locked, the cached-objects map is always taken before
 * the listener-list map.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances can only be made through getNewInstance, since the constructor is private, so each one
 * is in the static registry and can be found again from its getID string.
 */
public final class SessionContextDependentCache
        implements
            RemoteSessionContextStateChangedListenerImpl.SessionContextStateChangedListener {

    /**
     * Registry of every instance made by getNewInstance, keyed by its UUID; the synchronized
     * wrapper makes each single put and get call thread-safe for getNewInstance and getInstance.
     */
    private static Map<UUID, SessionContextDependentCache> cache = Collections
            .synchronizedMap(new HashMap<UUID, SessionContextDependentCache>());

    /**
     * Prefix of the session attribute name; _addListener and removeOverallListener append an
     * underscore and this instance's UUID, so each cache instance owns its own attribute on a
     * session and two instances never share one remote listener.
     */
    private static String SCDC_END_SESSION_LISTENER = "iquery."
            + SessionContextDependentCache.class.getSimpleName() + "_sessionEndListener";

    /**
     * Identity of this instance, set once in the constructor; it keys the static registry and
     * forms the session attribute name.
     */
    private UUID uuid = null;

    private static final Logger _logger = LogManager
            .getLogger(SessionContextDependentCache.class);

    /**
     * Registers the instance before returning it, so its getID value works with getInstance at
     * once.
     */
    public static SessionContextDependentCache getNewInstance() {
        SessionContextDependentCache scdc = new SessionContextDependentCache();
        cache.put(scdc.uuid, scdc);
        return scdc;
    }

    /**
     * Returns null for a well-formed UUID that was never registered, while UUID.fromString throws
     * IllegalArgumentException for a string that is not in UUID form.
     */
    public static SessionContextDependentCache getInstance(String id) {
        UUID key = UUID.fromString(id);
        SessionContextDependentCache scdc = cache.get(key);
        return scdc;
    }

    /**
     * The random UUID is what keeps instances apart both in the static registry and in session
     * attribute names.
     */
    private SessionContextDependentCache() {
        uuid = UUID.randomUUID();
    }

    /** Each objects are stored by session entity key, so that each session do not share cached objects **/
    private final Map<String, Map<String, Object>> _cachedSessionObjects = Collections
            .synchronizedMap(new HashMap<String, Map<String, Object>>());

    /** session end listeners are stored by session entity key to be a bit more
     * efficient, so that we only find and iterate the listeners for a specific session **/
    private final Map<String, List<SessionContextEndListener>> _sessionEndListenerLists = Collections
            .synchronizedMap(new HashMap<String, List<SessionContextEndListener>>());

    /**
     * Reads one value under the lock on the cached-objects map, so it cannot interleave with put,
     * removal or session end. Returns null when the session has no entry, the key is absent, the
     * stored value is null, or the entity key cannot be read.
     */
    public Object get(SessionContextInterface session, String key) {
        Object cachedValue = null;
        // The isDebugEnabled guard matters here because building the lock description calls
        // hashCode on the whole map.
        if (_logger.isDebugEnabled())
            _logger.debug("get(s,k): About to sync on " + _objSyncMsgString(this._cachedSessionObjects));
        synchronized (this._cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("get(s,k): Started sync on " + _objSyncMsgString(this._cachedSessionObjects));
            try {
                cachedValue = _get(session, key);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("get(s,k): Ending sync on " + _objSyncMsgString(this._cachedSessionObjects));
            }
        }
        return cachedValue;
    }

    /**
     * Must run with the cached-objects lock held. A RemoteException from getEntityKey is logged as
     * an error and turned into a null result rather than thrown.
     */
    private Object _get(SessionContextInterface session, String key) {
        Object cachedValue = null;
        try {
            String sessionKey = session.getEntityKey();
            Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
            if (sessionObjects != null) {
                cachedValue = sessionObjects.get(key);
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
        return cachedValue;
    }

    /**
     * Stores a value without registering an end listener, so this call sets no session attribute;
     * the value is still dropped when removeSession is called for the session.
     */
    public void put(SessionContextInterface session, String key, Object value)
            throws SessionContextDependentCacheException {
        put(session, key, value, null);
    }

    /**
     * Stores a value and an optional end listener under the cached-objects lock. The listener-list
     * lock is taken inside through addSessionContextEndListener, which re-enters the
     * cached-objects lock this thread already holds.
     */
    public void put(SessionContextInterface session, String key, Object value,
            SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {
        if (_logger.isDebugEnabled())
            _logger.debug("put(s,k,v,l): About to sync on " + _objSyncMsgString(this._cachedSessionObjects));
        synchronized (this._cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("put(s,k,v,l): Started sync on " + _objSyncMsgString(this._cachedSessionObjects));
            try {
                _put(session, key, value, sessionEndListener);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("put(s,k,v,l): Ending sync on " + _objSyncMsgString(this._cachedSessionObjects));
            }
        }
    }

    /**
     * The listener is registered before the value is stored, so if registration throws, the value
     * is not cached. A null listener is skipped by addSessionContextEndListener. The inner map for
     * a session is created on the first put, and a second put with the same key replaces the
     * earlier value.
     */
    private void _put(SessionContextInterface session, String key, Object value,
            SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {
        this.addSessionContextEndListener(session, sessionEndListener);
        try {
            String sessionKey = session.getEntityKey();
            Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
            if (sessionObjects == null) {
                sessionObjects = new HashMap<String, Object>();
                this._cachedSessionObjects.put(sessionKey, sessionObjects);
            }
            sessionObjects.put(key, value);
        } catch (RemoteException e) {
            MessageFormatter msg = logNoEntityKey(e);
            // Unlike get, a failed entity-key lookup is thrown here, wrapped with the logged
            // message, so the caller knows the value was not stored.
            throw new SessionContextDependentCacheException(msg, e);
        }
    }

    /**
     * Removes one key under the cached-objects lock; the end listeners for the session stay
     * registered.
     */
    public void removeCachedValue(SessionContextInterface session, String key) {
        if (_logger.isDebugEnabled())
            _logger.debug(
                    "removeCachedValue(s,k): About to sync on " + _objSyncMsgString(this._cachedSessionObjects));
        synchronized (this._cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("removeCachedValue(s,k): Started sync on " + _objSyncMsgString(this._cachedSessionObjects));
            try {
                _remove(session, key);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug(
                            "removeCachedValue(s,k): Ending sync on " + _objSyncMsgString(this._cachedSessionObjects));
            }
        }
    }

    /**
     * Must run with the cached-objects lock held. Example: a session with keys a and b keeps its
     * inner map after a is removed, and loses its map entry after b is removed; removing an absent
     * key changes nothing.
     */
    private void _remove(SessionContextInterface session, String key) {
        try {
            String sessionKey = session.getEntityKey();
            Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
            if (sessionObjects != null) {
                sessionObjects.remove(key);
                if (sessionObjects.isEmpty()) {
                    // if all the keys are removed, remove the map
                    this._cachedSessionObjects.remove(sessionKey);
                }
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
    }

    /**
     * Builds the key list under the lock, so the caller can iterate it while other threads change
     * the cache. Returns null, not an empty list, when the session has no entry or its entity key
     * cannot be read.
     */
    public List<String> getSessionContextCacheKeys(SessionContextInterface session) {
        if (_logger.isDebugEnabled())
            _logger.debug(
                    "getSessionContextCacheKeys(s): About to sync on " + _objSyncMsgString(this._cachedSessionObjects));
        synchronized (this._cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug(
                        "getSessionContextCacheKeys(s): Started sync on " + _objSyncMsgString(this._cachedSessionObjects));
            try {
                return _getKeys(session);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("getSessionContextCacheKeys(s): Ending sync on "
                            + _objSyncMsgString(this._cachedSessionObjects));
            }
        }
    }

    private List<String> _getKeys(SessionContextInterface session) {
        try {
            String sessionKey = session.getEntityKey();
            Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
            if (sessionObjects == null)
                return null;
            // A separate list is returned because a keySet view would stay tied to the live inner
            // map outside the lock.
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : sessionObjects.keySet()) {
                keys.add(key);
            }
            return keys;
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
        return null;
    }

    /**
     * A null listener returns before any locking. Otherwise it takes the cached-objects lock and
     * then the listener-list lock, the same order as every other method that holds both, so
     * threads using this cache cannot deadlock against each other on these two maps.
     */
    public void addSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {
        if (sessionEndListener == null) {
            return;
        }
        if (_logger.isDebugEnabled())
            _logger.debug("addSessionContextEndListener(s,l): About to sync on "
                    + _objSyncMsgString(this._cachedSessionObjects));
        synchronized (this._cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("addSessionContextEndListener(s,l): Started sync on "
                        + _objSyncMsgString(this._cachedSessionObjects));
            try {
                if (_logger.isDebugEnabled())
                    _logger.debug("addSessionContextEndListener(s,l): About to sync on "
                            + _objSyncMsgString(this._sessionEndListenerLists));
                synchronized (this._sessionEndListenerLists) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("addSessionContextEndListener(s,l): Started sync on "
                                + _objSyncMsgString(this._sessionEndListenerLists));
                    try {
                        _addListener(session, sessionEndListener);
                    } finally {
                        if (_logger.isDebugEnabled())
                            _logger.debug("addSessionContextEndListener(s,l): Ending sync on "
                                    + _objSyncMsgString(this._sessionEndListenerLists));
                    }
                }
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("addSessionContextEndListener(s,l): Ending sync on "
                            + _objSyncMsgString(this._cachedSessionObjects));
            }
        }
    }

    /**
     * Runs with both locks held. First makes sure the session carries this instance's remote
     * state-changed listener, then appends the end listener to the session's list. Any failure in
     * reading or setting the attribute is logged as an error and thrown as
     * SessionContextDependentCacheException, leaving the list unchanged.
     */
    private void _addListener(SessionContextInterface session,
            SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {

        // Same name that removeOverallListener builds, so the attribute set here is the one
        // removed when the session ends.
        String scdcKey = SCDC_END_SESSION_LISTENER + "_" + uuid.toString();
        RemoteSessionContextStateChangedListener listener = null;
        try {
            // IllegalStateException and RemoteException are handled alike. If some other type is
            // stored under this name, the cast throws ClassCastException, which is not caught
            // here.
            listener = (RemoteSessionContextStateChangedListener) session.getAttribute(scdcKey);
        } catch (IllegalStateException e) {
            _logger.debug(
                    "Could not find the Remote State Changed Listener", e);

            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "SessionContextDependentCacheNoListener.fmt.txt",
                    e.getLocalizedMessage());

            _logger.error(msg, e);
            throw new SessionContextDependentCacheException(msg, e);
        } catch (RemoteException e) {
            _logger.debug(
                    "Could not find the Remote State Changed Listener", e);

            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "SessionContextDependentCacheNoListener.fmt.txt",
                    e.getLocalizedMessage());

            _logger.error(msg, e);
            throw new SessionContextDependentCacheException(msg, e);
        }

        // Only the first registration for a session creates the remote listener; later calls find
        // the attribute and reuse it, so one remote listener per session serves every end listener
        // of this instance.
        if (listener == null) {
            try {
                // The new remote listener receives this instance, which implements the listener
                // interface nested in that class.
                listener = new RemoteSessionContextStateChangedListenerImpl(this);
                session.setAttribute(scdcKey, listener);
            } catch (IllegalStateException e) {
                _logger.debug(
                        "Could not add 'this' as the Remote State Changed Listener", e);

                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                        "SessionContextDependentCacheNoListener.fmt.txt",
                        e.getLocalizedMessage());

                _logger.error(msg, e);
                throw new SessionContextDependentCacheException(msg, e);
            } catch (RemoteException e) {
                _logger.debug(
                        "Could not add 'this' as the Remote State Changed Listener", e);

                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                        "SessionContextDependentCacheNoListener.fmt.txt",
                        e.getLocalizedMessage());

                _logger.error(msg, e);
                throw new SessionContextDependentCacheException(msg, e);
            }
        }

        try {
            String sessionKey = session.getEntityKey();
            List<SessionContextEndListener> sessionEndListeners = this._sessionEndListenerLists
                    .get(sessionKey);
            // The list for a session is created on its first listener, keyed the same way as the
            // value map.
            if (sessionEndListeners == null) {
                sessionEndListeners = new ArrayList<SessionContextEndListener>();
                this._sessionEndListenerLists.put(sessionKey, sessionEndListeners);
            }
            // contains uses equals, so adding an equal listener twice keeps one entry;
            // _removeListener, by contrast, matches by identity.
            if (!sessionEndListeners.contains(sessionEndListener)) {
                sessionEndListeners.add(sessionEndListener);
            }
        } catch (RemoteException e) {
            MessageFormatter msg = logNoEntityKey(e);
            throw new SessionContextDependentCacheException(msg, e);
        }
    }

    /**
     * Returns null for a null session; otherwise the result comes from ListUtils.newList, read
     * under both locks in the usual order.
     */
    public List<SessionContextEndListener> getSessionContextEndListeners(
            SessionContextInterface session) {
        if (session != null) {
            if (_logger.isDebugEnabled())
                _logger.debug("getSessionContextEndListeners(s): About to sync on "
                        + _objSyncMsgString(this._cachedSessionObjects));
            synchronized (this._cachedSessionObjects) {
                if (_logger.isDebugEnabled())
                    _logger.debug("getSessionContextEndListeners(s): Started sync on "
                            + _objSyncMsgString(this._cachedSessionObjects));
                try {
                    if (_logger.isDebugEnabled())
                        _logger.debug("getSessionContextEndListeners(s): About to sync on "
                                + _objSyncMsgString(this._sessionEndListenerLists));
                    synchronized (this._sessionEndListenerLists) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("getSessionContextEndListeners(s): Started sync on "
                                    + _objSyncMsgString(this._sessionEndListenerLists));
                        try {
                            return _getListeners(session);
                        } finally {
                            if (_logger.isDebugEnabled())
                                _logger.debug("getSessionContextEndListeners(s): Ending sync on "
                                        + _objSyncMsgString(this._sessionEndListenerLists));
                        }
                    }
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug("getSessionContextEndListeners(s): Ending sync on "
                                + _objSyncMsgString(this._cachedSessionObjects));
                }
            }
        }
        return null;
    }

    /**
     * A RemoteException from getEntityKey is logged as an error and gives a null result.
     */
    private List<SessionContextEndListener> _getListeners(SessionContextInterface session) {
        List<SessionContextEndListener> list = null;
        try {
            String sessionKey = session.getEntityKey();
            List<SessionContextEndListener> sessionEndListeners = this._sessionEndListenerLists
                    .get(sessionKey);
            list = ListUtils.newList(sessionEndListeners);
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
        return list;
    }

    /**
     * Removes only the listener and keeps the session's cached values.
     */
    public void removeSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener endListener) {
        removeSessionContextEndListener(session, endListener, false);
    }

    /**
     * With removeCachedValue true, every cached value of the session is dropped, not one key. The
     * remote state-changed listener attribute stays on the session either way.
     */
    public void removeSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener endListener, boolean removeCachedValue) {
        if (session != null) {
            if (_logger.isDebugEnabled())
                _logger.debug("removeSessionContextEndListener(s,l): About to sync on "
                        + _objSyncMsgString(this._cachedSessionObjects));
            synchronized (this._cachedSessionObjects) {
                if (_logger.isDebugEnabled())
                    _logger.debug("removeSessionContextEndListener(s,l): Started sync on "
                            + _objSyncMsgString(this._cachedSessionObjects));
                try {
                    if (_logger.isDebugEnabled())
                        _logger.debug("removeSessionContextEndListener(s,l): About to sync on "
                                + _objSyncMsgString(this._sessionEndListenerLists));
                    synchronized (this._sessionEndListenerLists) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removeSessionContextEndListener(s,l): Started sync on "
                                    + _objSyncMsgString(this._sessionEndListenerLists));
                        try {
                            _removeListener(session, endListener, removeCachedValue);
                        } finally {
                            if (_logger.isDebugEnabled())
                                _logger.debug("removeSessionContextEndListener(s,l): Ending sync on "
                                        + _objSyncMsgString(this._sessionEndListenerLists));
                        }
                    }
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug("removeSessionContextEndListener(s,l): Ending sync on "
                                + _objSyncMsgString(this._cachedSessionObjects));
                }
            }
        }
    }

    /**
     * Removes every occurrence of the listener compared by identity, then drops the session's map
     * entries when both the value map and the listener list are absent or empty. Example: listener
     * L alone and no cached values; removing L empties the list, sessionObjects is null, so the
     * list entry goes. With one cached value and removeCachedValue false, the empty list entry
     * stays.
     */
    private void _removeListener(SessionContextInterface session,
            SessionContextEndListener endListener, boolean removeCachedValue) {
        try {
            String sessionKey = session.getEntityKey();
            List<SessionContextEndListener> sessionEndListeners = this._sessionEndListenerLists
                    .get(sessionKey);

            if (sessionEndListeners != null) {
                Iterator<SessionContextEndListener> itListens = sessionEndListeners.iterator();
                while (itListens.hasNext()) {
                    SessionContextEndListener listener = itListens.next();
                    if (listener == endListener) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removing listener: " + listener);
                        // Removing through the iterator keeps the loop valid while the list
                        // shrinks; removing from the list directly would lead to
                        // ConcurrentModificationException.
                        itListens.remove();
                    }
                }
            }

            Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
            // Setting sessionObjects to null makes the check below treat the values as gone.
            if (sessionObjects != null && removeCachedValue) {
                this._cachedSessionObjects.remove(sessionKey);
                sessionObjects = null; // kill reference
            }

            if ((sessionObjects == null || sessionObjects.isEmpty())
                    && (sessionEndListeners == null || sessionEndListeners.isEmpty())) {
                // Each removal runs only for an entry that was present.
                if (sessionEndListeners != null) {
                    this._sessionEndListenerLists.remove(sessionKey);
                }
                if (sessionObjects != null) {
                    this._cachedSessionObjects.remove(sessionKey);
                }
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("Cleared cached sesssion objects: " + sessionObjects);
                _logger.debug("Cleared listeners ");
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
    }

    /**
     * Ends a session from the caller's side. While the locks are held it takes the session's
     * listeners out, drops its cached values and removes the session attribute. It then notifies
     * the listeners after the locks are released.
     */
    public void removeSession(SessionContextInterface session) {
        if (session != null) {
            String sessionKey = null;
            try {
                // If the entity key cannot be read, sessionKey stays null. No map is touched and
                // no listener is called, but the attribute is still removed.
                sessionKey = session.getEntityKey();
            } catch (RemoteException e) {
                logNoEntityKey(e);
            }
            // Synchronize to avoid operations on cache objects while a session is ending
            if (_logger.isDebugEnabled())
                _logger.debug("removeSession(s): About to sync on "
                        + _objSyncMsgString(this._cachedSessionObjects));
            List<SessionContextEndListener> listeners = null;
            synchronized (this._cachedSessionObjects) {
                try {
                    if (sessionKey != null) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removeSession(s): About to sync on "
                                    + _objSyncMsgString(this._sessionEndListenerLists));
                        synchronized (this._sessionEndListenerLists) {
                            if (_logger.isDebugEnabled())
                                _logger.debug("removeSession(s): Started sync on "
                                        + _objSyncMsgString(this._sessionEndListenerLists));
                            try {
                                // Taking the list out, rather than reading it, means a later or
                                // concurrent end of the same session finds nothing and cannot
                                // notify the same listeners twice.
                                listeners = this._sessionEndListenerLists.remove(sessionKey);
                            } finally {
                                if (_logger.isDebugEnabled())
                                    _logger.debug("removeSession(s): Ending sync on "
                                            + _objSyncMsgString(this._sessionEndListenerLists));
                            }
                        }

                        _removeCached(sessionKey);
                    }

                    // State 1 is passed so that a missing attribute is logged as an error; only
                    // state 2 suppresses that report.
                    int stateChanged = 1;
                    removeOverallListener(session, stateChanged);
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug(
                                "removeSession(s): Ending sync on " + _objSyncMsgString(this._cachedSessionObjects));
                }
            }
            // Notify listeners outside the synchronize block
            if (listeners != null) {
                Iterator<SessionContextEndListener> listIterator = listeners.iterator();
                while (listIterator.hasNext()) {
                    SessionContextEndListener listener = listIterator.next();
                    if (_logger.isDebugEnabled())
                        _logger.debug("Ending for listener: " + listener);
                    // An exception from sessionEnd propagates out of this method and skips the
                    // remaining listeners and the clear; the cache entries were already removed
                    // above.
                    listener.sessionEnd(session);
                }
                // The detached list is no longer reachable from the listener map, so clearing it
                // only drops its references.
                listeners.clear();
            }
        }
    }/* removeSession() */

    /**
     * Runs with the cached-objects lock held. Clearing the inner map before removing its entry
     * empties it for anyone still holding that map object.
     */
    private void _removeCached(String sessionKey) {
        // clear the cached objects
        Map<String, Object> sessionObjects = this._cachedSessionObjects.get(sessionKey);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Clearing cached sesssion objects: " + sessionObjects);
        }
        if (sessionObjects != null) {
            sessionObjects.clear();
        }
        // kill that entry in the cache
        this._cachedSessionObjects.remove(sessionKey);
    }

    /**
     * Removes this instance's attribute from the session. Errors are logged, never thrown, so
     * ending a session goes on. An IllegalStateException with state 2 is silent, while a
     * RemoteException is logged at error level whatever the state.
     */
    private void removeOverallListener(SessionContextInterface session, int stateChanged) {
        String scdcKey = SCDC_END_SESSION_LISTENER + "_" + uuid.toString();
        // Remove the state listener from the session
        try {
            session.removeAttribute(scdcKey);
        } catch (IllegalStateException e) {
            // state 2 is the destroyed session, where a missing listener is expected
            if (stateChanged != 2) {
                _logger.debug("Could not find the Remote State Changed Listener to remove",
                        e);

                // The resource-bundle message is only built when error logging is on.
                if (_logger.isEnabled(Level.ERROR)) {
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                            "SessionContextDependentCacheNoListener.fmt.txt",
                            e.getLocalizedMessage());
                    _logger.error(msg, e);
                }
            }

        } catch (RemoteException e) {
            _logger.debug("Could not find the Remote State Changed Listener to remove", e);
            if (_logger.isEnabled(Level.ERROR)) {
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                        "SessionContextDependentCacheNoListener.fmt.txt",
                        e.getLocalizedMessage());
                _logger.error(msg, e);
            }
        }
        if (_logger.isDebugEnabled())
            _logger.debug("Ending sync on " + _objSyncMsgString(this._cachedSessionObjects));
    }

    /**
     * String form of the UUID, accepted by getInstance.
     */
    public String getID() {
        return uuid.toString();
    }

    /**
     * Callback for code that must react when a session this cache holds data for ends;
     * removeSession and contextStateChanged call it only after that session's entries are gone.
     */
    public interface SessionContextEndListener extends EventListener {
        public void sessionEnd(SessionContextInterface session);
    }

    /**
     * This method is called when the state of a session context changes.
     * 
     * @param stateChangedEvent
     *            event object which contains information about the event that
     *            occurred.
     */
    @Override
    public synchronized void contextStateChanged(
            SessionContextStateChangedEvent stateChangedEvent) {
        // The method is synchronized on this instance, so events are handled one at a time, and
        // the listener calls below still run while that monitor is held; no other method here
        // takes it. States 1 and 2 are treated the same way and any other state is ignored.
        int stateChanged = stateChangedEvent.getStateChange();
        if (_logger.isDebugEnabled())
            _logger.debug("contextStateChanged fired=" + stateChangedEvent);

        if ((stateChanged == 1)
                || (stateChanged == 2)) {

            _logger.debug("detected: OBJECT_REMOVED or SESSION_CONTEXT_DESTROYED");

            SessionContextInterface eventSession = stateChangedEvent.getSessionContext();

            if (_logger.isDebugEnabled())
                _logger.debug("Event Session: " + eventSession);

            // A null session only gets the debug message in the else branch.
            if (eventSession != null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Session End Event Received for session " + eventSession);
                }
                String eventSessionKey = null;
                try {
                    // If the key cannot be read, eventSessionKey stays null, so nothing is removed
                    // and no listener is notified.
                    eventSessionKey = eventSession.getEntityKey();
                } catch (RemoteException e) {
                    logNoEntityKey(e);
                }

                if (_logger.isDebugEnabled())
                    _logger.debug("contextStateChanged(e): About to sync on "
                            + _objSyncMsgString(this._cachedSessionObjects));
                List<SessionContextEndListener> listeners = null;
                synchronized (this._cachedSessionObjects) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("contextStateChanged(e): Started sync on "
                                + _objSyncMsgString(this._cachedSessionObjects));
                    try {
                        // Iterate over all the SessionContextEndListeners and
                        // fire the sessionEnd(SessionContextInterface) event is
                        // the change is related to a session listener being
                        // used by this class
                        if (eventSessionKey != null) {
                            if (_logger.isDebugEnabled())
                                _logger.debug("contextStateChanged(e): About to sync on "
                                        + _objSyncMsgString(this._sessionEndListenerLists));
                            synchronized (this._sessionEndListenerLists) {
                                if (_logger.isDebugEnabled())
                                    _logger.debug("contextStateChanged(e): Started sync on "
                                            + _objSyncMsgString(this._sessionEndListenerLists));
                                try {
                                    // The list is taken out so that this event and removeSession
                                    // cannot both notify the same listeners.
                                    listeners = this._sessionEndListenerLists.remove(eventSessionKey);
                                } finally {
                                    if (_logger.isDebugEnabled())
                                        _logger.debug("contextStateChanged(e): Ending sync on "
                                                + _objSyncMsgString(this._sessionEndListenerLists));
                                }
                            }

                            // Cached values are dropped even when the session had no end
                            // listeners. The event's own state goes to removeOverallListener, so
                            // for state 2 a missing attribute is not reported.
                            _removeCached(eventSessionKey);

                            // if this very session had end listeners, remove listener from this very session
                            if (listeners != null) {
                                // Remove the state listener from the session
                                removeOverallListener(eventSession, stateChanged);
                            }
                        }
                    } finally {
                        if (_logger.isDebugEnabled())
                            _logger.debug("contextStateChanged(e): Ending sync on "
                                    + _objSyncMsgString(this._cachedSessionObjects));
                    }
                }
                // Notify listeners outside the synchronize block
                if (listeners != null) {
                    Iterator<SessionContextEndListener> listIterator = listeners.iterator();
                    while (listIterator.hasNext()) {
                        SessionContextEndListener listener = listIterator.next();
                        if (_logger.isDebugEnabled())
                            _logger.debug("Ending for listener: " + listener);
                        // Each listener gets the session from the event; an exception from a
                        // listener ends the loop and skips the clear.
                        listener.sessionEnd(eventSession);
                    }
                    listeners.clear();
                }
            }
            else {
                _logger.debug("This event is not for a cached session, ignore it");
            }

        }
    }

    /**
     * Describes a lock for the debug lines. The maps are synchronizedMap wrappers, whose hashCode
     * follows the contents and briefly takes the map's lock. So the hex part changes as entries
     * change and does not identify the object the way Object.hashCode would.
     */
    private String _objSyncMsgString(Object obj) {
        return obj.getClass().getName() + "@" + Integer.toHexString(obj.hashCode());
    }

    /**
     * Logs a failed entity-key lookup at debug level with the trace and at error level with a
     * resource-bundle message. It returns that message so callers that throw can wrap it.
     */
    private MessageFormatter logNoEntityKey(RemoteException e) {
        _logger.debug("Could not get session entity key", e);
        MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                "SessionContextDependentCacheNoEntityKey.fmt.txt",
                e.getLocalizedMessage());
        _logger.error(msg, e);
        return msg;
    }
}
