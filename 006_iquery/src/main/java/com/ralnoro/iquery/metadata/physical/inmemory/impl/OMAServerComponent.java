package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.impl.ServerComponentImpl;

/**
 * A server component made in memory for an in-memory software server.
 */
public class OMAServerComponent extends ServerComponentImpl
{
	public OMAServerComponent()
	{
	}
}
