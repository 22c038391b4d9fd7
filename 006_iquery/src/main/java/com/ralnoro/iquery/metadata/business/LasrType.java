package com.ralnoro.iquery.metadata.business;

/**
 * The kind of an in-memory engine rule.
 */
public enum LasrType
{
    SUBMIT_POST_PROCESS;
}
