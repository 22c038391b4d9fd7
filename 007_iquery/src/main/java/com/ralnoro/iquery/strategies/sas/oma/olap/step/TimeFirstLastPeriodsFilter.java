/*
 * Builds an MDX LASTPERIODS set anchored on the first or last member of a time level, taking the
 * level name, period count and search direction from the filter item. Only "FORWARD" and
 * "BACKWARD" are accepted; any other direction throws IllegalArgumentException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;

public class TimeFirstLastPeriodsFilter {
    public static String getMDXExpression(DataItemTimeFirstLastPeriodsFilter timeFirstLastPeriodsFilter)
    {
        StringBuffer expression = new StringBuffer();
        String levelName = timeFirstLastPeriodsFilter.getLevelName();
        int nPeriods = timeFirstLastPeriodsFilter.getnPeriods();
        String searchDirection = timeFirstLastPeriodsFilter.getSearchDirection();

        expression.append("LASTPERIODS(");
        if (searchDirection.equals("FORWARD"))
        {
            // A positive count is negated for FORWARD, so the periods run onward from the opening
            // period. For example, n=3 on level L gives "LASTPERIODS(-3, OPENINGPERIOD(L,
            // L.HIERARCHY.DEFAULTMEMBER))".
            if (nPeriods>0)
                expression.append("-");

            expression.append(nPeriods);
            expression.append(", ");

            expression.append("OPENINGPERIOD(");
        }
        else
        if (searchDirection.equals("BACKWARD"))
        {
            expression.append(nPeriods);
            expression.append(", ");

            expression.append("CLOSINGPERIOD(");
        }
        else
        {
            throw new IllegalArgumentException("Unknown search direction: " + searchDirection);
        }

        expression.append(levelName);
        expression.append(", ");
        expression.append(levelName);
        expression.append(".HIERARCHY.DEFAULTMEMBER");
        expression.append(")");

        expression.append(")");

        return expression.toString();
    }
}
