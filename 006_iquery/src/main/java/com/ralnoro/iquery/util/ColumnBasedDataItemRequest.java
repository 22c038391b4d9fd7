package com.ralnoro.iquery.util;

/**
 * Describes an additional column that a caller of
 * {@link DataSelectionUtilities#getDataItemsForPhysicalTable(String, String, java.util.List, java.util.List, java.util.List, java.util.List)}
 * requests from the physical table: a data item is created for each such column.
 */
public interface ColumnBasedDataItemRequest {

    /**
     * @return the server's name of the column in the physical table.
     */
    String getSasName();

    /**
     * @return the expression type of the requested item (3 character, 4 date, 5 time, 6 timestamp,
     *         2 numeric, 1 binary, 9 boolean).
     */
    int getExpressionType();

    /**
     * @return the length of a character column.
     */
    int getDbmsLength();

    /**
     * @return the label of the column.
     */
    String getColumnLabel();

    /**
     * @return the description of the column.
     */
    String getColumnDesc();

    /**
     * @return true when the column is read unformatted (it gets no format).
     */
    boolean isFormattingForced();

    /**
     * @return the format of the column.
     */
    String getSasFormat();
}
