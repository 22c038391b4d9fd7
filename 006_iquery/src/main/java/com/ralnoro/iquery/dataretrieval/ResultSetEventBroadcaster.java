package com.ralnoro.iquery.dataretrieval;

/**
 * A result set that tells its listeners about its events.
 */
public interface ResultSetEventBroadcaster {

    void addResultSetListener(ResultSetListener listener);

    void removeResultSetListener(ResultSetListener listener);
}
