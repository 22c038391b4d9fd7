/*
 * Checked exception for a failed data retrieval. Each constructor hands its message, cause or
 * reasons to IntelligentQueryException, whose string form takes the cause first.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when the data of a query cannot be retrieved.
 */
public class DataRetrievalException extends IntelligentQueryException {

    private static final long serialVersionUID = 1L;

    public DataRetrievalException(String message) {
        // The cast picks the (Throwable, String) superclass constructor, here with no cause.
        super((Throwable) null, message);
    }

    /**
     * Same as the (Throwable, String) form below, with the arguments swapped.
     */
    public DataRetrievalException(String message, Throwable cause) {
        super(cause, message);
    }

    public DataRetrievalException(Throwable cause) {
        super(cause);
    }

    public DataRetrievalException(Throwable cause, String message) {
        super(cause, message);
    }

    public DataRetrievalException(MessageFormatter message) {
        super(message);
    }

    public DataRetrievalException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    public DataRetrievalException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }
}
