package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * Unchecked exception of the query services. Its message is either a plain string or a
 * {@link MessageFormatter}, which gives the message in the locale asked for.
 */
public class IQueryServicesRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final MessageFormatter _formatter;

    public IQueryServicesRuntimeException(String message) {
        this(message, null, null);
    }

    public IQueryServicesRuntimeException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public IQueryServicesRuntimeException(Throwable cause) {
        this(cause == null ? null : cause.getLocalizedMessage(), null, cause);
    }

    public IQueryServicesRuntimeException(MessageFormatter message) {
        this(null, message, null);
    }

    public IQueryServicesRuntimeException(MessageFormatter message, Throwable cause) {
        this(null, message, cause);
    }

    private IQueryServicesRuntimeException(String message, MessageFormatter formatter, Throwable cause) {
        // Without a message of its own, the exception shows its cause.
        super(message == null && formatter == null && cause != null ? cause.toString() : message);
        if (cause != null) {
            super.initCause(cause);
        }
        _formatter = formatter;
    }

    /**
     * @param bundle the bundle of the message.
     * @param key the key of the message in the bundle.
     * @param args the message arguments.
     * @return a formatter of the message, to give to the constructor.
     */
    public static MessageFormatter newMessage(RBBase bundle, String key, Object[] args) {
        return new RBMessageFormatter(bundle, key, args);
    }

    /** @return the formatter of the message, or null for a plain message. */
    public MessageFormatter getMessageFormatter() {
        return _formatter;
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
     * @see IQueryServicesException#getDetailMessage()
     */
    public String getDetailMessage() {
        return getDetailMessage(null, 3);
    }

    /**
     * @see IQueryServicesException#getDetailMessage(Locale, int)
     */
    public String getDetailMessage(Locale locale, int flags) {
        return ExceptionMessages.detail(this, locale, flags, null);
    }
}
