package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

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

    public IQueryException(Throwable cause) {
        super(cause);
    }

    public IQueryException(MessageFormatter message) {
        super(message);
    }

    public IQueryException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param rootCause the exception that caused this one.
     * @param message the message; null when the root cause alone describes the failure.
     */
    public IQueryException(Throwable rootCause, String message) {
        super(message != null ? message : (rootCause == null ? null : rootCause.getLocalizedMessage()), rootCause);
    }

    /**
     * @param reasons the reasons (<code>Reason</code> objects) that explain the exception.
     */
    public IQueryException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }
}
