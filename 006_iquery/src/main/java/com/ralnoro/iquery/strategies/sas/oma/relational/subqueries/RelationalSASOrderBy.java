package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyOrderBy;

/**
 * The ORDER BY of a subquery written inline in a FROM clause: the rows of a subquery feed the
 * outer query, which does not keep their order, so no ORDER BY is written.
 */
public class RelationalSASOrderBy extends SQLEmptyOrderBy {
}
