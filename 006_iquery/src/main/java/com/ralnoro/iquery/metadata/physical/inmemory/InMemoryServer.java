package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

/**
 * A server whose data lives in memory; it supplies its own server properties instead of having
 * them looked up by the metadata service.
 */
public interface InMemoryServer
{
	/**
	 * @return the server properties of this server
	 */
	ServerProperties getServerPropertes();
}
