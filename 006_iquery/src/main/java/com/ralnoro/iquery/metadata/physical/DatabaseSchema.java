package com.ralnoro.iquery.metadata.physical;

/**
 * A schema of a database management system.
 */
public interface DatabaseSchema extends RelationalSchema
{
}
