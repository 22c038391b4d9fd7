package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank.SQLSASEmptyOrderBy;

/**
 * The ORDER BY of a query that returns unformatted data and has ranks or fraction of grand total
 * items: as for SQLSASEmptyOrderBy, the sort is left to the step after the rank or fraction of
 * grand total step.
 */
public class SQLSASFFRankOrderBy extends SQLSASEmptyOrderBy {
}
