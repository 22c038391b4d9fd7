package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMALogicalServerImpl
 */
public class OMALogicalServerImpl
{
}
