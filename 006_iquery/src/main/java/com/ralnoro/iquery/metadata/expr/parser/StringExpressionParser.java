package com.ralnoro.iquery.metadata.expr.parser;

/**
 * Parses expression texts into identifier lists whose resources are resolved.
 */
public class StringExpressionParser
{
}
