package com.ralnoro.iquery.metadata.physical;

/**
 * A server of OLAP data.
 */
public interface OlapServer extends SoftwareServer
{
}
