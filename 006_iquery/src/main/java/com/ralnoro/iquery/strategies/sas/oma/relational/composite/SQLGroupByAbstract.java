package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

/**
 * The GROUP BY clause of a query. The group by positions found by the select clause are passed in
 * through setGroupByIdentifierPositions; the by-group items are read back with getByGroupItems.
 */
public abstract class SQLGroupByAbstract extends SQLComponentAbstract {
}
