/*
 * Tracks which listeners, each optionally tied to a connection, must be told when a query is
 * cancelled, and fires those callbacks on demand. All registrations live in one static,
 * synchronized, weak-keyed map from a query to its list of ListenerConnectionPair, and every
 * method shares that state and locks on it while walking or changing it. Only queries that
 * implement CancellableQuery with cancelling enabled are registered. Cancellation can target one
 * query, all queries of a session, or every listener bound to a connection. Each cancel path
 * snapshots the listeners, calls them outside the lock, then re-reads to catch listeners
 * registered meanwhile.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Support for the CancelQuery event.
 */
@SASScope
public class CancelQuerySupport {

    private static final Logger _logger = LogManager.getLogger(CancelQuerySupport.class);

    /**
     * Runs only if the JVM finalizes this instance. Under the map lock it writes to standard error
     * every query still registered, its cancel flag, and each pair with the stack recorded when
     * that pair was registered. Keys and pairs are copied into new lists before they are walked.
     */
    protected void finalize() throws Throwable {
        synchronized (registeredListeners) {
            if (!registeredListeners.isEmpty()) {
                System.err.println("Finalizing CancelQuerySupport, and it still has registered queries!");
                java.util.List keyList = new java.util.ArrayList(registeredListeners.keySet());
                Iterator iterQueries = keyList.iterator();
                while (iterQueries.hasNext()) {
                    DataSelection cancelQuery = (DataSelection) iterQueries.next();

                    System.err.println("  query=" + cancelQuery + " [" + cancelQuery.getID() + "] "
                            + cancelQuery.getClass().getName() + "@" + Integer.toHexString(cancelQuery.hashCode()));

                    if (cancelQuery instanceof CancellableQuery) {
                        System.err.println("  isCancelEnabled at finalization=" + ((CancellableQuery) cancelQuery).isCancelEnabled());
                    }

                    java.util.List pairs = (List) registeredListeners.get(cancelQuery);
                    if (pairs != null) {
                        System.err.println("    number of pairs = " + pairs.size());
                        if (pairs.size() > 0) {
                            java.util.List targets = new java.util.ArrayList(pairs);
                            Iterator iterPairs = targets.iterator();
                            while (iterPairs.hasNext()) {
                                ListenerConnectionPair pair = (ListenerConnectionPair) iterPairs.next();
                                System.err.println("    pair=" + pair);

                                if (pair != null) {
                                    CancelQueryListener listener = pair.getListener();
                                    ConnectionInterface connection = pair.getConnection();

                                    System.err.println("      listener=" + listener.getClass().getName() + "@"
                                            + Integer.toHexString(listener.hashCode())
                                            + "\n      connection=" + connection);
                                    // Prints the stack captured by setStackTrace, which points at
                                    // the call that registered or last updated this pair.
                                    pair.printStackTrace(System.err);
                                }
                            }
                        }
                    }
                }
            }
        }
        super.finalize();
    }

    /**
     * Enclosing instance needed to build the inner classes CancelQueryEvent and
     * ListenerConnectionPair from static code, as in _instance.new CancelQueryEvent(...).
     */
    private static CancelQuerySupport _instance = new CancelQuerySupport();

    public static int RC_CANCELLEDQUERY = -86;

    /**
     * Maps each query to the list of its pairs. WeakHashMap holds keys weakly, so an entry can
     * vanish once the query is no longer strongly reachable elsewhere. synchronizedMap makes
     * single calls atomic, but iteration and check-then-act sequences below still lock on this map
     * explicitly.
     */
    private static Map registeredListeners =
            Collections.synchronizedMap(new java.util.WeakHashMap(1000));

    /**
     * Process-wide default exposed by the accessors below; registration and cancellation here test
     * each query's own isCancelEnabled, not this flag.
     */
    private static boolean _cancelQueryEnabledByDefault = false;

    public static boolean isCancelQueryEnabledByDefault() {
        return _cancelQueryEnabledByDefault;
    }

    public static void setCancelQueryEnabledByDefault(boolean cancelQueryEnabledByDefault) {
        _cancelQueryEnabledByDefault = cancelQueryEnabledByDefault;
    }

