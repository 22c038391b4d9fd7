package com.ralnoro.iquery.metadata.physical;

/**
 * User credentials for a connection.
 */
public interface Credentials
{
}
