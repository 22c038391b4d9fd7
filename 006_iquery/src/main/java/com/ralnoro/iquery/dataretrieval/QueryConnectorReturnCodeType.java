package com.ralnoro.iquery.dataretrieval;

/**
 * Outcome of cancelling the queries of a session.
 */
public enum QueryConnectorReturnCodeType {
    /** The running queries were cancelled. */
    CANCEL_SUCCESS,
    /** A running query could not be cancelled. */
    CANCEL_FAILURE,
    /** Nothing was running. */
    CANCEL_NO_OP
}
