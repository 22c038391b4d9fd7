package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown when the physical code (SQL, SAS language, MDX) of a query cannot be generated.
 */
public class GenerationException extends IntelligentQueryException {

    private static final long serialVersionUID = 1L;

    /** Code of the error, 0 when none is given. */
    private int _errorCode = 0;

    public GenerationException() {
        super((Throwable) null, null);
    }

    public GenerationException(String message) {
        super((Throwable) null, message);
    }

    public GenerationException(String message, Throwable cause) {
        super(cause, message);
    }

    public GenerationException(Throwable cause) {
        super(cause);
    }

    public GenerationException(Throwable cause, String message) {
        super(cause, message);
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

    public GenerationException(String message, int errorCode) {
        this(message);
        _errorCode = errorCode;
    }

    public GenerationException(Throwable cause, String message, int errorCode) {
        this(cause, message);
        _errorCode = errorCode;
    }

    /** @return the code of the error, 0 when none was given. */
    public int getErrorCode() {
        return _errorCode;
    }
}
