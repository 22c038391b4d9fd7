package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.List;

/**
 * What a query result tells about its data items beyond the JDBC or OLAP metadata.
 */
public interface IQResultSetMetaData {

    /**
     * @param item a data item of the query.
     * @return the members drilled into on the item's hierarchy, in the order of the result; empty
     * when there are none (always for a tabular result).
     */
    List<DrillPath> getDrillPaths(DataItem item) throws ExecutionException;
}
