package com.ralnoro.iquery.metadata.expr.parser;

/**
 * The errors found while an expression is tokenized. The tokenizer throws on
 * the first error, so the holder stays empty.
 */
class ExpressionErrors {
}
