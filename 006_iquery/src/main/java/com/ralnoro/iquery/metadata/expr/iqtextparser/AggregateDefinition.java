package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.Locale;

/**
 * The aggregate functions the expression language knows. The parser puts the
 * definition of an aggregate call in the second keyword of its node.
 */
public final class AggregateDefinition {

    private static final String [ ] AGGREGATES =
        { "AVG", "SUM", "MEAN", "FREQ", "COUNT", "N", "NMISS", "MAX", "MIN", "CV" //$NON-NLS-1$
        , "CSS", "PRT", "RANGE", "STD", "STDERR", "T", "USS", "VAR" }; //$NON-NLS-1$

    private final String _functionKeyword;

    private AggregateDefinition(final String functionKeyword) {
        this._functionKeyword = functionKeyword;
    }

    /**
     * @return the upper-case name of the aggregate function, e.g. "SUM"
     */
    public String getFunctionKeyword() {
        return this._functionKeyword;
    }

    /**
     * @return the definition of the aggregate function of this name (any case),
     * or null when the name is not an aggregate function
     */
    static AggregateDefinition forName(final String name) {
        final String upper = name.trim().toUpperCase(Locale.ROOT);
        for (final String agg : AGGREGATES) {
            if (agg.equals(upper)) {
                return new AggregateDefinition(agg);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this._functionKeyword;
    }
}
