/*
 * Declares a unique key that knows its data source table and foreign keys.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A unique key.
 */
public interface UniqueKey
{
    List getForeignKeys();

    DataSourceTable getTable();
}
