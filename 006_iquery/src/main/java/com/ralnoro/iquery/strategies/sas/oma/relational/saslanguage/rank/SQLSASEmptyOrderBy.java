package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyOrderBy;

/**
 * The ORDER BY of the SELECT that feeds a rank or fraction of grand total step: it writes
 * nothing, since that step reorders the rows and the sort is done after it.
 */
public class SQLSASEmptyOrderBy extends SQLEmptyOrderBy {
}
