package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.List;

/**
 * A data source reachable through a join, with the cost of the join (and, when a join path is
 * being searched, the path that reaches it).
 */
class JoinInfo {

    private final DataSource _dataSource;
    private final int _cost;
    private final List _joinPath;

    JoinInfo(DataSource dataSource, int cost) {
        this(dataSource, cost, null);
    }

    JoinInfo(DataSource dataSource, int cost, List joinPath) {
        _dataSource = dataSource;
        _cost = cost;
        _joinPath = joinPath;
    }

    DataSource getDataSource() {
        return _dataSource;
    }

    int getCost() {
        return _cost;
    }

    /** @return the data sources on the way to this one, or null. */
    List getJoinPath() {
        return _joinPath;
    }
}