    /**
     * Cancels one query with an event whose source is the query itself.
     */
    public static void cancelRegisteredQuery(DataSelection cancelQuery) {
        cancelRegisteredQuery(cancelQuery, null);
    }

    /**
     * Does nothing unless the query is a CancellableQuery with cancelling enabled at the time of
     * the call. A null event is replaced by one whose source is the query, so callers that cancel
     * by session and pass null give each query its own event.
     */
    static void cancelRegisteredQuery(DataSelection cancelQuery, CancelQueryEvent event) {
        if (cancelQuery instanceof CancellableQuery
                && ((CancellableQuery) cancelQuery).isCancelEnabled()) {
            CancelQueryEvent evt = (event == null) ? _instance.new CancelQueryEvent(cancelQuery) : event;
            if (_logger.isDebugEnabled()) {
                _logger.debug("cancelling query: " + cancelQuery + " [" + cancelQuery.getID() + "] "
                        + cancelQuery.getClass().getName() + "@" + Integer.toHexString(cancelQuery.hashCode()));
            }
            // The returned list is a copy, so listeners may register or unregister during their
            // callbacks without disturbing this loop, and the callbacks run without the map lock
            // held.
            java.util.List listeners = getRegisteredQueryListeners(cancelQuery);

            java.util.Set processedListeners = new java.util.HashSet();

            // Repeats until no new listener appears. With A and B registered, if A's callback
            // registers C, the second read returns A, B and C, removeAll leaves C, and C is
            // called. The third read minus A, B and C is empty, so the loop ends. Each listener is
            // called at most once per cancellation.
            while (listeners != null && !listeners.isEmpty()) {
                cancel(listeners, evt);
                processedListeners.addAll(listeners);
                listeners = getRegisteredQueryListeners(cancelQuery);
                listeners.removeAll(processedListeners);
            }

        }
    }

    /**
     * Calls each listener in iteration order on the caller's thread; an exception from one
     * listener propagates out and the remaining listeners are not called.
     */
    private static void cancel(Collection<CancelQueryListener> listeners, CancelQueryEvent evt) {
        Iterator<CancelQueryListener> iterListeners = listeners.iterator();
        while (iterListeners.hasNext()) {
            CancelQueryListener listener = iterListeners.next();
            listener.cancelQueryPerformed(evt);
        }
    }

