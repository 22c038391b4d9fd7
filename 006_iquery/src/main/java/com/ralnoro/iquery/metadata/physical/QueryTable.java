package com.ralnoro.iquery.metadata.physical;

/**
 * A table defined by a query.
 */
public interface QueryTable extends Table
{
}
