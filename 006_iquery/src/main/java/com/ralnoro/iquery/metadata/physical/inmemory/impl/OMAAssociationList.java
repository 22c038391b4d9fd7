package com.ralnoro.iquery.metadata.physical.inmemory.impl;

/**
 * OMAAssociationList
 */
public class OMAAssociationList
{
}
