package com.ralnoro.iquery.dataretrieval;

/**
 * Told about events of a result set, such as its closing.
 */
public interface ResultSetListener {

    void notify(ResultSetEvent event);
}
