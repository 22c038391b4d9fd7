package com.ralnoro.iquery.intelligentquery;

/**
 * Marks a query object that the query services can run.
 */
public interface IntelligentQueryInterface {
}
