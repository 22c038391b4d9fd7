package com.ralnoro.iquery.execution2;

import org.h2.tools.SimpleResultSet;

/**
 * A JDBC result set without columns or rows: the result of a query whose output goes elsewhere
 * (an export rule) and is not read back.
 */
public class EmptyResultSet extends SimpleResultSet {
}
