/*
 * Wraps a JDBC result set so that a read through getObject(int, Locale) marks the values of
 * columns that have a lookup. The column name comes from the result set's metadata and is
 * compared, ignoring case, with the keys of the lookup map. A matching non-null value comes back
 * inside an MLSValueInterface that only hands back that same value; anything else comes back as
 * read.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.metadata.remote.CredentialResolver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * The multiple language support extension of an {@link MLSResultSet}: columns with a lookup give
 * their values as {@link MLSValueInterface} objects.
 */
class MLSResultSetExtension implements MLSResultSetInterface {

    private final CredentialResolver _resolver;
    private final ResultSet _resultSet;
    private final Map<String, MLSLookup> _lookupsByColumnName;

    MLSResultSetExtension(CredentialResolver resolver, ResultSet resultSet, Map<String, MLSLookup> lookupsByColumnName) {
        _resolver = resolver;
        _resultSet = resultSet;
        _lookupsByColumnName = lookupsByColumnName;
    }

    @Override
    public Object getObject(int columnIndex, Locale locale) throws SQLException {
        final Object value = _resultSet.getObject(columnIndex);
        String columnName = _resultSet.getMetaData().getColumnName(columnIndex);
        // A null value stays null rather than being wrapped, so callers can test it for null as
        // with a plain result set.
        if (value == null || !hasLookup(columnName)) {
            return value;
        }
        return new MLSValueInterface() {
            @Override
            public Object getValue() {
                return value;
            }
        };
    }

    private boolean hasLookup(String columnName) {
        for (String name : _lookupsByColumnName.keySet()) {
            // Null keys are skipped; the scan walks all keys, so a column read as "AMOUNT" matches
            // a key "Amount".
            if (name != null && name.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }
}
