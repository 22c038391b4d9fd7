/*
 * Signals a failure in the execution layer. Each constructor hands its arguments unchanged to the
 * matching DataServicesException constructor, which stores and reports the message, cause, reason
 * list or reason code. Messages come either as plain strings or as MessageFormatter objects, and
 * two overloads take the cause first.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when generated code cannot be run or its result cannot be read.
 */
public class ExecutionException extends DataServicesException {

    /**
     * A fixed value keeps serialized instances readable as long as the serialized fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public ExecutionException() {
        super();
    }

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The reasons list may hold elements of any type and is forwarded as is.
     */
    public ExecutionException(String message, List<?> reasons) {
        super(message, reasons);
    }

    public ExecutionException(String message, int reasonCode) {
        super(message, reasonCode);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause before the message, the reverse of the (message, cause) overload, and maps
     * to a different superclass constructor.
     */
    public ExecutionException(Throwable cause, String message) {
        super(cause, message);
    }

    public ExecutionException(Throwable cause, String message, int reasonCode) {
        super(cause, message, reasonCode);
    }

    public ExecutionException(MessageFormatter message) {
        super(message);
    }

    public ExecutionException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }

    public ExecutionException(MessageFormatter message, int reasonCode) {
        super(message, reasonCode);
    }
}
