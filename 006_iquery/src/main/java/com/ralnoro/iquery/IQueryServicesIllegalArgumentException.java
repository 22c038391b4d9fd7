/*
 * Unchecked exception for an argument that a query services method cannot take. Each constructor
 * passes straight to IQueryServicesRuntimeException, so the message is either a plain string or a
 * formatter resolved per locale.
 */
package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown by the query services when a method is given an argument it cannot take.
 */
public class IQueryServicesIllegalArgumentException extends IQueryServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    public IQueryServicesIllegalArgumentException(String message) {
        super(message);
    }

    public IQueryServicesIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's localized message, or the cause's toString when that is
     * null.
     */
    public IQueryServicesIllegalArgumentException(Throwable cause) {
        super(cause);
    }

    public IQueryServicesIllegalArgumentException(MessageFormatter message) {
        super(message);
    }

    public IQueryServicesIllegalArgumentException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }
}
