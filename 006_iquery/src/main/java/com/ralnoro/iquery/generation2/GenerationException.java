/*
 * Every constructor hands its arguments unchanged to the data services exception constructor with
 * the same parameter list. A message may be plain text or a MessageFormatter, and may come with a
 * cause, a list of reasons or a reason code.
 */
package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when the physical code (SQL, the server's language, MDX) of a query cannot be generated.
 */
public class GenerationException extends DataServicesException {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public GenerationException() {
        super();
    }

    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenerationException(String message, List<?> reasons) {
        super(message, reasons);
    }

    public GenerationException(String message, int reasonCode) {
        super(message, reasonCode);
    }

    public GenerationException(Throwable cause) {
        super(cause);
    }

    /**
     * Cause-first order: this and the message-first form with a Throwable each go to the parent
     * constructor with their own argument order.
     */
    public GenerationException(Throwable cause, String message) {
        super(cause, message);
    }

    public GenerationException(Throwable cause, String message, int reasonCode) {
        super(cause, message, reasonCode);
    }

    public GenerationException(MessageFormatter message) {
        super(message);
    }

    public GenerationException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    public GenerationException(MessageFormatter message, List<?> reasons) {
        super(message, reasons);
    }

    public GenerationException(MessageFormatter message, int reasonCode) {
        super(message, reasonCode);
    }
}
