package com.ralnoro.iquery.metadata.business;

/**
 * A foreign key.
 */
public interface ForeignKey
{
}
