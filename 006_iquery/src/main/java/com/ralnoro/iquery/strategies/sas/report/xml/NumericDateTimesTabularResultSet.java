package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution.ResultSetDecorator;
import com.ralnoro.iquery.execution.ResultSetMetaDataDecorator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
* This class converts date/times to their "numeric" form.  They will show up
* in results as doubles in the output.
*/
public class NumericDateTimesTabularResultSet extends ResultSetDecorator
{
	/**
	 * This is created on the first getMetaData call and reused after that.
	 */
	protected ResultSetMetaData _numericDateTimeMetadata;

	// TODO _isDate should maybe be build lazily
	protected boolean[] _isDate;

	public NumericDateTimesTabularResultSet(ResultSet component) throws SQLException
	{
		super(component);
		initIsDate();
	}

	/**
	 * This reads super.getMetaData rather than getMetaData, because the overriding version reports
	 * date/time columns as DOUBLE and no column would be flagged.
	 */
	private void initIsDate() throws SQLException
	{
		ResultSetMetaData metadata = super.getMetaData();

		int columnCount = metadata.getColumnCount();

		// There is one flag per column at column number minus one, so column 3 is _isDate[2]. An
		// index outside 1..columnCount throws ArrayIndexOutOfBoundsException before the wrapped
		// set is asked.
		_isDate = new boolean[columnCount];

		for(int columnIdx=1; columnIdx<= columnCount; columnIdx++)
		{
			int columnType = metadata.getColumnType(columnIdx);
			if (columnType==java.sql.Types.DATE || 
			    columnType==java.sql.Types.TIME || 
			    columnType==java.sql.Types.TIMESTAMP)
			{
				_isDate[columnIdx-1] =  true;
			}else{
				_isDate[columnIdx-1] =  false;
			}		
		}
	}

	/**
	* Date/time columns are returned as the string form of their numeric value.
	*/
	public String getString(int columnIdx) throws SQLException
	{
		if(_isDate[columnIdx-1] == true)			
		{
			// Under JDBC, getDouble returns 0 for SQL NULL, so a null date/time column reads as
			// "0.0" here rather than null.
			return Double.toString(super.getDouble(columnIdx));
		} else {
			return super.getString(columnIdx);
		}		
	}
	public String getString(String columnIdx) throws SQLException
	{
		// A label resolves to its index first, so named access gets the same date/time conversion.
		int columnNumber = findColumn(columnIdx);
		return getString(columnNumber);
	}

	/**
	* Gets the value of the designated column in the current row
	* as an <code>Object</code>.  Date/time columns are returned
	* as <code>Double</code> values.
	*
	* @param columnIdx the first column is 1, the second is 2
	* @return a <code>Object</code> holding the column value
	* @exception SQLException if a database access error occurs
	*/
	public Object getObject(int columnIdx) throws SQLException
	{
		if(_isDate[columnIdx-1] == true)			
		{
			// The value is autoboxed to Double; as with getString, SQL NULL yields 0.0.
			return super.getDouble(columnIdx);
		} else {
			return super.getObject(columnIdx);
		}
	}
	public Object getObject(String columnIdx) throws SQLException
	{
		int columnNumber = findColumn(columnIdx);
		return getObject(columnNumber);
	}

	/**
	* Retrieves the number, types and properties of
	* a <code>ResultSet</code> object's columns.
	*
	* @return the description of a <code>ResultSet</code> object's columns
	* @exception SQLException if a database access error occurs
	*/
	public ResultSetMetaData getMetaData() throws SQLException
	{
		if (_numericDateTimeMetadata==null)
		{
			_numericDateTimeMetadata = new NumericDateTimesResultSetMetaData(super.getMetaData());
		}
		return _numericDateTimeMetadata;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// This answers only for this class and its supertypes and never asks the wrapped result
		// set.
		return iface.isAssignableFrom(getClass());
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (!isWrapperFor(iface))
			throw new SQLException(this + " is not a wrapper for " + iface.getName());

		return iface.cast(this);
	}

	/**
	* Metadata that reports Date and Time columns as doubles,
	* in internal sas number format.
	*/
	public static class  NumericDateTimesResultSetMetaData extends ResultSetMetaDataDecorator
	{

		/**
		* Constructor for the NumericDateTimesResultSetMetaData object
		*
		* @param metadata                The metadata object to be masqueraded as.
		*/
		public NumericDateTimesResultSetMetaData(ResultSetMetaData metadata)
		{
			super(metadata);
		}

		public int getColumnType(int columnIdx) throws SQLException
		{
			// The type comes from the wrapped metadata, so DATE, TIME and TIMESTAMP are reported
			// as DOUBLE, matching what getObject returns.
			int originalColumnType = super.getColumnType(columnIdx);
			if (isDateTimeColumn(originalColumnType))
			{
				//Returning DOUBLE as a columnType.
				return java.sql.Types.DOUBLE;
			}
			return originalColumnType;
		}

		private boolean isDateTimeColumn(int columnType)
		{
			return 
			columnType==java.sql.Types.DATE||
			columnType==java.sql.Types.TIME||
			columnType==java.sql.Types.TIMESTAMP;
		}


		/**
		 * The type name is passed through unchanged, so it can still name a date type while
		 * getColumnType reports DOUBLE.
		 */
		public String getColumnTypeName(int columnIdx) throws SQLException
		{
			return super.getColumnTypeName(columnIdx);
		}

		/**
		* Returns the fully-qualified name of the Java class whose instances
		* are manufactured if the method
		* <code>ResultSet.getObject</code>
		* is called to retrieve a value
		* from the column.  Date/time columns report <code>java.lang.Double</code>.
		*
		* @param columnIdx the first column is 1, the second is 2, ...
		* @return the fully-qualified name of the class in the Java programming
		*         language that would be used by the method
		*         <code>ResultSet.getObject</code> to retrieve the value in the specified
		*         column.
		* @exception SQLException if a database access error occurs
		*/
		public String getColumnClassName(int columnIdx) throws SQLException
		{
			// This checks the wrapped type, because this class's getColumnType already turns
			// date/time into DOUBLE and would never match.
			int originalColumnType = super.getColumnType(columnIdx);
			if (isDateTimeColumn(originalColumnType))
			{
				return "java.lang.Double";
			}
			return super.getColumnClassName(columnIdx);
		}


		/**
		* Returns true if this object is an instance of the given class or interface.
		* @param iface a Class defining an interface
		* @return true if this implements the interface.
		* @throws SQLException if an error occurs
		**/
		public boolean isWrapperFor(Class<?> iface) throws SQLException
		{
			return iface.isAssignableFrom(getClass());
		}

		/**
		* Returns this object cast to the given interface.
		* @param iface A Class defining an interface that the result must implement.
		* @return this object as the given interface.
		* @throws SQLException If this object does not implement the interface
		**/
		public <T> T unwrap(Class<T> iface) throws SQLException
		{
			if (!isWrapperFor(iface))
				throw new SQLException(this + " is not a wrapper for " + iface.getName());

			return iface.cast(this);
		}
	}//End of NumericDateTimesResultSetMetaData


	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// Typed retrieval is not supported, so callers must use getObject(int) or
		// getObject(String).
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

}//End of NumericDateTimesTabularResultSet
