/*
 * Wraps a JDBC query result behind ResultSetInterface, built either from a ready ResultSet or by
 * running a query string on a DataSource's connection. A query with "?" at an index above 0 is
 * only prepared in the constructor, and runs when getResultSet(Object[]) binds the parameters; any
 * other query runs at once. Each run refreshes the shared fields _resultSet, _metaData, _numCols,
 * _rowSet and _resultSetDate. GetRowCount and getStringCell copy all rows into a string cache on
 * first use, then rerun the query so the cursor starts over. releaseResources closes the cursor,
 * statements and connections unless the flag is NOCLOSE.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.sql.RowSet;

import org.w3c.dom.Element;

public class TabularResultSet implements ResultSetInterface {

	/**
	 * Set only through setConnection and closed last in releaseResources, after the JDBC objects.
	 */
	private com.ralnoro.services.connection.ConnectionInterface _pfsConnection;
	protected ConnectionInterface _connection = null;
	protected Connection _sqlConnection = null;
	protected Statement _statement = null;
	protected ResultSet _resultSet = null;
	private RowSet _rowSet = null;
	private Date _resultSetDate = null;
	protected ResultSetMetaData _metaData = null;
	protected int _numCols = 0;
	/**
	 * Grows by one per row read in getData and is never reset, so it stays 0 until the cache is
	 * filled.
	 */
	protected int _numRows = 0;
	/**
	 * Maps a 1-based row number (Integer key) to a String array holding that row's column values
	 * in column order.
	 */
	protected Hashtable _cache = null;
	protected String _query = null;
	private boolean _isPreparedStmt = false;
	private PreparedStatement _preparedStatement = null;
	private List _byGroups = null;
	private List _numConverts = null;
	private DataSource _dataSource = null;

	/**
	 * With NOCLOSE, releaseResources and close return at once and every resource stays open.
	 */
	private ResultSetFlag _resultSetFlag = ResultSetFlag.CLOSE;

	private boolean _debug = false;

	private String _storedProcessLog;

	public TabularResultSet() throws ExecutionException {
		_debug = Logger.isDebugEnabled(this);
	}

	/**
	 * Holds no statement, so fetchData cannot rerun a query here, and filling the cache uses up
	 * the supplied cursor.
	 */
	public TabularResultSet(ResultSet newResults) throws ExecutionException {
		_debug = Logger.isDebugEnabled(this);
		_resultSet = newResults;

		try {
			_metaData = _resultSet.getMetaData();
			_numCols = _metaData.getColumnCount();
			_rowSet = new SQLRowSet(_resultSet);
			_resultSetDate = new Date();
		} catch (SQLException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("TabularResultSet.TabularResultSet.SQLException.txt"));
		}
	}

	public TabularResultSet(DataSource dataSource, String query) throws ExecutionException {
		try {
			_debug = Logger.isDebugEnabled(this);
			_dataSource = dataSource;
			// The summarization gives the by-group list and the per-parameter "yes" flags that
			// getResultSet(Object[]) reads.
			if (_dataSource != null && _dataSource.getSummarization() != null) {
				_byGroups = ((DataSource) dataSource).getSummarization().getByGroups();
				_numConverts = ((Summarization) dataSource.getSummarization()).getNumConverts();
			}

			_connection = dataSource.getConnection();
			_sqlConnection = _connection.getConnection(((DataSource) dataSource).getFormatApplied());
			if (_sqlConnection == null) {
				throw new ExecutionException(IQDataServicesResourceBundle
						.getStringResource("TabularResultSet.TabularResultSet.noconnection.txt"));
			}

			_query = query;

			// For "select * from t where a = ?", indexOf gives a positive index, so only a
			// prepared statement is made and _resultSet stays null until getResultSet(Object[])
			// runs it.
			_isPreparedStmt = (_query.indexOf("?") > 0);
			if (_isPreparedStmt) {
				_preparedStatement = _sqlConnection.prepareStatement(_query, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);

			} else {

				// Scroll-insensitive, read-only cursors are used on both paths.
				_statement = _sqlConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);

				_resultSet = _statement.executeQuery(_query);

				_metaData = _resultSet.getMetaData();

				_numCols = _metaData.getColumnCount();
				_rowSet = new SQLRowSet(_resultSet);
				_resultSetDate = new Date();
			}
		} catch (SQLException sE) {
			// Closes whatever was opened before the failure; the default CLOSE flag lets this go
			// ahead.
			try {
				releaseResources();
			} catch (ExecutionException closeE) {
				Logger.error(closeE.getMessage(), this);
			}

			Logger.error(sE.getMessage(), this);
			throw new ExecutionException(sE, sE.getMessage());
		} catch (OutOfMemoryError ex) {
			Logger.error("Error: memory error.", this);
			throw new ExecutionException(IQDataServicesResourceBundle
					.getStringResource("TabularResultSet.TabularResultSet.outofmemory.txt"));
		} catch (Exception ex) {
			Logger.error(ex.getMessage(), this);
			throw new ExecutionException(ex, ex.getMessage());
		}
	}

	public ResultSetColumnMetaData getResultSetColumnMetaData() throws ExecutionException {
		// Null for a prepared query that has not been run yet, and after releaseResources.
		if (_resultSet == null) {
			throw new ExecutionException(IQDataServicesResourceBundle
					.getStringResource("TabularResultSet.getResultSetColumnMetaData.resultsetnull.txt"));
		}
		return new ResultSetColumnMetaData(_metaData);
	}

	public void close() throws ExecutionException {
		releaseResources();
	}

	public void releaseResources() throws ExecutionException {
		if (_resultSetFlag.equals(ResultSetFlag.NOCLOSE))
			return;

		try {
			// Closes the cursor first, then the statements, then the connections; a SQLException
			// partway leaves the later ones open.
			if (_resultSet != null) {
				_resultSet.close();
				_resultSet = null;
			}
			if (_statement != null) {
				_statement.close();
				_statement = null;
			}
			if (_preparedStatement != null) {
				_preparedStatement.close();
				_preparedStatement = null;
			}
			if (_sqlConnection != null) {
				_sqlConnection.close();
				_sqlConnection = null;
			}
			if (_pfsConnection != null) {
				_pfsConnection.close();
				_pfsConnection = null;
			}
			if (_debug) {
				Logger.debug("IQ ResultSetInterface: close() is done.", this);
			}
		} catch (SQLException sE) {
			Logger.error(sE.getMessage(), this);
			throw new ExecutionException(sE, sE.getMessage());
		}
	}

	public void setQuery(String query) throws ExecutionException {
		_query = query;
	}

	public String getQuery() throws ExecutionException {
		return _query;
	}

	public void setResultSetFlag(ResultSetFlag resultSetFlag) throws ExecutionException {
		_resultSetFlag = resultSetFlag;
	}

	public ResultSetFlag getResultSetFlag() throws ExecutionException {
		return _resultSetFlag;
	}

	/**
	 * Returns the row set from the latest run, which is null for a prepared query before
	 * parameters are bound.
	 */
	public Object getResultSet() throws ExecutionException {
		return _rowSet;
	}

	public Object getResultSet(String[] strParms) throws ExecutionException {
		// The cast picks the Object[] overload rather than calling this method again.
		return getResultSet((Object[]) strParms);
	}

	public Object getResultSet(Object[] parms) throws ExecutionException {
		// For a non-prepared query the parameters are ignored and the current row set is returned.
		if (_isPreparedStmt && _preparedStatement != null) {

			try {
				// Array element p binds to JDBC parameter p + 1.
				for (int p = 0; p < parms.length; p++) {
					if (parms[p] instanceof String) {
						if (_debug) {
							Logger.debug(new StringBuffer("instanceof String parameter : ").append((String) parms[p])
									.toString(), this);
						}

						boolean reformatNumber = false;
						double dblValue = 0;

						// string parameters flagged "yes" at the same position are bound as numbers
						if (_numConverts != null) {
							// With _numConverts ["no","yes"] and parms ["a","3.5"], p=0 meets "no"
							// and binds setString(1,"a"), while p=1 meets "yes" and binds
							// setDouble(2,3.5). A value that Double.parseDouble cannot read throws
							// NumberFormatException, which is not a SQLException and is not caught
							// here.
							int i = 0;
							Iterator it = _numConverts.iterator();
							while (it.hasNext()) {
								String elem = (String) it.next();

								if ((i == p && elem.equalsIgnoreCase("yes"))) {
									reformatNumber = true;
									dblValue = Double.parseDouble((String) parms[p]);
									if (_debug) {
										Logger.debug(
												new StringBuffer("---Convert String to double : ").append(dblValue)
														.toString(),
												this);
									}
									break;
								}
								i++;
							}
						}

						if (reformatNumber) {
							_preparedStatement.setDouble(p + 1, dblValue);
						} else {
							_preparedStatement.setString(p + 1, (String) parms[p]);
						}

					}
					// Only String, Integer, Double and Float elements are bound; null or other
					// types set nothing at their position.
					if (parms[p] instanceof Integer) {
						if (_debug) {
							Logger.debug(new StringBuffer("instanceof Integer parameter : ")
									.append((Integer) parms[p]).toString(), this);
						}
						_preparedStatement.setInt(p + 1, ((Integer) parms[p]).intValue());
					}
					if (parms[p] instanceof Double) {
						if (_debug) {
							Logger.debug(new StringBuffer("instanceof Double parameter : ")
									.append((Double) parms[p]).toString(), this);
						}
						_preparedStatement.setDouble(p + 1, ((Double) parms[p]).doubleValue());
					}
					if (parms[p] instanceof Float) {
						if (_debug) {
							Logger.debug(new StringBuffer("instanceof Float parameter : ").append((Float) parms[p])
									.toString(), this);
						}
						_preparedStatement.setFloat(p + 1, ((Float) parms[p]).floatValue());
					}
				}
				// Each call runs the query again and replaces the shared cursor, metadata, column
				// count, row set and timestamp.
				_resultSet = _preparedStatement.executeQuery();
				_metaData = _resultSet.getMetaData();

				_numCols = _metaData.getColumnCount();
				_rowSet = new SQLRowSet(_resultSet);
				_resultSetDate = new Date();
			} catch (SQLException sE) {
				Logger.error(sE.getMessage(), this);

				ExecutionException e = new ExecutionException(sE, sE.getMessage());
				e.initCause(sE);
				throw (e);
			}
		}

		if (_debug) {
			Logger.debug("Returned JDBC ResultSet from getResultSet.", this);
		}

		return _rowSet;
	}

	public void setByGroups(List aList) {
		_byGroups = aList;
	}

	public List getByGroups() {
		return _byGroups;
	}

	public void displayResultSet() throws ExecutionException {
		try {

			Connection aConnection = getSqlConnection();
			// The row set is a ResultSet, and printing walks it to its end, so later readers find
			// the cursor past the last row.
			ResultSet aResultSet = (ResultSet) getResultSet();

			try {
				DatabaseMetaData dbmd = aConnection.getMetaData();
				System.out.println(IQDataServicesResourceBundle.getMessageString(
						"TabularResultSet.displayResultSet.driver.fmt.txt", new Object[] { dbmd.getDatabaseProductName() }));
				System.out.println(IQDataServicesResourceBundle.getMessageString(
						"TabularResultSet.displayResultSet.database.fmt.txt", new Object[] { dbmd.getDriverName() }));
			} catch (Exception ex) {
				Logger.error("Warning: This driver does not support DatabaseMetaData.", this);
			}

			ResultSetMetaData rsmd = aResultSet.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			for (int i = 1; i <= numberOfColumns; i++) {
				System.out.print(rsmd.getColumnName(i) + "  ");
			}
			System.out.println();
			for (int i = 1; i <= numberOfColumns; i++) {
				// Each header shows the JDBC type string and the driver's type name, joined by
				// dashes.
				System.out.print(JDBCDataTypeInfo.getJDBCTypeString(rsmd.getColumnType(i)) + "-"
						+ rsmd.getColumnTypeName(i) + "-" + "  ");
			}
			System.out.println();

			while (aResultSet.next()) {
				for (int i = 1; i <= numberOfColumns; i++) {
					System.out.print(aResultSet.getString(i) + " ");
				}
				System.out.println();
			}
		} catch (Exception sqlException) {
			Logger.error(sqlException.getMessage(), this, sqlException);
			throw new ExecutionException(sqlException, sqlException.getMessage());
		}

	}

	public int getColumnCount() {
		return _numCols;
	}

	public int GetRowCount() {
		// An empty result leaves the count at 0, so every call fetches again and reruns the query.
		if (_numRows <= 0) {
			fetchData();
		}
		return _numRows;
	}

	public String getStringCell(int lRow, int lCol) {
		// Both indexes are 1-based, and the column is shifted to the array index below. A row
		// outside 1.._numRows finds no cache entry, so the array access throws
		// NullPointerException.
		if (_cache == null) {
			fetchData();
		}

		// For getStringCell(2, 3), the cache entry for row 2 is read at array index 2.
		return ((String[]) _cache.get(new Integer(lRow)))[lCol - 1];
	}

	protected Connection getSqlConnection() {
		return _sqlConnection;
	}

	/**
	 * getData() consumes the cursor. When this object holds its own statement, the query is then
	 * run again so the result set and metadata
	 * start before the first row for later readers. Failures are only logged, so callers may see a
	 * partly filled or null cache.
	 */
	protected void fetchData() {
		try {
			getData();
			// After releaseResources both statements are null, so nothing is rerun and the spent
			// cursor stays.
			if (_statement != null || _preparedStatement != null) {
				_resultSet.close();
				// Rerunning uses the same bound parameters for a prepared statement and _query for
				// a plain one.
				_resultSet = (_statement != null) ? _statement.executeQuery(_query)
						: _preparedStatement.executeQuery(); // reset resultset
				_metaData = _resultSet.getMetaData(); // reset metadata
			}
		} catch (SQLException sE) {
			Logger.error(sE.getMessage(), this);
		} catch (OutOfMemoryError ex) {
			Logger.error("Error: memory error.", this);
		} catch (Exception ex) {
			Logger.error(ex.getMessage(), this);
		}

	}

	protected void getData() {
		try {
			_cache = new Hashtable();

			// Reads from wherever the cursor is now, not from the first row. Each call makes a
			// fresh cache while _numRows keeps growing, so on a second call keys start above the
			// earlier count.
			while (_resultSet.next()) {
				String[] arrData = new String[_numCols];
				for (int c = 0; c < _numCols; c++) {
					arrData[c] = _resultSet.getString(c + 1);
					if (_debug) {
						Logger.debug(_resultSet.getString(c + 1), this);
					}
				}
				_numRows++;
				_cache.put(new Integer(_numRows), arrData);
				if (_debug) {
					Logger.debug("", this);
				}
			}
		} catch (SQLException sE) {
			Logger.error(sE.getMessage(), this);
		} catch (OutOfMemoryError ex) {
			Logger.error("Error: memory error.", this);
		} catch (Exception ex) {
			Logger.error(ex.getMessage(), this);
		}
	}

	public void write(Element parentNode) throws ExecutionException {
		try {
			// EmbeddedData reads _resultSet from its current cursor position, which is null before
			// a prepared query is run.
			EmbeddedData odsData = new EmbeddedData(_resultSet);
			odsData.write(parentNode);
		} catch (SQLException sE) {
			Logger.error(sE.getLocalizedMessage(), this, sE);
			throw new ExecutionException(sE, sE.getMessage());
		} catch (OutOfMemoryError ex) {
			Logger.error(ex.getLocalizedMessage(), this, ex);
			throw new ExecutionException(IQDataServicesResourceBundle
					.getStringResource("TabularResultSet.write.outofmemory.txt"));
		} catch (Exception ex) {
			Logger.error(ex.getLocalizedMessage(), this, ex);
			throw new ExecutionException(ex, ex.getMessage());
		}
	}

	public void setConnection(com.ralnoro.services.connection.ConnectionInterface connection) {
		_pfsConnection = connection;
	}

	protected void setRowSet(RowSet rowSet) {
		this._rowSet = rowSet;
	}

	public int getType() throws ExecutionException {
		// A constant 1 for every instance, whatever the data.
		return 1;
	}

	public Date getResultSetDate() {
		return _resultSetDate;
	}

	public void setResultSetDate(Date date) {
		_resultSetDate = date;
	}

	public String getStoredProcessLog() {
		return _storedProcessLog;
	}

	public void setStoredProcessLog(String s) {
		_storedProcessLog = s;
	}
}
