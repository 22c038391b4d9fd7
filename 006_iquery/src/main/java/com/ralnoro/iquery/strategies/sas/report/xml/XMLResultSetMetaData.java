/*
 * Presents the column metadata of an XML-backed result as JDBC ResultSetMetaData. The column count
 * comes from the XMLResultSet, while names, labels and type strings come from the EmbeddedData the
 * object was built with. Callers pass 1-based JDBC column numbers, which are shifted to 0-based
 * before they reach EmbeddedData. Type strings map only to VARCHAR or DOUBLE, and
 * getColumnClassName builds on that mapping. Catalog, schema, precision and similar queries log an
 * error through one helper and then return a fixed value instead of throwing.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLResultSetMetaData implements ResultSetMetaData {

	/**
	 * 
	 * Constructor
	 * 
	 * @parameter XMLResultSet
	 * @parameter EmbeddedData
	 * 
	 */
	public XMLResultSetMetaData(XMLResultSet resultSet, EmbeddedData embeddedData) {
		m_resultSet = resultSet;
		m_embeddedData = embeddedData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getCatalogName(int)
	 */
	public String getCatalogName(int column) throws SQLException {
		_unsupportedOperationException();
		return "";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnClassName(int)
	 */
	public String getColumnClassName(int column) throws SQLException {
		// Variables
		String returnValue = null;
		int type = 0;

		// Get Column Type
		type = getColumnType(column);

		// String
		if (type == Types.VARCHAR) {
			// getColumnType yields only VARCHAR or DOUBLE, so one of these two branches always
			// sets the result and the null starting value is never returned.
			returnValue = String.class.getName();
		}

		// Numeric
		else if (type == Types.DOUBLE) {
			returnValue = Double.class.getName();
		}

		// Return Value
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnCount()
	 */
	public int getColumnCount() throws SQLException {
		// The count is taken from the result set, not from EmbeddedData.
		return m_resultSet.getColumnCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnDisplaySize(int)
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		// Width grows with position and ignores the data: column 1 gives 10 * 2 = 20, and column 3
		// gives 40.
		return (10 * (column + 1));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnLabel(int)
	 */
	public String getColumnLabel(int column) throws SQLException {
		// JDBC columns start at 1 while EmbeddedData is indexed from 0, so column 1 reads entry 0.
		return m_embeddedData.getColumnLabel(column - 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnName(int)
	 */
	public String getColumnName(int column) throws SQLException {
		return m_embeddedData.getColumnName(column - 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnType(int)
	 */
	public int getColumnType(int column) throws SQLException {
		// VARCHAR is the fallback, so a type string that is neither String nor Numeric still
		// reports VARCHAR.
		int returnType = Types.VARCHAR;
		// The comparisons are made on the literals and ignore case, so a null type string matches
		// neither branch and keeps the fallback.
		String strType = m_embeddedData.getColumnType(column - 1);

		// String
		if ("String".equalsIgnoreCase(strType)) {
			returnType = Types.VARCHAR;
		}

		// Numeric
		else if ("Numeric".equalsIgnoreCase(strType)) {
			returnType = Types.DOUBLE;
		}

		// Return Type
		return returnType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getColumnTypeName(int)
	 */
	public String getColumnTypeName(int column) throws SQLException {
		// An empty name is returned for every column, without the logging that the unsupported
		// methods do.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getPrecision(int)
	 */
	public int getPrecision(int column) throws SQLException {
		// Logs the unsupported call, then reports 0 to the caller.
		_unsupportedOperationException();
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getScale(int)
	 */
	public int getScale(int column) throws SQLException {
		_unsupportedOperationException();
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getSchemaName(int)
	 */
	public String getSchemaName(int column) throws SQLException {
		_unsupportedOperationException();
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#getTableName(int)
	 */
	public String getTableName(int column) throws SQLException {
		_unsupportedOperationException();
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isAutoIncrement(int)
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isCaseSensitive(int)
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		_unsupportedOperationException();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isCurrency(int)
	 */
	public boolean isCurrency(int column) throws SQLException {
		_unsupportedOperationException();
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isDefinitelyWritable(int)
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isNullable(int)
	 */
	public int isNullable(int column) throws SQLException {
		// Every column is reported as possibly holding null.
		return ResultSetMetaData.columnNullable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isReadOnly(int)
	 */
	public boolean isReadOnly(int column) throws SQLException {
		// Columns are always read-only, and the write-related queries in this class agree by
		// returning false.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isSearchable(int)
	 */
	public boolean isSearchable(int column) throws SQLException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isSigned(int)
	 */
	public boolean isSigned(int column) throws SQLException {
		_unsupportedOperationException();
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.ResultSetMetaData#isWritable(int)
	 */
	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	/*
	 * Logs that the calling method is not implemented.
	 */
	protected void _unsupportedOperationException() {
		// The exception is thrown only so that the log entry carries a stack trace from here. It
		// is caught at once and never reaches the caller, who then returns its fixed value.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			_logger.error("This method is not implemented in the embeddedData driver.", e);
		}

	}

	/* XMLResultSet */
	protected XMLResultSet m_resultSet;

	/* EmbeddedData */
	protected EmbeddedData m_embeddedData;

	/* Internal logger */
	private static final Logger _logger = LogManager.getLogger(XMLResultSetMetaData.class);

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Wraps nothing, so unwrap gives null for any interface, matching isWrapperFor.
		return null;
	}

}
