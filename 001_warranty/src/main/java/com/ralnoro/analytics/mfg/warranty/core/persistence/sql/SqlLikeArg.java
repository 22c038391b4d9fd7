package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

/**
 * A SQL statement argument meant for a LIKE comparison. SQLUtil converts the wrapped value as
 * usual and then adds the '%' wildcards the constraint asks for.
 */
public class SqlLikeArg {
    /** The column value starts with the argument: "arg%". */
    public static final int STARTS_WITH = 1;
    /** The column value ends with the argument: "%arg". */
    public static final int ENDS_WITH = 2;
    /** The column value contains the argument: "%arg%". */
    public static final int CONTAINS = 3;

    private final Object _arg;
    private final int _constraint;

    /**
     * @param arg the value to match (an ID, a String, ...)
     * @param constraint STARTS_WITH, ENDS_WITH or CONTAINS
     */
    public SqlLikeArg(Object arg, int constraint) {
        if (constraint != STARTS_WITH && constraint != ENDS_WITH && constraint != CONTAINS)
            throw new IllegalArgumentException("unknown LIKE constraint: " + constraint);
        _arg = arg;
        _constraint = constraint;
    }

    public Object getArg() {
        return _arg;
    }

    public int getConstraint() {
        return _constraint;
    }

    public String toString() {
        return "LIKE(" + _constraint + "): " + _arg;
    }
}
