package com.ralnoro.iquery.metadata.business;

/**
 * A pair of columns of an exported join.
 */
public interface ExportJoinColumnPair
{
    QualifiedColumn getFromColumn();

    QualifiedColumn getToColumn();
}
