package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;

/**
 * The processor of the query that calculates the non-visual totals. That query computes its
 * totals in one pass over the input: it has no rankings, fractions of total, sorts, totals or
 * details of its own to post-process, whatever the original query has.
 */
public class NonVisualTotalsDataSelectionProcessor extends RelationalDataSelectionProcessor {

	public NonVisualTotalsDataSelectionProcessor(DataSelection dataSelection) {
		super(dataSelection, false, false, false, false, false);
	}
}
