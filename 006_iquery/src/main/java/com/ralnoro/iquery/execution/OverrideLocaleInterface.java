package com.ralnoro.iquery.execution;

import java.util.Locale;

/**
 * Implemented by objects whose computational locale (the locale used to format values while the
 * query runs) can be overridden; a null locale means no override.
 */
public interface OverrideLocaleInterface {

    Locale getComputationalLocale();

    void setComputationalLocale(Locale overrideComputationalLocale);
}
