package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;

/**
 * Aggregates the data collection to the GRAND TOTAL level.
 */
public class AggregationStep {

    public static String generate(RolapDataSelectionProcessor processor) throws GenerationException{

        // Note that "SUMMARY" is joined without an underscore, so the names read
        // %RESULT_TABLE_NAME%SUMMARY and %RESULT_TABLE_NAME%SUMMARY_FINAL.
        return AggregationSubStep.generate(processor, "%RESULT_TABLE_NAME%", "%RESULT_TABLE_NAME%" + "SUMMARY", "%RESULT_TABLE_NAME%" + "SUMMARY" + "_FINAL");
    }
}
