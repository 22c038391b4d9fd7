/*
 * Pairs two result sets over the same rows: one supplies formatted text, the other raw values.
 * Every cursor move, close, fetch setting and moveToCurrentRow is sent to both sets so they stay
 * on matching rows. All typed getters, getObject, wasNull and getMetaData read the unformatted
 * set. Only getString returns formatted text, and it also reads the unformatted set so wasNull
 * stays consistent. The pairing holds only if both sets list the same rows in the same order.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.execution.ResultSetDecorator;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

@SASScope
public class DualResultSet extends ResultSetDecorator {

	/**
	 * Supplies the text that getString returns. The constructor also hands this set to the base
	 * class.
	 */
	ResultSet _formattedResultSet;
	/**
	 * Supplies every value except strings: typed getters, getObject, wasNull and the metadata all
	 * read this set.
	 */
	ResultSet _unformattedResultSet;

	/**
	 * Both sets must hold the same rows in the same order. Each cursor move is applied to each set
	 * with the same argument, and getters then read from whichever set is at the matching row.
	 */
	public DualResultSet(ResultSet formattedResultSet,
			ResultSet unformattedResultSet) {
		super(formattedResultSet);
		_formattedResultSet = formattedResultSet;
		_unformattedResultSet = unformattedResultSet;
	}

	public boolean next() throws SQLException {
		// The & does not short-circuit, so both sets always advance together. A false result
		// means at least one set has no further row.
		return _formattedResultSet.next() & _unformattedResultSet.next();
	}

	/**
	 * Steps both sets back one row with the non-short-circuit &, so a false answer from one still
	 * lets the other move.
	 */
	public boolean previous() throws SQLException {
		return _formattedResultSet.previous() & _unformattedResultSet.previous();
	}

	public boolean last() throws SQLException {
		return _formattedResultSet.last() && _unformattedResultSet.last();
	}

	/**
	 * In JDBC a negative row counts from the end. With absolute(-1), a 10-row set and a 12-row set
	 * would land on rows 10 and 12, so the two sets need equal lengths.
	 */
	public boolean absolute(int row) throws SQLException {
		// The same absolute row number goes to both sets; as in next, both always move.
		return _formattedResultSet.absolute(row) & _unformattedResultSet.absolute(row);
	}

	/**
	 * Parks both cursors past the end, so a following previous call moves both onto their last
	 * rows together.
	 */
	public void afterLast() throws SQLException {
		_formattedResultSet.afterLast();
		_unformattedResultSet.afterLast();
	}

	/**
	 * Parks both cursors before the start, so the next call to next puts both on row 1.
	 */
	public void beforeFirst() throws SQLException {
		_formattedResultSet.beforeFirst();
		_unformattedResultSet.beforeFirst();
	}

	public void close() throws SQLException {
		_formattedResultSet.close();
		_unformattedResultSet.close();
	}

	public boolean first() throws SQLException {
		return _formattedResultSet.first() && _unformattedResultSet.first();
	}

	/**
	 * Metadata comes from the unformatted set, so the column types describe the raw values the
	 * typed getters return.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return _unformattedResultSet.getMetaData();
	}
	
	/**
	 * From here on, each typed getter forwards to the unformatted set with the same index or name,
	 * so callers get raw values rather than formatted text.
	 */
	public Array getArray(int columnIndex) throws SQLException {
		return _unformattedResultSet.getArray(columnIndex);
	}

	public Array getArray(String columnName) throws SQLException {
		return _unformattedResultSet.getArray(columnName);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return _unformattedResultSet.getBigDecimal(columnIndex);
	}

	/**
	 * The deprecated scale overload passes the scale through unchanged to the unformatted set.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return _unformattedResultSet.getBigDecimal(columnIndex,scale);
	}

	public BigDecimal getBigDecimal(String columnName)
			throws SQLException {
		return _unformattedResultSet.getBigDecimal(columnName);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		return _unformattedResultSet.getBigDecimal(columnName,scale);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return _unformattedResultSet.getBlob(columnIndex);
	}

	public Blob getBlob(String columnName) throws SQLException {
		return _unformattedResultSet.getBlob(columnName);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return _unformattedResultSet.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnName) throws SQLException {
		return _unformattedResultSet.getBoolean(columnName);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return  _unformattedResultSet.getByte(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		return _unformattedResultSet.getByte(columnName);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return _unformattedResultSet.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnName) throws SQLException {
		return  _unformattedResultSet.getBytes(columnName);
	}
	
	/**
	 * Asks the unformatted set, because every getter reads from it. The answer therefore describes
	 * the last column read through this wrapper, including through getString.
	 */
	public boolean wasNull() throws SQLException {
		return _unformattedResultSet.wasNull();
	}

    public short getShort(int columnIndex) throws SQLException {
    	return _unformattedResultSet.getShort(columnIndex);
    }

	public int getInt(int columnIndex) throws SQLException {
		return _unformattedResultSet.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {
		return  _unformattedResultSet.getLong(columnIndex);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return _unformattedResultSet.getFloat(columnIndex);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return _unformattedResultSet.getDouble(columnIndex);
	}

	public Date getDate(int columnIndex) throws SQLException {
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
		return 	_unformattedResultSet.getLong(columnName);
	}

	public float getFloat(String columnName) throws SQLException {
		return _unformattedResultSet.getFloat(columnName);
	}

	public double getDouble(String columnName) throws SQLException {
		return _unformattedResultSet.getDouble(columnName);
	}

	public Date getDate(String columnName) throws SQLException {
		return _unformattedResultSet.getDate(columnName);
	}

	public Time getTime(String columnName) throws SQLException {
		return _unformattedResultSet.getTime(columnName);
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		return _unformattedResultSet.getTimestamp(columnName);
	}

	/**
	 * Returns the raw object from the unformatted set, not the formatted text; getString gives the
	 * formatted form.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		return _unformattedResultSet.getObject(columnIndex);
	}

	public Object getObject(String columnName) throws SQLException {
		return _unformattedResultSet.getObject(columnName);
	}
	public boolean relative(int rows) throws SQLException {
		// Here the order is reversed: the unformatted set moves first; both always move.
		return _unformattedResultSet.relative(rows) & _formattedResultSet.relative(rows);
	}
	
	/**
	 * The type map goes only to the unformatted set, which builds the returned object.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return _unformattedResultSet.getObject(columnIndex, map);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return _unformattedResultSet.getClob(columnIndex);
	}

	public Object getObject(String columnName, Map<String, Class<?>> map)
			throws SQLException {
		return _unformattedResultSet.getObject(columnName, map);
	}

	public Clob getClob(String columnName) throws SQLException {
		return _unformattedResultSet.getClob(columnName);
	}

	/**
	 * The calendar goes to the unformatted set, which uses it to build the date value; the
	 * formatted set never sees it.
	 */
	public Date getDate(int columnIndex, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getDate(columnIndex, calendar);
	}

	public Date getDate(String columnName, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getDate(columnName, calendar);
	}

	public Time getTime(int columnIndex, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getTime(columnIndex, calendar);
	}

	public Time getTime(String columnName, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getTime(columnName, calendar);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getTimestamp(columnIndex, calendar);
	}

	public Timestamp getTimestamp(String columnName, Calendar calendar)
			throws SQLException {
		return _unformattedResultSet.getTimestamp(columnName, calendar);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return _unformattedResultSet.getURL(columnIndex);
	}

	public URL getURL(String columnName) throws SQLException {
		return _unformattedResultSet.getURL(columnName);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return _unformattedResultSet.getRef(columnIndex);
	}

	public Ref getRef(String columnName) throws SQLException {
		return _unformattedResultSet.getRef(columnName);
	}

	/**
	 * The unformatted set reads the same column first and its result is dropped. Under JDBC,
	 * wasNull reports on the last column read, so this keeps wasNull, which asks the unformatted
	 * set, in step with this call. The text returned comes from the formatted set.
	 */
	public String getString(String columnName) throws SQLException {
		_unformattedResultSet.getString(columnName);
		return _formattedResultSet.getString(columnName);
	}

	/**
	 * Same paired read as the column-name overload, but by column index.
	 */
	public String getString(int columnIndex) throws SQLException {
		_unformattedResultSet.getString(columnIndex);
		return _formattedResultSet.getString(columnIndex);
	}

	/**
	 * Brings both cursors back from the insert row, so they return to matching rows.
	 */
	public void moveToCurrentRow() throws SQLException {
		_formattedResultSet.moveToCurrentRow();
		_unformattedResultSet.moveToCurrentRow();
	}
	  
	 /**
	  * Both sets get the same direction hint, so they fetch in the same order.
	  */
	 public void setFetchDirection(int direction) throws SQLException {
	        _formattedResultSet.setFetchDirection(direction);
	        _unformattedResultSet.setFetchDirection(direction);
	  }

	 /**
	  * Both sets get the same fetch size, so a size of 100 asks each set for 100 rows per round
	  * trip.
	  */
	 public void setFetchSize(int size) throws SQLException {
	        _formattedResultSet.setFetchSize(size);
	        _unformattedResultSet.setFetchSize(size);
	 }

	 /**
	  * True only when iface is this class or one of its supertypes or interfaces. Neither wrapped
	  * set is consulted, so a driver-specific interface gives false.
	  */
	 public boolean isWrapperFor(Class<?> iface) throws SQLException
	 {
		 return iface.isAssignableFrom( getClass() );
	 }

	 /**
	  * Returns this wrapper cast to iface, or throws SQLException naming iface when isWrapperFor
	  * answers false. It never returns either wrapped set.
	  */
	 @SuppressWarnings("unchecked")
	 public <T> T unwrap( Class<T> iface ) throws SQLException
	 {
		 if ( isWrapperFor(iface) ) {
			 return (T) this;
		 } else {
			 throw new SQLException( this + " is not a wrapper for " + iface.getName() );
		 }
	 }

	 public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		 throw new UnsupportedOperationException();
	 }

	 public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		 throw new UnsupportedOperationException();
	 }
}
