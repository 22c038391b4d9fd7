package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;

public class TimeNPeriodsFilter {
    public static String getMDXExpression( DataItemTimeNPeriodsFilter timeNPeriodsFilter)
    {
        StringBuffer expression = new StringBuffer();

        String dateMember = timeNPeriodsFilter.getDateMember();
        int nPeriods = timeNPeriodsFilter.getnPeriods();
        String searchDirection = timeNPeriodsFilter.getSearchDirection();
        expression.append("LASTPERIODS(");

        if (searchDirection == "FORWARD" && nPeriods>0)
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
