package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;

/**
 * A column that refers to its data item by the item's alias, as in the GROUP BY and ORDER BY
 * clauses. The declaring form (with the expression) is SQLSASFromColumn.
 */
public class SQLSASColumn extends SQLColumnAbstract {
}
