package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;

/**
 * The MDX of a navigation filter step for the first MDX generator, which has no data selection
 * or data item at hand: member names are used as given. The MDX is built by
 * com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter.
 */
public class NavigationFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter {

    public static String getMDXExpression(String currentExpression, DataItemNavigationFilter step) {
        return getMDXExpression(currentExpression, step, null, null);
    }
}
