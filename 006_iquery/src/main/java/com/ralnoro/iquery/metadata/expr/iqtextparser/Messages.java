package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The message bundle of the expression text parser (Messages.properties beside
 * this class).
 */
final class Messages {

    private static final String BUNDLE_NAME = Messages.class.getName();

    private Messages() {
    }

    static String getBundleName() {
        return BUNDLE_NAME;
    }

    /**
     * @return the text of the key with its arguments filled in
     */
    static String format(final String key, final Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE_NAME).getString(key), args);
    }
}
