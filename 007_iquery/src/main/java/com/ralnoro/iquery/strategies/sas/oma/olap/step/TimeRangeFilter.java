package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;

public class TimeRangeFilter {
    public static String getMDXExpression(DataItemTimeRangeFilter timeRangeFilter)
    {
        StringBuffer expression = new StringBuffer();

        String startDateMember = timeRangeFilter.getStartDateMember();
        String endDateMember = timeRangeFilter.getEndDateMember();
        expression.append("( ");
        expression.append(startDateMember);
        expression.append(" : ");
        expression.append(endDateMember);
        expression.append(")");
        return expression.toString();
    }
}
