package com.ralnoro.iquery.metadata.physical;

/**
 * The OLAP server.
 */
public interface SASOlapServer extends OlapServer
{
}
