package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyOrderBy;

/**
 * ORDER BY component for the rolap strategy. The summary step builds and sorts the axes from the
 * rows of the rolap view, so the view is not ordered and this component writes nothing.
 */
public class SQLSASROLAPOrderBy extends SQLEmptyOrderBy {
}
