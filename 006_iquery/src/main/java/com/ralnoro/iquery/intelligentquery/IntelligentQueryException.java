package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when a query cannot be built or run.
 */
public class IntelligentQueryException extends IQueryServicesException {

    private static final long serialVersionUID = 1L;

    public IntelligentQueryException(Throwable cause) {
        super(cause);
    }

    /**
     * @param cause the exception that caused this one.
     * @param message the message.
     */
    public IntelligentQueryException(Throwable cause, String message) {
        super(message, cause);
    }

    public IntelligentQueryException(MessageFormatter message) {
        super(message);
    }

    /**
     * @param message the message; null to use the message of the cause.
     * @param cause the exception that caused this one.
     */
    public IntelligentQueryException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message the message.
     * @param reasons the reasons (<code>Reason</code> objects) that explain it.
     */
    public IntelligentQueryException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }
}
