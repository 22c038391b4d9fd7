package com.ralnoro.iquery.metadata.business;

/**
 * Statistics support of the in-memory engine.
 */
public class IMStat
{
}
