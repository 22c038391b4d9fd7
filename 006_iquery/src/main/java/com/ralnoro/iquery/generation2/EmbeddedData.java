package com.ralnoro.iquery.generation2;

/**
 * Data embedded in a query definition (rows given with the query instead of read from a table).
 */
public interface EmbeddedData {
}
