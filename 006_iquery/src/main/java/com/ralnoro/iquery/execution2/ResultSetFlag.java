package com.ralnoro.iquery.execution2;

/**
 * A flag of a result set (older result set classes of the embedded data keep one; none is set).
 */
public class ResultSetFlag {
}
