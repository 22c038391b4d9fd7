/*
 * Wraps a date member in an MDX LASTPERIODS call whose count is negated for a positive FORWARD
 * request. The item-based method unpacks the filter into the string-based one.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;

public class TimeNPeriodsFilter {
    public static String getMDXExpression( DataItemTimeNPeriodsFilter timeNPeriodsFilter)
    {
        return getMDXExpression(timeNPeriodsFilter.getDateMember(), timeNPeriodsFilter.getnPeriods(), timeNPeriodsFilter.getSearchDirection());
    }

    protected static String getMDXExpression(String dateMember, int nPeriods, String searchDirection)
    {
        StringBuffer expression = new StringBuffer();

        expression.append("LASTPERIODS(");

        // FORWARD with n=3 gives "LASTPERIODS(-3, d)". Any other direction, null included, keeps
        // the sign as given.
        if ("FORWARD".equals(searchDirection) && nPeriods>0)
        {
            expression.append("-");
        }
        expression.append(nPeriods);
        expression.append(", ");
        expression.append(dateMember);
        expression.append(")");
        return expression.toString();
    }
}
