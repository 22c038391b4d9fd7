package com.ralnoro.iquery.execution2;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The multiple language support view of a result set, reached through
 * {@link java.sql.ResultSet#unwrap(Class)}.
 */
public interface MLSResultSetInterface {

    /**
     * @return the value of the column in the current row as an {@link MLSValueInterface} when
     * the column has a lookup, else the plain value.
     */
    Object getObject(int columnIndex, Locale locale) throws SQLException;
}
