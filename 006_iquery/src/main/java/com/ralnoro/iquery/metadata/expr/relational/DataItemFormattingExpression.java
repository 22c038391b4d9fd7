package com.ralnoro.iquery.metadata.expr.relational;

/**
 * Applies the format of a data item to an expression.
 */
public class DataItemFormattingExpression
{
}
