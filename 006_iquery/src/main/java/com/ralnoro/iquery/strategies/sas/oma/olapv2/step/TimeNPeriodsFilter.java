package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;

/**
 * The MDX of TimeNPeriodsFilter for the v2 generator, from a filter step or a filter expression.
 * The MDX is built by com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeNPeriodsFilter.
 */
public class TimeNPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeNPeriodsFilter {

	public static String getMDXExpression(DataItemTimeNPeriodsFilter step, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(step);
	}

	public static String getMDXExpression(TimeFilterNPeriodsExpression expression, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(expression.getDateMember(), expression.getnPeriods(), expression.getSearchDirection());
	}
}
