package com.ralnoro.iquery;

import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableToStringInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * Builds the messages of the query services exceptions: the localized message of a formatter, and
 * the detail message that puts together the message, the reasons, the causes and the stack trace.
 */
final class ExceptionMessages {

    /** Detail flag: the exception's own message. */
    static final int MESSAGE = 1;
    /** Detail flag: the reasons and the messages of the causes. */
    static final int REASONS_AND_CAUSES = 2;
    /** Detail flag: the stack trace. */
    static final int TRACE = 4;

    private ExceptionMessages() {
    }

    /** The message of a formatter in a locale (the default viewer locale for null). */
    static String format(MessageFormatter formatter, Locale locale) {
        return formatter == null ? null : formatter.toString(locale);
    }

    /** The message of any throwable in a locale: localized for query services exceptions. */
    static String messageOf(Throwable t, Locale locale) {
        if (t instanceof IQueryServicesException) {
            return ((IQueryServicesException) t).getMessage(locale);
        }
        if (t instanceof IQueryServicesRuntimeException) {
            return ((IQueryServicesRuntimeException) t).getMessage(locale);
        }
        String message = t.getLocalizedMessage();
        return message != null ? message : t.getClass().getName();
    }

    /**
     * @param t the exception.
     * @param locale the locale of the messages; null for the default viewer locale.
     * @param flags MESSAGE, REASONS_AND_CAUSES and TRACE, added together.
     * @param reasons the reasons carried by the exception, or null.
     * @return the detail message, one part per line, each text once.
     */
    static String detail(Throwable t, Locale locale, int flags, List<?> reasons) {
        if (t == null) {
            return "";
        }
        if (locale == null) {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }
        StringBuilder sb = new StringBuilder();
        if ((flags & MESSAGE) != 0) {
            append(sb, messageOf(t, locale));
        }
        if ((flags & REASONS_AND_CAUSES) != 0) {
            if (reasons != null) {
                for (Object reason : reasons) {
                    append(sb, reason instanceof LocalizableToStringInterface
                            ? ((LocalizableToStringInterface) reason).toString(locale) : String.valueOf(reason));
                }
            }
            for (Throwable cause = t.getCause(); cause != null && cause != t; cause = cause.getCause()) {
                append(sb, messageOf(cause, locale));
                if (cause.getCause() == cause) {
                    break;
                }
            }
        }
        if ((flags & TRACE) != 0) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            append(sb, trace.toString());
        }
        return sb.toString();
    }

    /** Adds a text on a line of its own, unless it is empty or already said. */
    private static void append(StringBuilder sb, String line) {
        if (line == null || line.length() == 0 || ("\n" + sb + "\n").contains("\n" + line + "\n")) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }
}
