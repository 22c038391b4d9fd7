package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;

/**
 * The MDX of TimeRangeFilter for the v2 generator, from a filter step or a filter expression.
 * The MDX is built by com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeRangeFilter.
 */
public class TimeRangeFilter extends com.ralnoro.iquery.strategies.sas.oma.olap.step.TimeRangeFilter {

	public static String getMDXExpression(DataItemTimeRangeFilter step, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(step);
	}

	public static String getMDXExpression(TimeRangeFilterExpression expression, DataSelection dataSelection) throws GenerationException {
		return getMDXExpression(expression.getStartDateMember(), expression.getEndDateMember());
	}
}
