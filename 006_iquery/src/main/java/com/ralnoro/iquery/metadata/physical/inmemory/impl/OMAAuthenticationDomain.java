package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.impl.AuthenticationDomainImpl;

/**
 * An authentication domain made in memory for an in-memory software server.
 */
public class OMAAuthenticationDomain extends AuthenticationDomainImpl
{
	public OMAAuthenticationDomain()
	{
	}
}
