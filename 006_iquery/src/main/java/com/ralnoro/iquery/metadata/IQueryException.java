package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesException;

/**
 * Base of the exceptions of the Intelligent Query metadata runtime (see MetadataException); a
 * query services exception.
 */
public class IQueryException extends IQueryServicesException {

    private static final long serialVersionUID = 1L;

    public IQueryException() {
        super((String) null);
    }

    public IQueryException(String message) {
        super(message);
    }

    /**
     * @param rootCause the exception that caused this one.
     * @param message the message; null when the root cause alone describes the failure.
     */
    public IQueryException(Throwable rootCause, String message) {
        super(message != null ? message : (rootCause == null ? null : rootCause.getLocalizedMessage()), rootCause);
    }
}
