package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ExportCubeMlsLanguage;

import java.util.Locale;

/**
 * Makes the languages of a multi-language (MLS) cube for an export. Export tables are built per
 * language; {@link #DEFAULT_LANGUAGE_KEY} stands for the cube's default (non-MLS) data.
 */
final class ExportCubeMlsLanguageFactory {

    /** The key of the default language's tables; it names no locale of the server. */
    static final ExportCubeMlsLanguage DEFAULT_LANGUAGE_KEY = new CubeMlsLanguage(null, null, "", true); //$NON-NLS-1$

    private ExportCubeMlsLanguageFactory() {
    }

    /**
     * @param sasLocale the server's locale the cube names for the language
     * @param javaLocale the Java locale of that locale
     * @param fileSuffix the suffix of the language's export tables ("" for the default language)
     * @param isDefault whether the language is the cube's default one
     */
    static ExportCubeMlsLanguage newCubeMlsLanguage(String sasLocale, Locale javaLocale, String fileSuffix, boolean isDefault) {
        return new CubeMlsLanguage(sasLocale, javaLocale, fileSuffix, isDefault);
    }

    /**
     * One language of a cube. Two languages are equal when they have the same server locale, table
     * suffix and default flag.
     */
    private static final class CubeMlsLanguage implements ExportCubeMlsLanguage {

        private final String _sasLocale;
        private final Locale _javaLocale;
        private final String _fileSuffix;
        private final boolean _isDefault;

        CubeMlsLanguage(String sasLocale, Locale javaLocale, String fileSuffix, boolean isDefault) {
            _sasLocale = sasLocale;
            _javaLocale = javaLocale;
            _fileSuffix = fileSuffix;
            _isDefault = isDefault;
        }

        @Override
        public String getSASLocale() {
            return _sasLocale;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CubeMlsLanguage)) {
                return false;
            }
            CubeMlsLanguage other = (CubeMlsLanguage) obj;
            return _isDefault == other._isDefault
                    && (_sasLocale == null ? other._sasLocale == null : _sasLocale.equals(other._sasLocale))
                    && (_fileSuffix == null ? other._fileSuffix == null : _fileSuffix.equals(other._fileSuffix));
        }

        @Override
        public int hashCode() {
            return (_sasLocale == null ? 0 : _sasLocale.hashCode()) * 31 + (_fileSuffix == null ? 0 : _fileSuffix.hashCode())
                    + (_isDefault ? 1 : 0);
        }

        @Override
        public String toString() {
            // i18N not needed.
            return _sasLocale + (_javaLocale == null ? "" : "(" + _javaLocale + ")") + "[" + _fileSuffix + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }
}
