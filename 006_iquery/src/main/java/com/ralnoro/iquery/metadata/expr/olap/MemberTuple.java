package com.ralnoro.iquery.metadata.expr.olap;

/**
 * A snapshot of one OLAP member: its unique name, caption and level.
 */
public class MemberTuple
{
}
