package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Creates the {@link Formatter}s of the expression text parser.
 */
public final class FormatterFactory {

    private FormatterFactory() {
    }

    /**
     * @return a formatter that turns a {@link ParsedNode} tree back into
     * expression text (a String)
     */
    public static Formatter newRetextualizer() {
        return new Retextualizer();
    }

    /**
     * Writes a tree as expression text on one line: operators with a space on
     * each side, arguments separated by ", ", quotes doubled inside quoted
     * strings. The prefix and indent texts are put in front of the text.
     */
    private static final class Retextualizer implements Formatter {

        @Override
        public Object format
            ( final ParsedNode  node
            , final String      childPrefixText
            , final String      childIndentText
            , final boolean     includeComments
            ) {
            return format(node, childPrefixText, childIndentText, includeComments, 0);
        }

        @Override
        public Object format
            ( final ParsedNode  node
            , final String      childPrefixText
            , final String      childIndentText
            , final boolean     includeComments
            , final int         nesting
            ) {
            final StringBuilder sb = new StringBuilder();
            if (childPrefixText != null) {
                sb.append(childPrefixText);
            }
            for (int i = 0; childIndentText != null && i < nesting; i++) {
                sb.append(childIndentText);
            }
            return sb.append(text(node)).toString();
        }

        private static String text(final ParsedNode node) {
            if (node == null) {
                return ""; //$NON-NLS-1$
            }
            final ParsedNode [ ] c = node.getChildren();
            final Object [ ]     k = node.getKeywords();
            final String kw = k.length > 0 && k [ 0 ] != null ? String.valueOf(k [ 0 ]) : ""; //$NON-NLS-1$
            switch (node.getType()) {
                case ParsedNode.EMPTY :
                    return ""; //$NON-NLS-1$
                case ParsedNode.PARENTHESES :
                    return "(" + text(c [ 0 ]) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.MARKER :
                    return text(c [ 0 ]);
                case ParsedNode.UNARY_PLUS :
                case ParsedNode.UNARY_MINUS :
                    return kw + text(c [ 0 ]);
                case ParsedNode.NOT :
                    return kw + " " + text(c [ 0 ]); //$NON-NLS-1$
                case ParsedNode.FUNCTION_CALL :
                    return kw + "(" + (c.length > 0 ? text(c [ 0 ]) : "") + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case ParsedNode.AGGREGATE :
                    return kw + "(" + text(c [ 0 ]) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.AGGREGATE_ALL :
                case ParsedNode.AGGREGATE_DISTINCT :
                    return kw + "(" + text(c [ 0 ]) + " " + text(c [ 1 ]) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case ParsedNode.LIST :
                    return join(c, ", "); //$NON-NLS-1$
                case ParsedNode.DOUBLE_QUOTED :
                    return '"' + text(c [ 0 ]).replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.SINGLE_QUOTED :
                    return '\'' + text(c [ 0 ]).replace("'", "''") + '\''; //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.RESOURCE : {
                    // the item's own id is the first child; the segments in front of it follow
                    final StringBuilder sb = new StringBuilder(kw.length() > 0 ? kw + "::<<" : "<<"); //$NON-NLS-1$ //$NON-NLS-2$
                    for (int i = 1; i <= c.length; i++) {
                        final ParsedNode segment = c [ i % c.length ];
                        final boolean bracketed = segment.getKeywords().length > 1 && Boolean.TRUE.equals(segment.getKeywords() [ 1 ]);
                        sb.append(bracketed ? "[" + text(segment) + "]" : text(segment)).append(i < c.length ? "." : ">>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                    return sb.toString();
                }
                case ParsedNode.CASE_SIMPLE :
                    return "CASE " + text(c [ 0 ]) + " " + caseParts(c [ 1 ]) + " END"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case ParsedNode.CASE_SEARCHED :
                    return "CASE " + caseParts(c [ 0 ]) + " END"; //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.WHEN_SIMPLE :
                case ParsedNode.WHEN_SEARCHED :
                    return "WHEN " + text(c [ 0 ]) + " " + text(c [ 1 ]); //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.THEN :
                    return "THEN " + text(c [ 0 ]); //$NON-NLS-1$
                case ParsedNode.ELSE :
                    return "ELSE " + text(c [ 0 ]); //$NON-NLS-1$
                case ParsedNode.IS :
                    return text(c [ 0 ]) + " IS " + text(c [ 1 ]); //$NON-NLS-1$
                case ParsedNode.IS_NOT :
                    return text(c [ 0 ]) + " IS NOT " + text(c [ 1 ]); //$NON-NLS-1$
                case ParsedNode.LIKE :
                case ParsedNode.NOT_LIKE :
                case ParsedNode.LIKE_ESCAPE :
                case ParsedNode.NOT_LIKE_ESCAPE :
                    return text(c [ 0 ]) + (isNegated(node) ? " NOT LIKE " : " LIKE ") + text(c [ 1 ]) //$NON-NLS-1$ //$NON-NLS-2$
                        + (c.length > 2 ? " ESCAPE " + text(c [ 2 ]) : ""); //$NON-NLS-1$ //$NON-NLS-2$
                case ParsedNode.BETWEEN :
                case ParsedNode.NOT_BETWEEN :
                    return text(c [ 0 ]) + (isNegated(node) ? " NOT BETWEEN " : " BETWEEN ") + text(c [ 1 ]) + " AND " + text(c [ 2 ]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case ParsedNode.IN :
                case ParsedNode.NOT_IN :
                    return text(c [ 0 ]) + (isNegated(node) ? " NOT IN (" : " IN (") + text(c [ 1 ]) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case ParsedNode.CONTAINS :
                case ParsedNode.NOT_CONTAINS :
                    return text(c [ 0 ]) + (isNegated(node) ? " NOT CONTAINS " : " CONTAINS ") + text(c [ 1 ]); //$NON-NLS-1$ //$NON-NLS-2$
                default :
                    // binary operators: the operator text between the operands; leaves: their text
                    if (c.length == 2) {
                        return text(c [ 0 ]) + " " + kw + " " + text(c [ 1 ]); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return kw;
            }
        }

        /** In the predicate group the negated form is the even one (IS NOT, NOT LIKE, ...). */
        private static boolean isNegated(final ParsedNode node) {
            return (node.getType() & 1) == 0;
        }

        private static String caseParts(final ParsedNode list) {
            return list.getType() == ParsedNode.LIST ? join(list.getChildren(), " ") : text(list); //$NON-NLS-1$
        }

        private static String join(final ParsedNode [ ] nodes, final String separator) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nodes.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(text(nodes [ i ]));
            }
            return sb.toString();
        }
    }
}
