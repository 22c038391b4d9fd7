/*
 * A business rule of governing limits on input and output observations and execution time. Only
 * the output limit has a setter, and copy works from another business model object.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * Governing limits of a model.
 */
public interface Governing
    extends BusinessRule
{
    void copy(BusinessModelObject input) throws MetadataException;

    int getInputObservations();

    int getOutputObservations();

    int getExecutionTimeLimit();

    void setOutputObservations(int maxObservations) throws MetadataException;
}
