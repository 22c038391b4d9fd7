package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;

public class TimeNParallelPeriodsFilter {
    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter timeNParallelPeriodsFilter)
    {
        StringBuffer expression = new StringBuffer();
        String dateMember = timeNParallelPeriodsFilter.getDateMember();
        String levelName = timeNParallelPeriodsFilter.getLevelName();
        int nPeriods = timeNParallelPeriodsFilter.getnPeriods();
        String searchDirection = timeNParallelPeriodsFilter.getSearchDirection();

        expression.append("{");
        if (searchDirection == "FORWARD")
        {
            expression.append(dateMember);
            if (nPeriods!=0)
            {
                expression.append(", ");
            }
            for(int i=1;i<=Math.abs(nPeriods);i++)
            {
                if (i>1)
                {
                    expression.append(", ");
                }
                expression.append("PARALLELPERIOD(");
                expression.append(levelName);

                expression.append(", ");
                if (nPeriods>0)
                    expression.append("-");
                expression.append(i);

                expression.append(", ");
                expression.append(dateMember);
                expression.append(")");
            }

        }
        else
        if (searchDirection == "BACKWARD")
        {
            for(int i=nPeriods;i>0;i--)
            {
                expression.append("PARALLELPERIOD(");
                expression.append(levelName);
                expression.append(", ");
                expression.append(i);
                expression.append(", ");
                expression.append(dateMember);
                expression.append("), ");
            }
            expression.append(dateMember);
        }

        expression.append("}");
        return expression.toString();
    }
}
