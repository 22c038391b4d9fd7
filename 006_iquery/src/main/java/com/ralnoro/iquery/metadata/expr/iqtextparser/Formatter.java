package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Turns a tree of {@link ParsedNode}s into something else: text for the
 * retextualizer of {@link FormatterFactory}, expression objects for
 * {@link FormatterExpressionizer}.
 */
public interface Formatter {

    Object format
        ( ParsedNode    node
        , String        childPrefixText
        , String        childIndentText
        , boolean       includeComments
        );

    Object format
        ( ParsedNode    node
        , String        childPrefixText
        , String        childIndentText
        , boolean       includeComments
        , int           nesting
        );
}
