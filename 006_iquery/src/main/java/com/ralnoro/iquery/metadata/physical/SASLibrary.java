package com.ralnoro.iquery.metadata.physical;

/**
 * A library of tables.
 */
public interface SASLibrary extends RelationalSchema
{
}
