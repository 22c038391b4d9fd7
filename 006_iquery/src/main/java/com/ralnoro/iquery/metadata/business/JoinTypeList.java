package com.ralnoro.iquery.metadata.business;

/**
 * A list of join types.
 */
public class JoinTypeList
{
}
