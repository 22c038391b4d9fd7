package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

/**
 * The MDX of a data based filter step for the v2 generator. The MDX is built by
 * com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter, which resolves the
 * compared items from their own expressions.
 */
public class DataBasedFilter extends com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter {

    public static String getMDXExpression(DataSelection dataSelection, String currentExpression,
            DataItemDataBasedFilter step, OLAPValues olapValues) throws GenerationException {
        return getMDXExpression(dataSelection, currentExpression, step);
    }
}
