package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.impl.ServiceTypeImpl;

/**
 * A service type made in memory for an in-memory software server.
 */
public class OMAServiceType extends ServiceTypeImpl
{
	public OMAServiceType()
	{
	}
}
