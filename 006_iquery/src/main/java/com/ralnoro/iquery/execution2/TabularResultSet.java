/*
 * Wraps a JDBC ResultSet as a tabular result. The constructor exposes it through an SQLRowSet,
 * write embeds its rows into an XML element, and IQ metadata is built from the same ResultSet on
 * first request and then cached. close and releaseResources close the ResultSet and then release
 * the connection given to setConnection, even when closing the ResultSet fails.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import javax.sql.RowSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The TabularResultSet is a tabular implementation of the ResultSetInterface.
 *
 */

@SASScope
public class TabularResultSet extends AbstractResultSet {

	/**
	 * Connection owned by this result once set; releaseResources unregisters it from query
	 * cancellation, closes it and clears it, so a repeated release skips it.
	 */
	private ConnectionInterface _pfsConnection;

	@SuppressWarnings("squid:S1948")
	protected ResultSet _resultSet = null;

	/**
	 * Built on the first getIQMetaData call; whichever overload runs first decides how it is
	 * built, and later calls of either overload return that same object.
	 */
	private IQRelationalResultSetMetaData _iqRsmd;

	@SuppressWarnings("squid:S1948")
	private RowSet _rowSet = null;

	private static final Logger _logger = LogManager.getLogger(TabularResultSet.class);

	/**
	 * Leaves _resultSet and _rowSet null, so getResultSet returns null until setRowSet supplies a
	 * row set.
	 */
	public TabularResultSet() throws ExecutionException {
	}

	public TabularResultSet(final ResultSet sqlResultSet) throws ExecutionException {
		this._resultSet = sqlResultSet;
		this._rowSet = new SQLRowSet(_resultSet);
		setResultSetDate(new Date());
	}

	/**
	 * Closes the result set.
	 *
	 * @throws ExecutionException if an error occurs closing the result set
	 */
	@Override
	public void close() throws ExecutionException {
		super.close();
		// Runs only after super.close() returns, so an exception there leaves the ResultSet and
		// connection open.
		releaseResources();

	}

	public void releaseResources() throws ExecutionException {
		try {
			// Don't forget to close the result set
			if (_resultSet != null) {
				_resultSet.close();
				// Clearing the field makes a second call skip the ResultSet close.
				_resultSet = null;
			}
		} catch (final SQLException e) {
			if (_logger.isEnabled(Level.ERROR)) {
				// Logs the root cause when one exists, otherwise the SQLException itself.
				Throwable t = ChainedException.getRootException(e);
				if (t == null) {
					t = e;
				}
				_logger.error(e.getMessage(), t);
			}
			throw new ExecutionException(e);
		} finally {
			// Runs even when the close above threw, so the connection is released before the
			// ExecutionException propagates.
			if (_pfsConnection != null) {
				CancelQuerySupport.unRegisterConnection(_pfsConnection);
				ConnectionResources.close(_pfsConnection);
				_pfsConnection = null;
			}
		}
		_logger.debug("IQ ResultSetInterface: close() is done.");
	}

	/**
	 * Returns the result set.
	 *
	 * @return An object that is an instance of {@link javax.sql.RowSet}
	 * interface is returned.
	 *
	 * @throws ExecutionException
	 */
	@Override
	public Object getResultSet() throws ExecutionException {
		return _rowSet;
	}

	/**
	 * Logs the column names, column types and rows of the result set.
	 *
	 * @throws ExecutionException
	 */
	public void displayResultSet() throws ExecutionException {
		try {
			// The RowSet from getResultSet is read as a ResultSet; the loop below moves its cursor
			// through every row, leaving it past the last row.
			final ResultSet rs = (ResultSet) getResultSet();
			final ResultSetMetaData rsMetaData = rs.getMetaData();

			final int columnCount = rsMetaData.getColumnCount();
			final StringBuffer buffer = new StringBuffer();
			for (int i = 1; i <= columnCount; i++) {
				buffer.append(rsMetaData.getColumnName(i) + "  ");
			}
			_logger.info(buffer.toString());
			final StringBuffer buffer2 = new StringBuffer();
			for (int i = 1; i <= columnCount; i++) {
				// Each column appears as the JDBC type string, a dash, then the database type
				// name, for example "VARCHAR-varchar-".
				buffer2.append(JDBCDataTypeInfo.getJDBCTypeString(rsMetaData.getColumnType(i)) + "-" + rsMetaData.getColumnTypeName(i) + "-  ");
			}
			_logger.info(buffer2.toString());

			final StringBuffer buffer3 = new StringBuffer();
			while (rs.next()) {
				for (int i = 1; i <= columnCount; i++) {
					buffer3.append(rs.getString(i) + " ");
				}
				_logger.info(buffer3.toString());
				// Clears the buffer so each log line holds one row only.
				buffer3.setLength(0);
			}
		} catch (final Exception ex) {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error(ex.getMessage(), ex);
			}
			throw new ExecutionException(ex);
		}
	}

	@Override
	public void write(final Element parentElement) throws ExecutionException {
		try {
			// Reads from _resultSet directly, not from _rowSet, so a row set replaced through
			// setRowSet does not affect what is written.
			final EmbeddedData data = new EmbeddedData(_resultSet);
			data.write(parentElement);
		} catch (final SQLException e) {
			if (_logger.isEnabled(Level.ERROR)) {
				Throwable t = ChainedException.getRootException(e);
				if (t == null) {
					t = e;
				}
				_logger.error(e.getMessage(), t);
			}
			throw new ExecutionException(e);
		} catch (final OutOfMemoryError e) {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			// The error itself is not wrapped; callers get only the localized out-of-memory
			// message, while the original is logged above.
			throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("TabularResultSet.write.outofmemory.txt"));
		} catch (final Exception e) {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new ExecutionException(e);
		}
		// The superclass writes its part only after the embedded data was written without error.
		super.write(parentElement);
	}

	/**
	 * @param pfsConnection
	 */
	public void setConnection(final ConnectionInterface pfsConnection) {
		_pfsConnection = pfsConnection;
	}

	/**
	 * @param rowSet
	 * @throws ExecutionException
	 */
	protected void setRowSet(final RowSet rowSet) throws ExecutionException {
		_rowSet = rowSet;
	}

	/**
	 * @see com.ralnoro.iquery.execution.ResultSetInterface#getType()
	 */
	@Override
	public int getType() throws ExecutionException {
		return 1;
	}

	/**
	 * @return _iqRsmd
	 * @throws ExecutionException
	 */
	@Override
	public IQResultSetMetaData getIQMetaData() throws ExecutionException {
		if (_iqRsmd == null) {
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet);
		}
		return _iqRsmd;
	}

	@Override
	public IQResultSetMetaData getIQMetaData(final BusinessQuery businessQuery) throws ExecutionException {
		if (_iqRsmd == null) {
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet, businessQuery);
		}
		return _iqRsmd;
	}
}
