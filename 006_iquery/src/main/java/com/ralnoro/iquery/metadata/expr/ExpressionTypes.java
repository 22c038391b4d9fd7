package com.ralnoro.iquery.metadata.expr;

/**
 * Marks the classes that work with the expression types, the values of
 * {@link ExpressionInterface#getExpressionType()}: 1 bit string, 2 numeric, 3 character,
 * 4 date, 5 time, 6 timestamp, 7 year-month interval, 8 day-time interval, 9 boolean,
 * 10 unquoted character, 11 enumeration value.
 */
public interface ExpressionTypes
{
}
