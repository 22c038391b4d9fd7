package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMAAuthenticationDomain
 */
public class OMAAuthenticationDomain
{
}
