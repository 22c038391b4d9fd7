package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown by the data services (IQDataServices) when a request cannot be served.
 */
public class DataServicesException extends IntelligentQueryException {

    private static final long serialVersionUID = 1L;

    /** Reasons given with a plain message. */
    private List<?> _reasons;

    public DataServicesException(String message) {
        super((Throwable) null, message);
    }

    public DataServicesException(String message, Throwable cause) {
        super(cause, message);
    }

    public DataServicesException(Throwable cause) {
        super(cause);
    }

    public DataServicesException(Throwable cause, String message) {
        super(cause, message);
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

    public DataServicesException(String message, List<?> reasons) {
        super((Throwable) null, message);
        _reasons = reasons;
    }

    @Override
    public List<?> getReasons() {
        return _reasons != null ? _reasons : super.getReasons();
    }
}
