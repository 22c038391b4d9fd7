package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

/**
 * Checked exception of the query services. Its message is either a plain string or a
 * {@link MessageFormatter}, which gives the message in the locale asked for. It may carry the
 * reasons (<code>Reason</code> objects) that explain it.
 */
public class IQueryServicesException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MessageFormatter _formatter;
    private final List<?> _reasons;

    public IQueryServicesException(String message) {
        this(message, null, null, null);
    }

    public IQueryServicesException(String message, Throwable cause) {
        this(message, null, null, cause);
    }

    public IQueryServicesException(String message, List<?> reasons) {
        this(message, null, reasons, null);
    }

    public IQueryServicesException(Throwable cause) {
        this(cause == null ? null : cause.getLocalizedMessage(), null, null, cause);
    }

    public IQueryServicesException(MessageFormatter message) {
        this(null, message, null, null);
    }

    public IQueryServicesException(MessageFormatter message, Throwable cause) {
        this(null, message, null, cause);
    }

    public IQueryServicesException(MessageFormatter message, List<?> reasons) {
        this(null, message, reasons, null);
    }

    private IQueryServicesException(String message, MessageFormatter formatter, List<?> reasons, Throwable cause) {
        // Without a message of its own, the exception shows its cause.
        super(message == null && formatter == null && cause != null ? cause.toString() : message, cause);
        _formatter = formatter;
        _reasons = reasons;
    }

    /** @return the formatter of the message, or null for a plain message. */
    public MessageFormatter getMessageFormatter() {
        return _formatter;
    }

    /** @return the reasons given with the exception, or null. */
    public List<?> getReasons() {
        return _reasons;
    }

    @Override
    public String getMessage() {
        return _formatter != null ? _formatter.toString() : super.getMessage();
    }

    /**
     * @param locale the locale; null for the default viewer locale.
     * @return the message in the locale.
     */
    public String getMessage(Locale locale) {
        return _formatter != null ? ExceptionMessages.format(_formatter, locale) : super.getMessage();
    }

    /**
     * @param locale the locale of the messages.
     * @param flags 1 = the message, 2 = the reasons and the messages of the causes, 4 = the stack
     *        trace; added together.
     * @return the detail message, one part per line.
     */
    public String getDetailMessage(Locale locale, int flags) {
        return ExceptionMessages.detail(this, locale, flags, _reasons);
    }

    /**
     * The detail message of any exception, as {@link #getDetailMessage(Locale, int)} gives it for
     * the query services exceptions.
     */
    public static String getDetailMessage(Locale locale, int flags, Throwable t) {
        if (t instanceof IQueryServicesException) {
            return ((IQueryServicesException) t).getDetailMessage(locale, flags);
        }
        if (t instanceof IQueryServicesRuntimeException) {
            return ((IQueryServicesRuntimeException) t).getDetailMessage(locale, flags);
        }
        return ExceptionMessages.detail(t, locale, flags, null);
    }
}
