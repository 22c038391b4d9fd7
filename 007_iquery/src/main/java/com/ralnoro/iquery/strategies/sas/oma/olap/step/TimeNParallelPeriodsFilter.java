/*
 * Builds an MDX set literal holding a date member and its parallel periods at a given level, with
 * one PARALLELPERIOD call per period. The item-based entry point unpacks the filter and delegates
 * to the string-based overload.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;

public class TimeNParallelPeriodsFilter {
    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter timeNParallelPeriodsFilter)
    {
        return getMDXExpression(timeNParallelPeriodsFilter.getDateMember(), timeNParallelPeriodsFilter.getLevelName(), timeNParallelPeriodsFilter.getnPeriods(), timeNParallelPeriodsFilter.getSearchDirection());
    }

    protected static String getMDXExpression(String dateMember, String levelName, int nPeriods, String searchDirection)
    {
        StringBuffer expression = new StringBuffer();

        expression.append("{");
        if ("FORWARD".equals(searchDirection))
        {
            expression.append(dateMember);
            // The separator follows the date member only when at least one PARALLELPERIOD entry
            // will come after it.
            if (nPeriods!=0)
            {
                expression.append(", ");
            }
            // FORWARD loops over the absolute count and negates offsets only for positive n. So
            // n=2 gives "{d, PARALLELPERIOD(L, -1, d), PARALLELPERIOD(L, -2, d)}", while n=-2
            // gives offsets 1 and 2.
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
        if ("BACKWARD".equals(searchDirection))
        {
            // Counts down so the oldest period comes first and d ends the set: n=2 gives
            // "{PARALLELPERIOD(L, 2, d), PARALLELPERIOD(L, 1, d), d}", and n of zero or less gives
            // "{d}".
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

        // Any other direction, null included, leaves the set empty as "{}".
        expression.append("}");
        return expression.toString();
    }
}
