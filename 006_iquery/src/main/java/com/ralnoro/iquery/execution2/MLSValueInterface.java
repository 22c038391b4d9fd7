package com.ralnoro.iquery.execution2;

/**
 * A value of a column that has a multiple language support lookup: the key value read from the
 * result.
 */
public interface MLSValueInterface {

    /** @return the key value of the column in the row. */
    Object getValue();
}
