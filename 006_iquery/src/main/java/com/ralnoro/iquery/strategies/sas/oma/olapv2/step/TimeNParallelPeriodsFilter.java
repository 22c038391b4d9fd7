package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;

/**
 * The MDX of TimeNParallelPeriodsFilter for the v2 generator, from a filter step or a filter expression.
 * The MDX is built by com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeNParallelPeriodsFilter.
 */
public class TimeNParallelPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeNParallelPeriodsFilter {

	public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(step);
	}

	public static String getMDXExpression(TimeFilterNParallelPeriodsExpression expression, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(expression.getDateMember(), expression.getLevelName(), expression.getnPeriods(), expression.getSearchDirection());
	}
}
