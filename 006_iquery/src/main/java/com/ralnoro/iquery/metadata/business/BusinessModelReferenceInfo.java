package com.ralnoro.iquery.metadata.business;

/**
 * Describes a reference from a business model to another resource.
 */
public interface BusinessModelReferenceInfo
{
}
