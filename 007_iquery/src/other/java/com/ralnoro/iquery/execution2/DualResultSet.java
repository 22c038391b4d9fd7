/*
 * Pairs two JDBC result sets that are read in step: a formatted one and an unformatted one. Cursor
 * moves, close and fetch settings are sent to both, so rows are matched only by their position.
 * Every typed getter reads the unformatted set, while getString returns the formatted set's text,
 * and wasNull follows the unformatted set. Calls not overridden here fall to ResultSetDecorator,
 * which is built on the formatted set.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.ResultSetDecorator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class DualResultSet extends ResultSetDecorator {
    /**
     * The formatted set is the same object that the constructor hands to the decorator base class.
     * Row n of one set is taken to belong with row n of the other.
     */
    ResultSet _formattedResultSet,  _unformattedResultSet;

    /**
     * Neither argument is checked, so a null set fails only at the first call that is sent to it,
     * with a NullPointerException.
     */
    public DualResultSet(ResultSet formattedRS,
                  ResultSet unformattedRS) throws SQLException {
        super(formattedRS);
        this._formattedResultSet = formattedRS;
        this._unformattedResultSet = unformattedRS;
    }

    public boolean next() throws SQLException {
        // Both sets are always advanced, so that once the rows run out both cursors end up after
        // the last row together.
        return this._formattedResultSet.next() & this._unformattedResultSet.next();
    }

    public boolean previous() throws SQLException {
        // As in next(), both sets are always moved, even when the formatted set returns false.
        return _formattedResultSet.previous() & _unformattedResultSet.previous();
    }

    public boolean last() throws SQLException {
        // With && the unformatted set moves only when the formatted set reports a last row. On an
        // empty formatted set, last() returns false and the unformatted cursor stays where it was.
        return _formattedResultSet.last() && _unformattedResultSet.last();
    }

    public boolean absolute(int row)
            throws SQLException {
        // & evaluates both sides, so both cursors get the same request. For absolute(5) on two
        // 3-row sets, both return false and so does this method. A negative row counts from the
        // end, so absolute(-1) puts each set on its own last row.
        return _formattedResultSet.absolute(row) & _unformattedResultSet.absolute(row);
    }

    public void afterLast() throws SQLException {
        // If the formatted call throws, the unformatted set is not moved and the two cursors no
        // longer match.
        _formattedResultSet.afterLast();
        _unformattedResultSet.afterLast();
    }

    public void beforeFirst() throws SQLException {
        _formattedResultSet.beforeFirst();
        _unformattedResultSet.beforeFirst();
    }

    public void close() throws SQLException {
        // If closing the formatted set throws, the unformatted set is left open.
        _formattedResultSet.close();
        _unformattedResultSet.close();
    }

    public boolean first() throws SQLException {
        // This short-circuits as last() does: the unformatted set moves to its first row only when
        // the formatted set reports one.
        return _formattedResultSet.first() && _unformattedResultSet.first();
    }

    public java.sql.Array getArray(int i) throws SQLException {
        // This getter and the others below, apart from getString, read only the unformatted set.
        // They return its typed values, never formatted text.
        return _unformattedResultSet.getArray(i);
    }

    public java.sql.Array getArray(String colName) throws SQLException {
        return _unformattedResultSet.getArray(colName);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return _unformattedResultSet.getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex,
                                    int scale) throws SQLException {
        return _unformattedResultSet.getBigDecimal(columnIndex,scale);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return _unformattedResultSet.getBigDecimal(columnName);
    }

    public BigDecimal getBigDecimal(String columnName,
                                    int scale) throws SQLException {
        return _unformattedResultSet.getBigDecimal(columnName, scale);
    }

    public java.sql.Blob getBlob(int i) throws SQLException {
        return _unformattedResultSet.getBlob(i);
    }

    public java.sql.Blob getBlob(String colName) throws SQLException {
        return _unformattedResultSet.getBlob(colName);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return _unformattedResultSet.getBoolean(columnIndex);
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return _unformattedResultSet.getBoolean(columnName);
    }

    public byte getByte(int columnIndex) throws SQLException {
        return _unformattedResultSet.getByte(columnIndex);
    }

    public byte getByte(String columnName) throws SQLException {
        return _unformattedResultSet.getByte(columnName);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return _unformattedResultSet.getBytes(columnIndex);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return _unformattedResultSet.getBytes(columnName);
    }

    public boolean wasNull() throws SQLException {
        // Reports on the unformatted set's most recent read. Both getString overloads read that
        // set first, so this stays accurate after a string read as well.
        return _unformattedResultSet.wasNull();
    }

    public short getShort(int columnIndex) throws SQLException {
        return _unformattedResultSet.getShort(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        return _unformattedResultSet.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        return _unformattedResultSet.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) throws SQLException {
        return _unformattedResultSet.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        return _unformattedResultSet.getDouble(columnIndex);
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return _unformattedResultSet.getDate(columnIndex);
    }

    public Time getTime(int columnIndex) throws SQLException {
        return _unformattedResultSet.getTime(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return _unformattedResultSet.getTimestamp(columnIndex);
    }

    public short getShort(String columnName) throws SQLException {
        return _unformattedResultSet.getShort(columnName);
    }

    public int getInt(String columnName) throws SQLException {
        return _unformattedResultSet.getInt(columnName);
    }

    public long getLong(String columnName) throws SQLException {
        return _unformattedResultSet.getLong(columnName);
    }

    public float getFloat(String columnName) throws SQLException {
        return _unformattedResultSet.getFloat(columnName);
    }

    public double getDouble(String columnName) throws SQLException {
        return _unformattedResultSet.getDouble(columnName);
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        return _unformattedResultSet.getDate(columnName);
    }

    public Time getTime(String columnName) throws SQLException {
        return _unformattedResultSet.getTime(columnName);
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return _unformattedResultSet.getTimestamp(columnName);
    }

    public Object getObject(int columnIndex) throws SQLException {
        return _unformattedResultSet.getObject(columnIndex);
    }

    public Object getObject(String columnName) throws SQLException {
        return _unformattedResultSet.getObject(columnName);
    }

    /**
     * For example, relative(-2) from row 1 leaves both sets before the first row and returns
     * false.
     */
    public boolean relative(int rows) throws SQLException {
        // Unlike the other moves, this one moves the unformatted set first. The formatted set is
        // moved as well, even when the unformatted set returns false.
        return _unformattedResultSet.relative(rows) &  _formattedResultSet.relative(rows);
    }

    public Object getObject(int i, java.util.Map map) throws SQLException {
        return _unformattedResultSet.getObject(i, map);
    }

    public java.sql.Clob getClob(int i) throws SQLException {
        return _unformattedResultSet.getClob(i);
    }

    public Object getObject(String colName, java.util.Map map) throws SQLException {
        return _unformattedResultSet.getObject(colName, map);
    }

    public java.sql.Clob getClob(String colName) throws SQLException {
        return _unformattedResultSet.getClob(colName);
    }

    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return _unformattedResultSet.getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
        return _unformattedResultSet.getDate(columnName, cal);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return _unformattedResultSet.getTime(columnIndex, cal);
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return _unformattedResultSet.getTime(columnName, cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return _unformattedResultSet.getTimestamp(columnIndex, cal);
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return _unformattedResultSet.getTimestamp(columnName, cal);
    }

    public java.net.URL getURL(int i) throws SQLException {
        return _unformattedResultSet.getURL(i);
    }

    public java.net.URL getURL(String colName) throws SQLException {
        return _unformattedResultSet.getURL(colName);
    }

    public java.sql.Ref getRef(int i) throws SQLException {
        return _unformattedResultSet.getRef(i);
    }

    public java.sql.Ref getRef(String colName) throws SQLException {
        return _unformattedResultSet.getRef(colName);
    }

    public String getString(String columnName) throws SQLException {
        // The unformatted value is thrown away. The read happens so that wasNull(), which this
        // class takes from the unformatted set, reflects this column. The returned text comes from
        // the formatted set, so it can differ from what getObject gives for the same column.
        _unformattedResultSet.getString(columnName);
        return _formattedResultSet.getString(columnName);
    }

    public String getString(int columnIndex) throws SQLException {
        // Same order as the name-based overload: the unformatted read keeps wasNull() accurate,
        // and the formatted text is returned.
        _unformattedResultSet.getString(columnIndex);
        return _formattedResultSet.getString(columnIndex);
    }

    public void moveToCurrentRow() throws SQLException {
        // Both cursors return together, keeping their positions paired.
        _formattedResultSet.moveToCurrentRow();
        _unformattedResultSet.moveToCurrentRow();
    }


  public void setFetchDirection(int direction) throws SQLException {
    // Both sets get the same direction hint. If the first call throws, the second set keeps its
    // old setting.
    _formattedResultSet.setFetchDirection(direction);
    _unformattedResultSet.setFetchDirection(direction);
  }


  public void setFetchSize(int rows) throws SQLException {
    // The same fetch-size hint goes to both sets, formatted first.
    _formattedResultSet.setFetchSize(rows);
    _unformattedResultSet.setFetchSize(rows);
  }

}
