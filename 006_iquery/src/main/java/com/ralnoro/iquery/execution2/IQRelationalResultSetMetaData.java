package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

/**
 * Metadata of a tabular result. A tabular result has no hierarchies, so it has no drill paths.
 */
public class IQRelationalResultSetMetaData implements IQResultSetMetaData {

    private final ResultSet _resultSet;
    private final BusinessQuery _businessQuery;

    public IQRelationalResultSetMetaData(ResultSet resultSet) {
        this(resultSet, null);
    }

    public IQRelationalResultSetMetaData(ResultSet resultSet, BusinessQuery businessQuery) {
        _resultSet = resultSet;
        _businessQuery = businessQuery;
    }

    @Override
    public List<DrillPath> getDrillPaths(DataItem item) throws ExecutionException {
        return Collections.emptyList();
    }
}
