package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMAServiceType
 */
public class OMAServiceType
{
}
