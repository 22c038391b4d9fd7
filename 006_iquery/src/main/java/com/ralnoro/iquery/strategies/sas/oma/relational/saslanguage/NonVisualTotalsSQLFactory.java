package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * SQL component factory of the non-visual totals calculation: its composite recalculates the
 * totals of the original query.
 */
public class NonVisualTotalsSQLFactory extends SQLSASFactory {

	/** whether the original query is ranked */
	private final boolean _isOriginalRanked;

	/** whether the original query returns detail data */
	private final boolean _isOriginalDetailed;

	public NonVisualTotalsSQLFactory(boolean isOriginalRanked, boolean isOriginalDetailed) {
		_isOriginalRanked = isOriginalRanked;
		_isOriginalDetailed = isOriginalDetailed;
	}

	/**
	 * Creates the composite that calculates the non-visual totals of the original query.
	 * @param dataSelection the original query
	 */
	@Override
	public NonVisualTotalsComposite createSQLComposite(DataSelection dataSelection) throws GenerationException {
		NonVisualTotalsComposite composite =
			new NonVisualTotalsComposite(dataSelection, _isOriginalRanked, _isOriginalDetailed);
		composite.setSQLFactory(this);
		return composite;
	}
}
