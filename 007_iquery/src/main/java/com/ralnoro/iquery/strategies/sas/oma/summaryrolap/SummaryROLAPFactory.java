package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * Factory whose composites produce summary rolap code instead of plain SQL.
 */
public class SummaryROLAPFactory extends SQLSASFactory {

    /**
     * Creates a proc summary composite
     * 
     * @param dataSelection - data selection to be processed
     * @return SQLCompositeAbstract composite that can write the composite SQL for the data
     *         selection
     */
    public SQLCompositeAbstract createSQLComposite(DataSelection dataSelection) {
        // Each call gets a new processor; the composite's prepareSQL disposes it when done.
        RolapDataSelectionProcessor dsProcessorAbstract = new RolapDataSelectionProcessor(
                dataSelection);
        SQLSASComposite rolapSummaryComposite = new SummaryROLAPComposite();
        rolapSummaryComposite.setDataSelection(dataSelection);
        rolapSummaryComposite.setDataSelectionProcessor(dsProcessorAbstract);
        // Lets the composite reach back to this factory until prepareSQL replaces it with the leaf
        // view factory.
        rolapSummaryComposite.setSQLFactory(this);
        return rolapSummaryComposite;
    }

}
