package com.ralnoro.iquery.metadata.expr;

/**
 * The missing values of numeric data as queries write them: "." (ordinary missing), "._" and
 * ".A" to ".Z" (special missing values).
 */
public final class QueryMissingValues {

    private QueryMissingValues() {
    }

    /** @return true if value (surrounding blanks ignored) is a missing value. */
    public static boolean isMissing(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        if (v.equals(".")) { //$NON-NLS-1$
            return true;
        }
        if (v.length() == 2 && v.charAt(0) == '.') {
            char c = Character.toUpperCase(v.charAt(1));
            return c == '_' || c >= 'A' && c <= 'Z';
        }
        return false;
    }
}
