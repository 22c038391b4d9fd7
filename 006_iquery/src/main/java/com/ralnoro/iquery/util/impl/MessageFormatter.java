package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.LocalizableToStringInterface;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Base of the message formatters: a message template, found per locale by the subclass, filled
 * with the message arguments when the message is asked for. The text is built each time it is
 * asked for, so one formatter gives the message in any locale. An argument that is itself
 * localizable (another formatter, for example) is rendered in the same locale.
 */
public abstract class MessageFormatter implements LocalizableToStringInterface, Serializable {

    private static final long serialVersionUID = 1L;

    /** The message arguments; null or empty when the template takes none. */
    private final Object[] _arguments;

    /**
     * @param arguments the message arguments, filled into {0}, {1}, ... of the template.
     */
    protected MessageFormatter(Object[] arguments) {
        _arguments = arguments;
    }

    /**
     * @param locale the locale of the template, or null for the default.
     * @return the message template for the locale.
     */
    protected abstract String getTemplate(Locale locale);

    /**
     * @return a description of where the message comes from, for diagnostics.
     */
    public abstract String getMessageInfo();

    /**
     * @return the message arguments (may be null).
     */
    public Object[] getArguments() {
        return _arguments;
    }

    /**
     * Formats the message in the given locale.
     *
     * @param locale the locale; null means the default viewer locale.
     * @return the formatted message.
     */
    public String toString(Locale locale) {
        if (locale == null) {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }
        String template = getTemplate(locale);
        if (template == null) {
            template = getMessageInfo();
        }
        if (template == null || _arguments == null || _arguments.length == 0) {
            return template;
        }
        Object[] args = new Object[_arguments.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = _arguments[i];
            args[i] = (arg instanceof LocalizableToStringInterface)
                    ? ((LocalizableToStringInterface) arg).toString(locale) : arg;
        }
        try {
            return new MessageFormat(template, locale).format(args);
        } catch (IllegalArgumentException e) {
            // A template that MessageFormat cannot parse is shown as it is, followed by its arguments.
            StringBuilder sb = new StringBuilder(template);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    /**
     * @param locale the locale; null means the default viewer locale.
     * @return the formatted message (as {@link #toString(Locale)}).
     */
    public String getMessage(Locale locale) {
        return toString(locale);
    }

    /**
     * @return the message formatted in the default viewer locale.
     */
    @Override
    public String toString() {
        return toString(LocaleUtilities.getDefaultViewerLocale());
    }
}
