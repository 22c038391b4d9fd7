package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when generated code cannot be run or its result cannot be read.
 */
public class ExecutionException extends IntelligentQueryException {

    private static final long serialVersionUID = 1L;

    public ExecutionException(String message) {
        super((Throwable) null, message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(cause, message);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }

    public ExecutionException(Throwable cause, String message) {
        super(cause, message);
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
}
