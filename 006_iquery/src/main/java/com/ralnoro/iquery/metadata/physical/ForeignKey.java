package com.ralnoro.iquery.metadata.physical;

/**
 * A foreign key of a table.
 */
public interface ForeignKey extends TableRelationshipKey
{
}
