package com.ralnoro.iquery.metadata.business;

/**
 * Which rows a join keeps.
 */
public enum JoinBehavior
{
    ALL, MATCHING;
}
