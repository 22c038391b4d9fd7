package com.ralnoro.iquery.metadata.physical;

/**
 * A library whose tables can be listed.
 */
public interface LibraryResource extends SASLibrary
{
}
