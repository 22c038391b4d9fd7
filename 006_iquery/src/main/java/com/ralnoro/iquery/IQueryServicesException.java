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

    private MessageFormatter _formatter;
    private final List<?> _reasons;
    /** The log of the server run that failed, if any. */
    private String _sasLog;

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
        super(message == null && formatter == null && cause != null ? cause.toString() : message);
        if (cause != null) {
            super.initCause(cause);
        }
        _formatter = formatter;
        _reasons = reasons;
    }

    /** The cause given to the constructor may be given here again. */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return cause != null && cause == getCause() ? this : super.initCause(cause);
    }

    /** @return the formatter of the message, or null for a plain message. */
    public MessageFormatter getMessageFormatter() {
        return _formatter;
    }

    /**
     * Replaces the message.
     *
     * @param message the new message.
     */
    public void setMessage(MessageFormatter message) {
        _formatter = message;
    }

    /**
     * @param sasLog the log of the server run that failed.
     */
    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }

    /**
     * @param includeCauses true to add the logs carried by the causes.
     * @param separateWithNewline true to put a newline between two logs.
     * @return the log of the server run that failed, or null if there is none.
     */
    public String getSASLog(boolean includeCauses, boolean separateWithNewline) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = this; t != null; t = includeCauses && t.getCause() != t ? t.getCause() : null) {
            String log = t instanceof IQueryServicesException ? ((IQueryServicesException) t)._sasLog : null;
            if (log != null && log.length() > 0) {
                if (sb.length() > 0 && separateWithNewline) {
                    sb.append('\n');
                }
                sb.append(log);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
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
     * @return the detail message in the default viewer locale: the message, the reasons and the
     *         messages of the causes.
     */
    public String getDetailMessage() {
        return getDetailMessage(null, 3);
    }

    /**
     * @param locale the locale of the messages.
     * @param flags 1 = the message, 2 = the reasons, the messages of the causes and the server
     *        log, 4 = the stack trace; added together.
     * @return the detail message, one part per line.
     */
    public String getDetailMessage(Locale locale, int flags) {
        String detail = ExceptionMessages.detail(this, locale, flags, _reasons);
        String log = (flags & ExceptionMessages.REASONS_AND_CAUSES) != 0 ? getSASLog(true, true) : null;
        return log == null ? detail : detail + '\n' + log;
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
