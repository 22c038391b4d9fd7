/*
 * Gives static access to one shared RB instance, which is created once when the class loads, with
 * the bundle name Resources. Every static method forwards to the inherited lookup methods of that
 * instance.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {

    private static RB rb = new RB();

    public RB() {
        super("Resources");
    }

    public static String getStringResource(final String classKey, final String subKey) {
        // The two parts are joined with no separator, so classKey jobStat. and subKey x.txt look
        // up jobStat.x.txt.
        return rb._getStringResource(classKey + subKey);
    }

    public static String getStringResource(final String classKey, final String subKey, final Locale locale) {
        return rb._getStringResource(classKey + subKey, locale);
    }

    public static String getStringResource(final String key) {
        return rb._getStringResource(key);
    }

    public static String getStringResource(final String key, final Locale locale) {
        return rb._getStringResource(key, locale);
    }

    public static ResourceBundle getResources() {
        return rb._getResources();
    }

}
