package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.impl.LogicalServerImpl;

/**
 * A logical server made in memory for an in-memory software server; it is not kept in the repository.
 */
public class OMALogicalServerImpl extends LogicalServerImpl
{
	public OMALogicalServerImpl()
	{
	}
}
