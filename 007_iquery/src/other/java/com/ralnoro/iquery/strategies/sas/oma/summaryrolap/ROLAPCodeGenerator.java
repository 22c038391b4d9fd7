/*
 * Produces one block of generated code text for a data selection by populating a
 * RolapDataSelectionProcessor. It then appends the text of six generation steps in a fixed order,
 * from data extraction to axis building and sorting, and each step reads the same processor.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

public class ROLAPCodeGenerator {

    public String generate(DataSelection dataSelection) throws GenerationException {
        StringBuffer output = new StringBuffer();
        RolapDataSelectionProcessor dsProcessor = new RolapDataSelectionProcessor(dataSelection);
        dsProcessor.populate();
        try {
            output.append(DataExtractionStep.generate(dsProcessor));
            output.append(AggregatedFilterStep.generate(dsProcessor));
            output.append(RankingStep.generate(dsProcessor));
            output.append(AggregationStep.generate(dsProcessor));
            output.append(FractionOfTotalStep.generate(dsProcessor));
            output.append(AxisBuildingAndSortingStep.generate(dsProcessor));
        } finally {
            // Disposed even when a step throws, but only once populate has succeeded.
            dsProcessor.dispose();
        }
        return output.toString();
    }
}
