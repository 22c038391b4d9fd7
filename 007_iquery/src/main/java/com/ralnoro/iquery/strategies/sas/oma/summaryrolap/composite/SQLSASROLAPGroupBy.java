package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyGroupBy;

/**
 * GROUP BY component for the rolap strategy. The rolap view selects detail rows that the summary
 * step aggregates afterwards, so the view itself is not grouped and this component writes nothing.
 */
public class SQLSASROLAPGroupBy extends SQLEmptyGroupBy {
}
