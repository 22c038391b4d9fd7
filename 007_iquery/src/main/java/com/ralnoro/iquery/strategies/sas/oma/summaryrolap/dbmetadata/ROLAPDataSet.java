package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

/**
 * This data set pairs a prepared result set with its metadata. Cell reads and writes are delegated
 * to the result set, while query, connection, locale and context are only stored.
 */
public class ROLAPDataSet implements OLAPDataSetInterface {

	private Object connection;
	private Locale locale;
	private String queryStatement;
	private boolean readOnly;
	private int contextType;
	private String cubeName;
	
	private ResultSetInterface _resultSet;
	private MetadataInterface _metadata;
	
	
	/**
	 * The parameter is a ROLAPResultSet, so the casts in setCell and setFormattedCell always hold
	 * for a data set built here.
	 */
	public ROLAPDataSet(ROLAPResultSet resultSet, MetadataInterface metadata)
		throws OLAPException
	{		
		_resultSet = resultSet;
		_metadata = metadata;
	}

	/**
	 * Returns the metadata supplied when this dataset was created.
	 *
	 * @return MetadataInterface
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getDatabaseMetadata()
	 */
	public MetadataInterface getDatabaseMetadata() throws OLAPException {
		return _metadata;	
	}

	/*
	 * Returns the name of the first cube of the database metadata.
	 * 
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getCubeName()
	 */
	public String getCubeName() throws OLAPException { 
		// The name comes from the first cube of the metadata, so the metadata must hold at least
		// one cube. A value passed to setCubeName does not affect the result.
		return getDatabaseMetadata().getCubes(null)[0].getName();
	}
	
	/**
	 * Returns the stored context type.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getContextType()
	 */
	public int getContextType() throws OLAPException {
		return contextType;
	}

	/**
	 * Stores the context type.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setContextType(int)
	 */
	public void setContextType(int type) throws OLAPException {
		contextType = type;
	}
	
	/**
	 * The connection and locale are only stored; this dataset does not use them.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getConnection()
	 */
	public Object getConnection() throws OLAPException {
		return connection;
	}

	public void setConnection(Object connection) throws OLAPException {
		this.connection = connection;
	}

	public Locale getLocale() throws OLAPException {
		return locale;
	}

	public void setLocale(Locale locale) throws OLAPException {
		this.locale = locale;
	}
	
	/**
	 * Stores the queryStatement; no query is run.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#executeQuery(java.lang.String)
	 */
	public void executeQuery(String queryStatement) throws OLAPException {

        //  Only the query statement is kept
        setQueryStatement (queryStatement);
	}

	/**
	 * Re-stores the queryStatement currently attached to the object.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#executeQuery()
	 */
	public void executeQuery() throws OLAPException {
		// No query is run; the current statement is simply stored again.
		executeQuery(queryStatement);
	}

	/**
	 * Sets the queryStatement.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setQueryStatement(java.lang.String)
	 */
	public void setQueryStatement(String queryStatement) throws OLAPException {
        this.queryStatement = queryStatement;
	}

	/**
	 * Sets the read-only flag returned by isReadOnly().
	 * 
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setReadOnly(boolean)
	 */
	public void setReadOnly(boolean isReadOnly) throws OLAPException {
		readOnly = isReadOnly;
	}

	/**
	 * Returns the ResultSetMetadata of the underlying result set.
	 *
	 * @return ResultSetMetadataInterface
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getResultSetMetadata()
	 */
	public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
		// The result set owns the axes, so this data set keeps no copy of its own.
		return _resultSet.getResultSetMetadata();
	}

	/**
	 * Getter function to access internal queryStatement member.
	 * @return String queryStatement
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getQueryStatement()
	 * @see #setQueryStatement(String)
	 */
	public String getQueryStatement() throws OLAPException {
		return queryStatement;		
	}

	
	/**
	 * Returns a boolean value indicating whether the OLAPDataSet is in read-only mode.
	 * <b>Note:</b> The default is 'not read-only' mode.
	 * 
	 * @return boolean isReadOnly
	 * 
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#isReadOnly()
	 */
	public boolean isReadOnly() throws OLAPException {
		return readOnly;
	}
	
	public Object[] getCells(long offset, long limit)
		throws OLAPException
	{
		// The meaning and range of offset and limit are those of the underlying result set.
		return _resultSet.getCells(offset, limit);
	}

	public String[] getFormattedCells(long offset, long limit)
		throws OLAPException 
	{
		return _resultSet.getFormattedCells(offset, limit);
	}

	/**
	 * Returns the number of cells of the underlying result set.
	 * 
	 * @return long
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getCellCount()
	 */
	public long getCellCount() throws OLAPException {
		return _resultSet.getCellCount();
	}
	
	/**
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setCells(long, long, java.lang.Object[])
	 */
	public void setCells(long offset, long limit, Object[] cells) throws OLAPException {
		_resultSet.setCells(offset, limit, cells);
	}
	
	/**
	 * Sets a single cell value on the underlying ROLAPResultSet.
	 */
	public void setCell(long index, Object value) {
		((ROLAPResultSet) _resultSet).setCell(index, value);
	}

	/**
	 * Sets a single formatted cell value on the underlying ROLAPResultSet.
	 */
	public void setFormattedCell(long index, Object fvalue) {
		((ROLAPResultSet) _resultSet).setFormattedCell(index, fvalue);
	}
	
	/**
	 * Sets formatted cell values on the underlying result set.
	 * @param start first cell to update
	 * @param offset number of cells to update
	 * @param fvalues formatted values
	 * @throws OLAPException
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setFormattedCells(long, long, java.lang.String[])
	 */
	public void setFormattedCells(long start, long offset, String[] fvalues)
		throws OLAPException
	{
		_resultSet.setFormattedCells(start, offset, fvalues);
	}

	/**
	 * Closes this dataset.
	 *
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#close()
	 */
	public synchronized void close() throws OLAPException {
		// Closing the data set closes the result set it was given. The result set must not be used
		// afterwards.
		_resultSet.close();
	}
	
	
	/*
	 * Stores the cube name; getCubeName() reads the name from the metadata instead.
	 * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setCubeName(java.lang.String)
	 */
	public void setCubeName(String cubeName) throws OLAPException {
		// The stored name is never read back within this class.
		this.cubeName = cubeName;
	}

	public PerformanceTuning getPerformanceTuning() throws OLAPException {
		// No performance tuning is offered, so this always returns null.
		return null;
	}

	/**
	 * The tuning argument is ignored.
	 */
	public void setPerformanceTuning(PerformanceTuning pc)  {
	}

}
