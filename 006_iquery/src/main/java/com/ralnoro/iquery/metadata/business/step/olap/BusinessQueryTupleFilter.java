package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A tuple filter on a business query.
 */
public class BusinessQueryTupleFilter
{
}
