package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMATCPIPConnection
 */
public class OMATCPIPConnection
{
}
