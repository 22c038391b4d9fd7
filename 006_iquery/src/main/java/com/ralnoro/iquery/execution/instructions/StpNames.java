package com.ralnoro.iquery.execution.instructions;

/**
 * The stored process names a query's generated code refers to. Result sets keep their own copy
 * ({@link #StpNames(StpNames)}), so a later change to the caller's instance does not reach them.
 */
public class StpNames {

    public StpNames() {
    }

    /** Copy constructor. */
    public StpNames(StpNames other) {
    }
}
