package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown by the data services (IQDataServices) when a request cannot be served; the base of the
 * generation and execution exceptions. It may carry a code (for example a warning reason code).
 */
public class DataServicesException extends IQueryServicesException {

    private static final long serialVersionUID = 1L;

    /** Reason code (for example a warning code of IQDataServices), 0 when none is given. */
    private int _reasonCode = 0;

    public DataServicesException() {
        super((String) null);
    }

    public DataServicesException(String message) {
        super(message);
    }

    public DataServicesException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataServicesException(String message, List<?> reasons) {
        super(message, reasons);
    }

    public DataServicesException(String message, int reasonCode) {
        super(message);
        _reasonCode = reasonCode;
    }

    public DataServicesException(Throwable cause) {
        super(cause);
    }

    public DataServicesException(Throwable cause, String message) {
        super(message, cause);
    }

    public DataServicesException(Throwable cause, String message, int reasonCode) {
        super(message, cause);
        _reasonCode = reasonCode;
    }

    public DataServicesException(MessageFormatter message) {
        super(message);
    }

    public DataServicesException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    public DataServicesException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }

    public DataServicesException(MessageFormatter message, int reasonCode) {
        super(message);
        _reasonCode = reasonCode;
    }

    /** @return the reason code, 0 when none was given. */
    public int getReasonCode() {
        return _reasonCode;
    }
}
