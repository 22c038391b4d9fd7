package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * Qualifies a member of a tuple filter.
 */
public class TupleFilterMemberQualifier
{
}
