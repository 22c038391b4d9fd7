/* Stand-in for the vendor's storage client library: OLAPDataSet, an OLAP cell set held in memory (its result set, axes and cells). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

public class OLAPDataSet implements OLAPDataSetInterface {
	private ResultSetInterface _resultSet;
	private Object _connection;
	private String _cubeName;
	private String _queryStatement;
	private MetadataInterface _metadata;
	private Locale _locale = Locale.getDefault();
	/** The context the data set runs in; subclasses set it directly. */
	protected int contextType;

	public OLAPDataSet() {}

	public OLAPDataSet(ResultSetInterface resultSet) {
		_resultSet = resultSet;
	}

	protected void setResultSet(ResultSetInterface resultSet) { _resultSet = resultSet; }

	public Object getConnection() throws OLAPException { return _connection; }
	public void setConnection(Object connection) throws OLAPException { _connection = connection; }
	public String getCubeName() throws OLAPException { return _cubeName; }
	public void setCubeName(String cubeName) throws OLAPException { _cubeName = cubeName; }
	public String getQueryStatement() throws OLAPException { return _queryStatement; }
	public void setQueryStatement(String statement) throws OLAPException { _queryStatement = statement; }
	public MetadataInterface getDatabaseMetadata() throws OLAPException { return _metadata; }
	public void setDatabaseMetadata(MetadataInterface metadata) { _metadata = metadata; }
	public Locale getLocale() throws OLAPException { return _locale; }
	public void setLocale(Locale locale) throws OLAPException { _locale = locale; }
	public int getContextType() throws OLAPException { return contextType; }
	public void setContextType(int contextType) throws OLAPException { this.contextType = contextType; }

	public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
		return _resultSet == null ? null : _resultSet.getResultSetMetadata();
	}

	public Object[] getCells(long start, long end) throws OLAPException {
		return _resultSet == null ? new Object[0] : _resultSet.getCells(start, end);
	}

	public String[] getFormattedCells(long start, long end) throws OLAPException {
		return _resultSet == null ? new String[0] : _resultSet.getFormattedCells(start, end);
	}

	public void close() throws OLAPException {
		if (_resultSet != null) _resultSet.close();
		_resultSet = null;
	}
}
