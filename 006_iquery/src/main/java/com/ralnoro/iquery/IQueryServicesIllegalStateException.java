package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown by the query services when an object is not in the state an operation needs.
 */
public class IQueryServicesIllegalStateException extends IQueryServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    public IQueryServicesIllegalStateException(String message) {
        super(message);
    }

    public IQueryServicesIllegalStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public IQueryServicesIllegalStateException(Throwable cause) {
        super(cause);
    }

    public IQueryServicesIllegalStateException(MessageFormatter message) {
        super(message);
    }

    public IQueryServicesIllegalStateException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }
}