    /**
     * Builds a duplicate-free list of the query's listeners from fresh copies of its pairs,
     * skipping pairs whose listener is null. A listener registered with two connections appears
     * once. Returns an empty list, never null, for an unknown query.
     */
    public static java.util.List getRegisteredQueryListeners(DataSelection cancelQuery) {
        java.util.List listeners = new java.util.ArrayList();

        java.util.List pairs = getRegisteredPairs(cancelQuery);

        java.util.Set processedPairs = new java.util.HashSet();

        // Re-reads the pairs after each pass and keeps only those not yet seen, so pairs added by
        // another thread between reads are included. The loop stops when a read yields nothing
        // new.
        while (pairs != null && !pairs.isEmpty()) {
            Iterator iterPairs = pairs.iterator();
            while (iterPairs.hasNext()) {
                ListenerConnectionPair pair = (ListenerConnectionPair) iterPairs.next();
                CancelQueryListener listener = pair.getListener();

                if (listener != null) {
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            }
            processedPairs.addAll(pairs);
            pairs = getRegisteredPairs(cancelQuery);
            pairs.removeAll(processedPairs);
        }

        return listeners;
    }

    /**
     * Registers without a connection. A later registration of the same listener with a connection
     * fills that connection into this pair instead of adding a second one.
     */
    public static void registerQueryListener(DataSelection cancelQuery,
            CancelQueryListener registerListener) {
        registerQueryListener(cancelQuery, registerListener, null);
    }

    /**
     * Registrations attempted for a query that is not a CancellableQuery, or while its cancelling
     * is disabled, are not recorded at all. Pairs compare their listener and connection by
     * identity.
     */
    public static void registerQueryListener(DataSelection cancelQuery,
            CancelQueryListener registerListener,
            ConnectionInterface registerConnection) {

        // If query is non-CancellableQuery, or cancelling not enabled no need to collect
        // this information.
        if (cancelQuery instanceof CancellableQuery
                && ((CancellableQuery) cancelQuery).isCancelEnabled()) {

            // The lock spans lookup, list creation and insertion, so two threads registering the
            // same new query end up sharing one list.
            synchronized (registeredListeners) {
                java.util.List pairs = (List) registeredListeners.get(cancelQuery);
                if (pairs == null) {
                    pairs = new java.util.ArrayList();
                    registeredListeners.put(cancelQuery, pairs);
                }

                ListenerConnectionPair newPair = _instance.new ListenerConnectionPair(registerListener,
                        registerConnection);
                // There are three outcomes. If an identical pair exists, nothing changes. If a
                // pair has this listener and no connection, it receives this connection. Otherwise
                // a new pair is appended.
                if (!pairs.contains(newPair)) {
                    Iterator pairsIter = pairs.iterator();
                    boolean match = false;
                    while (pairsIter.hasNext() && !match) {
                        ListenerConnectionPair pair = (ListenerConnectionPair) pairsIter.next();

                        if (pair != null) {
                            if (pair.equals(newPair)) {
                                match = true;
                            } else if (pair.getListener() == registerListener
                                    && pair.getConnection() == null
                                    && registerConnection != null) {
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug("Update Registration:\n" + "  query="
                                            + cancelQuery + " [" + cancelQuery.getID() + "] "
                                            + cancelQuery.getClass().getName() + "@"
                                            + Integer.toHexString(cancelQuery.hashCode())
                                            + "\n   listener=" + registerListener.getClass().getName()
                                            + "@" + Integer.toHexString(registerListener.hashCode())
                                            + "\n   connection=" + registerConnection);
                                }
                                // The updated pair also gets a fresh stack, so diagnostics point
                                // at the call that supplied the connection.
                                pair.setConnection(registerConnection);
                                pair.setStackTrace(new Exception());
                                match = true;
                            }
                        }
                    }

                    if (!match) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Register:\n" + "  query=" + cancelQuery + " ["
                                    + cancelQuery.getID() + "] " + cancelQuery.getClass().getName() + "@"
                                    + Integer.toHexString(cancelQuery.hashCode())
                                    + "\n   listener=" + registerListener.getClass().getName() + "@"
                                    + Integer.toHexString(registerListener.hashCode())
                                    + "\n   connection=" + registerConnection);
                        }

                        pairs.add(newPair);
                        // The Exception is never thrown; it only captures the current stack for
                        // printStackTrace.
                        newPair.setStackTrace(new Exception());
                    }
                }
            }
        }
    }

    /**
     * Removes only the pairs whose listener is identical to the given one, whatever their
     * connection, and drops the query once none remain.
     */
    public static void unRegisterQueryListener(DataSelection cancelQuery,
            CancelQueryListener unRegisterListener) {
        unRegisterQuery(cancelQuery, false, unRegisterListener);
    }

    /**
     * Removes every pair of the query and then the query's entry itself.
     */
    public static void unRegisterQuery(DataSelection unRegisterQuery) {
        unRegisterQuery(unRegisterQuery, true, null);
    }

    /**
     * Cancels each registered query whose getSession() is this exact session object.
     */
    public static void cancelRegisteredQueries(SessionContextInterface session) {
        cancelRegisteredQueries(session, null);
    }

    static void cancelRegisteredQueries(SessionContextInterface session, CancelQueryEvent event) {
        if (!registeredListeners.isEmpty()) {
            java.util.List queries = getRegisteredQueries(session);
            java.util.Set processedQueries = new java.util.HashSet();

            // Uses the same re-read pattern as cancelRegisteredQuery. Queries registered for the
            // session by the callbacks are cancelled in a later pass, and each query is visited
            // once.
            while (queries.size() > 0) {
                Iterator iterQueries = queries.iterator();
                while (iterQueries.hasNext()) {
                    DataSelection cancelQuery = (DataSelection) iterQueries.next();
                    cancelRegisteredQuery(cancelQuery, event);
                }
                processedQueries.addAll(queries);
                queries = getRegisteredQueries(session);
                queries.removeAll(processedQueries);
            }

        }
    }

    /**
     * Unregisters all listeners of every query belonging to the session, repeating for queries
     * registered while it runs.
     */
    public static void unRegisterSession(SessionContextInterface unRegisterSessionContext) {
        if (!registeredListeners.isEmpty()) {
            java.util.List queries = getRegisteredQueries(unRegisterSessionContext);
            java.util.Set processedQueries = new java.util.HashSet();

            while (queries.size() > 0) {
                Iterator iterQueries = queries.iterator();
                while (iterQueries.hasNext()) {
                    DataSelection cancelQuery = (DataSelection) iterQueries.next();
                    unRegisterQuery(cancelQuery);
                }
                processedQueries.addAll(queries);
                queries = getRegisteredQueries(unRegisterSessionContext);
                queries.removeAll(processedQueries);
            }
        }
    }

    /**
     * Returns a new list of queries whose session is identical to the argument, skipping null
     * keys. The lock is required because iterating a synchronizedMap's key set is not synchronized
     * by the wrapper.
     */
    public static java.util.List getRegisteredQueries(SessionContextInterface session) {
        java.util.List queries = new java.util.ArrayList();

        synchronized (registeredListeners) {
            if (!registeredListeners.isEmpty()) {
                Iterator iterQueries = registeredListeners.keySet().iterator();
                while (iterQueries.hasNext()) {
                    DataSelection cancelQuery = (DataSelection) iterQueries.next();

                    if (cancelQuery != null
                            && cancelQuery.getSession() == session
                            && !queries.contains(cancelQuery)) {
                        queries.add(cancelQuery);
                    }
                }
            }
        }

        return queries;
    }

    /**
     * Removes pairs whose connection is this exact object. Decorated connections are not unwrapped
     * here, unlike in cancellation by connection.
     */
    public static void unRegisterConnection(ConnectionInterface unRegisterConnection) {
        synchronized (registeredListeners) {
            if (!registeredListeners.isEmpty()) {
                // Keys and pairs are copied because unRegisterPair and unRegisterKey remove from
                // the map and the list while the loop runs. Iterating the originals would throw
                // ConcurrentModificationException.
                java.util.List keyList = new java.util.ArrayList(registeredListeners.keySet());
                Iterator iterQueries = keyList.iterator();
                while (iterQueries.hasNext()) {
                    DataSelection cancelQuery = (DataSelection) iterQueries.next();
                    java.util.List pairs = (List) registeredListeners.get(cancelQuery);
                    if (pairs != null) {
                        if (pairs.size() > 0) {
                            java.util.List targets = new java.util.ArrayList(pairs);
                            Iterator iterPairs = targets.iterator();
                            while (iterPairs.hasNext()) {
                                ListenerConnectionPair pair = (ListenerConnectionPair) iterPairs.next();
                                ConnectionInterface connection = pair.getConnection();
                                if (connection == unRegisterConnection) {
                                    unRegisterPair(cancelQuery, pair, "for connection");
                                }
                            }
                        }
                        // Also drops queries whose list was already empty before this call. When
                        // unRegisterPair has removed the last pair, the key is already gone and
                        // unRegisterKey does nothing.
                        if (pairs.size() == 0) {
                            unRegisterKey(cancelQuery, "Query (empty listener list)");
                        }
                    }
                }
            }
        }
    }

    /**
     * The event's source is the connection, not a query. Listeners are called even if their query
     * has since disabled cancelling, because this path does not check the flag.
     */
    public static void cancelRegisteredQueries(ConnectionInterface connection) {
        CancelQueryEvent event = _instance.new CancelQueryEvent(connection);

        if (!registeredListeners.isEmpty()) {
            java.util.Set<CancelQueryListener> listeners = getRegisteredListeners(connection);
            java.util.Set<CancelQueryListener> processedListeners = new java.util.HashSet<>();

            // Each listener is called at most once; listeners newly bound to the connection during
            // callbacks are picked up by the next pass.
            while (listeners.size() > 0) {
                cancel(listeners, event);
                processedListeners.addAll(listeners);
                listeners = getRegisteredListeners(connection);
                listeners.removeAll(processedListeners);
            }
        }
    }

    /**
     * A pair matches when its connection and the target are the same object, when either is a
     * UserSessionConnectionDecorator whose component is the other, or when both are decorators
     * wrapping the same component. Results go into a Set, so a listener matched by several rules
     * or queries is returned once.
     */
    private static java.util.Set<CancelQueryListener> getRegisteredListeners(ConnectionInterface cancelConnection) {

        java.util.Set<CancelQueryListener> listeners = new java.util.HashSet<>();

        synchronized (registeredListeners) {
            if (!registeredListeners.isEmpty()) {
                // each map value is the list of pairs registered for one query
                Iterator iterPairLists = registeredListeners.values().iterator();
                while (iterPairLists.hasNext()) {
                    List pairList = (List) iterPairLists.next();
                    if (pairList == null) {
                        continue;
                    }
                    Iterator<ListenerConnectionPair> iterPairs = pairList.iterator();
                    while (iterPairs.hasNext()) {
                        ListenerConnectionPair pair = iterPairs.next();

                        ConnectionInterface connection = pair.getConnection();
                        CancelQueryListener listener = pair.getListener();

                        if (connection == cancelConnection) {
                            listeners.add(listener);
                        }

                        if (connection instanceof UserSessionConnectionDecorator
                                && ((UserSessionConnectionDecorator) connection).getComponent() == cancelConnection) {
                            listeners.add(listener);
                        }

                        if (cancelConnection instanceof UserSessionConnectionDecorator
                                && ((UserSessionConnectionDecorator) cancelConnection).getComponent() == connection) {
                            listeners.add(listener);
                        }

                        if (connection instanceof UserSessionConnectionDecorator
                                && cancelConnection instanceof UserSessionConnectionDecorator
                                && ((UserSessionConnectionDecorator) cancelConnection).getComponent() == ((UserSessionConnectionDecorator) connection).getComponent()) {
                            listeners.add(listener);
                        }
                    }
                }
            }
        }

        return listeners;
    }

    /**
     * Checks only that the query is a CancellableQuery, not that cancelling is enabled, so
     * registrations made while it was enabled can still be removed after it is turned off. The
     * unRegisterPair calls below run under the lock taken here.
     */
    private static void unRegisterQuery(DataSelection cancelQuery, boolean allListeners,
            CancelQueryListener unRegisterListener) {
        if (cancelQuery instanceof CancellableQuery) {
            synchronized (registeredListeners) {
                if (!registeredListeners.isEmpty()) {
                    java.util.List pairs = (List) registeredListeners.get(cancelQuery);
                    if (pairs != null) {
                        if (!pairs.isEmpty()) {
                            java.util.List targets = new java.util.ArrayList(pairs);
                            Iterator iterPairs = targets.iterator();
                            while (iterPairs.hasNext()) {
                                ListenerConnectionPair pair = (ListenerConnectionPair) iterPairs.next();

                                CancelQueryListener listener = pair.getListener();

                                if (allListeners) {
                                    unRegisterPair(cancelQuery, pair, "for query");
                                } else if (listener == unRegisterListener) {
                                    unRegisterPair(cancelQuery, pair, "for listener");
                                }
                            }
                        }

                        // With allListeners the key is removed unconditionally. containsKey in
                        // unRegisterKey turns this into a no-op when unRegisterPair already
                        // dropped the key on the last pair.
                        if (allListeners) {
                            unRegisterKey(cancelQuery, "Query (all listeners)");
                        } else if (pairs.isEmpty()) {
                            unRegisterKey(cancelQuery, "Query (empty listener list)");
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects the caller to hold the map lock. remove uses equals, so it takes out the first pair
     * with the same listener and connection. The query's entry goes when its list becomes empty.
     */
    private static void unRegisterPair(DataSelection cancelQuery, ListenerConnectionPair unRegisterPair,
            String tag) {
        CancelQueryListener listener = unRegisterPair.getListener();
        ConnectionInterface connection = unRegisterPair.getConnection();

        if (_logger.isDebugEnabled()) {
            _logger.debug("Unregister " + tag + ":\n" + "  query="
                    + cancelQuery + " [" + cancelQuery.getID() + "] "
                    + cancelQuery.getClass().getName() + "@" + Integer.toHexString(cancelQuery.hashCode())
                    + "\n   listener=" + listener.getClass().getName() + "@"
                    + Integer.toHexString(listener.hashCode())
                    + "\n   connection=" + connection);
        }

        List pairs = (List) registeredListeners.get(cancelQuery);
        if (pairs != null) {
            if (pairs.size() > 0) {
                pairs.remove(unRegisterPair);
            }

            if (pairs.size() == 0) {
                unRegisterKey(cancelQuery, "Query (last listener removed)");
            }
        }
    }

    /**
     * The containsKey guard makes repeated calls harmless and logs only real removals.
     */
    private static void unRegisterKey(DataSelection unRegisterQuery, String tag) {
        if (registeredListeners.containsKey(unRegisterQuery)) {

            if (_logger.isDebugEnabled()) {
                _logger.debug("Unregister " + tag + ":\n" + "  query="
                        + unRegisterQuery + " [" + unRegisterQuery.getID() + "] "
                        + unRegisterQuery.getClass().getName() + "@"
                        + Integer.toHexString(unRegisterQuery.hashCode()));
            }

            registeredListeners.remove(unRegisterQuery);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers may change it, for example with removeAll,
     * without altering the registry. A missing query gives an empty list.
     */
    private static java.util.List getRegisteredPairs(DataSelection cancelQuery) {
        java.util.List pairs = new java.util.ArrayList();
        synchronized (registeredListeners) {
            if (!registeredListeners.isEmpty() && registeredListeners.containsKey(cancelQuery)) {
                java.util.List cancelListeners = (List) registeredListeners.get(cancelQuery);
                if (cancelListeners != null) {
                    pairs.addAll(cancelListeners);
                }
            }
        }

        return pairs;
    }

    /**
     * Callback contract for cancellation; listeners are matched by identity when unregistering.
     */
    @SASScope
    public interface CancelQueryListener extends java.util.EventListener {
        /**
         * Cancels a previously started query.
         *
         * @param evt
         *            a <code>CancelQueryEvent</code> whose source is the query
         *            or the connection being cancelled.
         */
        void cancelQueryPerformed(CancelQueryEvent evt);

        SessionContextInterface getSession();
    }

    /**
     * Only queries implementing this with isCancelEnabled true are recorded, and only they are
     * cancelled by query or by session.
     */
    @SASScope
    public interface CancellableQuery {
        boolean isCancelEnabled();

        void setCancelEnabled(boolean cancelEnabled);
    }

    /**
     * Inner class, so static code creates it through an enclosing instance such as _instance. Its
     * source is a query or a connection depending on the cancel path.
     */
    @SASScope
    public class CancelQueryEvent extends java.util.EventObject {
        private static final long serialVersionUID = 4584351796617986335L;

        public CancelQueryEvent(Object source) {
            super(source);
        }

    }

    /**
     * Holds one registration. The connection may be null and can be filled in later by
     * registerQueryListener.
     */
    @SASScope
    class ListenerConnectionPair {
        CancelQueryListener _listener = null;
        ConnectionInterface _connection = null;

        ListenerConnectionPair(CancelQueryListener listener, ConnectionInterface connection) {
            _connection = connection;
            _listener = listener;
        }

        ConnectionInterface getConnection() {
            return _connection;
        }

        void setConnection(ConnectionInterface connection) {
            _connection = connection;
        }

        CancelQueryListener getListener() {
            return _listener;
        }

        void setListener(CancelQueryListener listener) {
            _listener = listener;
        }

        /**
         * Compares listener and connection by identity, so two pairs are equal only when both
         * refer to the same objects, with null matching null.
         */
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null && obj instanceof ListenerConnectionPair) {
                ListenerConnectionPair obj2 = (ListenerConnectionPair) obj;
                if (obj2.getConnection() == getConnection() &&
                        obj2.getListener() == getListener()) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Holds an Exception created at registration purely to remember the call stack.
         */
        private Exception _stackTraceException = null;

        void setStackTrace(Exception e) {
            _stackTraceException = e;
        }

        StackTraceElement[] getStackTrace() {
            if (_stackTraceException != null) {
                return _stackTraceException.getStackTrace();
            }
            return null;
        }

        void printStackTrace() {
            printStackTrace(System.err);
        }

        /**
         * Locks the stream so the header and trace lines come out together, relative to other code
         * that locks the same stream.
         */
        void printStackTrace(java.io.PrintStream s) {

            synchronized (s) {
                s.println("Registered: " + this);
                StackTraceElement[] trace = getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    s.println("\tat " + trace[i]);
                }
            }
        }
    }
}
