package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMAServerComponent
 */
public class OMAServerComponent
{
}
