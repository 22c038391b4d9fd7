package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.metadata.remote.Column;

/**
 * One column that an OLAP export writes: the physical table and column it is read from, its
 * format, the repository column behind it (null for a measure computed from the details
 * table) and what it stands for ("MEASURE", "LEVEL", "DIMKEY" or "FACTKEY").
 */
final class ExportOutputColumnDef {

    private final String _sasTableName;
    private final String _sasColumnName;
    private final String _sasFormat;
    private final Column _column;
    private final String _kind;

    ExportOutputColumnDef(String sasTableName, String sasColumnName, String sasFormat, Column column, String kind) {
        _sasTableName = sasTableName;
        _sasColumnName = sasColumnName;
        _sasFormat = sasFormat;
        _column = column;
        _kind = kind;
    }

    String getSasTableName() {
        return _sasTableName;
    }

    String getSasColumnName() {
        return _sasColumnName;
    }

    String getSasFormat() {
        return _sasFormat;
    }

    Column getColumn() {
        return _column;
    }

    /**
     * Two definitions are equal when they read the same column of the same table in the same
     * format for the same purpose, so sets of definitions hold each output column once.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExportOutputColumnDef)) {
            return false;
        }
        ExportOutputColumnDef other = (ExportOutputColumnDef) obj;
        return same(_sasTableName, other._sasTableName) && same(_sasColumnName, other._sasColumnName)
                && same(_sasFormat, other._sasFormat) && same(_kind, other._kind) && _column == other._column;
    }

    @Override
    public int hashCode() {
        return IQModelImplUtilities.hashIgnoreCase(_sasTableName) * 31
                + IQModelImplUtilities.hashIgnoreCase(_sasColumnName);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public String toString() {
        // i18N not needed; shown in log messages.
        return _kind + ":" + _sasTableName + "." + _sasColumnName; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
