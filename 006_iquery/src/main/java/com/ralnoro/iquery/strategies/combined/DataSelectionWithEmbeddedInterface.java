package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * A data selection that carries, next to its definition, the data of an earlier run embedded in
 * its document. {@link DataSelectionEmbeddedStrategy} resolves it either from the embedded data
 * (fastest) or by running the data selection itself (freshest).
 */
public interface DataSelectionWithEmbeddedInterface extends DataSelection
{
    /**
     * Names the strategy that {@link #retrieveStrategyClassName()} returns from now on; null goes
     * back to the embedded strategy.
     */
    void setStrategyClassName(String strategyClassName);

    /**
     * @return the class name of the strategy that reads the embedded data, or null when there is
     *         no embedded data
     */
    String getFastestStrategy();

    /**
     * @return the class name of the strategy that runs the data selection itself
     */
    String getFreshestStrategy();

    /**
     * @return the query over the embedded data, or null when there is no embedded data
     */
    BusinessQuery getXMLIntelligentQuery();
}
