package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The texts of the query utilities (applied filter descriptions, time level names), in the locale
 * asked for, else the default viewer locale. They are kept in the metadata message bundle
 * (com/ralnoro/iquery/metadata/Resources.properties).
 */
public class IQUtilResourceBundle extends RBBase {

    private static final IQUtilResourceBundle defaultBundle = new IQUtilResourceBundle();

    private IQUtilResourceBundle() {
        super("com.ralnoro.iquery.metadata.Resources");
    }

    /**
     * @return the text of the key.
     * @throws MissingResourceException if the bundle has no such key.
     */
    public static String getStringResource(String key, Locale locale) {
        String text = defaultBundle._getStringResource(key, locale != null ? locale : LocaleUtilities.getDefaultViewerLocale());
        if (text == null) {
            throw new MissingResourceException("No resource " + key, IQUtilResourceBundle.class.getName(), key);
        }
        return text;
    }

    /**
     * @return the pattern of the key filled with the arguments.
     * @throws MissingResourceException if the bundle has no such key.
     */
    public static String getMessageString(String key, Object[] args, Locale locale) {
        Locale loc = locale != null ? locale : LocaleUtilities.getDefaultViewerLocale();
        return new MessageFormat(getStringResource(key, loc), loc).format(args);
    }
}
