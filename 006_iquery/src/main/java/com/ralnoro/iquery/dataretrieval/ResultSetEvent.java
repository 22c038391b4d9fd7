/*
 * Event telling a listener what happened to a result set, with CLOSE the only kind, and carrying
 * the source, the kind and the result set.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.EventObject;

/**
 * An event of a result set.
 */
public class ResultSetEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The kinds of result set events. */
    public enum EventType { CLOSE }

    private final EventType _type;
    /**
     * Transient, so a serialized event loses the result set and getResultSet returns null once it
     * is read back.
     */
    private final transient ResultSetInterface _resultSet;

    public ResultSetEvent(Object source, EventType type, ResultSetInterface resultSet) {
        super(source);
        _type = type;
        _resultSet = resultSet;
    }

    public EventType getType() {
        return _type;
    }

    public ResultSetInterface getResultSet() {
        return _resultSet;
    }
}
