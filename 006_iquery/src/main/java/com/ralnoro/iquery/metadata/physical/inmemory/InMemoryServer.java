package com.ralnoro.iquery.metadata.physical.inmemory;

/**
 * A server whose data lives in memory.
 */
public interface InMemoryServer
{
}
