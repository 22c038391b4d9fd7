/*
 * A foreign key of a data source table: its column pairs and its unique key.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A foreign key.
 */
public interface ForeignKey
{
    List getColumnPairs();

    UniqueKey getUniqueKey();

    void setUniqueKey(UniqueKey key);

    DataSourceTable getTable();
}
