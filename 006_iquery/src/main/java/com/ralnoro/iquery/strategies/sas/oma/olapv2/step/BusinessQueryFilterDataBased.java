package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

/**
 * The MDX of a query-level data based filter step for the v2 generator. The MDX is built by
 * com.ralnoro.iquery.strategies.sas.oma.olap.step.BusinessQueryFilterDataBased: Filter(current,
 * (left op right)). The named axis set of the data based filter edge case (specialCondition,
 * axisDefinition) is declared by the v2 MDXGeneration itself; the filter text does not change.
 */
public class BusinessQueryFilterDataBased extends com.ralnoro.iquery.strategies.sas.oma.olap.step.BusinessQueryFilterDataBased {

    public static String getMDXExpression(DataSelection dataSelection, boolean specialCondition, String axisDefinition,
            String currentExpression, BusinessQueryDataBasedFilter step, OLAPValues olapValues) throws GenerationException {
        return getMDXExpression(dataSelection, currentExpression, step);
    }
}
