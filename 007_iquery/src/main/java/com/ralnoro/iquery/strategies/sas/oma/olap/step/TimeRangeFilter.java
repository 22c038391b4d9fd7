/*
 * Turns a start and end date member into the MDX range "( start : end)". The item-based method
 * reads both members from the filter and delegates to the string-based one.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;

public class TimeRangeFilter {
    public static String getMDXExpression(DataItemTimeRangeFilter timeRangeFilter)
    {
        return getMDXExpression(timeRangeFilter.getStartDateMember(), timeRangeFilter.getEndDateMember());
    }

    protected static String getMDXExpression(String startDateMember, String endDateMember)
    {
        StringBuffer expression = new StringBuffer();

        expression.append("( ");
        expression.append(startDateMember);
        expression.append(" : ");
        expression.append(endDateMember);
        expression.append(")");
        return expression.toString();
    }
}
