package com.ralnoro.iquery.metadata.business;

/**
 * One step of a drill order.
 */
public class Drill
{
}
